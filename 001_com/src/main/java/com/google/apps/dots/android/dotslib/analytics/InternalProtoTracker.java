/*
 * Persists each analytics event by turning it into ContentValues and inserting it at the analytics
 * log URI through the content resolver. start and stop only log the tracking app family.
 * analyticsEventToUrl renders an event as a path-and-query string, which is used here for debug
 * logging. The path comes from the event's custom prefix strings if there are any, otherwise from
 * the app family, app, section and post names. Whitelisted additional data is then appended as
 * query parameters.
 */
package com.google.apps.dots.android.dotslib.analytics;

import android.content.ContentValues;
import android.content.Context;

import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link DotsTracker} that stores analytics events through the content resolver.
 */
public class InternalProtoTracker implements DotsTracker {
  private static final Logd LOGD = Logd.get(InternalProtoTracker.class);

  public static final String TRACKING_APP_FAMILY_ID_KEY = "trackingAppFamily";
  /**
   * Only additional-data pairs with these names reach the URL; others, such as the url pair
   * holding the share link, are dropped.
   */
  private static final Set<String> queryParamsWhiteList = Sets.newHashSet("mode", "resultNum", "settings");

  private final Context appContext;

  public InternalProtoTracker(Context appContext) {
    // Keeps the application context rather than the passed one, so the tracker does not hold an
    // activity.
    this.appContext = appContext.getApplicationContext();
  }

  @Override
  public void start(Map<String, String> trackingExtras) {
    String appFamilyId = trackingExtras.get(TRACKING_APP_FAMILY_ID_KEY);
    LOGD.d("START: %s", appFamilyId);
  }

  @Override
  public void stop(Map<String, String> trackingExtras) {
    String appFamilyId = trackingExtras.get(TRACKING_APP_FAMILY_ID_KEY);
    LOGD.d("STOP: %s", appFamilyId);
  }

  @Override
  public void trackEvent(DotsShared.AnalyticsEvent event) {
    // The URL is built only when debug logging is on.
    if (LOGD.isEnabled()) {
      LOGD.d("trackEvent(%s)", analyticsEventToUrl(event, "analytics:"));
    }
    ContentValues values = DatabaseConstants.AnalyticsEvents.toContentValues(event);
    appContext.getContentResolver().insert(DotsContentUris.analyticsLogEvents(), values);
  }

  public static String analyticsEventToUrl(DotsShared.AnalyticsEvent event, String trackingPrefix) {
    String result;
    if (event.getCustomPrefixStringsCount() > 0) {
      result = customPrefix(event.getCustomPrefixStringsList(), trackingPrefix);
    } else {
      result = url(event.getAppFamilyName(), event.getAppName(), event.getSectionName(),
          event.getPostTitle(), event.getAction(), event.hasPage() ? event.getPage() : null,
          trackingPrefix);
    }
    return appendQueryParams(result, event.getAdditionalDataList());
  }

  private static boolean includeNameAsQueryParam(String name) {
    return queryParamsWhiteList.contains(name);
  }

  private static String customPrefix(List<String> customPrefixStringsList, String trackingPrefix) {
    // Joining an empty string first gives a leading slash: prefix "analytics:" yields
    // "/analytics:", and each slugged component then adds "/" plus itself.
    String url = Joiner.on("/").join("", trackingPrefix);
    for (String component : customPrefixStringsList) {
      url = Joiner.on("/").join(url, StringUtil.slugAndEncode(component));
    }
    return url;
  }

  private static String url(String appFamilyName, String appName, String sectionName,
      String postTitle, String action, Integer page, String trackingPrefix) {
    String url = Joiner.on("/").join("", trackingPrefix);
    if (appFamilyName != null) {
      url = Joiner.on("/").join(url, StringUtil.slugAndEncode(appFamilyName));
    }
    if (appName != null) {
      url = Joiner.on("/").join(url, StringUtil.slugAndEncode(appName));
    }
    if (sectionName != null) {
      url = Joiner.on("/").join(url, StringUtil.slugAndEncode(sectionName));
    }
    if (postTitle != null) {
      url = Joiner.on("/").join(url, StringUtil.slugAndEncode(postTitle));
    }
    // The "?" is always added. An action adds "action=...&" and a page adds "page=N", so action
    // view with page 3 gives "...?action=view&page=3", and with neither the URL ends in "?".
    url += "?";

    if (action != null) {
      url += "action=" + URLEncoder.encode(action) + "&";
    }

    if (page != null) {
      url += "page=" + page;
    }

    return url;
  }

  private static String appendQueryParams(String url,
      List<DotsShared.AnalyticsEvent.NameValuePair> additionalData) {
    String result = url;
    for (DotsShared.AnalyticsEvent.NameValuePair nameValuePair : additionalData) {
      String name = nameValuePair.getName();
      String value = nameValuePair.getValue();
      if (name != null && value != null && includeNameAsQueryParam(name)) {
        // A separator is added only if the string does not already end in one, "?" if no query
        // exists yet and "&" otherwise. So "/a/b?page=3" gains "&mode=" plus the value, while
        // "/a/b?" takes "mode=" directly.
        if (!result.endsWith("?") && !result.endsWith("&")) {
          result += result.contains("?") ? "&" : "?";
        }
        result += StringUtil.slugAndEncode(name) + "=" + StringUtil.slugAndEncode(value);
      }
    }
    return result;
  }
}
