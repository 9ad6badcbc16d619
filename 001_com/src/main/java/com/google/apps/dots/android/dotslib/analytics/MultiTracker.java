/*
 * Passes each start, stop and trackEvent call to the wrapped trackers, in the order given to the
 * constructor. Every call must come from a background thread. A Throwable from one tracker is
 * logged and does not stop the remaining trackers from being called.
 */
package com.google.apps.dots.android.dotslib.analytics;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;

/**
 * {@link DotsTracker} that wraps a list of other trackers and forwards requests to each.
 */
public class MultiTracker implements DotsTracker {
  private static final Logd LOGD = Logd.get(MultiTracker.class);
  private final List<DotsTracker> trackers;

  public MultiTracker(DotsTracker... trackers) {
    super();
    // Copies the varargs into a list that is fixed at construction.
    this.trackers = Lists.newArrayList(trackers);
  }

  @Override
  public void start(Map<String, String> trackingExtras) {
    // Throws IllegalStateException on the main thread, before any tracker is called.
    Preconditions.checkState(!DotsDepend.util().isMainThread());
    LOGD.d("START");
    for (DotsTracker tracker : trackers) {
      // Catching Throwable keeps trackers apart, so one failing start does not prevent later
      // trackers from starting.
      try {
        tracker.start(trackingExtras);
      } catch (Throwable e) {
        LOGD.e(e, "error starting tracker");
      }
    }
  }

  @Override
  public void stop(Map<String, String> trackingExtras) {
    Preconditions.checkState(!DotsDepend.util().isMainThread());
    LOGD.d("STOP");
    for (DotsTracker tracker : trackers) {
      try {
        tracker.stop(trackingExtras);
      } catch (Throwable e) {
        LOGD.e(e, "error stopping tracker");
      }
    }
  }

  @Override
  public void trackEvent(DotsShared.AnalyticsEvent event) {
    Preconditions.checkState(!DotsDepend.util().isMainThread());
    LOGD.d("trackEvent(%s)", event.getAnalyticsEventId());
    for (DotsTracker tracker : trackers) {
      try {
        // Every tracker receives the same event instance, and a failure is logged together with
        // the full event.
        tracker.trackEvent(event);
      } catch (Throwable e) {
        LOGD.e(e, "error tracking event %s", event);
      }
    }
  }

}
