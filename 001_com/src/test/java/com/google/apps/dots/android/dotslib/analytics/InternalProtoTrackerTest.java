/*
 * Checks that opening a post records an analytics event locally and that closing the reader
 * uploads it. recordedTitles() reads the post title from each stored event proto, and find()
 * locates the clickable view for a piece of text. The test clicks a title on home and builds
 * EditionActivity from the intent home started. It expects one local event, then closes the
 * reader. It then expects the local table to be empty and the server to hold exactly one event
 * with that title.
 */
package com.google.apps.dots.android.dotslib.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.server.UserState;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Reading records analytics events, and the app uploads them when the reader closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class)
public class InternalProtoTrackerTest {
  private static final String TITLE = "A new skyline, floor by floor";
  private final Application app = RuntimeEnvironment.getApplication();

  private List<String> recordedTitles() {
    List<String> titles = new ArrayList<>();
    // Only the proto column is requested, so the blob is at index 0. try-with-resources closes the
    // cursor even when parsing throws.
    try (Cursor events = app.getContentResolver().query(DotsContentUris.analyticsLogEvents(),
        new String[] {Columns.PROTO_COLUMN.name}, null, null, null)) {
      while (events.moveToNext()) {
        try {
          // Titles come back in the cursor's order, one per stored event.
          titles.add(AnalyticsEvent.parseFrom(events.getBlob(0)).getPostTitle());
        } catch (Exception e) {
          // A parse failure is rethrown unchecked so the test fails with the cause attached.
          throw new RuntimeException(e);
        }
      }
    }
    return titles;
  }

  /** The view showing the text, or its nearest clickable ancestor. */
  private static View find(View view, String text) {
    // getText returns a CharSequence that may be spanned, so contentEquals compares characters
    // where equals would not.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      // The text view may not take clicks itself, so the search climbs to the first clickable
      // ancestor.
      while (!view.isClickable()) {
        view = (View) view.getParent();
      }
      return view;
    }
    // Depth-first in child order, so the first match wins; for a non-group view the loop ends at
    // once.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void readingIsRecordedAndUploaded() {
    Activity home =
        Device.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    // Robolectric records the intent rather than starting the activity, so the reader is built
    // from getNextStartedActivity.
    find(home.getWindow().getDecorView(), TITLE).performClick();
    Device.settle();
    ActivityController<EditionActivity> reader = Robolectric.buildActivity(
        EditionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    Device.settle();
    assertEquals(List.of(TITLE), recordedTitles());

    // Taking the reader through pause, stop and destroy is what triggers the upload checked below.
    reader.pause().stop().destroy();
    Device.settle();
    assertEquals(List.of(), recordedTitles());
    UserState state = Device.server.getState();
    // The server updates its state on its own threads, so reads hold the state's lock.
    synchronized (state) {
      assertEquals(1, state.analyticsEvents.size());
      assertEquals(TITLE, state.analyticsEvents.get(0).getPostTitle());
    }
  }
}
