package com.google.apps.dots.android.dotslib.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.RemoteViews;

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

import java.io.IOException;

/**
 * A service that plays audio.
 */
public class AudioPlayerService extends Service implements OnCompletionListener, OnErrorListener,
                                                           OnPreparedListener {

  /**
   * @see {@link #ACTION_STATUS}
   */
  public static final int RESULT_STATE = 0;

  /**
   * An intent action to notify of the state of the AudioPlayerService. This is sent as a broadcast, or to a
   * ResultReceiver using the action ACTION_STATUS and the extra RESULT_RECEIVER.
   *
   * Bundle extras:
   *  EXTRA_STATUS (int): The current status.
   *  EXTRA_AUDIO_ITEM (Parcelable): The current AudioItem to be played.
   *  EXTRA_PROGRESS (int, optional): The current playback progress, if available.
   *  EXTRA_DURATION (int, optional): The total duration of the audio clip, if available.
   *  EXTRA_HAS_PREVIOUS (boolean): Whether a previous item exists in the playlist.
   *  EXTRA_HAS_NEXT (boolean): Whether a next item exists in the playlist.
   */
  public static final String ACTION_UPDATE_STATE = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.UPDATE_STATE";

  public static final String ACTION_PLAY = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PLAY";

  public static final String ACTION_PAUSE = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PAUSE";

  public static final String ACTION_TOGGLE_PLAY_PAUSE = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.TOGGLE_PLAY_PAUSE";

  public static final String ACTION_HIDE_NOTIFICATION =
      "com.google.apps.dots.android.dotslib.service.AudioPlayerService.HIDE_NOTIFICATION";

  public static final String ACTION_CANCEL = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.CANCEL";

  public static final String ACTION_SEEK = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.SEEK";

  public static final String ACTION_SET = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.SET";

  public static final String ACTION_NEXT = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.NEXT";

  public static final String ACTION_PREVIOUS = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PREVIOUS";

  public static final String ACTION_STATUS = "com.google.apps.dots.android.dotslib.service.AudioPlayerService.STATUS";

  public static final String EXTRA_AUDIO_ITEM = "audio_item";

  public static final String EXTRA_STATUS = "status";

  public static final String EXTRA_PROGRESS = "progress";

  public static final String EXTRA_DURATION = "duration";

  public static final String EXTRA_HAS_PREVIOUS = "has_previous";

  public static final String EXTRA_HAS_NEXT = "has_next";

  public static int STATUS_UNPREPARED;
  public static final int STATUS_PREPARED = 1;
  public static final int STATUS_PLAYING = 2;
  public static final int STATUS_PAUSED = 3;
  public static final int STATUS_EMPTY = 4;
  public static final int STATUS_ERROR = 5;

  private MediaPlayer mediaPlayer;
  private NotificationManager notificationManager;
  private ComponentName mediaButtonReceiver;
  private AudioManager audioManager;
  private Notification notification;
  private AsyncHelper asyncHelper;
  private String title;
  private String publisher;
  private Bitmap favicon;

  private BroadcastReceiver visibilityReceiver;

  // Media playlist data.
  private AudioItem currentAudioItem;
  private AudioPlaylistAdapter playlistAdapter;
  private DataSetObserver playlistObserver;
  /**
   * -1 when there is no current item or it is not in the playlist.
   */
  private int playlistIndex = -1;
  private boolean hasNext;
  private boolean hasPrevious;

  /**
   * Starts as EMPTY, which isPrepared() treats as not playable.
   */
  private int status = STATUS_EMPTY;

  private int notificationIconSizePx;

  private OnAudioFocusChangeListener audioFocusListener;
  /**
   * Whether we have temporarily lost audio focus, which triggered a pause of the media. In this case, playback
   * resumes when focus is gained again.
   */
  private boolean pausedByTransientAudioFocusLoss;

  private static final Logd LOGD = Logd.get(AudioPlayerService.class);

  /**
   * A Runnable that sends playback progress broadcasts with updated information via sendProgressUpdate().
   */
  private Runnable updateProgressRunnable;

  /**
   * A Runnable that updates the notification via updateNotification().
   */
  private final Runnable updateNotificationRunnable = new Runnable() {
    @Override
    public void run() {
      updateNotification();
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started through intents; binding returns no interface.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Resources resources = getResources();
    notificationIconSizePx = resources.getDimensionPixelSize(R.dimen.audio_player_favicon_size);
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    updateProgressRunnable = new Runnable() {
      @Override
      public void run() {
        sendProgressUpdate();
      }
    };
    asyncHelper = new AsyncHelper();
    playlistAdapter = new AudioPlaylistAdapter(getApplicationContext());
    audioFocusListener = new OnAudioFocusChangeListener() {
      @Override
      public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
          case AudioManager.AUDIOFOCUS_GAIN:
            // Resumes only playback that this listener paused on a transient loss. A user pause
            // clears the flag, so regaining focus does not restart it.
            if (isPrepared() && !mediaPlayer.isPlaying() && pausedByTransientAudioFocusLoss) {
              pausedByTransientAudioFocusLoss = false;
              play(true);
            }
            break;
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            if (isPrepared() && mediaPlayer.isPlaying()) {
              pausedByTransientAudioFocusLoss = true;
              play(false);
            }
            break;
          // A permanent loss pauses without setting the flag, so regaining focus later does not
          // resume. Other focus changes, such as ducking, are ignored.
          case AudioManager.AUDIOFOCUS_LOSS:
            if (isPrepared() && mediaPlayer.isPlaying()) {
              pausedByTransientAudioFocusLoss = false;
              play(false);
            }
            break;
        }
      }
    };
    playlistObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        // setupNotification() and sendStatusUpdate() read these cached values. A broadcast goes
        // out only when one of them changes. playlistIndex is assigned first because hasNext() and
        // hasPrevious() derive from it.
        if (playlistIndex != getPlaylistPosition()
            || hasNext != hasNext()
            || hasPrevious != hasPrevious()) {
          playlistIndex = getPlaylistPosition();
          hasNext = hasNext();
          hasPrevious = hasPrevious();
          sendStatusUpdate(null);
        }
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };
    playlistAdapter.registerDataSetObserver(playlistObserver);

    // Register a media button receiver.
    mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
    audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

    visibilityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        boolean isHidden = !intent.getBooleanExtra("isVisible", true);
        // The notification is shown only while the app is hidden and audio is playing; any other
        // visibility broadcast removes it. A missing extra counts as visible.
        if (!isHidden || !isPrepared() || !mediaPlayer.isPlaying()) {
          notificationManager.cancel(R.id.audioNotification);
          return;
        }

        updateNotification();
      }
    };

    registerReceiver(visibilityReceiver,
        new IntentFilter("com.google.apps.dots.android.dotslib.action.APPLICATION_VISIBLE"));
  }

  @Override
  public void onDestroy() {
    // Reset runs before release(), because it calls the player, which cannot be used once
    // released. The EMPTY broadcast follows the UNPREPARED one from resetAudio(), so listeners end
    // on EMPTY.
    resetAudio();
    status = STATUS_EMPTY;
    sendStatusUpdate(null);
    mediaPlayer.release();
    asyncHelper.destroy();
    audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
    unregisterReceiver(visibilityReceiver);
    // Cancelled after the visibility receiver and async callbacks are gone, so nothing posts it
    // again.
    notificationManager.cancel(R.id.audioNotification);
    playlistAdapter.close();
    super.onDestroy();
  }

  /**
   * True only for PREPARED, PLAYING and PAUSED, the states in which the player is started, paused,
   * seeked or asked for position and duration.
   */
  private boolean isPrepared() {
    return status != STATUS_ERROR
        && status != STATUS_EMPTY
        && status != STATUS_UNPREPARED;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // Read for every action but used only by ACTION_SET.
    AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    LOGD.i("Received intent: %s", action);

    if (ACTION_PLAY.equals(action)) {
      play(true);
    } else if (ACTION_PAUSE.equals(action)) {
      // Don't resume playback automatically on regain audio focus.
      pausedByTransientAudioFocusLoss = false;
      play(false);
    } else if (ACTION_TOGGLE_PLAY_PAUSE.equals(action)) {
      if (isPrepared()) {
        play(!mediaPlayer.isPlaying());
      }
    } else if (ACTION_HIDE_NOTIFICATION.equals(action)){
      // If the notification is cancelled, we pause playback and cancel the pending updates.
      pausedByTransientAudioFocusLoss = false;
      play(false);
      // Drops an update already queued by a metadata or favicon callback, so it cannot bring the
      // notification back after it is hidden.
      asyncHelper.removeCallbacks(updateNotificationRunnable);
      // Cancel last: play(false) above calls updateNotification(), which posts the notification
      // again while the app is hidden, so cancelling first would leave it showing.
      notificationManager.cancel(R.id.audioNotification);
    } else if (ACTION_CANCEL.equals(action)) {
      stopSelf();
    } else if (ACTION_SEEK.equals(action)) {
      // A missing progress extra becomes -1, which seek() ignores.
      seek(intent.getIntExtra(EXTRA_PROGRESS, -1));
    } else if (ACTION_SET.equals(action)) {
      // A null item resets the player and leaves the service unprepared, unless the current item
      // is already null, in which case nothing happens.
      setCurrentAudioItem(audioItem);
    } else if (ACTION_NEXT.equals(action)) {
      next();
    } else if (ACTION_PREVIOUS.equals(action)) {
      previous();
    } else if (ACTION_STATUS.equals(action)) {
      ResultReceiver resultReceiver =
          intent.getParcelableExtra("com.google.apps.dots.android.dotslib.extra.RESULT_RECEIVER");
      if (resultReceiver != null) {
        // Without a receiver nothing is sent; this request does not fall back to a broadcast.
        sendStatusUpdate(resultReceiver);
      }
    }
    // The service is not recreated after its process is killed; playback needs a new command to
    // start again.
    return START_NOT_STICKY;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    LOGD.i("Completed audio: %s", currentAudioItem);
    // status is still PLAYING at completion, so next() passes its isPrepared() check. Without a
    // next item the service stops itself.
    if (hasNext) {
      next();
    } else {
      resetAudio();
      stopSelf();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Status must be PREPARED before the broadcast so it carries progress and duration, and before
    // play(true), which does nothing otherwise.
    status = STATUS_PREPARED;
    // Notify that the audio loaded.
    sendStatusUpdate(null);

    updateNotification();
    play(true);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    LOGD.i("Error, audio: %s", currentAudioItem);
    sendErrorUpdate();
    stopSelf();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion(),
    // which could otherwise advance to the next item after the failure.
    return true;
  }

  // TODO: Separate playback notification from audio playback.
  @TargetApi(16)
  private void updateNotification() {
    LOGD.i("Updating notification");
    // Update metadata if currentAudioItem is set.
    if (currentAudioItem != null && !DotsApplication.isVisible()) {
      // Updates metadata, if necessary. Each fetched value posts another call here.
      if (SavedPostCache.isSavedPostEdition(currentAudioItem.appId)) {
        // Saved posts get all metadata from one lookup, so it runs only while none of it has
        // arrived.
        if (favicon == null && publisher == null && title == null) {
          // If none of the metadata is set, fetch it from the post result cache.
          LOGD.i("Fetching audio info for saved audioItem: %s", currentAudioItem);
          DotsDepend.postResultCache().get(
              currentAudioItem.postId, currentAudioItem.appId, asyncHelper,
              new AsyncHelperCallback<DotsShared.PostResult>(asyncHelper) {
                @Override
                public void onResultPosted(DotsShared.PostResult postResult) {
                  if (postResult != null) {
                    title = postResult.getPost().getSummary().getTitle();
                    publisher = postResult.getPreviewContext().getApplication().getName();
                    postUpdateNotification();
                    updateFavicon(postResult.getPreviewContext().getApplication().getIconAttachmentId());
                  }
                }
              });
        }
      } else {
        // Title and publisher are fetched separately. Each stays null, and is requested again on
        // the next call, until its lookup returns a value.
        if (title == null) {
          LOGD.i("Fetching title for audioItem: %s", currentAudioItem);
          DotsDepend.postSummaryCache().get(currentAudioItem.postId, currentAudioItem.appId, asyncHelper,
              new AsyncHelperCallback<DotsShared.PostSummary>(asyncHelper) {
                @Override
                public void onResultPosted(DotsShared.PostSummary result) {
                  if (result != null && result.hasTitle()) {
                    title = result.getTitle();
                    postUpdateNotification();
                  }
                }
              });
        }

        if (publisher == null) {
          LOGD.i("Fetching publisher, favicon for audioItem: %s", currentAudioItem);
          DotsDepend.appSummaryCache().get(currentAudioItem.appId, asyncHelper,
              new AsyncHelperCallback<DotsShared.ApplicationSummary>(asyncHelper) {
                @Override
                public void onResultPosted(DotsShared.ApplicationSummary result) {
                  if (result != null) {
                    publisher = result.getTitle();
                    postUpdateNotification();
                    updateFavicon(result.getIconAttachmentId());
                  }
                }
              });
        }
      }

      // Creates the notification if it is unset. If API level is lower than Ice Cream Sandwich, requires the
      // title to be set first.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        if (notification == null) {
          generateNewNotification();
        }
      } else if (notification == null && title != null) {
        generateNewNotification();
      }

      if (notification != null) {
        // We create the layouts here to make sure we generate a new view for the notification if we need to (e.g. when
        // the title changes or the play/pause button state changes) even if the notification exists.
        // TODO: Split metadata (e.g. title, publisher) from other attributes (e.g. play/pause button state, favicon)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          RemoteViews remoteViews = new RemoteViews(
              getApplicationContext().getPackageName(), R.layout.audio_notification_expanded);
          setupNotification(remoteViews, true);
          notification.bigContentView = remoteViews;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          RemoteViews remoteViews = new RemoteViews(
              getApplicationContext().getPackageName(), R.layout.audio_notification);
          setupNotification(remoteViews, false);
          notification.contentView = remoteViews;
        }

        // Notifying with the same id replaces the existing notification instead of adding another.
        notificationManager.notify(R.id.audioNotification, notification);
      }
    }
  }

  private void postUpdateNotification() {
    // Removing first collapses several metadata results that arrive together into a single
    // rebuild.
    asyncHelper.removeCallbacks(updateNotificationRunnable);
    asyncHelper.post(updateNotificationRunnable);
  }

  private void generateNewNotification() {
    LOGD.i("Generating a new notification");
    Intent launchAudioPostIntent = Navigator.makeShowPostInEditionActivityIntent(
        getApplicationContext(), currentAudioItem.appId, currentAudioItem.sectionId, currentAudioItem.postId,
        PageLocation.fromFraction(0.0f), false, false, false);
    // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
    // PendingIntent, so a tap opens the current item's post.
    PendingIntent launchAudioPostPendingIntent = PendingIntent.getActivity(
        getApplicationContext(), 0, launchAudioPostIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    notification = new Notification();
    notification.setLatestEventInfo(getApplicationContext(),
        getApplicationContext().getResources().getString(R.string.long_app_name), title,
        launchAudioPostPendingIntent);
    notification.icon = R.drawable.audio_notification_icon;
    // Setting FLAG_ONGOING_EVENT and FLAG_NO_CLEAR keeps the user from dismissing the notification.
    // It is cancelled through ACTION_HIDE_NOTIFICATION.
    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE
        | Notification.FLAG_NO_CLEAR;
  }

  private void setupNotification(RemoteViews remoteViews, boolean expanded) {
    remoteViews.setImageViewResource(R.id.favicon, R.drawable.audio_notification_icon);
    // Rebuilt on every update, so the icon and the click action follow the player: pause while
    // playing, play otherwise.
    remoteViews.setImageViewResource(R.id.play_button, mediaPlayer.isPlaying() ?
        R.drawable.ic_pause_dark : R.drawable.ic_play_dark);

    remoteViews.setOnClickPendingIntent(R.id.play_button, mediaPlayer.isPlaying() ?
        getActionIntent(ACTION_PAUSE) : getActionIntent(ACTION_PLAY));
    remoteViews.setOnClickPendingIntent(R.id.cancel_button, getActionIntent(ACTION_HIDE_NOTIFICATION));
    remoteViews.setOnClickPendingIntent(R.id.previous_button, getActionIntent(ACTION_PREVIOUS));
    remoteViews.setOnClickPendingIntent(R.id.next_button, getActionIntent(ACTION_NEXT));

    // The compact layout hides unavailable skip buttons entirely.
    remoteViews.setViewVisibility(R.id.next_button, hasNext ? View.VISIBLE : View.GONE);
    remoteViews.setViewVisibility(R.id.previous_button, hasPrevious ? View.VISIBLE : View.GONE);

    // In the expanded layout, show the "disabled" (greyed out) buttons in place of unavailable ones.
    if (expanded) {
      remoteViews.setViewVisibility(R.id.previous_button_disabled,
          hasPrevious ? View.GONE : View.VISIBLE);
      remoteViews.setViewVisibility(R.id.next_button_disabled,
          hasNext ? View.GONE : View.VISIBLE);
    }

    // TODO: Fix line wrap to place text properly for different screen sizes when there
    //       is only a single line of text.
    remoteViews.setTextViewText(R.id.article_title, title);
    remoteViews.setTextViewText(R.id.publisher, publisher);
    if (favicon != null) {
      remoteViews.setImageViewBitmap(R.id.favicon, favicon);
    }
  }

  private void updateFavicon(final String attachmentId) {
    // A square of the notification icon size.
    Transform transform = new Transform.Builder().dimensions(notificationIconSizePx, notificationIconSizePx).build();
    new QueueTask(DotsAsyncTask.Queue.NETWORK_IMAGES) {
      private Bitmap bitmap;

      @Override
      protected void doInBackground() {
        TransformAttachment attachment = DotsDepend.attachmentStore().getAttachment(
            null, attachmentId, transform, true);
        if (attachment != null) {
          TransformAttachment.TransformedBitmap transformedBitmap = attachment.getBitmap();
          bitmap = transformedBitmap != null ? transformedBitmap.bitmap : null;
        }
      }

      @Override
      protected void onPostExecute() {
        // A failed load keeps the previous favicon and skips the rebuild.
        if (bitmap != null) {
          favicon = bitmap;
          postUpdateNotification();
        }
      }
    }.execute(asyncHelper, asyncHelper.handler);
  }

  /**
   * Gets an explicit service intent using the provided action. This intent can be sent back to this service to trigger
   * the action at a future time.
   */
  private PendingIntent getActionIntent(String action) {
    Intent intent = new Intent();
    intent.setClass(getApplicationContext(), AudioPlayerService.class);
    intent.setAction(action);
    // All actions share request code 0, but each action yields its own PendingIntent because the
    // actions differ.
    return PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private int getPlaylistPosition() {
    // -1 when no item is set; otherwise the position the adapter reports for it.
    return (currentAudioItem == null) ? -1 : playlistAdapter.getPosition(currentAudioItem);
  }

  private boolean hasPrevious() {
    // Index -1 (item not in the playlist) and index 0 both give false.
    return playlistIndex - 1 >= 0;
  }

  private boolean hasNext() {
    // With 3 items, index 1 gives true and index 2 gives false; index -1 always gives false.
    return playlistIndex >= 0 && playlistIndex + 1 < playlistAdapter.getCount();
  }

  private void play(boolean on) {
    if (isPrepared()) {
      if (on) {
        // Marks this app as the current receiver of media key events.
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          mediaPlayer.start();
          status = STATUS_PLAYING;
          // Starts the 500 ms progress loop, which stops rescheduling itself once the player is no
          // longer playing.
          sendProgressUpdate();
          LOGD.i("Obtained audio focus, playing media.");
        } else {
          // The request was not granted, so report an error.
          LOGD.e("Audiofocus request failed");
          // This sets STATUS_ERROR, which makes isPrepared() false, so later play, seek, next and
          // previous requests are ignored until a new item is set up.
          sendErrorUpdate();
        }
      } else {
        // Pausing abandons focus, so the focus listener receives no further changes until playback
        // starts again.
        status = STATUS_PAUSED;
        mediaPlayer.pause();
        audioManager.abandonAudioFocus(audioFocusListener);
        LOGD.i("Abandoned audio focus, pausing media.");
      }

      updateNotification();
    }
  }

  private void previous() {
    // Ignored while preparing, after an error, and when the item is first in the playlist or not
    // in it.
    if (isPrepared() && hasPrevious) {
      LOGD.i("Playing previous audio.");
      setCurrentAudioItem(playlistAdapter.getAudioItem(playlistIndex - 1));
    }
  }

  private void next() {
    if (isPrepared() && hasNext) {
      LOGD.i("Playing next audio.");
      setCurrentAudioItem(playlistAdapter.getAudioItem(playlistIndex + 1));
    }
  }

  private void setCurrentAudioItem(AudioItem audioItem) {
    if (Objects.equal(currentAudioItem, audioItem)) {
      // Same item: resume playback if it is prepared but not playing.
      if (isPrepared() && !mediaPlayer.isPlaying()) {
        play(true);
      }
    } else {
      LOGD.i("Set current audio item to %s", audioItem);
      // It's safe to update the current audio item, even if the audio is currently playing or paused,
      // because we are entering this section only if the audio item is different.
      currentAudioItem = audioItem;
      // playlistIndex must be updated before hasNext() and hasPrevious(), which derive from the
      // field rather than from the new item.
      playlistIndex = getPlaylistPosition();
      hasNext = hasNext();
      hasPrevious = hasPrevious();
      // The cached index and flags are already set for the new item, so if the adapter reports a
      // change, playlistObserver compares against current values.
      playlistAdapter.setSectionId((currentAudioItem == null) ? null : currentAudioItem.sectionId);
      setupAudio();
    }
  }

  private void sendAnalyticsEvent(AnalyticsEventBuilder.AnalyticsEventProvider eventProvider) {
    DotsActivity.track(ObjectId.findIdOfType(
        currentAudioItem.appId, DotsShared.ObjectIdProto.Type.APP_FAMILY), eventProvider);
  }

  private void sendViewAnalyticsEvent() {
    // Captured in a final local so the event reports the item that was current at this call, even
    // if the provider runs after the item changes.
    final AudioItem itemForTrackingClosure = currentAudioItem;
    sendAnalyticsEvent(new AnalyticsEventBuilder.AnalyticsEventProvider() {
      @Override
      public DotsShared.AnalyticsEvent get() {
        return AnalyticsEventBuilder.getAudioViewEvent(itemForTrackingClosure).build();
      }
    });
  }

  private void setupAudio() {
    // reset() returns the player to the Idle state that setDataSource() requires, and clears the
    // metadata so the notification fetches it again for the new item.
    resetAudio();

    // As an extra safety net against null pointers, only set up the audio, if available.
    if (currentAudioItem != null) {
      LOGD.i("Set up audio: %s", currentAudioItem);
      // sendViewAnalyticsEvent() needs a non-null currentAudioItem, which this branch guarantees.
      sendViewAnalyticsEvent();

      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      try {
        // On success prepareAsync() reports back through onPrepared(), on failure through
        // onError(). The exceptions caught below only set STATUS_ERROR and leave the service
        // running.
        mediaPlayer.setDataSource(currentAudioItem.audioUri);
        /*
         * Exceptions that can be thrown when setting the data source:
         *
         * IllegalArgumentException if the audio URI fails to parse.
         * SecurityException if the system fails to grant read permission.
         * IllegalStateException if the mediaPlayer is not in Idle state.
         * IOException indicating an IO error when attempting to connect.
         */
        // We use prepareAsync() so that the main thread is not blocked.
        mediaPlayer.prepareAsync();
      } catch (IllegalArgumentException e) {
        LOGD.e(e, "Error trying to set data source");
        sendErrorUpdate();
      } catch (SecurityException e) {
        LOGD.e(e, "Security exception setting data source");
        sendErrorUpdate();
      } catch (IllegalStateException e) {
        LOGD.e(e, "Tried to set data source when mediaPlayer is in the wrong state");
        sendErrorUpdate();
      } catch (IOException e) {
        LOGD.w(e, "Error trying to set data source");
        sendErrorUpdate();
      }
    }
  }

  private void resetAudio() {
    LOGD.i("Resetting audio state.");
    if (isPrepared()) {
      // stop() is called only after preparation; reset() below is called in every state.
      mediaPlayer.stop();
    }
    mediaPlayer.reset();
    // Drops pending progress updates and metadata callbacks that still belong to the previous
    // item.
    asyncHelper.cancelAll();
    audioManager.abandonAudioFocus(audioFocusListener);
    // Clearing these makes the next updateNotification() build a new notification and fetch title,
    // publisher and favicon again.
    notification = null;
    title = null;
    publisher = null;
    favicon = null;
    // The service stays unprepared until onPrepared(). Until then play, seek, next and previous
    // are ignored.
    status = STATUS_UNPREPARED;
    // Notify that the audio reset has completed.
    sendStatusUpdate(null);
  }

  private void seek(int msecs) {
    if (isPrepared()) {
      // Negative positions are ignored, and so are requests while unprepared.
      if (msecs >= 0) {
        mediaPlayer.seekTo(msecs);
      }
    }
  }

  /**
   * Sends the current state of the AudioPlayerService to the receiver (if present) or as a broadcast.
   */
  private void sendStatusUpdate(ResultReceiver receiver) {
    Bundle bundle = new Bundle();
    bundle.putInt(EXTRA_STATUS, status);
    bundle.putParcelable(EXTRA_AUDIO_ITEM, currentAudioItem);
    // Progress and duration are read only in prepared states; otherwise the extras are left out.
    if (isPrepared()) {
      bundle.putInt(EXTRA_PROGRESS, mediaPlayer.getCurrentPosition());
      bundle.putInt(EXTRA_DURATION, mediaPlayer.getDuration());
    }
    bundle.putBoolean(EXTRA_HAS_PREVIOUS, hasPrevious);
    bundle.putBoolean(EXTRA_HAS_NEXT, hasNext);

    if (receiver == null) {
      Intent stateIntent = new Intent(ACTION_UPDATE_STATE);
      stateIntent.putExtras(bundle);
      sendBroadcast(stateIntent);
    } else {
      // A caller that asked through ACTION_STATUS gets the reply with RESULT_STATE instead of a
      // broadcast.
      receiver.send(RESULT_STATE, bundle);
    }
  }

  /**
   * Periodic progress update.
   */
  private void sendProgressUpdate() {
    // Reposted every 500 ms only while playing, so a pause ends the loop after one more status
    // broadcast.
    if (mediaPlayer.isPlaying()) {
      // If we're playing, reschedule a progress update in 500 ms.
      asyncHelper.postDelayed(updateProgressRunnable, 500);
    }

    sendStatusUpdate(null);
  }

  private void sendErrorUpdate() {
    status = STATUS_ERROR;
    sendStatusUpdate(null);
  }

}
