/*
 * Settings screen loaded from an XML resource, with each entry bound to a stored app preference.
 * The sync, pick-of-the-week and read-post checkboxes each use a CheckBoxPreferenceInitializer
 * subclass that wraps one prefs getter and setter pair; the read-posts checkbox stores the
 * opposite of what it shows. The translation list is built from the visible translations sorted by
 * display name, with language codes as values, and its summary names the current language. The
 * offline-image entry only shows a dismissible hint dialog.
 */
package com.google.apps.dots.android.currents.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.activity.BasePreferenceActivity;
import com.google.apps.dots.android.dotslib.preference.CheckBoxPreferenceInitializer;
import com.google.apps.dots.android.dotslib.preference.ListPreferenceInitializer;
import com.google.apps.dots.android.dotslib.preference.PreferenceKeys;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.common.collect.Lists;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CurrentsSettingsActivity extends BasePreferenceActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The XML must be loaded before the setup calls below look entries up by key.
    addPreferencesFromResource(R.xml.settings_currents);

    setupAccountPreference();
    setupTranslationPreference();
    setupShowReadPostsPreference();
    setupShowPickOfTheWeekPreference();
    setupEnableSyncPreference();
    setupSyncIfOnlyIfChargingPreference();
    setupSyncOnlyIfWifiPreference();
    setupImageSyncPreference();
    setupDeveloperPreference();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The action bar's home button acts like the back button.
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected int getActionBarTitle() {
    return R.string.settings;
  }

  protected void setupEnableSyncPreference() {
    new CheckBoxPreferenceInitializer(
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.ENABLE_SYNC), "syncEnabled") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getSyncEnabled();
      }

      @Override
      protected void setNewValue(boolean value) {
        prefs.setSyncEnabled(value);
      }
    };
  }

  protected void setupImageSyncPreference() {
    findPreference(PreferenceKeys.keys.OFFLINE_IMAGE)
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            new AlertDialog.Builder(CurrentsSettingsActivity.this)
                .setCancelable(true)
                .setMessage(R.string.offline_hint)
                .setPositiveButton(R.string.ok, new OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // The dialog's only button just closes it; no setting changes.
                    dialog.dismiss();
                  }
                }).create().show();
            return true;
          }
        });
  }

  protected void setupShowPickOfTheWeekPreference() {
    new CheckBoxPreferenceInitializer(
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.SHOW_PICK_OF_THE_WEEK),
        "showPickOfTheWeek") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getShowPickOfTheWeek();
      }

      @Override
      protected void setNewValue(boolean value) {
        prefs.setShowPickOfTheWeek(value);
      }
    };
  }

  /**
   * The checkbox is the inverse of the stored flag: with getShowReadPosts false the box shows
   * checked, and checking it stores false, so checked means read posts are hidden.
   */
  protected void setupShowReadPostsPreference() {
    new CheckBoxPreferenceInitializer(
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.SHOW_READ_POSTS),
        "showReadPosts") {
      @Override
      protected boolean getCurrentValue() {
        return !prefs.getShowReadPosts();
      }

      @Override
      protected void setNewValue(boolean value) {
        prefs.setShowReadPosts(!value);
      }
    };
  }

  protected void setupSyncIfOnlyIfChargingPreference() {
    new CheckBoxPreferenceInitializer(
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.SYNC_ONLY_IF_CHARGING),
        "syncOnlyIfCharging") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getSyncOnlyIfCharging();
      }

      @Override
      protected void setNewValue(boolean value) {
        prefs.setSyncOnlyIfCharging(value);
      }
    };
  }

  /**
   * The WIFI_ONLY entry reads and writes the unmetered-network setting, not a Wi-Fi-specific flag.
   */
  protected void setupSyncOnlyIfWifiPreference() {
    new CheckBoxPreferenceInitializer(
        (CheckBoxPreference) findPreference(PreferenceKeys.keys.WIFI_ONLY),
        "syncOnlyIfUnmeteredNetwork") {
      @Override
      protected boolean getCurrentValue() {
        return prefs.getSyncOnlyIfUnmeteredNetwork();
      }

      @Override
      protected void setNewValue(boolean value) {
        prefs.setSyncOnlyIfUnmeteredNetwork(value);
      }
    };
  }

  protected void setupTranslationPreference() {
    // The visible translations are copied into a new list so they can be sorted here.
    List<Translation> translations = Lists.newArrayList(Translation.getVisible());
    Collections.sort(translations, new Comparator<Translation>() {
      // A Collator for the default locale orders the names by locale rules rather than by raw
      // character codes.
      private final Collator collator = Collator.getInstance();
      @Override
      public int compare(Translation a, Translation b) {
        return collator.compare(a.getDisplayName(CurrentsSettingsActivity.this),
            b.getDisplayName(CurrentsSettingsActivity.this));
      }
    });
    ListPreference translationPreference =
        (ListPreference) findPreference(PreferenceKeys.keys.TRANSLATION);
    // The two arrays are parallel: index i holds a capitalized display name and its language code,
    // in sorted order.
    CharSequence[] translationEntries = new CharSequence[translations.size()];
    CharSequence[] translationEntryValues = new CharSequence[translations.size()];
    int i = 0;
    for (Translation translation : translations) {
      translationEntries[i] = StringUtil.capitalize(translation.getDisplayName(this));
      translationEntryValues[i] = translation.toLanguageCode();
      i++;
    }
    translationPreference.setEntries(translationEntries);
    translationPreference.setEntryValues(translationEntryValues);
    // Binds the list to the stored preferred language code.
    new ListPreferenceInitializer(translationPreference, "preferredLanguage") {
      @Override
      protected String getCurrentValue() {
        return prefs.getPreferredLanguage();
      }

      @Override
      protected void setNewValue(String value) {
        prefs.setPreferredLanguage(value);
      }

      @Override
      protected void update() {
        String prefLang = getCurrentValue();
        Translation translation = Translation.fromLanguageCode(prefLang);
        listPreference.setValue(prefLang);
        listPreference.setSummary(getString(R.string.translation_title_description,
            translation.getDisplayName(CurrentsSettingsActivity.this)));
      }
    };
  }
}
