/*
 * Checks saving a post for later and unsaving it through the menu, with the server kept in step.
 * The test saves from the post's menu, expects the item's title to change, and checks that the
 * server holds the post once the reader is left. It then refreshes and reopens the post in its own
 * edition. Next it opens the SAVED FOR LATER edition and compares content observer counts across
 * repeated opens. Finally it unsaves from the saved edition and expects the server to move the
 * post from saved to unsaved.
 */
package com.google.apps.dots.android.dotslib.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.server.UserState;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class SavedPostCacheTest {
  @Test
  public void savesAPostForLaterAndUnsavesIt() {
    Activity home = Host.start();
    Host.tap(home, "Night market doubles in size");
    Activity edition = Host.follow(home);
    Host.menu(edition, R.id.menu_save_for_later);
    // The same menu item now carries the saved title, so it works as a toggle.
    assertEquals(edition.getString(R.string.save_for_later_saved), ((DotsActivity) edition)
        .getOptionsMenu().findItem(R.id.menu_save_for_later).getTitle());
    // Leaving the post sends it to the server.
    Host.back(edition, home);
    UserState state = Device.server.getState();
    synchronized (state) {
      assertEquals(Set.of("Night market doubles in size"),
          Host.titles(state.savedPosts.keySet()));
    }

    // After a Refresh the saved post still opens in its own edition.
    Host.menu(home, R.id.menu_sync);
    Host.tap(home, "Night market doubles in size");
    Activity again = Host.follow(home);
    // Still opens in its own edition after the refresh, not in the saved one.
    assertEquals("Night market doubles in size",
        ((EditionActivity) again).getCurrentArticleName());
    Host.back(again, home);

    // Selects the saved edition from the category menu.
    Host.tap(Host.find(home.findViewById(R.id.category_menu), "SAVED FOR LATER"));
    assertTrue(Host.shownPage(home).contains("Night market doubles in size"));
    // A closed saved edition leaves none of its post lists listening.
    Host.tap(home, "Night market doubles in size");
    // The baseline is taken after one full open and close, so a registration that lasts from the
    // first open is counted in it; only growth per round fails.
    Host.back(Host.follow(home), home);
    int listening = postListeners();
    Host.tap(home, "Night market doubles in size");
    Host.back(Host.follow(home), home);
    assertEquals(listening, postListeners());
    Host.tap(home, "Night market doubles in size");
    Activity saved = Host.follow(home);
    // Opened from the saved list, the post runs under the saved edition's app id.
    assertEquals(SavedPostCache.SAVED_POST_EDITION_APP_ID,
        saved.getIntent().getStringExtra("appId"));
    // The same menu item now removes the save.
    Host.menu(saved, R.id.menu_save_for_later);
    Host.back(saved, home);
    synchronized (state) {
      // The unsave is sent when the post is left, as the save was.
      assertEquals(Set.of(), state.savedPosts.keySet());
      assertEquals(Set.of("Night market doubles in size"),
          Host.titles(state.unsavedPosts.keySet()));
    }
  }

  /**
   * Counts the content observers the shadow resolver holds on the posts URI.
   */
  private static int postListeners() {
    return shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .getContentObservers(DatabaseConstants.Posts.contentUri()).size();
  }
}
