/*
 * Drives the add-editions flow end to end. It launches home, opens the overview screen directly
 * and checks what it lists under FEATURED, RECOMMENDED and NEWS. It then taps FEATURED to reach
 * the library screen, adds an edition there and checks the toast. After that it checks the
 * server's subscription count under the state's lock, and looks for the edition and one of its
 * posts under LIFESTYLE on home. The home activity is kept from the start because the final checks
 * run on it after the other screens are gone.
 */
package com.google.apps.dots.android.currents.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class AddEditionsOverviewActivityTest {
  @Test
  public void browsingACategoryAndAddingAnEditionPutsItOnHome() {
    Activity home = Device.run(Screen.launcher());
    // Where the home's "Add subscriptions" item goes.
    Activity overview = Device.run(
        new Intent(RuntimeEnvironment.getApplication(), AddEditionsOverviewActivity.class));
    // Device.texts gives the screen's texts in order, so the index of a group header plus 2 picks
    // the text two places after it.
    List<String> groups = Device.texts(overview);
    // Featured and recommended editions, then each category without what the user has.
    assertEquals("Slow Kitchen", groups.get(groups.indexOf("FEATURED") + 2));
    assertEquals("Slow Kitchen", groups.get(groups.indexOf("RECOMMENDED") + 2));
    assertEquals("City Ledger", groups.get(groups.indexOf("NEWS") + 2));
    // World Desk is already one of the user's editions, so the overview leaves it out everywhere.
    assertFalse(groups.contains("World Desk"));

    Screen.tapRow(overview.getWindow().getDecorView(), "FEATURED");
    ActivityController<LibraryManagementActivity> library = Screen.open(
        LibraryManagementActivity.class, Screen.started(LibraryManagementActivity.class));
    // Here with the featured editions the user has.
    assertEquals(List.of("Slow Kitchen", "Recipes that take their time.", "9,120 subscribers",
        "Add", "Circuit Weekly", "Chips, code and the people who make them.", "48,211 subscribers",
        "Added", "Add Featured", "Search"), Device.texts(library.get()));
    Screen.tap(library.get().getWindow().getDecorView(), "Add");
    assertEquals("Slow Kitchen added to Lifestyle", ShadowToast.getTextOfLatestToast());
    // The library screen is paused, stopped and destroyed before Device.settle, so its leaving has
    // run before the server is checked.
    library.pause().stop().destroy();
    Device.settle();

    // The full sync took it to the user's library on the server.
    synchronized (Device.server.getState()) {
      assertEquals(3, Device.server.getState().subscriptions.size());
    }
    // Clicking android.R.id.home on home and settling comes before tapping a sidebar row, as in
    // the customize test.
    shadowOf(home).clickMenuItem(android.R.id.home);
    Device.settle();
    Screen.tapRow(home.getWindow().getDecorView(), "LIFESTYLE");
    List<String> screen = Device.texts(home);
    // The list's toString is the failure message, so a failed check prints every text on the
    // screen.
    assertTrue(screen.toString(), screen.contains("Slow Kitchen"));
    assertTrue(screen.toString(), screen.contains("Overnight bread with four ingredients"));
  }
}
