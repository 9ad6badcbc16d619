/*
 * Walks the settings screen opened from home's menu. It reads the summaries and the six check
 * boxes, flips all of them, and picks French and country "ca". It then opens the screen again to
 * see the kept values. It also checks where the app reads them: preferences, translation,
 * automatic sync, background sync by charger state, and home's edition count. It ends by adding a
 * second account, picking it from the account list and checking for that account's database file.
 * ManagedDialogs stands in for Activity's showDialog and dismissDialog in every test of the class.
 */
package com.google.apps.dots.android.currents.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.home.CurrentsHomeCategoryMenu;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.util.Translation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class, shadows = CurrentsSettingsActivityTest.ManagedDialogs.class)
public class CurrentsSettingsActivityTest {
  /**
   * The order matters: checks reports states in this order, so each expected list lines up with
   * these keys by position.
   */
  private static final String[] CHECKBOXES = {"showReadPosts", "showPickOfTheWeek",
      "syncOnlyIfCharging", "syncOnlyIfUnmeteredNetwork", "syncEnabled", "readingPositionSync"};

  @Test
  public void eachSettingShowsKeepsAndTakesEffect() {
    Application app = RuntimeEnvironment.getApplication();
    LocalPreferences prefs = DotsDepend.prefs();
    Activity home =
        Device.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    // Counted before any setting changes; the later count is compared with this one.
    int editions = editionCount(home);
    // The user reads an article.
    View article = Screen.find(home.getWindow().getDecorView(), "A new skyline, floor by floor");
    while (!article.isClickable()) {
      article = (View) article.getParent();
    }
    article.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The article is opened before settings; at the end, home no longer lists its title.
    Device.run(shadowOf(app).getNextStartedActivity());
    shadowOf(home).clickMenuItem(R.id.menu_settings);
    Intent settingsIntent = shadowOf(app).getNextStartedActivity();
    PreferenceActivity settings = (PreferenceActivity) Device.run(settingsIntent);

    assertEquals(Arrays.asList(Device.ACCOUNT.name, "Translate editions into English",
            "custom", Device.server.getBaseUrl(), ""),
        summaries(settings, "account", "preferredLanguage", "serverType", "serverCustom",
            "countryOverride"));
    // Starting values in CHECKBOXES order. The loop below clicks each box once, and after
    // reopening every value is expected to be flipped.
    assertEquals(Arrays.asList(false, true, false, true, true, false), checks(settings));
    String authority = DotsContentUris.contentAuthority();
    // Automatic sync is on before syncEnabled is clicked, so the later false comes from that
    // click.
    assertTrue(ContentResolver.getSyncAutomatically(Device.ACCOUNT, authority));

    for (String key : CHECKBOXES) {
      click(settings, key);
    }
    click(settings, "preferredLanguage");
    // The language list is the latest dialog shown; clicking the row at the index of value "fr"
    // picks French.
    ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    languages.performItemClick(null,
        ((ListPreference) settings.findPreference("preferredLanguage")).findIndexOfValue("fr"), 0);
    // The click opens the edit dialog; the text is set in the preference's EditText, and the
    // positive button commits it.
    click(settings, "countryOverride");
    ((EditTextPreference) settings.findPreference("countryOverride")).getEditText().setText("ca");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
        .performClick();
    Device.settle();

    // The screen opened again shows what was kept.
    settings = (PreferenceActivity) Device.run(settingsIntent);
    assertEquals(Arrays.asList("Translate editions into French", "ca"),
        summaries(settings, "preferredLanguage", "countryOverride"));
    assertEquals(Arrays.asList(true, false, true, false, false, true), checks(settings));
    // Where the app reads them.
    assertTrue(prefs.useReadingPositionSync());
    assertEquals(Translation.FRENCH, Translation.getPreferred());
    // syncEnabled went from on to off, so automatic sync for the account is now off.
    assertFalse(ContentResolver.getSyncAutomatically(Device.ACCOUNT, authority));
    // With syncOnlyIfCharging now on, a battery state with plugged 0 refuses background sync, and
    // the AC value allows it.
    plugIn(0);
    assertFalse(DotsDepend.connectivityManager().isBackgroundSyncAllowed());
    plugIn(BatteryManager.BATTERY_PLUGGED_AC);
    assertTrue(DotsDepend.connectivityManager().isBackgroundSyncAllowed());
    // Home is started again through the navigator's home intent so it is built with the new
    // settings.
    home = Device.run(DotsDepend.navigator().homeActivityIntent());
    // One edition fewer than at the start after the changes.
    assertEquals(editions - 1, editionCount(home));
    assertFalse(Device.texts(home).contains("A new skyline, floor by floor"));
    assertTrue(Device.texts(home).contains("Night market doubles in size"));

    // The user adds another account to the device and picks it: its own preferences and database.
    Account second = new Account("second@example.com", "com.google");
    // The shadow AccountManager gets the account, and the account gets an auth token for the token
    // type "print".
    shadowOf(AccountManager.get(app)).addAccount(second);
    AccountManager.get(app).setAuthToken(second, "print", "token-of-second");
    click(settings, "account");
    Activity selection = Device.run(shadowOf(app).getNextStartedActivity());
    ListView accounts = ((ListActivity) selection).getListView();
    // The new account is taken as the list's last row; the row's view comes from the adapter and
    // goes with the click.
    int position = accounts.getCount() - 1;
    accounts.performItemClick(accounts.getAdapter().getView(position, null, accounts), position, 0);
    Device.settle();
    // Picking the account starts another activity, which is run before the switch is checked.
    Device.run(shadowOf(app).getNextStartedActivity());
    assertEquals(second, prefs.getAccount());
    // The same settings activity is read again, and its account summary now shows the second name.
    assertEquals(second.name, settings.findPreference("account").getSummary());
    assertTrue(prefs.getShowReadPosts());
    // The file name is "dots." plus the account hash plus ".db", so the file for the second
    // account's hash shows it has its own database.
    assertTrue(app.getDatabasePath("dots." + prefs.getAccountHash() + ".db").exists());
  }

