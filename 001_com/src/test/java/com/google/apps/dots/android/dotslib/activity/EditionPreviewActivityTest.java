/*
 * Follows links to edition previews. The first link is to an edition the user lacks. Subscribing
 * starts home, after which the server holds three subscriptions and the edition's section shows
 * its post. The second link is to the pick of the week, which is on the device but not subscribed,
 * so the preview offers to open it and home shows its post.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class EditionPreviewActivityTest {
  @Test
  public void aLinkToAnEditionPreviewsItToSubscribeOrOpen() {
    // A new user's first start is from a link to an edition they do not have.
    Activity preview = Device.run(link("trail"));
    // The greeting line appears because this is the first start.
    assertEquals(List.of("Thanks for installing! Here is an edition you asked for.", "Trail Notes",
        "Running the hills, one ridge at a time.", "Add Trail Notes to your editions?", "Subscribe",
        "No thanks", "Currents"), Device.texts(preview));
    Screen.tap(preview.getWindow().getDecorView(), "Subscribe");
    ActivityController<CurrentsHomeActivity> homeController =
        Screen.open(CurrentsHomeActivity.class, Screen.started(CurrentsHomeActivity.class));
    Activity home = homeController.get();
    synchronized (Device.server.getState()) {
      // Adding one edition brings the server to three subscriptions.
      assertEquals(3, Device.server.getState().subscriptions.size());
    }
    shadowOf(home).clickMenuItem(android.R.id.home);
    Device.settle();
    Screen.tapRow(home.getWindow().getDecorView(), "SPORTS");
    assertTrue(Device.texts(home).contains("Ridge race record falls by a minute"));
    // As on the device when the next screen comes up.
    homeController.pause().stop();

    // The pick of the week is on the device but not in the library: the preview opens it.
    preview = Device.run(link("kitchen"));
    // There is no greeting this time, and "Go to edition" takes the place of Subscribe.
    assertEquals(List.of("Slow Kitchen", "Recipes that take their time.", "Go to edition", "Done",
        "Currents"), Device.texts(preview));
    Screen.tap(preview.getWindow().getDecorView(), "Go to edition");
    home = Device.run(Screen.started(CurrentsHomeActivity.class));
    assertTrue(Device.texts(home).contains("Overnight bread with four ingredients"));
  }

  private static Intent link(String appFamily) {
    // The link's path ends in the family id; for example, link("trail") points at
    // /producer/editions/ followed by the trail family id.
    return new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://localhost/producer/editions/" + Screen.familyId(appFamily)));
  }
}
