/*
 * Sends crash reports and user-initiated feedback through the Google Feedback API, and holds no
 * state beyond the AndroidUtil given at construction. Both send methods first choose a category
 * tag: magazines builds get one fixed tag per report kind, and other builds get a production or
 * dev tag. They then build a UserFeedbackSpec through startSpec, which adds the activity, the
 * selected account and an optional screenshot. Next they attach key/value text entries as
 * product-specific data and hand the spec to UserFeedback.startFeedback. Crash reports also attach
 * every thread's stacks and, when available, structured crash data converted from CrashInfo.
 */
package com.google.apps.dots.android.dotslib.feedback;

import android.accounts.Account;
import android.app.Activity;
import android.graphics.Bitmap;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.userfeedback.android.api.UserFeedback;
import com.google.userfeedback.android.api.UserFeedbackCrashBuilder;
import com.google.userfeedback.android.api.UserFeedbackCrashData;
import com.google.userfeedback.android.api.UserFeedbackSpec;

import java.util.Map;

/**
 * Implementation of UserFeedback of the Google Feedback API.
 */
class GoogleFeedbackMechanism implements FeedbackMechanism {
  /**
   * Passed as the log-filter argument of every UserFeedbackSpec built here.
   */
  private static final String LOG_FILTER = null;

  /**
   * Category tags sent with each report; each tag names the report kind and, for the non-magazines
   * builds, whether the build is production or dev.
   */
  private static class GFeedbackCategories {
    public static final String CURRENTS_CRASH_PROD =
        "com.google.android.apps.currents.CRASH_REPORT";
    public static final String CURRENTS_CRASH_DEV = "currents_crashes_dev";

    public static final String CURRENTS_FEEDBACK_PROD =
        "com.google.android.apps.currents.USER_INITIATED_FEEDBACK_REPORT";
    public static final String CURRENTS_FEEDBACK_DEV = "currents_feedback_dev";

    public static final String MAGAZINES_CRASH = "com.google.android.apps.magazines.CRASH_REPORT";
    public static final String MAGAZINES_FEEDBACK =
        "com.google.android.apps.magazines.USER_INITIATED_FEEDBACK_REPORT";

    private static final String CRASH_REPORT_CATEGORY = ".CRASH_REPORT";
    private static final String FEEDBACK_CATEGORY = ".USER_INITIATED_FEEDBACK_REPORT";

    private static final String CURRENTS_BASE = "com.google.android.apps.currents";
    private static final String MAGAZINES_BASE = "com.google.android.apps.magazines";
  }

  private final AndroidUtil util;

  GoogleFeedbackMechanism(AndroidUtil util) {
    this.util = util;
  }
  /**
   * The magazines check comes first, so a magazines build gets MAGAZINES_CRASH whatever
   * isProduction would return; only other builds are split into prod and dev.
   */
  private String computeCrashCategoryTag(LocalPreferences localPrefs) {
    if (util.isMagazines()) {
      return GFeedbackCategories.MAGAZINES_CRASH;
    } else if (util.isProduction(localPrefs)) {
      return GFeedbackCategories.CURRENTS_CRASH_PROD;
    } else {
      return GFeedbackCategories.CURRENTS_CRASH_DEV;
    }
  }

  /**
   * Uses the same precedence as computeCrashCategoryTag: magazines first, then production versus
   * dev.
   */
  private String computeFeedbackCategoryTag(LocalPreferences localPrefs) {
    if (util.isMagazines()) {
      return GFeedbackCategories.MAGAZINES_FEEDBACK;
    } else if (util.isProduction(localPrefs)) {
      return GFeedbackCategories.CURRENTS_FEEDBACK_PROD;
    } else {
      return GFeedbackCategories.CURRENTS_FEEDBACK_DEV;
    }
  }

