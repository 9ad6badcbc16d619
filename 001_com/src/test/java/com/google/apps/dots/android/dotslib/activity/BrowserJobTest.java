/*
 * Follows an article's link to its original page into BrowserActivity, then checks the browser's
 * share and open-outside menu items. Reader opens the article and calls its page script. Each
 * started activity is taken from the app's shadow queue, so every check reads the next intent in
 * the order it was started.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.currents.Reader;
import com.google.apps.dots.android.dotslib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class BrowserJobTest {
  @Test
  public void originalArticleOpensInTheBrowserToShareOrOpenOutside() {
    Application app = RuntimeEnvironment.getApplication();
    Activity article = Reader.open(Reader.start(), "world/top/harbour");
    // The article's link to the original.
    Reader.script(article).openOriginalUrl(Reader.id("world/top/harbour"));
    Activity browser = Reader.follow();
    assertTrue(browser instanceof BrowserActivity);
    // The browser's first WebView holds the page, and its last loaded URL must be the original's.
    WebView page = Host.views(browser.getWindow().getDecorView(), WebView.class).get(0);
    assertEquals("https://example.com/world/harbour", shadowOf(page).getLastLoadedUrl());

    assertTrue(shadowOf(browser).clickMenuItem(R.id.menu_share));
    // Sharing wraps the share intent in a chooser, whose EXTRA_INTENT is unwrapped below.
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The shared text only has to contain the URL, so other text may surround it.
    assertTrue(
        share.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.com/world/harbour"));

    assertTrue(shadowOf(browser).clickMenuItem(R.id.menu_launch_browser));
    Intent outside = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    // Opening outside uses a browsable VIEW intent on the same URL.
    assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https://example.com/world/harbour", outside.getDataString());
  }
}
