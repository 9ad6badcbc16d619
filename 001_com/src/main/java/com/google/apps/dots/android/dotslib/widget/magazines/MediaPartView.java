/*
 * Wraps MediaView to play one native body media part. When the part has a non-empty id, dispatcher
 * events for that part drive playback. The view also reports its own start, pause, stop and
 * progress events back through the same dispatcher. While media plays, progress is polled every 50
 * ms and emitted once per whole-percent step, so listeners see each value crossed. An
 * ActivatorHelper, fed by layout, transform and visibility callbacks, pauses playback when the
 * view leaves the screen. Detaching notifies the NativeBodyContext.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.widget.MediaView;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;

/**
 * MediaPartView provides a MediaView configured to play a native body media part.
 */
public class MediaPartView extends MediaView implements NativeWidget {
  private final String partId;

  /** whether events are enabled in addition to playback */
  private final boolean enableEvents;
  private final NativeBodyContext nbContext;
  private final NativeWidgetHelper nativeWidgetHelper;
  private final ActivatorHelper activatorHelper;

  public MediaPartView(Context context, NativeBodyContext nbContext,
      EventDispatcher.EventScope eventScope, DotsNativeBody.NativeBodyPart part,
      MediaView.Options options) {
    super(context, nbContext.getAsyncHelper(), options);
    this.partId = part.getPartId();
    // A null or empty part id disables both the incoming command callbacks and every outgoing
    // event; playback itself still works.
    this.enableEvents = !Strings.isNullOrEmpty(partId);
    this.nbContext = nbContext;

    if (enableEvents) {
      // Events are optional.
      configureEvents(part.getPartId(), nbContext.getEventDispatcher(), eventScope);
    }

    this.nativeWidgetHelper = new NativeWidgetHelper(this);
    // Leaving the screen pauses rather than stops, so the position is kept.
    this.activatorHelper = new ActivatorHelper(this, nativeWidgetHelper, true, true) {
      @Override
      protected void onExitScreen() {
        MediaPartView.this.pause();
      }
    };
  }

  /**
   * Resume maps to start just as start does, and each callback is registered under the given event
   * scope.
   */
  private void configureEvents(String partId2, EventDispatcher eventDispatcher,
      EventDispatcher.EventScope eventScope) {
    eventDispatcher.addCallback(EventCode.MEDIA_DO_START.forPart(partId2), eventScope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri uri) {
            MediaPartView.this.start();
          };
        });
    eventDispatcher.addCallback(EventCode.MEDIA_DO_STOP.forPart(partId2), eventScope,
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri uri) {
        MediaPartView.this.stop();
      };
    });
    eventDispatcher.addCallback(EventCode.MEDIA_DO_RESUME.forPart(partId2), eventScope,
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri uri) {
        MediaPartView.this.start();
      };
    });
    eventDispatcher.addCallback(EventCode.MEDIA_DO_PAUSE.forPart(partId2), eventScope,
        new EventDispatcher.EventCallback() {
      @Override
      public void onEvent(Uri uri) {
        MediaPartView.this.pause();
      };
    });
  }

  private static final int UPDATE_PROGRESS_POLL_INTERVAL_MS = 50;

  /**
   * new Handler() binds to the looper of the thread that constructs this view, so progress polls
   * run on that thread.
   */
  private final DelayedRunnable updateProgressRunnable = new DelayedRunnable(
      new Handler(), new Runnable() {
        @Override
        public void run() {
          updateProgress();
        }
      });

  /**
   * -1 means nothing has been reported, so the first update emits from 0 upward.
   */
  private int lastTriggeredProgressPct = -1;

  private void postUpdateProgress() {
    updateProgressRunnable.postDelayed(UPDATE_PROGRESS_POLL_INTERVAL_MS, 2);
  }

  /**
   * Also cancels any pending poll, so a later start reports progress from 0 again.
   */
  private void resetProgress() {
    lastTriggeredProgressPct = -1;
    updateProgressRunnable.cancel();
  }

  private void triggerProgress(int progressPct) {
    nbContext.getEventDispatcher().dispatch(
        EventCode.MEDIA_ON_PROGRESS.forPart(partId, progressPct));
    lastTriggeredProgressPct = progressPct;
  }

  private void updateProgress() {
    if (!isMediaPlayable()) {
      resetProgress();
      return;
    }
    int pos = getCurrentPosition();
    int duration = getDuration();
    // For example, position 12500 of 50000 ms gives pct 25. From -1 the loop emits 0 through 25.
    // After a seek back from 40 to 10, it emits 39 down to 10. An unchanged pct gives sign 0 and
    // no events.
    if (duration > 0 && pos >= 0) {
      int pct = pos * 100 / duration;
      int sign = Integer.signum(pct - lastTriggeredProgressPct);

      for (int i = lastTriggeredProgressPct; i != pct; i += sign) {
        triggerProgress(i + sign);
      }
    }
    // Once playback is no longer playing, the polling chain ends until start() posts it again.
    if (isPlaying()) {
      // Check progress again in a little bit.
      postUpdateProgress();
    }
  }

  @Override
  public boolean isLoadComplete() {
    return true;
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    super.onCompletion(mediaPlayer);
    if (enableEvents) {
      // Forces a final 100 even if the last poll saw less, then resets to -1.
      triggerProgress(100);
      resetProgress();
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    nbContext.onDestroyed(this);
  }

  @SuppressLint("WrongCall")
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The activator is told after the superclass lays out, so it sees the new geometry.
    activatorHelper.onLayout();
  }

  @Override
  public void onRelease() {
    super.onRelease();
    if (enableEvents) {
      // Release reports a stop to listeners, the same as an explicit stop.
      nbContext.getEventDispatcher().dispatch(EventCode.MEDIA_ON_STOP.forPart(partId));
      resetProgress();
    }
  }

  @Override
  public void onTransformChanged() {
    activatorHelper.onTransformChanged();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    activatorHelper.onVisibilityChanged();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    activatorHelper.onWindowVisibilityChanged();
  }

  @Override
  public void pause() {
    // The poll is not cancelled here; its next run still reports progress and then does not
    // repost, because nothing is playing.
    super.pause();
    if (enableEvents) {
      nbContext.getEventDispatcher().dispatch(EventCode.MEDIA_ON_PAUSE.forPart(partId));
    }
  }

  @Override
  public void seekTo(int msec) {
    super.seekTo(msec);
    // Updating immediately lets a seek made while paused still report the new percentage.
    if (enableEvents && isMediaPlayable()) {
      updateProgress();
    }
  }

  @Override
  public void setContentArea(float left, float top, float right, float bottom) {
    nativeWidgetHelper.setContentArea(left, top, right, bottom);
  }

  @Override
  public void start() {
    super.start();
    // The start event and polling begin only if the superclass actually began playing.
    if (enableEvents && isPlaying()) {
      nbContext.getEventDispatcher().dispatch(EventCode.MEDIA_ON_START.forPart(partId));
      postUpdateProgress();
    }
  }

  @Override
  public void stop() {
    super.stop();
    if (enableEvents) {
      nbContext.getEventDispatcher().dispatch(EventCode.MEDIA_ON_STOP.forPart(partId));
      resetProgress();
    }
  }
}