  private static int editionCount(Activity home) {
    return ((CurrentsHomeCategoryMenu) home.findViewById(R.id.category_menu)).getEditionCount();
  }

  /** The device's battery: plugged in (or not, with 0). */
  private static void plugIn(int plugged) {
    // A sticky broadcast stays after it is sent, so later readers of ACTION_BATTERY_CHANGED get
    // this plugged value.
    RuntimeEnvironment.getApplication().sendStickyBroadcast(
        new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
  }

  private static List<Object> summaries(PreferenceActivity activity, String... keys) {
    List<Object> summaries = new ArrayList<>();
    for (String key : keys) {
      // String.valueOf turns a null summary into "null" instead of failing, so the assertion shows
      // it.
      summaries.add(String.valueOf(activity.findPreference(key).getSummary()));
    }
    return summaries;
  }

  private static List<Boolean> checks(PreferenceActivity activity) {
    List<Boolean> checks = new ArrayList<>();
    for (String key : CHECKBOXES) {
      checks.add(((CheckBoxPreference) activity.findPreference(key)).isChecked());
    }
    return checks;
  }

  /** The user taps the preference in the screen's list. */
  static void click(PreferenceActivity activity, String key) {
    // The root adapter lists the screen's preferences in list order, so a match's index is the
    // list position to click.
    ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
        activity.getListView().performItemClick(null, i, 0);
        // Idling the main looper runs what the click posts, such as a dialog or a started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    // Reached only when no item has the key, so a wrong key fails by name.
    throw new AssertionError("No preference " + key);
  }

  /**
   * Android's showDialog asks onCreateDialog(int, Bundle), which the account list overrides;
   * Robolectric's ShadowActivity asks only onCreateDialog(int).
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity {
    @RealObject private Activity activity;
    /**
     * Dialogs are cached by id, so a second showDialog shows the same dialog and dismissDialog can
     * find it.
     */
    private final Map<Integer, Dialog> dialogs = new HashMap<>();

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
      Dialog dialog = dialogs.get(id);
      if (dialog == null) {
        // onCreateDialog(int, Bundle) is called by reflection because it is protected on Activity.
        // A null result means no dialog for that id: showDialog returns false and nothing is
        // cached.
        dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
            ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
        if (dialog == null) {
          return false;
        }
        dialogs.put(id, dialog);
      }
      dialog.show();
      return true;
    }

    @Implementation
    protected void dismissDialog(int id) {
      // The id must have been shown before; an id that was never cached gives null here.
      dialogs.get(id).dismiss();
    }
  }
}
