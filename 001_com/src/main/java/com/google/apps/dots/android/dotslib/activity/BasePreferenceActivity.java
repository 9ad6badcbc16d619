/*
 * Base settings screen for the app's preference activities. Its protected setup helpers wire
 * individual preferences (notifications, legal links, developer and server options, account,
 * about) to LocalPreferences and the Navigator, and a static helper builds abuse-report query
 * strings. Each helper looks its preference up by key, so the matching preference XML must already
 * be added, except in the developer helper, which adds its own XML. Listeners registered on
 * LocalPreferences are kept in prefListenerHandles and disposed in onDestroy. Lifecycle overrides
 * mark the application visible between onStart and onStop, and apply the status-bar preference on
 * each resume.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.preference.CheckBoxPreferenceInitializer;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.preference.PreferenceKeys;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Disposable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class BasePreferenceActivity extends SherlockPreferenceActivity {

  /**
   * Static logger fixed to this class; logd() below tags messages by the runtime subclass instead.
   */
  private static final Logd LOGD = Logd.get(BasePreferenceActivity.class);
  public static final String PARAM_DEVELOPER_MODE = "developerMode";
  /**
   * Collaborators are taken from DotsDepend at construction and shared by every setup helper
   * below.
   */
  protected final AndroidUtil util = DotsDepend.util();
  protected final LocalPreferences prefs = DotsDepend.prefs();
  protected final Navigator navigator = DotsDepend.navigator();
  /**
   * Handles for listeners registered with prefs; each one is disposed in onDestroy, so anything
   * added here is released with the activity.
   */
  protected List<Disposable> prefListenerHandles = Lists.newLinkedList();
  public static final String EDITION_NAME_PARAM = "editionName";
  public static final String ARTICLE_OR_SECTION_NAME_PARAM = "articleOrSectionName";

  /**
   * Appends the resource string directly to the resolver's API URL with no separator added, so the
   * resource must carry any leading slash it needs.
   */
  protected void launchProducerUrl(int res) {
    String url = DotsDepend.urlResolver().getApiUrl() + getString(res);
    logd().d("Launching producer url: " + url);
    navigator.showUrl(this, url);
  }

  /**
   * Opens the resource string as a complete URL, without the API base that launchProducerUrl adds.
   */
  private void launchUrl(int res) {
    String url = getString(res);
    logd().d("Launching url: " + url);
    navigator.showUrl(this, url);
  }

  /**
   * Builds a query string from seven fixed keys, in the order the LinkedHashMap keeps. Each value
   * is URL-encoded as UTF-8, and a null value becomes empty. For example, issue "spam", app name
   * "News" and null notes give "?i=spam&t=News&o=android&d=MODEL&r=RELEASE&v=CODE&n=". Notes of
   * "bad link" would end the string with "n=bad+link".
   */
  public static String constructAbuseParams(String issueCode, String applicationName, String notes, Context context) {
    // If the app name is not set, fall back to the long app name.
    if (Strings.isNullOrEmpty(applicationName)) {
      applicationName = getAppName(context);
    }
    String deviceName = Build.MODEL;
    String androidVersion = Build.VERSION.RELEASE;
    // The integer version code, not the version name, is what is sent as v.
    String appVersion = getVersionCode(context) + "";
    Map<String, String> requestParams = Maps.newLinkedHashMap();
    requestParams.put("i", issueCode);
    requestParams.put("t", applicationName);
    requestParams.put("o", "android");
    requestParams.put("d", deviceName);
    requestParams.put("r", androidVersion);
    requestParams.put("v", appVersion);
    requestParams.put("n", notes);
    StringBuilder builder = new StringBuilder();
    for (Map.Entry<String, String> entry : requestParams.entrySet()) {
      // The first pair gets '?' and every later pair gets '&', decided by whether anything has
      // been appended yet.
      builder.append(builder.length() == 0 ? '?' : '&');
      builder.append(entry.getKey());
      builder.append('=');
      try {
        builder.append(URLEncoder.encode(Strings.nullToEmpty(entry.getValue()), "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        // Nothing
      }
    }
    return builder.toString();
  }

  /**
   * Also serves as the title fallback in constructAbuseParams when no application name is given.
   */
  public static String getAppName(Context context) {
    return context.getString(ResourceResolver.getLongAppName());
  }

  private static int getVersionCode(Context context) {
    return getPackageInfo(context).versionCode;
  }

  /**
   * Looks up this app's own package with no extra flags; a NameNotFoundException is rethrown
   * unchecked, so callers never handle the checked exception.
   */
  private static PackageInfo getPackageInfo(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (NameNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Comes from a boolean resource rather than from stored preferences.
   */
  protected boolean isDeveloperPreferenceEnabled() {
    return DotsDepend.getBooleanResource(R.bool.enable_developer_options);
  }

  /**
   * Binds the notification checkbox to the stored NotificationMode: it reads as checked only for
   * NOTIFICATIONS_ENABLED, and any other mode reads as unchecked. The initializer instance is not
   * stored anywhere.
   */
  protected void setupNotificationPreference() {

    new CheckBoxPreferenceInitializer((CheckBoxPreference) findPreference(PreferenceKeys.keys.NOTIFICATION),
        "notificationMode") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getNotificationMode() == LocalPreferences.NotificationMode.NOTIFICATIONS_ENABLED;
      }

      @Override
      protected void setNewValue(boolean newValue) {
        prefs.setNotificationMode(newValue ?
            LocalPreferences.NotificationMode.NOTIFICATIONS_ENABLED
            : LocalPreferences.NotificationMode.NOTIFICATIONS_DISABLED);

        /*
         * Reset the last notification time in case the user turns off, then on again, and doesn't
         * get any new notifications since the original lastNotificationTime.
         */
        if (!newValue) {
          prefs.setLastNotificationTime(0L);
        }
      }
    };
  }

  /**
   * Terms and privacy links go through launchProducerUrl, so they are served under the API base
   * URL.
   */
  protected void setupTermsOfServicePreference() {
    findPreference(PreferenceKeys.keys.TERMS_OF_SERVICE).setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        launchProducerUrl(R.string.terms_of_service_url);
        // Returning true marks the click as consumed.
        return true;
      }
    });
  }

  protected void setupPrivacyPolicyPreference() {
    findPreference(PreferenceKeys.keys.PRIVACY_POLICY).setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        launchProducerUrl(R.string.google_privacy_policy_url);
        return true;
      }
    });
  }

  /**
   * Unlike the two links above, the licenses URL is opened as written, without the API base.
   */
  protected void setupOpenSourcePreference() {
    findPreference(PreferenceKeys.keys.OPEN_SOURCE_LICENSES).setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        launchUrl(R.string.open_source_licenses_url);
        return true;
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Marks the app visible while this screen is started; onStop clears the flag again, so it
    // follows the start/stop pair.
    DotsApplication.setVisible(true);
  }

  @Override
  public void onStop() {
    super.onStop();
    DotsApplication.setVisible(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each branch sets one fullscreen flag and clears the opposite one, so the window never keeps
    // both after the preference changes between resumes.
    if (!prefs.getShouldShowStatusBar()) {
      // Hide the status bar if the preference says so.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  /**
   * Adds the developer XML when developer options are enabled or the stored server type is
   * anything but "prod", so a device left on a non-prod server still shows the server controls.
   * The reading-position and country settings are bound only when developer options are enabled.
   * That same condition guarantees the XML was added before those preferences are looked up.
   */
  protected void setupDeveloperPreference() {

    String serverType = prefs.getServerType();
    if (isDeveloperPreferenceEnabled() || !"prod".equals(serverType)) {
      addPreferencesFromResource(R.xml.settings_developer);

      final ListPreference serverTypePref = (ListPreference) findPreference(PreferenceKeys.keys.SERVER_TYPE);
      serverTypePref.setValue(serverType);
      serverTypePref.setSummary(serverType);
      serverTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          LOGD.i("Changing server to: %s", newValue);
          Toast.makeText(BasePreferenceActivity.this, "Please kill and restart the app", Toast.LENGTH_LONG).show();
          prefs.setServerType((String) newValue);
          serverTypePref.setSummary((String) newValue);
          // Returning false stops the ListPreference from storing the value itself. The choice is
          // saved through prefs and only the summary is refreshed, while the toast tells the user
          // a restart is needed.
          return false;
        }
      });

      String customServer = prefs.getCustomServer();
      final EditTextPreference serverCustomUrlPref = (EditTextPreference) findPreference(PreferenceKeys.keys.SERVER_CUSTOM);
      // The summary shows the stored value even when it is empty, but the edit text is prefilled
      // only when the value is non-empty.
      serverCustomUrlPref.setSummary(customServer);
      if (!Strings.isNullOrEmpty(customServer)) {
        serverCustomUrlPref.setText(customServer);
      }
      serverCustomUrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          LOGD.i("Changing server to: %s", newValue);
          Toast.makeText(BasePreferenceActivity.this, "Please kill and restart the app", Toast.LENGTH_LONG).show();
          prefs.setCustomServer((String) newValue);
          serverCustomUrlPref.setSummary((String) newValue);
          // As with the server type, false keeps the framework from persisting the text, so prefs
          // alone holds the custom server.
          return false;
        }
      });
    }

    if (isDeveloperPreferenceEnabled()) {
      // Reading-position sync is a plain boolean wired through the same initializer pattern as
      // notifications.
      new CheckBoxPreferenceInitializer((CheckBoxPreference) findPreference(PreferenceKeys.keys.READING_POSITION_SYNC),
          "readingPositionSync") {
        @Override
        protected boolean getCurrentValue() {
          return prefs.useReadingPositionSync();
        }

        @Override
        protected void setNewValue(boolean newValue) {
          prefs.setReadingPositionSync(newValue);
        }
      };

      String countryOverride = prefs.getCountryOverride();
      final EditTextPreference countryOverrideUrlPref = (EditTextPreference) findPreference(PreferenceKeys.keys.COUNTRY_OVERRIDE);
      countryOverrideUrlPref.setSummary(countryOverride);
      if (!Strings.isNullOrEmpty(countryOverride)) {
        countryOverrideUrlPref.setText(countryOverride);
      }
      countryOverrideUrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          LOGD.i("Changing country to: %s", newValue);
          Toast.makeText(BasePreferenceActivity.this, "Please kill and restart the app", Toast.LENGTH_LONG).show();
          // Same restart-required flow as the server settings: the value is saved via prefs and
          // not by the preference.
          prefs.setCountryOverride((String) newValue);
          countryOverrideUrlPref.setSummary((String) newValue);
          return false;
        }
      });
    }
  }

  /**
   * Shows the current account name as the summary, or the no-account string when prefs holds none.
   * The update runs once immediately and then again whenever the "account" preference changes. The
   * registration handle is kept so that onDestroy can dispose it.
   */
  protected void setupAccountPreference() {
    final Preference preference = findPreference(PreferenceKeys.keys.ACCOUNT);
    Runnable updatePreferenceRunnable = new Runnable() {
      @Override
      public void run() {
        Account account = prefs.getAccount();
        String accountName = account != null ? account.name : getString(R.string.no_account_selected);
        preference.setSummary(accountName);
      }
    };
    updatePreferenceRunnable.run();
    prefListenerHandles.add(prefs.registerListener(updatePreferenceRunnable, "account"));

    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        navigator.showAccounts(BasePreferenceActivity.this, null);
        return true;
      }
    });
  }

  protected void setupAboutAppPreference() {
    Preference preference = findPreference(PreferenceKeys.keys.ABOUT);
    // Title and subtitle come from AndroidUtil, while getAppName above uses ResourceResolver's
    // long name.
    preference.setTitle(AndroidUtil.getAppName(this));
    preference.setSummary(AndroidUtil.getAppSubtitle(this));
  }

  /**
   * Subclasses may override this to change the title; onCreate reads it once.
   */
  protected int getActionBarTitle() {
    return ResourceResolver.getLongAppName();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Home is shown as up, and onOptionsItemSelected turns a click on it into a back press.
    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
        | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
    getSupportActionBar().setTitle(getActionBarTitle());
  }

  /**
   * Logger tagged with the runtime class, so messages from subclasses carry the subclass name.
   */
  protected Logd logd() {
    return Logd.get(getClass());
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem mi) {
    boolean result = false;
    // A NullPointerException from the superclass menu handling is logged and reported as not
    // handled (false) instead of propagating.
    try {
      result = super.onMenuItemSelected(featureId, mi);
    } catch (NullPointerException e) {
      LOGD.w(e, "Unknown exception featureId:%d, mi:%s", featureId, mi);
    }
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int itemId = item.getItemId();
    // The home/up item is handled here as a back press; every other item is left to the
    // superclass.
    if (item.getItemId() == android.R.id.home) {
      // App icon in action bar clicked; go back
      onBackPressed();
      result = true;
    }
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }
  
  @Override
  public void onDestroy() {
    // Handles are disposed before super.onDestroy, so prefs stops calling back into this screen's
    // preferences once it is gone.
    for (Disposable disposable : prefListenerHandles) {
      disposable.dispose();
    }
    super.onDestroy();
  }
}
