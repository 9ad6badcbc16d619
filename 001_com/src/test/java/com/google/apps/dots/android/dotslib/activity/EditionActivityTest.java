/*
 * Walks through an edition opened from home. It checks the current article and section names, the
 * share item that depends on the edition's design, and the article page's scripts and image. It
 * also checks the text-size choice, next and back navigation across sections, and the goto menu.
 * The Host shadow of the web engine records the scripts a page runs; argument and value pull JSON
 * out of those scripts for the post's data and the page content.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.widget.ArticleWidget;
import com.google.apps.dots.shared.ArticleRenderSettings;
import com.google.apps.dots.shared.ArticleRenderSettings.FontSize;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import java.io.InputStream;
import java.util.List;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class, shadows = Host.WebEngine.class)
public class EditionActivityTest {
  /** The JSON argument of the last script that starts with the call. */
  private static JsonNode argument(List<String> scripts, String call) throws Exception {
    // Each match overwrites the last, so the last matching script wins.
    String found = null;
    for (String script : scripts) {
      found = script.startsWith(call) ? script : found;
    }
    // The JSON is everything from the first '{' to the last '}'; for example,
    // dots.loadContent({"content":"..."}); gives the object inside the parentheses.
    return new ObjectMapper().readTree(
        found.substring(found.indexOf('{'), found.lastIndexOf('}') + 1));
  }

  private static String value(JsonNode post, String fieldId) {
    // Items are scanned in order, and the first one with a matching fieldId is used.
    for (JsonNode item : post.get("items")) {
      if (item.get("fieldId").getTextValue().equals(fieldId)) {
        // The first value is returned as JSON text, so a string value keeps its quotes.
        return item.get("values").get(0).toString();
      }
    }
    // Null is returned when no item has the field.
    return null;
  }

  @Test
  public void readsAnEditionOpenedFromHome() throws Exception {
    Activity home = Host.start();
    Host.tap(home, "Night market doubles in size");
    // Tapping a headline starts an EditionActivity, which follow brings up.
    EditionActivity edition = (EditionActivity) Host.follow(home);
    assertEquals("Night market doubles in size", edition.getCurrentArticleName());
    assertEquals("Top Stories", edition.getCurrentSectionName());

    // Until the edition's design is loaded there is nothing to share; then the post is shared.
    String appId = edition.getIntent().getStringExtra("appId");
    // The design is kept so that it can be put back after the hidden-share check.
    ApplicationDesign design = DotsDepend.appDesignCache().get(appId);
    // Both the stored blob and the cache are emptied, so no copy of the design can be found.
    DotsDepend.blobStore().delete(appId, appId, BlobStore.BlobType.APP_DESIGN);
    DotsDepend.appDesignCache().clear();
    edition.supportInvalidateOptionsMenu();
    // pass lets the invalidated menu be rebuilt before it is read.
    Host.pass();
    assertFalse(edition.getOptionsMenu().findItem(R.id.menu_share).isVisible());
    // With the design back in the cache, the same rebuild shows the share item.
    DotsDepend.appDesignCache().put(appId, design);
    edition.supportInvalidateOptionsMenu();
    Host.pass();
    assertTrue(edition.getOptionsMenu().findItem(R.id.menu_share).isVisible());

    // The article page: the form's post template, filled in the page with the post's items.
    ArticleWidget article = (ArticleWidget) edition.pagedWidgetList.getCurrentView();
    // Loading the page returns the scripts it ran, in order.
    List<String> scripts = Host.loadPage(article);
    JsonNode post = argument(scripts, "dots.store.setupPost(");
    // The body value doubles as the failure message, shown if it lacks the text.
    assertTrue(value(post, "body"), value(post, "body").contains("Eighty new stalls were licensed"));
    JsonNode page = argument(scripts, "dots.loadContent(");
    // The page template begins with the background style and an empty title heading, which the
    // data from setupPost fills.
    assertTrue(page.get("content").getTextValue(), page.get("content").getTextValue().startsWith(
        "<style>body{background-color:#ffffff}</style><h1 data-field=\"title\"></h1>"));
    // Its image comes from the attachment store.
    String imageId =
        post.get("summary").get("primaryImage").get("attachmentId").getTextValue();
    try (InputStream image = edition.getContentResolver().openInputStream(
        Uri.parse(page.get("attachmentBaseUrl").getTextValue() + imageId))) {
      assertNotNull(BitmapFactory.decodeStream(image));
    }

    // Text size: the page is laid out again for the larger text.
    Host.menu(edition, R.id.menu_text_size);
    // The text-size dialog lists the sizes by name.
    AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
    Host.tap(Host.find(sizes.getWindow().getDecorView(), "Large"));
    // Picking Large reloads the page with the density given for LARGE in the phone font map.
    assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("target-densitydpi="
        + ArticleRenderSettings.FONT_DPI_MAP_PHONE.get(FontSize.LARGE)));

    // Next post, next section, and back by a swipe.
    View chrome = edition.findViewById(R.id.chrome_bar_lights_out);
    // Two taps on next go past the last Top Stories post into In Pictures.
    Host.tap(chrome.findViewById(R.id.chromeBarNextButton));
    assertEquals("A new skyline, floor by floor", edition.getCurrentArticleName());
    Host.tap(chrome.findViewById(R.id.chromeBarNextButton));
    assertEquals("The quay by night", edition.getCurrentArticleName());
    assertEquals("In Pictures", edition.getCurrentSectionName());
    // Dragging from x 20 to x 300 moves back one post.
    Host.swipe(edition.pagedWidgetList, 20, 300);
    assertEquals("A new skyline, floor by floor", edition.getCurrentArticleName());

    // The goto menu lists the sections and their posts and opens the one picked.
    Host.tap(chrome.findViewById(R.id.chromeBarGotoButton));
    View gotoMenu = edition.findViewById(R.id.goto_menu);
    // Section headers appear in capitals in the menu.
    assertTrue(Host.texts(gotoMenu).containsAll(List.of("TOP STORIES", "IN PICTURES")));
    Host.tap(Host.find(gotoMenu, "Harbour reopens after storm repairs"));
    // Picking a post starts a new EditionActivity rather than moving the current one.
    EditionActivity harbour = (EditionActivity) Host.follow(edition);
    assertEquals("Harbour reopens after storm repairs", harbour.getCurrentArticleName());
  }
}
