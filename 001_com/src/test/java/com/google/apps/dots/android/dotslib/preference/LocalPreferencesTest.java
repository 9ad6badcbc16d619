/*
 * Checks that LocalPreferences stores most values under the signed-in account's name, while
 * SHOW_ACCOUNT_SELECTION and the account itself are stored globally. It also checks that an
 * edition's image sync mode reads back the newest write both before and after pending work
 * finishes. Both tests get the preferences from DotsDepend and call Device.settle before they look
 * at stored values.
 */
package com.google.apps.dots.android.dotslib.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences.ImageSyncMode;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class)
public class LocalPreferencesTest {
  @Test
  public void keysAreKeptPerAccountExceptTheGlobalOnes() {
    LocalPreferences prefs = DotsDepend.prefs();
    Account first = new Account("first@example.com", "com.google");
    Account second = new Account("second@example.com", "com.google");
    // The test starts signed out, so the first write below goes to the unprefixed key.
    assertNull(prefs.getAccount());
    prefs.setShowReadPosts(false);
    prefs.setAccount(first);
    // A value set while signed out is not seen after sign-in.
    assertTrue(prefs.getShowReadPosts());
    prefs.setShowReadPosts(false);
    prefs.setBoolean(LocalPreferences.SHOW_ACCOUNT_SELECTION, false);
    prefs.setAccount(second);
    // The second account sees the default true because the first account's false is stored under
    // the first account's prefix.
    assertTrue(prefs.getShowReadPosts());
    // The global key set under the first account is still visible after switching accounts.
    assertFalse(prefs.getBoolean(LocalPreferences.SHOW_ACCOUNT_SELECTION, true));
    prefs.setAccount(first);
    assertFalse(prefs.getShowReadPosts());

    // Settling first ensures that every write above has reached the backing SharedPreferences
    // before its raw map is read.
    Device.settle();
    Map<String, ?> stored = prefs.getSharedPreferences().getAll();
    // Values come back as strings, and the signed-out write sits under the bare key.
    assertEquals("false", stored.get("showReadPosts"));
    // An account's key is its name, an underscore, then the preference name.
    assertEquals("false", stored.get("first@example.com_showReadPosts"));
    // The second account only read the value and never wrote it, so it has no stored entry.
    assertNull(stored.get("second@example.com_showReadPosts"));
    assertEquals("false", stored.get("showAccountSelection"));
    assertEquals(first.name, stored.get("account"));
  }

  @Test
  public void imagesUnpinnedStayUnpinned() {
    // An edition's images are pinned, then unpinned and read back at once, as its row does.
    LocalPreferences prefs = DotsDepend.prefs();
    prefs.setImageSyncMode("app-1", ImageSyncMode.SYNC_ALL_IMAGES);
    Device.settle();
    prefs.setImageSyncMode("app-1", ImageSyncMode.SYNC_REQUIRED_IMAGES);
    // The value is read before settling, so a pending write must not leave the old mode visible.
    assertEquals(ImageSyncMode.SYNC_REQUIRED_IMAGES, prefs.getImageSyncMode("app-1"));
    Device.settle();
    assertEquals(ImageSyncMode.SYNC_REQUIRED_IMAGES, prefs.getImageSyncMode("app-1"));
  }
}
