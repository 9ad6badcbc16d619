/*
 * Checks search results. A query lists matching editions, then matching posts. A hit on a post of
 * an edition the user lacks opens the article preview, whose menu adds and opens the edition;
 * after that, the same hit opens the edition directly. It also checks an empty result and the list
 * of every edition when there is no query.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class SearchActivityTest {
  @Test
  public void searchListsEditionsAndPostsAndAHitOpensItsPreviewOrEdition() {
    // The app is launched first so that the user's editions are on the device.
    Device.run(Screen.launcher());
    Activity search = search("ridge");
    // The first twelve texts cover the editions header, one edition card, and the articles header
    // with two posts.
    assertEquals(List.of("EDITIONS", "Trail Notes", "Running the hills, one ridge at a time.",
        "310 subscribers", "Add", "ARTICLES", "Overnight bread with four ingredients",
        "Slow Kitchen", "Mira Kovac ", "1 hour ago", "Ridge race record falls by a minute",
        "1 hour ago"), Device.texts(search).subList(0, 12));

    // A post of an edition the user does not have opens in the preview, which adds the edition.
    Screen.tapRow(search.getWindow().getDecorView(), "Ridge race record falls by a minute");
    // The preview is built from the intent the tap started.
    Activity preview = Screen.open(ArticlePreviewActivity.class,
        Screen.started(ArticlePreviewActivity.class)).get();
    assertTrue(Device.texts(preview).contains("Add edition"));
    shadowOf(preview).clickMenuItem(R.id.menu_add_edition);
    Device.settle();
    assertEquals("Trail Notes added", ShadowToast.getTextOfLatestToast());
    synchronized (Device.server.getState()) {
      // Adding the edition brings the server to three subscriptions.
      assertEquals(3, Device.server.getState().subscriptions.size());
    }
    shadowOf(preview).clickMenuItem(R.id.menu_open_edition);
    Device.settle();
    Screen.started(EditionActivity.class);
    // Now the post is the user's, and the hit opens it in its edition.
    Screen.tapRow(search.getWindow().getDecorView(), "Ridge race record falls by a minute");
    // The second tap goes straight to EditionActivity, with no preview.
    Screen.started(EditionActivity.class);

    assertEquals(List.of("EDITIONS", "No results for \"harbor\"", "Currents", "Search"),
        Device.texts(search("harbor")));
    // Without a query: every edition (as many as the screen holds).
    List<String> all = Device.texts(search(null));
    // Each edition card takes four texts (title, description, subscriber count and button) after
    // the header at index 0, so the titles sit at 1, 5 and 9.
    assertEquals(List.of("Slow Kitchen", "City Ledger", "Circuit Weekly"),
        List.of(all.get(1), all.get(5), all.get(9)));
  }

  private static Activity search(String query) {
    // A null query is put as a null extra, which is how the no-query case reaches the screen.
    return Device.run(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
        .putExtra("query", query));
  }
}
