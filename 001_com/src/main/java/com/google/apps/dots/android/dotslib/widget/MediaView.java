/*
 * Shows audio or video, with the picture drawn on a TextureView on API 14 and later and on a
 * SurfaceView before that, scaled to the video's aspect ratio and centered. The player is not
 * created up front. initMediaPlayer() or start() asks the hosting DotsActivity for a
 * ManagedMediaPlayer, and this view is its listener. Playback output goes to the surface once both
 * the player and the surface exist, whichever comes second. The data source is applied from a file
 * or a URI, and the player is prepared asynchronously. onPrepared() rewinds and starts only if
 * start() asked for it. When the player is released, onRelease() clears the field so the next
 * start() builds a new player.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.MediaController;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.media.ManagedMediaPlayer;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;

/**
 * Plays back audio and video.
 */
@SuppressLint("NewApi")
public class MediaView extends ViewGroup implements OnCompletionListener, OnPreparedListener,
  OnVideoSizeChangedListener, MediaController.MediaPlayerControl,
  ManagedMediaPlayer.OnReleaseListener {

  private static final Logd LOGD = Logd.get(MediaView.class);

  /**
   * Three attempts in all. For example, initMediaPlayer(2) fails and posts a retry with 1, that
   * fails and posts a retry with 0, and that fails and gives up. The attempts are 250 ms apart.
   */
  private static final int MEDIA_PLAYER_INIT_RETRY_COUNT = 2;
  private static final int MEDIA_PLAYER_INIT_RETRY_INTERVAL = 250; // ms

  /**
   * enableControls chooses what a single tap does, fullScreenIntent is launched on double tap, and
   * shouldLoop is passed to setLooping when a player is obtained.
   */
  public static class Options {
    public boolean enableControls = true;
    public Intent fullScreenIntent;
    public boolean shouldLoop;
  }

  private final AsyncHelper asyncHelper;
  private IFile file;
  private GestureDetector gestureDetector;
  private MediaController mediaController;
  private ManagedMediaPlayer mediaPlayer;
  private final Options options;
  private OnCompletionListener onCompletionListener;
  private SurfaceView surfaceView;
  private TextureView textureView;
  private Surface surface;
  private Uri uri;
  /**
   * Set by start() when the player cannot play yet, and read in onPrepared() to start playback
   * once preparation ends.
   */
  private boolean shouldPlayWhenNextPrepared;
  /**
   * Kept by the surface callbacks, so that bindSurface() only attaches a surface that currently
   * exists.
   */
  private boolean surfaceAvailable;
  /**
   * Both start at 1, and onVideoSizeChanged clamps them to at least 1, so the divisions in
   * onLayout never divide by zero.
   */
  private int videoHeight = 1;
  private int videoWidth = 1;

  public MediaView(Context context, AsyncHelper asyncHelper) {
    this(context, asyncHelper, new Options());
  }

  /**
   * The context must be an Activity for the MediaController anchor, and a DotsActivity once a
   * player is requested, because both are cast.
   */
  public MediaView(Context context, AsyncHelper asyncHelper, Options options) {
    super(context);
    this.options = options;
    this.asyncHelper = asyncHelper;
    initMediaController();
    if (shouldUseTextureView()) {
      addView(initTextureView());
    } else {
      addView(initSurfaceView());
    }
    initGestureDetector();
  }

  private int getState() {
    return (mediaPlayer != null) ? mediaPlayer.getState() : 0;
  }

  private void initGestureDetector() {
    // With controls enabled, a tap toggles the controller if the media is playable, and otherwise
    // calls start() to create and prepare a player. With controls disabled, a tap toggles between
    // play and pause.
    gestureDetector = new GestureDetector(getContext(), new SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        if (options.enableControls) {
          if (isMediaPlayable()) {
            if (!mediaController.isShowing()) {
              mediaController.show();
            } else {
              mediaController.hide();
            }
          } else {
            start();
          }
        } else {
          if (!isPlaying()) {
            start();
          } else {
            pause();
          }
        }
        return false;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        triggerFullScreen();
        return false;
      }
    });
  }

  /**
   * The controller is anchored to the window's decor view when there is one, and to this view
   * otherwise. This view is the controller's MediaPlayerControl, so the controller's buttons call
   * back into start(), pause() and seekTo() here.
   */
  private void initMediaController() {
    mediaController = new MediaController(getContext());
    Window w = ((Activity) getContext()).getWindow();
    if (w != null && w.getDecorView() != null) {
      mediaController.setAnchorView(w.getDecorView());
    } else {
      mediaController.setAnchorView(this);
    }
    mediaController.setMediaPlayer(this);
  }

  /**
   * Does nothing while a player is held. The listeners and looping are set before the data source
   * is applied, so the prepareAsync() callback cannot arrive before onPrepared is registered.
   */
  private void initMediaPlayer(final int retryCount) {
    if (mediaPlayer == null) {
      LOGD.d("Initializing media player %s", shouldPlayWhenNextPrepared);
      mediaPlayer = ((DotsActivity) getContext()).getManagedMediaPlayer(this);

      if (mediaPlayer == null) {
        LOGD.d("Could not retrieve MediaPlayer. Retrying %d more times", retryCount);
        if (retryCount > 0) {
          asyncHelper.postDelayed(new Runnable() {
            @Override
            public void run() {
              initMediaPlayer(retryCount - 1);
            }
          }, MEDIA_PLAYER_INIT_RETRY_INTERVAL);
        }
      } else {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setLooping(options.shouldLoop);
        bindSurface();
        if (isDataSourceSpecified()) {
          initMediaPlayerDataSource();
        }
      }
    }
  }

  /**
   * A file takes precedence over a URI. The file's descriptor is passed with its offset and length
   * and closed in finally once setDataSource returns. Any failure is logged and swallowed, so
   * prepareAsync() is not reached and onPrepared never fires. Without a player this is a no-op,
   * and initMediaPlayer applies the source later.
   */
  private void initMediaPlayerDataSource() {
    // Preparation is asynchronous; playback continues in onPrepared().
    if (mediaPlayer != null) {
      try {
        if (file != null) {
          AssetFileDescriptor afd = file.makeAssetFileDescriptor();
          try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
          } finally {
            afd.close();
          }
        } else if (uri != null) {
          mediaPlayer.setDataSource(getContext(), uri);
        } else {
          LOGD.w("initDataSource called prematurely");
          return;
        }
        mediaPlayer.prepareAsync();
      } catch (Throwable t) {
        LOGD.w(t);
      }
    }
  }

  private View initSurfaceView() {
    surfaceView = new SurfaceView(getContext());
    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
      }

      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        bindSurface();
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceAvailable = false;
        unbindSurface();
      }
    });
    return surfaceView;
  }

  private View initTextureView() {
    textureView = new TextureView(getContext());
    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceAvailable = true;
        bindSurface();
      }

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceAvailable = false;
        unbindSurface();
        // Returning true lets the TextureView release the SurfaceTexture itself. unbindSurface has
        // already detached the player and released the Surface wrapper.
        return true;
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture surface) {
      }
    });
    return textureView;
  }

  private boolean isDataSourceSpecified() {
    return (file != null || uri != null);
  }

  private boolean isMediaNonError() {
    int state = getState();
    return state != ManagedMediaPlayer.RELEASED
        && state != ManagedMediaPlayer.ERROR;
  }

  private static boolean shouldUseTextureView() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  /**
   * Called from both the player setup and the surface callbacks, so binding happens on whichever
   * side is ready second. On the texture path, any earlier Surface wrapper is released before a
   * new one wraps the current SurfaceTexture.
   */
  public void bindSurface() {
    if (mediaPlayer != null && surfaceAvailable) {
      if (shouldUseTextureView()) {
        if (surface != null) {
          surface.release();
        }
        surface = new Surface(textureView.getSurfaceTexture());
        mediaPlayer.setSurface(surface);
      } else {
        mediaPlayer.setDisplay(surfaceView.getHolder());
      }
    }
  }

  @Override
  public boolean canPause() {
    return true;
  }

  @Override
  public boolean canSeekBackward() {
    return true;
  }

  @Override
  public boolean canSeekForward() {
    return true;
  }

  @Override
  public int getAudioSessionId() {
    return (mediaPlayer != null) ? mediaPlayer.getAudioSessionId() : 0;
  }

  @Override
  public int getBufferPercentage() {
    return (mediaPlayer != null) ? mediaPlayer.getBufferPercent() : 0;
  }

  @Override
  public int getCurrentPosition() {
    // Allowed in any state except released or error. getDuration below is stricter and returns -1
    // unless the media is playable or stopped.
    return (isMediaNonError()) ? mediaPlayer.getCurrentPosition() : 0;
  }

  @Override
  public int getDuration() {
    return (isMediaPlayable() || getState() == ManagedMediaPlayer.STOPPED) ?
        mediaPlayer.getDuration() : -1;
  }

  public void initMediaPlayer() {
    initMediaPlayer(MEDIA_PLAYER_INIT_RETRY_COUNT);
  }

  /**
   * Playable means prepared, started, paused or playback completed. With no player, getState()
   * gives 0.
   */
  protected boolean isMediaPlayable() {
    int state = getState();
    return state == ManagedMediaPlayer.PREPARED
        || state == ManagedMediaPlayer.STARTED
        || state == ManagedMediaPlayer.PAUSED
        || state == ManagedMediaPlayer.PLAYBACK_COMPLETED;
  }

  @Override
  public boolean isPlaying() {
    return isMediaNonError() && mediaPlayer.isPlaying();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Callbacks from a player other than the current one, such as one replaced after start(), are
    // dropped.
    if (mp != mediaPlayer) {
      LOGD.w("Ignoring unexpected call to onCompletion()");
      return;
    }
    LOGD.d("MediaPlayer completed. Path: %s, URI: %s", file, uri);
    if (onCompletionListener != null) {
      onCompletionListener.onCompletion(mp);
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    LOGD.d("Releasing media player for path %s", file);
    if (mediaPlayer != null) {
      mediaPlayer.release();
      // ManagedMediaPlayer.release() is expected to call onRelease() synchronously, which clears
      // the field. The check enforces that.
      Preconditions.checkState(mediaPlayer == null);
    }
  }

  /**
   * Fits the video inside the view and centers it. For example, in a 1000x500 view a 640x480 video
   * gives 480*1000 > 500*640, so width = 500*640/480 = 666 and height = 500, with left = 167 and
   * top = 0.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int width = getWidth();
    int height = getHeight();
    if (videoHeight * getWidth() > getHeight() * videoWidth) {
      width = height * videoWidth / videoHeight;
    } else {
      height = width * videoHeight / videoWidth;
    }
    int left = (getWidth() - width) / 2;
    int top = (getHeight() - height) / 2;
    if (textureView != null) {
      textureView.layout(left, top, left + width, top + height);
    }
    if (surfaceView != null) {
      surfaceView.layout(left, top, left + width, top + height);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    measureChildren(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (mp != mediaPlayer) {
      LOGD.w("Ignoring unexpected call to onPrepared()");
      return;
    }
    LOGD.d("MediaPlayer prepared. Path: %s, URI: %s", file, uri);
    // Every fresh preparation starts from position 0. Playback starts only when start() requested
    // it.
    seekTo(0);
    if (shouldPlayWhenNextPrepared) {
      start();
    }
  }

  @Override
  public void onRelease() {
    mediaPlayer = null;
  }

  @Override
  public boolean onTouchEvent(@SuppressWarnings("NullableProblems") MotionEvent event) {
    // Returns true for every event, so the view keeps receiving the whole gesture and the detector
    // can see double taps.
    gestureDetector.onTouchEvent(event);
    return true;
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    if (mp != mediaPlayer) {
      LOGD.w("Ignoring unexpected call to onVideoSizeChanged()");
      return;
    }
    videoWidth = Math.max(1, width);
    videoHeight = Math.max(1, height);
    requestLayout();
  }

  @Override
  public void pause() {
    // pause() is only forwarded in the started or paused state, so calls in other states are
    // ignored.
    int state = getState();
    if (state == ManagedMediaPlayer.STARTED
        || state == ManagedMediaPlayer.PAUSED) {
      mediaPlayer.pause();
    }
  }

  @Override
  public void seekTo(int time) {
    if (isMediaPlayable()) {
      mediaPlayer.seekTo(time);
    }
  }

  /**
   * The attachment lookup runs on the DISK queue. Before HONEYCOMB_MR2, an https attachment URI
   * requests the store with network allowed. If the store returns an attachment, its file is used
   * as the source. Otherwise the attachment URI is stored and streamed instead.
   */
  public void setAttachmentId(final String attachmentId) {
    new QueueTask(DotsAsyncTask.Queue.DISK) {
      @Override
      protected void doInBackground() {
        final Uri attachmentUri = Uri.parse(
            DotsDepend.dotsUris().getAttachmentUri(attachmentId, null));
        boolean needsInternet = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2
            && "https".equalsIgnoreCase(attachmentUri.getScheme());
        final TransformAttachment transformAttachment = DotsDepend.attachmentStore().getAttachment(
            null, attachmentId, null, needsInternet);
        final IFile attachmentFile =
            (transformAttachment != null) ? transformAttachment.getFile() : null;
        asyncHelper.post(new Runnable() {
          @Override
          public void run() {
            if (transformAttachment != null) {
              file = attachmentFile;
            } else {
              uri = attachmentUri;
            }
            // Runs on the main thread. If the player does not exist yet, this is a no-op and
            // initMediaPlayer applies the source later.
            initMediaPlayerDataSource();
          }
        });
      }
    }.execute(asyncHelper);
  }

  public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
    this.onCompletionListener = onCompletionListener;
  }

  /**
   * A file set earlier still takes precedence over this URI in initMediaPlayerDataSource.
   */
  public void setVideoUri(Uri uri) {
    this.uri = uri;
    initMediaPlayerDataSource();
  }

  /**
   * If the player cannot play, for example while it is preparing, stopped or in error, it is
   * released and a new one is requested with the play flag set. The stored source is then
   * reapplied and playback begins in onPrepared. Otherwise it plays at once and clears the flag.
   */
  @Override
  public void start() {
    if (!isMediaPlayable()) {
      if (mediaPlayer != null) {
        mediaPlayer.release();
        Preconditions.checkState(mediaPlayer == null);
      }
      shouldPlayWhenNextPrepared = true;
      initMediaPlayer();
    } else {
      shouldPlayWhenNextPrepared = false;
      mediaPlayer.start();
    }
  }

  /**
   * stop() is forwarded only when the player is playable or already stopped.
   */
  public void stop() {
    if (isMediaPlayable() || getState() == ManagedMediaPlayer.STOPPED) {
      mediaPlayer.stop();
    }
  }

  public void triggerFullScreen() {
    if (options.fullScreenIntent != null) {
      ((Activity) getContext()).startActivity(options.fullScreenIntent);
    }
  }

  /**
   * The player's output is detached before the Surface wrapper is released, and surface is cleared
   * so bindSurface will not release it twice.
   */
  public void unbindSurface() {
    if (mediaPlayer != null) {
      if (shouldUseTextureView()) {
        mediaPlayer.setSurface(null);
      } else {
        mediaPlayer.setDisplay(null);
      }
    }
    if (surface != null) {
      surface.release();
      surface = null;
    }
  }
}
