/*
 * A bar view that mirrors the state of an audio playback service and sends the user's commands
 * back to it. Status bundles arrive through an AudioReceiver that is registered only while the
 * view is attached to a window. evaluateAudioState turns each bundle into title and favicon
 * lookups, progress, previous and next enablement, and the play or pause icon, and may show or
 * hide the bar. Button clicks go out through AudioUtil calls, and tapping the title or favicon
 * opens the post. On ICS and later, showing and hiding animate translation and alpha, and a
 * delayed hideRunnable on asyncHelper hides the bar after inactivity; touches reschedule it.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.apps.dots.android.dotslib.util.AudioReceiver;
import com.google.apps.dots.android.dotslib.util.AudioUtil;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

public class AudioControlBar extends LinearLayout {

  private static final long AUTO_HIDE_DEFAULT_DURATION = 3000;
  private static final long ANIMATION_DURATION = 200;
  /**
   * Alpha on the 0 to 255 scale taken by ImageButton.setAlpha(int), so a disabled button is drawn
   * at about 75/255 ≈ 29% opacity.
   */
  private static final int DISABLED_ALPHA = 75;
  private AudioItem audioItem;
  private final int faviconSize;
  /**
   * Holds the latest status code from the service. showIfAudioDataAvailable reads it, so before
   * the first update this initial value decides that call's result.
   */
  private int status = 4;
  private final AsyncHelper asyncHelper;
  private EllipsizingTextView titleText;
  private CacheableAttachmentView favicon;
  private ProgressBar progressBar;
  private ProgressBar preparing;
  private LinearLayout audioPlayerView;
  private ImageButton playButton;
  private ImageButton previousButton;
  private ImageButton nextButton;
  private final AudioReceiver audioReceiver;
  /**
   * Changed only by the PLAYING and PAUSED statuses. It decides whether the play button pauses or
   * resumes.
   */
  private boolean isPlaying;
  /**
   * Records the target visibility. It is set as soon as show(boolean) starts, before any animation
   * finishes.
   */
  private boolean isShowing;
  /**
   * Optional callback that runs on every touch the bar intercepts.
   */
  private Runnable interactionRunnable;
  private boolean autoHide = true;
  /**
   * Overrides the default interval for which this bar stays visible after autoHide triggers (in
   * milliseconds). If this is set to a non-positive value, the default interval will be used.
   */
  private long autoHideDuration = -1;

  public AudioControlBar(Context context) {
    this(context, null, 0);
  }

  public AudioControlBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * The third argument is not used; only context and attrs reach the superclass.
   */
  public AudioControlBar(final Context context, AttributeSet attrs, int ignore) {
    super(context, attrs);
    faviconSize = getResources().getDimensionPixelSize(R.dimen.audio_player_favicon_size);
    LayoutInflater inflater = LayoutInflater.from(context);
    // With attachToRoot true, inflate returns the root, so audioPlayerView refers to this bar and
    // the findViewById calls search its inflated children.
    audioPlayerView = (LinearLayout) inflater.inflate(R.layout.audio_player, this, true);
    titleText = (EllipsizingTextView) audioPlayerView.findViewById(R.id.title);
    favicon = (CacheableAttachmentView) audioPlayerView.findViewById(R.id.favicon);
    OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks do nothing until updateInfo has stored an item. The post opens at its start
        // (fraction 0).
        if (audioItem != null) {
          DotsDepend.navigator();
          Intent intent = Navigator.makeShowPostInEditionActivityIntent(getContext(),
              audioItem.appId, audioItem.sectionId, audioItem.postId, PageLocation.fromFraction(0f),
              false, false, false);
          getContext().startActivity(intent);
        }
      }
    };
    titleText.setOnClickListener(listener);
    favicon.setOnClickListener(listener);
    progressBar = (ProgressBar) audioPlayerView.findViewById(R.id.progressBar);
    preparing = (ProgressBar) audioPlayerView.findViewById(R.id.preparing);
    asyncHelper = new AsyncHelper();

    audioReceiver = new AudioReceiver() {
      @Override
      protected void onReceiveUpdate(Bundle intent) {
        evaluateAudioState(intent);
      }
    };
    setupButtons(audioPlayerView);
    // Starts from the XML visibility so the first show or hide is compared against the real state.
    isShowing = (getVisibility() == VISIBLE);
  }

  /**
   * Each key in the bundle is optional and an absent key leaves its state unchanged. The exception
   * is has_previous and has_next: they default to false, so a bundle without them disables both
   * buttons.
   */
  private void evaluateAudioState(Bundle statusBundle) {
    // Evaluate information update
    if (statusBundle.containsKey("audio_item")) {
      updateInfo((AudioItem) statusBundle.getParcelable("audio_item"));
    }
    if (statusBundle.containsKey("duration")) {
      // The duration becomes the progress bar's maximum, so later progress values are measured on
      // the same scale.
      updateDuration(statusBundle.getInt("duration", 100));
    }

    // Evaluate progress update
    if (statusBundle.containsKey("progress")) {
      updateProgress(statusBundle.getInt("progress", 0));
    }
    boolean hasPrevious = statusBundle.getBoolean("has_previous", false);
    previousButton.setEnabled(hasPrevious);
    previousButton.setAlpha(hasPrevious ? 255 : DISABLED_ALPHA);
    boolean hasNext = statusBundle.getBoolean("has_next", false);
    nextButton.setEnabled(hasNext);
    nextButton.setAlpha(hasNext ? 255 : DISABLED_ALPHA);

    // Evaluate playing status
    if (statusBundle.containsKey("status")) {
      status = statusBundle.getInt("status", AudioPlayerService.STATUS_EMPTY);
      switch (status) {
        case AudioPlayerService.STATUS_PLAYING:
          setEnabled(true);
          isPlaying = true;
          updatePlayPauseButton(true);
          break;

        case AudioPlayerService.STATUS_PAUSED:
          setEnabled(true);
          isPlaying = false;
          updatePlayPauseButton(false);
          break;

        // Leaves isPlaying unchanged. The bar is shown only when autoHide is on, and show() then
        // also schedules the later hide.
        case AudioPlayerService.STATUS_PREPARED:
          setEnabled(true);
          updatePlayPauseButton(true);
          if (autoHide) {
            show();
          }
          break;

        // setEnabled(false) swaps the play button for the preparing spinner. The bar stays up only
        // until the auto-hide timer fires.
        case 0:
          setEnabled(false);
          progressBar.setProgress(0);
          updatePlayPauseButton(true);
          scheduleAutoHideIfNeeded();
          break;

        // Every other status resets the controls and hides the bar.
        default:
          resetControls();
          hide();
          break;
      }
    }
  }

  /**
   * Unlike setEnabled(false), keeps the play button visible but dimmed and hides the spinner.
   */
  private void resetControls() {
    playButton.setVisibility(View.VISIBLE);
    preparing.setVisibility(View.INVISIBLE);
    playButton.setEnabled(false);
    playButton.setAlpha(DISABLED_ALPHA);
    previousButton.setEnabled(false);
    nextButton.setEnabled(false);
    previousButton.setEnabled(false);
    nextButton.setEnabled(false);
    progressBar.setProgress(0);
  }

  /**
   * Removing first keeps at most one pending hide. For example, with autoHideDuration at -1 or 0
   * the delay is 3000 ms, and with 5000 it is 5000 ms.
   */
  private void scheduleAutoHideIfNeeded() {
    if (autoHide) {
      asyncHelper.removeCallbacks(hideRunnable);
      asyncHelper.postDelayed(hideRunnable,
          autoHideDuration > 0 ? autoHideDuration : AUTO_HIDE_DEFAULT_DURATION);
    }
  }

  private void setupButtons(View parent) {
    playButton = (ImageButton) parent.findViewById(R.id.play_button);
    playButton.setAlpha(DISABLED_ALPHA);
    playButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isPlaying) {
          AudioUtil.pauseAudio(getContext());
        } else {
          AudioUtil.playAudio(getContext());
        }
      }
    });
    previousButton = (ImageButton) parent.findViewById(R.id.previous_button);
    previousButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AudioUtil.previousAudio(getContext());
      }
    });
    nextButton = (ImageButton) parent.findViewById(R.id.next_button);
    nextButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AudioUtil.nextAudio(getContext());
      }
    });
    ImageButton cancelButton = (ImageButton) parent.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AudioUtil.cancelAudio(getContext());
      }
    });
  }

  @SuppressLint("NewApi")
  private void show(final boolean show) {
    if (show != isShowing) {
      isShowing = show;

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        // Just visibility changes on earlier platforms
        setVisibility(show ? VISIBLE : INVISIBLE);
      } else {
        // Animate on ics
        if (show) {
          setVisibility(VISIBLE);
          scheduleAutoHideIfNeeded();
        } else {
          // A bar that is hiding must not keep a pending auto-hide.
          asyncHelper.removeCallbacks(hideRunnable);
        }
        float height = getResources().getDimension(R.dimen.action_bar_default_height);
        float startY = show ? height : 0;
        float endY = height - startY;
        float endAlpha = show ? 1f : 0f;
        float startAlpha = 1f - endAlpha;
        setAlpha(startAlpha);
        setTranslationY(startY);
        ViewPropertyAnimator animator = animate();
        // Cancelling before setListener sends onAnimationCancel to the previous animation's
        // listener, which runs the visibility check below with its own captured show value.
        animator.cancel();
        animator.setDuration(ANIMATION_DURATION)
            .translationY(endY)
            .alpha(endAlpha)
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {
                // ignored
              }

              @Override
              public void onAnimationRepeat(Animator animation) {
                // ignored
              }

              @Override
              public void onAnimationEnd(Animator animation) {
                // Needs both the captured show and the current isShowing. Without the second
                // check, a hide that a later show interrupted would leave the newly shown bar
                // invisible.
                if (!show && !isShowing) {
                  setVisibility(INVISIBLE);
                }
              }

              // An interrupted hide still ends with the bar INVISIBLE, unless a show has followed it.
              @Override
              public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
              }
            });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          // On Jelly Bean and later, the view is drawn through a hardware layer for the length of
          // the animation.
          animator = animator.withLayer();
        }
        animator.start();
      }
    }
  }

  private void updateDuration(int duration) {
    progressBar.setMax(duration);
  }

  private void updateInfo(AudioItem audioItem) {
    // Objects.equal treats two nulls as equal, so a repeated item does not reload its title or
    // favicon.
    if (!Objects.equal(this.audioItem, audioItem)) {
      this.audioItem = audioItem;
      // The item is stored even when it is incomplete; in that case the current title and favicon
      // stay as they are.
      if (this.audioItem == null || audioItem.postId == null || audioItem.appId == null) {
        // Not valid
        return;
      } else if (SavedPostCache.isSavedPostEdition(audioItem.appId)) {
        // For a saved-post edition, one PostResult supplies both the title and the icon. An empty
        // icon id falls back to the RSS icon.
        DotsDepend.postResultCache().get(audioItem.postId, audioItem.appId, asyncHelper,
            new AsyncHelperCallback<DotsShared.PostResult>(asyncHelper) {
          @Override
          public void onResultPosted(DotsShared.PostResult result) {
            if (result != null) {
              titleText.setText(result.getPost().getSummary().getTitle());
              String attachmentId = result.getPreviewContext().getApplication().getIconAttachmentId();
              if (Strings.isNullOrEmpty(attachmentId)) {
                IconId.RSS_ICON.apply(favicon, faviconSize);
              } else {
                favicon.setAttachmentIdPx(attachmentId, faviconSize, faviconSize, true);
              }
            }
          }
        });
      } else {
        // Other editions use two independent lookups, for the title and for the icon, which may
        // complete in either order.
        DotsDepend.postSummaryCache().get(audioItem.postId, audioItem.appId, asyncHelper,
            new AsyncHelperCallback<DotsShared.PostSummary>(asyncHelper) {
              @Override
              public void onResultPosted(DotsShared.PostSummary postSummary) {
                if (postSummary != null &&  postSummary.hasTitle()) {
                  titleText.setText(postSummary.getTitle());
                } else {
                  titleText.setText("");
                }
              }
            });

        DotsDepend.appSummaryCache().get(audioItem.appId, asyncHelper,
            new AsyncHelperCallback<DotsShared.ApplicationSummary>(asyncHelper) {
          @Override
          public void onResultPosted(DotsShared.ApplicationSummary applicationSummary) {
            if (applicationSummary != null) {
              favicon.setAttachmentIdPx(
                  applicationSummary.getIconAttachmentId(), faviconSize, faviconSize, true);
            } else {
              favicon.setImageBitmap(null);
            }
          }
        });
      }
    }
  }

  private void updatePlayPauseButton(boolean playing) {
    playButton.setImageResource(
        playing ? R.drawable.ic_pause_light : R.drawable.ic_play_light);
  }

  private void updateProgress(int progress) {
    progressBar.setProgress(progress);
  }

  public boolean getAutoHide() {
    return autoHide;
  }

  /**
   * A single instance, so that removeCallbacks matches the runnable posted earlier.
   */
  private final Runnable hideRunnable = new Runnable() {
    @Override
    public void run() {
      hide();
    }
  };

  public void hide() {
    show(false);
  }

  public boolean isShowing() {
    return isShowing;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registration is paired with the unregister in onDetachedFromWindow.
    audioReceiver.register(getContext());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // asyncHelper carries both the pending cache callbacks and the auto-hide timer.
    asyncHelper.cancelAll();
    audioReceiver.unregister(getContext());
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Any touch that reaches a child restarts the auto-hide countdown and notifies
    // interactionRunnable. Returning false lets the children still receive the event.
    asyncHelper.removeCallbacks(hideRunnable);
    scheduleAutoHideIfNeeded();
    if (interactionRunnable != null) {
      interactionRunnable.run();
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // For touches on the bar itself, the hide is held while a finger is down and the countdown
    // restarts on release. Returning true consumes the event so the ACTION_UP arrives.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        asyncHelper.removeCallbacks(hideRunnable);
        break;

      case MotionEvent.ACTION_UP:
        scheduleAutoHideIfNeeded();
        break;
    }
    return true;
  }

  /**
   * Sets whether this control should be hidden automatically after a few seconds of
   * non-interaction.
   */
  public void setAutoHide(boolean autoHide) {
    this.autoHide = autoHide;
    // Turning autoHide off cancels the pending hide. Turning it on restarts the countdown.
    asyncHelper.removeCallbacks(hideRunnable);
    scheduleAutoHideIfNeeded();
  }

  /**
   * Overrides the default interval for which this bar stays visible after autoHide triggers (in
   * milliseconds). If this is set to a non-positive value, the default interval will be used.
   */
  public void setAutoHideDuration(long millis) {
    // Takes effect the next time a hide is scheduled; a hide already pending keeps its delay.
    autoHideDuration = millis;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // When disabled, the play button is hidden and the preparing spinner shown in its place.
    playButton.setEnabled(enabled);
    playButton.setAlpha(enabled ? 255 : DISABLED_ALPHA);
    playButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    preparing.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
    super.setEnabled(enabled);
  }

  public void setInteractionRunnable(Runnable runnable) {
    this.interactionRunnable = runnable;
  }

  public void show() {
    show(true);
  }

  /**
   * Show audio control bar if audio data is available.
   */
  public void showIfAudioDataAvailable() {
    // The bar is shown for any status except error and empty, such as paused or playing.
    if (status != AudioPlayerService.STATUS_ERROR) {
      if (status != AudioPlayerService.STATUS_EMPTY) {
        show();
      }
    }
  }
}
