/*
 * Binds a ListPreference to a string setting stored by subclasses, and keeps the selected value
 * and the summary text in step with getCurrentValue.
 */
package com.google.apps.dots.android.dotslib.preference;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;

public abstract class ListPreferenceInitializer extends PreferenceInitializer {

  protected final ListPreference listPreference;

  public ListPreferenceInitializer(ListPreference listPreference,
      String prefKey) {
    super(prefKey);
    this.listPreference = listPreference;
    // Called after the field is set, because initialize and update both use listPreference.
    initialize();
  }

  @Override
  protected void initialize() {
    listPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        setNewValue((String) newValue);
        // Unlike the checkbox variant, a user change triggers an immediate reread, which refreshes
        // the summary from the stored value.
        update();
        return true;
      }
    });
    super.initialize();
  }

  protected abstract void setNewValue(String string);

  protected abstract String getCurrentValue();

  @Override
  protected void update() {
    new ResultAsyncTask<String>(DotsAsyncTask.Queue.DISK) {

      @Override
      protected String doInBackground() {
        return getCurrentValue();
      }

      @Override
      protected void onPostExecute(String result) {
        listPreference.setValue(result);
        // The summary shows the raw stored value string, not an entry label.
        listPreference.setSummary(result);

      }
    }.execute();

  }

}
