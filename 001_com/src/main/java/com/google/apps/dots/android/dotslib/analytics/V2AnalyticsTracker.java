/*
 * Sends app lifecycle events, screen views and other events to Google Analytics for the account id
 * handed to start. start stores that id and sets up its tracker with app name, version and
 * preferred language. stop and trackEvent reuse the stored id, and neither makes tracker calls
 * while it is null or empty. trackEvent builds a screen label from the deepest of family, app,
 * section and post present in the event, and sets a slash-joined page path. It then records either
 * a view or an event.
 */
package com.google.apps.dots.android.dotslib.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;

/**
 * Tracker that interfaces with GoogleAnalytics, sending events to the V2 property.
 */
public class V2AnalyticsTracker implements DotsTracker {

  private static final Logd LOGD = Logd.get(V2AnalyticsTracker.class);
  /**
   * Metadata key whose value start reads as the Analytics account id.
   */
  public static final String KEY_APP_ANALYTICS_ID = "GOOGLE_ANALYTICS_ID_V2";
  private final GoogleAnalytics googleAnalytics;
  private final String appName;
  private final String appVersion;
  /**
   * Assigned only by start; while it is null or empty, stop and trackEvent make no tracker calls.
   */
  private String accountId = null;

  public V2AnalyticsTracker(Context context, GoogleAnalytics googleAnalytics) {
    this.googleAnalytics = googleAnalytics;

    appName = context.getString(ResourceResolver.getAppName(context));

    // Get version name
    String version = "unknown";
    PackageManager pm = context.getPackageManager();
    // Falls back to "unknown" when the package lookup throws, so the final appVersion field still
    // gets assigned.
    try {
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      version = pi.versionName;
    } catch (NameNotFoundException e) {
      LOGD.e("Couldn't get info for package %s", context.getPackageName());
    }
    appVersion = version;
  }

  /**
   * Skips null or empty parts and slugs the rest before joining with '/', so ("Family", null, "",
   * "Post") gives slug("Family") + "/" + slug("Post"), and input with every part empty gives an
   * empty string.
   */
  private String createPagePath(String... minors) {
    List<String> path = Lists.newArrayList();
    for (String minor : minors) {
      if (!Strings.isNullOrEmpty(minor)) {
        path.add(StringUtil.slug(minor));
      }
    }
    return Joiner.on('/').join(path);
  }

  @Override
  public void start(Map<String, String> metaData) {
    String oldAccountId = accountId;
    // Overwrites the id even when the key is absent, which leaves tracking off until a later start
    // brings an id.
    accountId = metaData.get(KEY_APP_ANALYTICS_ID);
    // The log says RESTART only when an earlier start had stored a non-empty id.
    if (!Strings.isNullOrEmpty(oldAccountId)) {
      LOGD.d("RESTART(%s -> %s)", oldAccountId, accountId);
    } else {
      LOGD.d("START(%s)", accountId);
    }
    if (!Strings.isNullOrEmpty(accountId)) {
      Tracker tracker = googleAnalytics.getTracker(accountId);
      tracker.setAppName(appName);
      tracker.setAppVersion(appVersion);
      tracker.set("language", Translation.getPreferred().toLanguageCode());
      // Each start with a usable id records a foreground event on that account.
      tracker.trackEvent("app_flow", "foreground", null, 0L);
    }
  }

  @Override
  public void stop(Map<String, String> metaData) {
    LOGD.d("STOP(%s)", accountId);
    // stop leaves accountId in place, so later trackEvent calls still report to the same account.
    if (!Strings.isNullOrEmpty(accountId)) {
      googleAnalytics.getTracker(accountId).trackEvent("app_flow", "background",
          null, 0L);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void trackEvent(DotsShared.AnalyticsEvent analyticsEvent) {
    if (Strings.isNullOrEmpty(accountId)) {
      LOGD.d("trackEvent(%s) - no account id");
      return;
    }
    LOGD.d("trackEvent(%s) - account id: %s", analyticsEvent.getAnalyticsEventId(), accountId);
    Tracker tracker = googleAnalytics.getTracker(accountId);
    String appScreenIndicator = "";
    String appScreen = "";
    // Later checks override earlier ones, so the appScreen matches the deepest entry
    if (analyticsEvent.hasAppFamilyId()) {
      appScreen = analyticsEvent.getAppFamilyName();
    }
    if (analyticsEvent.hasAppId()) {
      appScreen = analyticsEvent.getAppName();
    }
    if (analyticsEvent.hasSectionId()) {
      appScreenIndicator = "S";

      // Differentiate the TOC from other sections.
      if ("TOC".equals(analyticsEvent.getSectionId())) {
        appScreenIndicator = "TOC";
      }
      appScreen = analyticsEvent.getSectionName();
    }

    // A post overrides any section, so section "TOC" plus post title "Hello" gives "[A] Hello",
    // while section "TOC" alone with name "Contents" gives "[TOC] Contents".
    if (analyticsEvent.hasPostId()) {
      appScreenIndicator = "A";
      appScreen = analyticsEvent.getPostTitle();
    }

    // App family and app screens set no indicator, so only section and post labels get the
    // bracketed prefix.
    if (!Strings.isNullOrEmpty(appScreenIndicator)) {
      appScreen = String.format("[%s] %s", appScreenIndicator, appScreen);
    }
    tracker.setAppScreen(appScreen);
    tracker.set("title", appScreen);
    // The page is built from all five getters whatever the has-checks said; with no page number
    // the last part is an empty string, which createPagePath drops.
    tracker.set("page", createPagePath(analyticsEvent.getAppFamilyName(),
        analyticsEvent.getAppName(), analyticsEvent.getSectionName(),
        analyticsEvent.getPostTitle(), analyticsEvent.hasPage() 
                ? Long.toString(analyticsEvent.getPage()) : ""));
    LOGD.d("page = %s",  tracker.get("page"));
    // Action "view" sends a screen view using the title and page just set; every other action
    // becomes an event.
    if (analyticsEvent.getAction().equals("view")) {
      LOGD.d("VIEW '%s'", appScreen);
      tracker.trackView();
    } else {
      String category = analyticsEvent.getCategory();
      if (Strings.isNullOrEmpty(category)) {
        category = "general";
      }
      // Events without a value report 0, just as those without a category report under "general".
      long value = 0;
      if (analyticsEvent.hasValue()) {
        value = analyticsEvent.getValue();
      }
      LOGD.d("EVENT [appScreen: '%s', category: %s, action: %s, label: %s, value: %s]", appScreen,
          category, analyticsEvent.getAction(), analyticsEvent.getLabel(), value);
      tracker.trackEvent(category, analyticsEvent.getAction(), analyticsEvent.getLabel(), value);
    }
  }
}
