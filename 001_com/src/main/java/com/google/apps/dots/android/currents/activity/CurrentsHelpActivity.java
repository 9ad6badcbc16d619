/*
 * Help screen built from a preference XML, with a click action bound to each entry. onCreate reads
 * three optional string extras (app id, edition name, article or section name), turns missing ones
 * into empty strings, and passes them to the abuse and content-problem entries. Those entries
 * append the result of constructAbuseParams to a URL path and open it under the API base URL.
 * During monkey testing, clicks on those two entries open nothing but are still consumed.
 */
package com.google.apps.dots.android.currents.activity;

import android.app.ActivityManager;
import android.os.Bundle;
import android.preference.Preference;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.BasePreferenceActivity;
import com.google.apps.dots.android.dotslib.preference.PreferenceKeys;

public class CurrentsHelpActivity extends BasePreferenceActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Missing extras become empty strings, so the click listeners never pass null to
    // constructAbuseParams.
    String appId = DotsDepend.getOptionalStringExtra(this, "appId");
    if (appId == null) {
      appId = "";
    }
    String editionName = DotsDepend.getOptionalStringExtra(this, "editionName");
    if (editionName == null) {
      editionName = "";
    }
    String articleOrSectionName =
        DotsDepend.getOptionalStringExtra(this, "articleOrSectionName");
    if (articleOrSectionName == null) {
      articleOrSectionName = "";
    }
    // The preferences must be loaded before the setup calls below look entries up by key.
    addPreferencesFromResource(R.xml.help_currents);

    setupFeedbackPreference();
    setupAbusePreference(appId, editionName, articleOrSectionName);
    setupReportContentProblemPreference(appId, editionName, articleOrSectionName);
    setupTermsOfServicePreference();
    setupPrivacyPolicyPreference();
    setupOpenSourcePreference();
    setupAboutAppPreference();
  }

  private void setupAbusePreference(final String appId, final String editionName,
      final String articleOrSectionName) {
    findPreference(PreferenceKeys.keys.ABUSE)
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            // isUserAMonkey is true under the Android UI exerciser monkey; the click returns true
            // without launching anything.
            if (!ActivityManager.isUserAMonkey()) {
              launchProducerUrl(getString(R.string.report_abuse_url)
                  + constructAbuseParams(appId, editionName, articleOrSectionName,
                      CurrentsHelpActivity.this));
            }
            return true;
          }
        });
  }

  private void setupFeedbackPreference() {
    findPreference(PreferenceKeys.keys.FEEDBACK)
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            navigator.sendFeedback(CurrentsHelpActivity.this);
            return true;
          }
        });
  }

  private void setupReportContentProblemPreference(final String appId, final String editionName,
      final String articleOrSectionName) {
    findPreference(PreferenceKeys.keys.REPORT_CONTENT_PROBLEM)
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            if (!ActivityManager.isUserAMonkey()) {
              launchProducerUrl(getString(R.string.report_content_problem_url)
                  + constructAbuseParams(appId, editionName, articleOrSectionName,
                      CurrentsHelpActivity.this));
            }
            return true;
          }
        });
  }

  @Override
  protected int getActionBarTitle() {
    return R.string.help;
  }

  /**
   * Appends urlPath directly to the resolver's API URL with no separator added, logs the result,
   * and opens it through the navigator.
   */
  protected void launchProducerUrl(String urlPath) {
    String urlString = DotsDepend.urlResolver().getApiUrl() + urlPath;
    logd().d("Launching producer url: " + urlString);
    navigator.showUrl(this, urlString);
  }
}
