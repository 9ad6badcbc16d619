/*
 * Starts the underlying Google Analytics v2 tracker with the analytics id forced to the
 * system-wide one, whatever id the caller supplied.
 */
package com.google.apps.dots.android.dotslib.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A subclass of V2AnalyticsTracker that tracks with the system analytics ID.
 */
public class InternalAnalyticsTracker extends V2AnalyticsTracker {
  private final Map<String, String> paramOverrides;
  public InternalAnalyticsTracker(Context context, GoogleAnalytics googleAnalytics, AndroidUtil util) {
    super(context, googleAnalytics);

    // Read once at construction, so every later start uses the same system id.
    paramOverrides = ImmutableMap.of("GOOGLE_ANALYTICS_ID_V2", util.getSystemAnalyticsId());
  }

  @Override
  public void start(Map<String, String> params) {
    // Copies the caller's map so it stays unchanged; putAll then replaces any
    // GOOGLE_ANALYTICS_ID_V2 entry.
    Map<String, String> overriddenParams = Maps.newHashMap(params);
    overriddenParams.putAll(paramOverrides);

    super.start(overriddenParams);
  }
}
