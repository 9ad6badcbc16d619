/*
 * Turns a timer body part into events: a start event addressed to the part schedules one on-time
 * event for the same part after the configured delay, and a cancel event drops the pending one.
 * The runnable is built inside onConfigureEvents, so both callbacks rely on that method having run
 * first.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.net.Uri;
import android.os.Handler;

import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.shared.EventCode;
import com.google.protos.dots.DotsNativeBody;

public class TimerPart extends PartModel {
  private static final int MIN_DELAY_MILLIS = 5;
  private final int delayMillis;
  private DelayedRunnable triggerEvent;

  public TimerPart(DotsNativeBody.NativeBodyPart part) {
    // Delays under five milliseconds are raised to five, so a configured 0 or -10 both become 5.
    this.delayMillis = Math.max(MIN_DELAY_MILLIS, part.getTimerDetails().getDelayMillis());
  }

  @Override
  public void onConfigureEvents(NativeBodyContext context, final EventDispatcher.EventScope scope,
      DotsNativeBody.NativeBodyPart part) {
    final String partId = part.getPartId();
    final EventDispatcher eventDispatcher = context.getEventDispatcher();
    // A no-argument Handler binds to the configuring thread's looper, so the on-time dispatch runs
    // on that thread.
    triggerEvent = new DelayedRunnable(new Handler(), new Runnable() {
      @Override
      public void run() {
        eventDispatcher.dispatch(EventCode.TIMER_ON_TIME.forPart(partId));
      }
    });

    eventDispatcher.addCallback(EventCode.TIMER_DO_CANCEL.forPart(partId), scope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri eventUri) {
            triggerEvent.cancel();
          }
        });

    eventDispatcher.addCallback(EventCode.TIMER_DO_START.forPart(partId), scope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri eventUri) {
            triggerEvent.postDelayed(delayMillis, 3);
          }
        });
  }
}
