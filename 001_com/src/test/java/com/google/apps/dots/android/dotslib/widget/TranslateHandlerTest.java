/*
 * Walks a user through translating an edition and back again in the app set up by Device and Host.
 * The user picks French as the translation language in settings, opens the World Desk edition,
 * accepts the translate question from the menu, and later accepts the question to show English
 * again. answer() picks the menu item, checks the dialog's question and confirms it. After each
 * answer the test reads the subscription's translation code from the server's UserState while
 * holding its lock. It also checks that the menu title switches between the target language and
 * the original one.
 */
package com.google.apps.dots.android.dotslib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.server.UserState;
import com.google.protos.dots.DotsShared.Library.Subscription;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class TranslateHandlerTest {
  /** Picks the translate menu item and agrees to the question it asks. */
  private static void answer(Activity home, String question) {
    Host.menu(home, R.id.menu_translate);
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(Host.texts(ask.getWindow().getDecorView()).contains(question));
    // Confirms with the positive button, then lets Host process what follows before returning.
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.pass();
  }

  @Test
  public void translatesAnEditionIntoThePickedLanguage() {
    Activity home = Host.start();
    Host.menu(home, R.id.menu_settings);
    Activity settings = Host.follow(home);
    Host.tap(settings, "Translation language");
    ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // Scans every row and clicks the one labelled French. If no row matches, nothing is clicked
    // and the title check further down fails.
    for (int i = 0; i < languages.getCount(); i++) {
      if ("French".equals(languages.getItemAtPosition(i).toString())) {
        languages.performItemClick(null, i, i);
      }
    }
    Host.back(settings, home);

    // Picks the "World Desk" entry from the category menu, so the translate item refers to that
    // edition.
    Host.tap(Host.find(home.findViewById(R.id.category_menu), "World Desk"));
    MenuItem translate = ((DotsActivity) home).getOptionsMenu().findItem(R.id.menu_translate);
    assertEquals("French", translate.getTitle());
    answer(home, "Translate this edition from English into French?");
    UserState state = Device.server.getState();
    synchronized (state) {
      // Index 0 is read as that edition's subscription. Its code is "fr" after the first answer.
      assertEquals("fr", state.subscriptions.get(0).getTranslationCode());
    }
    // The menu now offers the original language; the edition reads in French where the server
    // has a translation, and as it is elsewhere.
    assertEquals("English", translate.getTitle());
    Host.tap(home, "Night market doubles in size");
    Activity edition = Host.follow(home);
    Host.tap(edition.findViewById(R.id.chromeBarGotoButton));
    // The goto menu lists the edition's post titles, one translated by the server and one left in
    // English.
    List<String> posts = Host.texts(edition.findViewById(R.id.goto_menu));
    assertTrue(posts.toString(), posts.containsAll(List.of(
        "Le port rouvre après la réparation de la digue", "Night market doubles in size")));
    Host.back(edition, home);

    // The second question is the reverse, and confirming it sets the code back to empty.
    answer(home, "This edition is translated into French from English. Show it in English again?");
    synchronized (state) {
      assertEquals("", state.subscriptions.get(0).getTranslationCode());
    }
    assertEquals("French", translate.getTitle());
  }
}
