/*
 * Exercises the customize screen against the test server. It seeds the server with a City Ledger
 * subscription and opens the screen from home's sidebar. It drags City Ledger onto World Desk and
 * unchecks breaking stories. Each manage.pause followed by Device.settle comes before the server
 * state and home's sidebar are read, so that order must hold. A resume then rebuilds the rows: the
 * unchecked box must stay off. World Desk is then deleted and checked with the same
 * pause-then-settle pattern.
 */
package com.google.apps.dots.android.currents.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.widget.DraggableSubscriptionRow;
import com.google.apps.dots.server.UserState;
import com.google.protos.dots.DotsShared.Library.Subscription;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class ContentManagementActivityTest {
  /**
   * Family ids by short name, compared in order against the server's subscription ids.
   */
  private static final String WORLD = Screen.familyId("world");
  private static final String TECH = Screen.familyId("tech");
  private static final String LEDGER = Screen.familyId("ledger");

  @Test
  public void reorderingRemovingAndBreakingStoriesReachTheServerAndHome() {
    // The user added City Ledger on another device.
    synchronized (Device.server.getState()) {
      // Written under the state's lock before home is launched, so the screens built afterwards
      // list City Ledger.
      Device.server.getState().subscriptions.add(Subscription.newBuilder()
          .setType(Subscription.Type.EDITION).setSubscriptionId(LEDGER).build());
    }
    Activity home = Device.run(Screen.launcher());
    shadowOf(home).clickMenuItem(android.R.id.home);
    Device.settle();
    // The trailing space is part of the row text; the sidebar slices below match the same
    // "Customize " text.
    Screen.tapRow(home.getWindow().getDecorView(), "Customize ");
    ActivityController<ContentManagementActivity> manage = Screen.open(
        ContentManagementActivity.class, Screen.started(ContentManagementActivity.class));
    View rows = manage.get().getWindow().getDecorView();
    assertEquals(List.of("World Desk", "City Ledger", "Breaking stories", "Customize News"),
        Device.texts(manage.get()).subList(0, 4));

    // City Ledger's handle dragged onto World Desk, and the news breaking stories turned off.
    drag(row(rows, "City Ledger").getDragHandle(), row(rows, "World Desk"));
    // The check box is found inside the row, so the click hits that row's own box.
    CheckBox breaking = row(rows, "Breaking stories").findViewById(R.id.checkbox);
    assertTrue(breaking.isChecked());
    breaking.performClick();
    manage.pause();
    Device.settle();
    synchronized (Device.server.getState()) {
      UserState state = Device.server.getState();
      // LEDGER now comes before WORLD, which is the drag's result; TECH keeps its place at the
      // end.
      assertEquals(List.of(LEDGER, WORLD, TECH), Screen.ids(state.subscriptions));
      assertEquals(List.of(), state.breakingStorySubscriptions);
    }
    List<String> sidebar = Device.texts(home);
    // subList from the index of "NEWS" takes the header and the next three texts, so the slice's
    // length fixes how many News rows are expected.
    assertEquals(List.of("NEWS", "City Ledger", "World Desk", "Customize "),
        sidebar.subList(sidebar.indexOf("NEWS"), sidebar.indexOf("NEWS") + 4));

    // Back on the screen, the rows are built again: breaking stories stay off.
    manage.resume();
    Device.settle();
    // The row is looked up again because resuming rebuilt the rows; the old CheckBox reference is
    // not reused.
    assertFalse(((CheckBox) row(rows, "Breaking stories").findViewById(R.id.checkbox)).isChecked());
    row(rows, "World Desk").findViewById(R.id.delete).performClick();
    manage.pause();
    Device.settle();
    synchronized (Device.server.getState()) {
      assertEquals(List.of(LEDGER, TECH), Screen.ids(Device.server.getState().subscriptions));
      assertEquals(List.of(), Device.server.getState().breakingStorySubscriptions);
    }
    sidebar = Device.texts(home);
    assertEquals(List.of("NEWS", "City Ledger", "Customize "),
        sidebar.subList(sidebar.indexOf("NEWS"), sidebar.indexOf("NEWS") + 3));
  }

  /**
   * Looks a row up by its title text; the text view's parent must be a DraggableSubscriptionRow,
   * or the cast fails.
   */
  private static DraggableSubscriptionRow row(View root, String title) {
    return (DraggableSubscriptionRow) Screen.find(root, title).getParent();
  }

  /** Presses the handle, moves the finger onto the target row and lifts it. */
  private static void drag(View handle, View target) {
    int[] from = new int[2];
    int[] to = new int[2];
    handle.getLocationOnScreen(from);
    target.getLocationOnScreen(to);
    // The events go to the target's parent list rather than to the handle, so the list sees the
    // whole gesture.
    View list = (View) target.getParent();
    long time = SystemClock.uptimeMillis();
    // Down lands one pixel inside the handle; move and up keep that x and take the target's y plus
    // one. For example, a handle at (10, 200) and a target at (0, 80) give down at (11, 201) and
    // move and up at (11, 81).
    list.dispatchTouchEvent(
        MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from[0] + 1, from[1] + 1, 0));
    list.dispatchTouchEvent(
        MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, from[0] + 1, to[1] + 1, 0));
    list.dispatchTouchEvent(
        MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, from[0] + 1, to[1] + 1, 0));
    // Settled after the lift so the reorder has run before the next step.
    Device.settle();
  }
}
