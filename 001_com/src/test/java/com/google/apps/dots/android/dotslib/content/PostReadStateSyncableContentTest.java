/*
 * Checks that read state follows reading and the edition's long-press menu, and that it reaches
 * the server on refresh. refreshAndReadOnServer() refreshes from the menu, then maps the server's
 * read post ids to titles. editionMenu() long-presses "World Desk" in the category menu and taps
 * an item in the dialog that opens. The test reads a post, turns on Hide read stories, then marks
 * all read and all unread, checking home and the server each time.
 */
package com.google.apps.dots.android.dotslib.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.dotslib.R;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class PostReadStateSyncableContentTest {
  /** Refreshes, then gives the titles of the posts the server holds as read. */
  private static Set<String> refreshAndReadOnServer(Activity home) {
    // The refresh must run before the read so the server holds the latest local state.
    Host.menu(home, R.id.menu_sync);
    // Server threads update the state, so the ids are read under its lock.
    synchronized (Device.server.getState()) {
      return Host.titles(Device.server.getState().readPostIds);
    }
  }

  private static void editionMenu(Activity home, String item) {
    Host.find(home.findViewById(R.id.category_menu), "World Desk").performLongClick();
    // Lets the long-press dialog appear before it is looked up as the latest dialog.
    Host.pass();
    Host.tap(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item));
  }

  @Test
  public void readStateFollowsReadingAndTheEditionMenuAndReachesTheServer() {
    Activity home = Host.start();
    Host.tap(home, "Night market doubles in size");
    // follow returns the post screen home opened; back returns from it to home.
    Host.back(Host.follow(home), home);
    assertEquals(Set.of("Night market doubles in size"), refreshAndReadOnServer(home));

    // Hiding read stories takes the post off home.
    Host.menu(home, R.id.menu_settings);
    Activity settings = Host.follow(home);
    Host.tap(settings, "Hide read stories");
    Host.back(settings, home);
    // Only the read post disappears; the unread one stays on home.
    assertFalse(Device.texts(home).contains("Night market doubles in size"));
    assertTrue(Device.texts(home).contains("A new skyline, floor by floor"));

    editionMenu(home, "Mark all as read");
    // Every post the edition lists is now read on the server, including ones never opened.
    assertEquals(Set.of("Harbour reopens after storm repairs", "Night market doubles in size",
        "A new skyline, floor by floor", "The quay by night"), refreshAndReadOnServer(home));
    editionMenu(home, "Mark all as unread");
    // Once unread, the post returns to home even with read stories hidden.
    assertTrue(Device.texts(home).contains("Night market doubles in size"));
    // An empty set shows the unread state reached the server as well.
    assertEquals(Set.of(), refreshAndReadOnServer(home));
  }
}
