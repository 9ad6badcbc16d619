/*
 * Checks that sections the user unticks reach the server as a blacklist and leave home's page for
 * the edition. end() scrolls the edition's list to its last row and returns the texts shown. The
 * test confirms IN PICTURES is shown, unticks it in the CUSTOMIZE SECTIONS dialog and confirms. It
 * then expects a server blacklist of two ids and a page without that section.
 */
package com.google.apps.dots.android.dotslib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.protos.dots.DotsShared.SectionBlacklist;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class PreferredSectionsDialogTest {
  @Test
  public void chosenSectionsReachTheServerAndHomeShowsOnlyThem() {
    Activity home = Device.run(Screen.launcher());
    View screen = home.getWindow().getDecorView();
    // The list holding the TOP STORIES text is the edition's page on home.
    ListView worldDesk = (ListView) Screen.find(screen, "TOP STORIES").getParent();
    // A list lays out only rows in view, so later sections are read after scrolling to the end.
    List<String> edition = end(worldDesk);
    assertTrue(edition.toString(), edition.contains("IN PICTURES"));

    Screen.tap(screen, "CUSTOMIZE SECTIONS");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    View sections = dialog.getWindow().getDecorView();
    // The dialog lists the edition title, its sections and the confirm button, in that order.
    assertEquals(List.of("World Desk", "TOP STORIES", "IN PICTURES", "Done"),
        Screen.texts(sections));
    // Tapping the row unticks the section.
    Screen.tapRow(sections, "IN PICTURES");
    // The choice is sent only when the positive button confirms it.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Device.settle();

    synchronized (Device.server.getState()) {
      // Takes the first blacklist on the server; this data yields one.
      SectionBlacklist blacklist =
          Device.server.getState().sectionBlacklists.values().iterator().next();
      // The photos section, and the table of contents this edition does not have.
      assertEquals(2, blacklist.getBlacklistedSectionIdsCount());
      assertTrue(blacklist.getBlacklistedSectionIdsList().contains("toc"));
    }
    // The same ListView is reused after the change and scrolled to its end again.
    edition = end(worldDesk);
    assertFalse(edition.toString(), edition.contains("IN PICTURES"));
    assertTrue(edition.toString(), edition.contains("CUSTOMIZE SECTIONS"));
  }

  /** Scrolls an edition's page on home to its end, and returns what it shows. */
  private static List<String> end(ListView page) {
    // Selecting the last index, count minus one, scrolls there; settle lets the list lay out the
    // new rows.
    page.setSelection(page.getCount() - 1);
    Device.settle();
    return Screen.texts(page);
  }
}
