/*
 * Checks that two sidebar actions reach the fake server. The first test long-presses the World
 * Desk edition and confirms the unsubscribe dialog, then picks "never suggest again" on the pick
 * of the week. It reads the server's subscriptions and blacklist after each action and finally
 * checks the refreshed sidebar. The second test swaps the server for one on the same port that
 * answers every request with 204 and no body, and expects the failure toast. Server state is read
 * inside a block synchronized on the state object.
 */
package com.google.apps.dots.android.currents.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.R;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class)
public class CurrentsSubscriptionUtilTest {
  @Test
  public void unsubscribingAndNeverSuggestingReachTheServer() {
    Activity home = Device.run(Screen.launcher());
    // Pressing the home item opens the sidebar that lists the editions.
    shadowOf(home).clickMenuItem(android.R.id.home);
    Device.settle();
    // A long press on the edition in the sidebar.
    View worldDesk = Screen.find(home.getWindow().getDecorView(), "World Desk");
    ((View) worldDesk.getParent()).performLongClick();
    // Settling lets the long press's dialog come up before it is fetched.
    Device.settle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    Screen.tapRow(dialog.getWindow().getDecorView(), "Unsubscribe");
    // Tapping Unsubscribe opens a second dialog, a confirmation, so the latest dialog is fetched
    // again.
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(List.of("World Desk", "Remove World Desk from your editions?", "Cancel", "Yes"),
        Screen.texts(dialog.getWindow().getDecorView()));
    // The positive button is the "Yes" checked just above.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Device.settle();
    synchronized (Device.server.getState()) {
      // Only the tech family is left; the ids are compared as lists, so their order counts too.
      assertEquals(List.of(Screen.familyId("tech")),
          Screen.ids(Device.server.getState().subscriptions));
    }

    shadowOf(home).clickMenuItem(android.R.id.home);
    Device.settle();
    Screen.tapRow(home.getWindow().getDecorView(), "PICK OF THE WEEK");
    Screen.tap(home.getWindow().getDecorView(), "NEVER SUGGEST AGAIN");
    synchronized (Device.server.getState()) {
      // The blacklist is copied into a list so that it compares equal to List.of, whatever
      // collection holds it.
      assertEquals(List.of(Screen.familyId("kitchen")),
          List.copyOf(Device.server.getState().blacklist));
    }
    // After the sync the server offers neither.
    shadowOf(home).clickMenuItem(android.R.id.home);
    // After settling, the sidebar shows what the server now offers.
    Device.settle();
    List<String> sidebar = Device.texts(home);
    assertFalse(sidebar.toString(), sidebar.contains("World Desk"));
    assertFalse(sidebar.toString(), sidebar.contains("PICK OF THE WEEK"));
    // The remaining subscription still shows, which proves the sidebar did load.
    assertTrue(sidebar.toString(), sidebar.contains("SCIENCE AND TECHNOLOGY"));
  }

  @Test
  public void neverSuggestingTellsTheUserWhenTheServerSendsNothing() throws Exception {
    Activity home = Device.run(Screen.launcher());
    shadowOf(home).clickMenuItem(android.R.id.home);
    Device.settle();
    // The pick of the week is opened while the normal server still runs.
    Screen.tapRow(home.getWindow().getDecorView(), "PICK OF THE WEEK");
    // From here the server answers every request with no content.
    int port = Device.server.getPort();
    // Stopping first frees the port for the new bind.
    Device.server.stop();
    HttpServer empty =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    empty.createContext("/", exchange -> {
      exchange.getResponseHeaders().set("X-Producer", "empty");
      // Status 204 with length -1 sends headers only, with no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    empty.start();
    try {
      Screen.tap(home.getWindow().getDecorView(), "NEVER SUGGEST AGAIN");
      Device.settle();
      // The toast shown must be the app's black_list_failure string.
      assertEquals(home.getString(R.string.black_list_failure),
          ShadowToast.getTextOfLatestToast());
    } finally {
      // The server is stopped in finally so the port is freed even when an assertion fails.
      empty.stop(0);
    }
  }
}
