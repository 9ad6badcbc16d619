/*
 * Builds the magazines settings screen from a preference XML resource and binds each checkbox to a
 * setting in the shared prefs object. Each setup method wraps one CheckBoxPreference in an
 * anonymous CheckBoxPreferenceInitializer. Its getCurrentValue maps the stored setting to a
 * boolean and its setNewValue maps the boolean back, so the checkbox reads and writes the stored
 * mode directly. The preference hierarchy must be inflated in onCreate before the setup calls run,
 * because each one finds its control by key. The action bar menu adds a help entry.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.preference.CheckBoxPreferenceInitializer;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.preference.PreferenceKeys;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;

public class MagazinesSettingsActivity extends BasePreferenceActivity {

  @Override
  protected int getActionBarTitle() {
    return R.string.settings;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Load the correct preference hierarchy.
    addPreferencesFromResource(R.xml.preference_magazines);

    // Set up the various preference controls.
    setupAccountPreference();
    // The setup calls work on controls created by addPreferencesFromResource above, so they must
    // stay after it.
    setupAutomaticDownloadPreference();
    setupUnmeteredNetworksPreference();
    setupNotificationPreference();
    setupStatusBarPreference();
    setupDeveloperPreference();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    getSupportMenuInflater().inflate(R.menu.magazines_settings_menu, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retVal = true;
    // The help item opens help with no extra arguments, and every other item goes to the base
    // class, whose result is returned.
    if (item.getItemId() == R.id.menu_help) {
      navigator.showHelp(this, null, null, null);
    } else {
      retVal = super.onOptionsItemSelected(item);
    }
    return retVal;
  }

  protected void setupAutomaticDownloadPreference() {
    new CheckBoxPreferenceInitializer((CheckBoxPreference) findPreference(PreferenceKeys.keys.AUTOMATIC_DOWNLOAD),
            "initialArchiveMode") {

      @Override
      protected boolean getCurrentValue() {
        // The box is checked only when the archive mode is exactly DOWNLOAD, so any other stored
        // mode shows as unchecked; unchecking writes DONT_DOWNLOAD.
        return MagazinesSettingsActivity.this.prefs.getInitialArchiveMode()
                == DatabaseConstants.ArchiveMode.DOWNLOAD;
      }

      @Override
      protected void setNewValue(boolean newValue) {
        MagazinesSettingsActivity.this.prefs.setInitialArchiveMode(newValue
                ? DatabaseConstants.ArchiveMode.DOWNLOAD : DatabaseConstants.ArchiveMode.DONT_DOWNLOAD);
      }
    };
  }

  protected void setupStatusBarPreference() {
    CheckBoxPreference statusBar = (CheckBoxPreference) findPreference(PreferenceKeys.keys.STATUS_BAR);

    // The checkbox is kept only when the device has a status bar that does not slide; otherwise it
    // is removed from the screen and no initializer is attached.
    if (util.deviceHasStatusBar() && !util.useSlidingStatusBar()) {
      new CheckBoxPreferenceInitializer(statusBar, "showStatusBar") {

        @Override
        protected boolean getCurrentValue() {
          return MagazinesSettingsActivity.this.prefs.getShouldShowStatusBar();
        }

        @Override
        protected void setNewValue(boolean newValue) {
          MagazinesSettingsActivity.this.prefs.setShouldShowStatusBar(newValue);
        }
      };
    } else {
      getPreferenceScreen().removePreference(statusBar);
    }
  }

  protected void setupUnmeteredNetworksPreference() {
    new CheckBoxPreferenceInitializer((CheckBoxPreference) findPreference(PreferenceKeys.keys.WIFI_ONLY),
            "contentDownloadMode") {

      @Override
      protected boolean getCurrentValue() {
        // Checked means downloads happen on unmetered networks only; unchecking stores
        // DOWNLOAD_CONTENT_ALWAYS.
        return MagazinesSettingsActivity.this.prefs.getContentDownloadMode()
                == LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_UNMETERED_ONLY;
      }

      @Override
      protected void setNewValue(boolean newValue) {
        MagazinesSettingsActivity.this.prefs.setContentDownloadMode(newValue
                ? LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_UNMETERED_ONLY
                : LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_ALWAYS);
      }
    };
  }

}
