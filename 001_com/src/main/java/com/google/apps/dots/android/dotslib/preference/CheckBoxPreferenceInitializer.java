/*
 * Binds a CheckBoxPreference to a boolean setting whose storage subclasses define. A user toggle
 * is written through setNewValue, and the box is refreshed from getCurrentValue whenever the
 * preference key changes.
 */
package com.google.apps.dots.android.dotslib.preference;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;

public abstract class CheckBoxPreferenceInitializer extends PreferenceInitializer {

  private final CheckBoxPreference checkBoxPreference;

  public CheckBoxPreferenceInitializer(
      CheckBoxPreference checkBoxPreference, String prefKey) {
    super(prefKey);
    this.checkBoxPreference = checkBoxPreference;
    // Runs after the field is assigned, because initialize attaches a listener to the checkbox and
    // update sets its checked state.
    initialize();
  }

  @Override
  protected void initialize() {
    checkBoxPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        setNewValue((Boolean) newValue);
        // Returning true accepts the change, so the box keeps the new state at once.
        return true;
      }
    });
    super.initialize();
  }

  protected abstract void setNewValue(boolean bool);

  protected abstract boolean getCurrentValue();

  @Override
  protected void update() {
    // The value is read on the DISK queue and applied to the box in onPostExecute.
    new ResultAsyncTask<Boolean>(DotsAsyncTask.Queue.DISK) {

      @Override
      protected Boolean doInBackground() {
        return getCurrentValue();
      }

      @Override
      protected void onPostExecute(Boolean result) {
        checkBoxPreference.setChecked(result);
      }

    }.execute();
  }
}
