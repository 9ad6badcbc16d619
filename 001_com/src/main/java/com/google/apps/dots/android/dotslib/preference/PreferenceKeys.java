/*
 * Resolves the keys of the app's preference settings from string resources and exposes them
 * through one static instance. Callers must call initialize with a Context before reading
 * PreferenceKeys.keys, which is null until then. Each field holds the resource text, so the key
 * strings live in the resources and code refers to them only by field name.
 */
package com.google.apps.dots.android.dotslib.preference;

import android.content.Context;

import com.google.apps.dots.android.dotslib.R;

public final class PreferenceKeys {

  /**
   * Public and static; set by initialize, null before its first call and replaced by each later
   * call.
   */
  public static PreferenceKeys keys;

  // Preference keys.
  public final String PREFS_SCREEN;
  public final String WIFI_ONLY;
  public final String READING_POSITION_SYNC;
  public final String COUNTRY_OVERRIDE;
  public final String ACCOUNT;
  public final String AUTOMATIC_DOWNLOAD;
  public final String NOTIFICATION;
  public final String STATUS_BAR;
  public final String ADDITIONAL_INFO;
  public final String PRESENTATION;
  public final String PRIVACY_POLICY;
  public final String TERMS_OF_SERVICE;
  public final String OPEN_SOURCE_LICENSES;
  public final String FEEDBACK;
  public final String ABUSE;
  public final String CUSTOMER_SUPPORT;
  public final String ABOUT;
  public final String COPYRIGHT;
  public final String TRANSLATION;
  public final String ENABLE_SYNC;
  public final String SYNC_ONLY_IF_CHARGING;
  public final String SERVER_TYPE;
  public final String SERVER_CUSTOM;
  public final String DEVELOPER;
  public final String USAGE_POLICY;
  public final String OFFLINE_IMAGE;
  public final String SHOW_READ_POSTS;
  public final String SHOW_PICK_OF_THE_WEEK;
  public final String REPORT_CONTENT_PROBLEM;

  /**
   * Private, so that only initialize creates instances; each key is read once from the given
   * context's resources and then fixed.
   */
  private PreferenceKeys(Context context) {
    PREFS_SCREEN = context.getString(R.string.preference_screen_key);
    ACCOUNT = context.getString(R.string.account_preference_key);
    WIFI_ONLY = context.getString(R.string.wifi_only_preference_key);
    ABOUT = context.getString(R.string.about_preference_key);
    PRIVACY_POLICY = context.getString(R.string.privacy_policy_preference_key);
    TERMS_OF_SERVICE = context.getString(R.string.terms_of_service_preference_key);
    OPEN_SOURCE_LICENSES = context.getString(R.string.open_source_licenses_preference_key);
    FEEDBACK = context.getString(R.string.feedback_preference_key);
    ABUSE = context.getString(R.string.abuse_preference_key);
    STATUS_BAR = context.getString(R.string.status_bar_preference_key);
    ADDITIONAL_INFO = context.getString(R.string.additional_info_preference_category_key);
    PRESENTATION = context.getString(R.string.presentation_preference_category_key);
    SERVER_CUSTOM = context.getString(R.string.server_custom_key);
    SERVER_TYPE = context.getString(R.string.server_type_key);
    READING_POSITION_SYNC = context.getString(R.string.reading_position_sync_preference_key);
    COUNTRY_OVERRIDE = context.getString(R.string.country_override_key);
    AUTOMATIC_DOWNLOAD = context.getString(R.string.automatically_download_preference_key);
    NOTIFICATION = context.getString(R.string.notification_preference_key);
    CUSTOMER_SUPPORT = context.getString(R.string.customer_support_preference_key);
    COPYRIGHT = context.getString(R.string.copyright_preference_key);
    TRANSLATION = context.getString(R.string.translation_preference_key);
    ENABLE_SYNC = context.getString(R.string.enable_sync_preference_key);
    SYNC_ONLY_IF_CHARGING = context.getString(R.string.only_if_charging_preference_key);
    DEVELOPER = context.getString(R.string.developer_preference_key);
    USAGE_POLICY = context.getString(R.string.usage_policy_preference_key);
    OFFLINE_IMAGE = context.getString(R.string.include_images_preference_key);
    SHOW_READ_POSTS = context.getString(R.string.show_read_posts_preference_key);
    SHOW_PICK_OF_THE_WEEK = context.getString(R.string.show_pick_of_the_week_preference_key);
    REPORT_CONTENT_PROBLEM = context.getString(R.string.report_content_problem_preference_key);
  }

  /**
   * Builds a fresh instance on every call instead of reusing the old one; code still holding the
   * previous instance keeps its values.
   */
  public static void initialize(Context context) {
    keys = new PreferenceKeys(context);
  }

}