  /**
   * A null CrashInfo maps to null, which sendCrashReport takes as "no crash data" and skips
   * setCrashData; otherwise each CrashInfo field is copied one-to-one into the builder.
   */
  private static UserFeedbackCrashData crashInfoToCrashData(CrashInfo crashInfo) {
    if (crashInfo == null) {
      return null;
    }

    return UserFeedbackCrashBuilder.newInstance()
        .setExceptionClassName(crashInfo.exceptionClassName)
        .setThrowFileName(crashInfo.throwFileName)
        .setThrowLineNumber(crashInfo.throwLineNumber)
        .setThrowClassName(crashInfo.throwClassName)
        .setThrowMethodName(crashInfo.throwMethodName)
        .setStackTrace(crashInfo.stackTrace)
        .setExceptionMessage(crashInfo.exceptionMessage)
        .build();
  }

  /**
   * Shared first step of both send paths: builds the spec for the given category and fills in the
   * account and screenshot, leaving callers to add their own data.
   */
  private UserFeedbackSpec startSpec(LocalPreferences localPrefs, String categoryTag,
      FeedbackInformation feedbackInfo) {
    UserFeedbackSpec feedbackSpec = new UserFeedbackSpec(
        feedbackInfo.getActivity(), LOG_FILTER, categoryTag);
    Account account = localPrefs.getAccount();
    // The account is optional; with none stored, no selected account is set on the spec.
    if (account != null) {
      feedbackSpec.setSelectedAccount(account.name);
    }

    Bitmap bitmap = feedbackInfo.readScreenshot();
    // Screenshot sending is enabled only when readScreenshot returned a bitmap; a null bitmap
    // disables it and is still passed to setScreenshot.
    feedbackSpec.setScreenshotEnabled(bitmap != null);
    feedbackSpec.setScreenshot(bitmap);

    return feedbackSpec;
  }

  @Override
  public void sendCrashReport(LocalPreferences localPrefs, FeedbackInformation feedbackInfo) {
    Activity activity = feedbackInfo.getActivity();
    String categoryTag = computeCrashCategoryTag(localPrefs);
    UserFeedbackSpec spec = startSpec(localPrefs, categoryTag, feedbackInfo);
    // ImmutableMap.of rejects null values, so the two read results that may be null are turned
    // into empty strings before they enter the map.
    ImmutableMap<String, String> feedbackMap = ImmutableMap.of(
        "appName", activity.getString(ResourceResolver.getAppName(activity)),
        "apiUrl", util.getApiUrl(localPrefs),
        "deviceInfo", Strings.nullToEmpty(feedbackInfo.readDeviceInfo()),
        "allStacks", Strings.nullToEmpty(feedbackInfo.readAllStacks()));
    for (Map.Entry<String, String> entry : feedbackMap.entrySet()) {
      // Each entry is attached as text/plain under its key; String.getBytes() encodes with the
      // platform default charset.
      spec.addProductSpecificBinaryData(entry.getKey(), "text/plain", entry.getValue().getBytes());
    }

    // Crash data is added only when readCrashInfo gave something to convert.
    UserFeedbackCrashData crashData = crashInfoToCrashData(feedbackInfo.readCrashInfo());
    if (crashData != null) {
      spec.setCrashData(crashData);
    }
    UserFeedback feedback = new UserFeedback();
    feedback.startFeedback(spec);
  }

  @Override
  public void sendFeedback(LocalPreferences localPrefs, FeedbackInformation feedbackInfo) {
    computeFeedbackCategoryTag(localPrefs);
    Activity activity = feedbackInfo.getActivity();
    UserFeedbackSpec feedbackSpec = startSpec(
        localPrefs, computeFeedbackCategoryTag(localPrefs), feedbackInfo);
    // The same entries as in a crash report, but without allStacks.
    ImmutableMap<String, String> feedbackMap = ImmutableMap.of(
        "appName", activity.getString(ResourceResolver.getAppName(activity)),
        "apiUrl", util.getApiUrl(localPrefs),
        "deviceInfo", Strings.nullToEmpty(feedbackInfo.readDeviceInfo()));

    for (Map.Entry<String, String> entry : feedbackMap.entrySet()) {
      feedbackSpec.addProductSpecificBinaryData(
          entry.getKey(), "text/plain", entry.getValue().getBytes());
    }
     // The spec is complete at this point; nothing more is added after startFeedback.
     new UserFeedback().startFeedback(feedbackSpec);
  }
}
