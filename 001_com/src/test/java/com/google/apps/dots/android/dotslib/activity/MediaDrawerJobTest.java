/*
 * Opens media drawers from article scripts and checks them. A gallery drawer shows each picture's
 * caption, opens at the index asked for, reports the index it was left at, and moves on with a
 * swipe. A location drawer starts a map VIEW intent, and a date drawer starts a calendar INSERT
 * intent. captions builds every page view from the drawer's PagedWidgetList delegate to read its
 * caption.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.TextView;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.currents.Reader;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class MediaDrawerJobTest {
  /** The caption of each page of a drawer, in order; null for a page without one. */
  private static List<String> captions(Activity drawer) {
    // The first PagedWidgetList under the decor view holds the pages.
    PagedWidgetList pages =
        Host.views(drawer.getWindow().getDecorView(), PagedWidgetList.class).get(0);
    List<String> captions = new ArrayList<>();
    for (int i = 0; i < pages.getDelegate().getViewCount(0); i++) {
      // Each view is built with a new LayoutContext, so captions are read from every page and not
      // only from the one on screen.
      TextView caption = pages.getDelegate().getView(0, i, new PagedWidgetList.LayoutContext())
          .findViewById(R.id.caption);
      // A page without a caption view adds null, which keeps positions aligned with pages.
      captions.add(caption == null ? null : caption.getText().toString());
    }
    return captions;
  }

  @Test
  public void galleryImagesShowWithCaptionsAndMapAndDateOpenTheirApps() {
    Application app = RuntimeEnvironment.getApplication();
    DotsActivity home = Reader.start();
    // A tap on the gallery's second picture opens the drawer there.
    Activity gallery = Reader.open(home, "world/photos/harbour-night");
    // Index 1 opens on the second picture.
    Reader.script(gallery).openDrawer("image", 1, false);
    Activity drawer = Reader.follow();
    assertEquals(List.of("Lights on the rebuilt wall.", "Stalls along the river."),
        captions(drawer));
    TextView shown = Reader.page(drawer).findViewById(R.id.caption);
    // The page on screen is the one opened, so its caption is the second.
    assertEquals("Stalls along the river.", shown.getText().toString());
    // Back in the article, it learns where the reader left the drawer.
    drawer.finish();
    // The result carries the offset the reader ended on; the default of -1 would show that the
    // extra is missing.
    assertEquals(1, shadowOf(drawer).getResultIntent().getIntExtra("offset", -1));
    // Opened at the first picture, a swipe to the left moves to the second.
    Reader.script(gallery).openDrawer("image", 0, false);
    drawer = Reader.follow();
    // Dragging from x 300 to x 20 moves forward one page.
    Host.swipe(Host.views(drawer.getWindow().getDecorView(), PagedWidgetList.class).get(0),
        300, 20);
    shown = Reader.page(drawer).findViewById(R.id.caption);
    assertEquals("Stalls along the river.", shown.getText().toString());

    Activity market = Reader.open(home, "world/top/market");
    Reader.script(market).openDrawer("where", 0, false);
    Reader.follow();
    Intent map = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, map.getAction());
    // The geo URI centres on the coordinates at zoom 13 and labels the pin with the place name,
    // encoded so that the space becomes %20 and the comma %2C.
    assertEquals("geo:59.3293,18.0686?z=13&q=59.3293,18.0686(River%20Market%2C%20North%20Quay)",
        map.getDataString());
    Reader.script(market).openDrawer("opens", 0, false);
    Reader.follow();
    Intent calendar = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, calendar.getAction());
    // The calendar intent inserts into the events table, titled with the article's headline.
    assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
    assertEquals("Night market doubles in size",
        calendar.getStringExtra(CalendarContract.Events.TITLE));
    // The begin time is in milliseconds since the epoch, as CalendarContract expects.
    assertEquals(1798822800000L,
        calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
  }
}
