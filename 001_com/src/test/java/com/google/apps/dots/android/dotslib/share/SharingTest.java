/*
 * Shares a post and then an edition through the screens' share menus, going through Host. The
 * share helper taps the menu item and unwraps the ACTION_SEND intent from the chooser. The test
 * opens a post's edition from home and shares it, goes back, picks the edition from the category
 * menu, and shares the edition.
 */
package com.google.apps.dots.android.dotslib.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.dotslib.R;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sharing a post and an edition, as the user does from their menus. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class SharingTest {
  /** Shares from the screen's menu; returns the message handed to the chooser. */
  private static Intent share(Activity screen) {
    Host.menu(screen, R.id.menu_share);
    // The menu tap must start a chooser activity as its next started activity.
    Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the actual send intent in EXTRA_INTENT.
    Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, message.getAction());
    return message;
  }

  private static void assertMatches(String regex, String text) {
    // The text is passed as the failure message so a mismatch shows what was shared.
    assertTrue(text, Pattern.matches(regex, text));
  }

  @Test
  public void sharesAPostAndAnEdition() {
    Activity home = Host.start();
    Host.tap(home, "Night market doubles in size");
    Activity edition = Host.follow(home);
    Intent post = share(edition);
    // Quoting keeps the server's base URL literal inside the regex, and \w+ accepts any edition id
    // segment.
    String editionUrl =
        Pattern.quote(Device.server.getBaseUrl()) + "/producer/editions/\\w+/world-desk";
    assertEquals("World Desk: Night market doubles in size",
        post.getStringExtra(Intent.EXTRA_SUBJECT));
    // The post's text is its title with a period, the edition name in parentheses, then the
    // edition URL extended by the post id and a slug of the title.
    assertMatches("Night market doubles in size\\. \\(World Desk\\) " + editionUrl + "/"
        + edition.getIntent().getStringExtra("postId") + "/night-market-doubles-in-size",
        post.getStringExtra(Intent.EXTRA_TEXT));
    // Going back to home is needed because the category menu used next is on the home screen.
    Host.back(edition, home);

    Host.tap(Host.find(home.findViewById(R.id.category_menu), "World Desk"));
    Intent shared = share(home);
    assertEquals("World Desk", shared.getStringExtra(Intent.EXTRA_SUBJECT));
    assertMatches("World Desk " + editionUrl, shared.getStringExtra(Intent.EXTRA_TEXT));
    String html = shared.getStringExtra(Intent.EXTRA_HTML_TEXT);
    // The HTML text carries the edition's description, which the plain subject and text do not.
    assertTrue(html, html.contains("Daily news from around the world."));
  }
}
