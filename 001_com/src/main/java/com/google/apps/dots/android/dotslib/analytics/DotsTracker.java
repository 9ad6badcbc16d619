package com.google.apps.dots.android.dotslib.analytics;

import com.google.protos.dots.DotsShared;

import java.util.Map;

/**
 * Interface for analytics trackers.
 */
public interface DotsTracker {

  /** Starts tracking. */
  public void start(Map<String, String> trackingExtras);

  /** Stops tracking. */
  public void stop(Map<String, String> trackingExtras);

  /** Tracks an event. */
  public void trackEvent(DotsShared.AnalyticsEvent event);
}
