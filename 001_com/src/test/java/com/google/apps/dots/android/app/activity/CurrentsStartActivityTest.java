/*
 * Drives the start activity under Robolectric through what a user meets at launch: a first start
 * that goes through account selection to a filled home menu, later starts that go straight home
 * and still show text with the server stopped, view links that land on edition previews, editions,
 * post previews or home, and a first start with the server stopped that shows an alert and
 * finishes. Every test shares the application and its launch intent. startOnce builds and sets up
 * the start activity, then reads which activity it started next. link and id build the URLs and
 * object ids that the link test sends.
 */
package com.google.apps.dots.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.apps.dots.android.currents.ShadowHandlerResultReceiver;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.currents.home.CurrentsHomeCategoryMenu;
import com.google.apps.dots.android.currents.home.CurrentsHomeCategoryMenuAdapter;
import com.google.apps.dots.android.currents.home.CurrentsHomeStoryFragment;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.AccountSelectionActivity;
import com.google.apps.dots.android.dotslib.activity.ArticlePreviewActivity;
import com.google.apps.dots.android.dotslib.activity.EditionPreviewActivity;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: sign-in, later starts, links into the app, and a first start offline. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class, shadows = ShadowHandlerResultReceiver.class)
public class CurrentsStartActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The launcher intent for this package, so each start goes through the same entry a home screen
   * icon uses.
   */
  private final Intent launch =
      app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

  @Test
  public void signsInOnFirstStartThenGoesStraightHome() {
    // With no account yet, the start activity must hand off to account selection; any other next
    // activity fails here.
    Intent next = startOnce(launch);
    assertEquals(AccountSelectionActivity.class.getName(), next.getComponent().getClassName());
    // Running that intent must end on the home activity, or the cast throws ClassCastException.
    CurrentsHomeActivity home = (CurrentsHomeActivity) Device.run(next);
    CurrentsHomeCategoryMenuAdapter menu = (CurrentsHomeCategoryMenuAdapter)
        ((CurrentsHomeCategoryMenu) home.findViewById(R.id.category_menu))
            .getExpandableListAdapter();
    // findCategoryGroup finds each category's group and index 0 takes its first app summary, so
    // the menu must hold an edition under both news and science.
    assertEquals("World Desk",
        menu.getAppSummary(menu.findCategoryGroup(DotsCategory.NEWS), 0).getTitle());
    assertEquals("Circuit Weekly",
        menu.getAppSummary(menu.findCategoryGroup(DotsCategory.SCIENCE_TECH), 0).getTitle());

    // A second start from the same intent skips sign-in and names the home activity directly.
    assertEquals(CurrentsHomeActivity.class.getName(),
        startOnce(launch).getComponent().getClassName());

    // Offline, a later start shows what the last sync stored.
    Device.server.stop();
    // The texts must still include this headline after the stop, so the home screen is built
    // without any server reply.
    assertTrue(Device.texts(Device.run(launch)).contains("A new skyline, floor by floor"));
  }

  @Test
  public void linksOpenPreviewsEditionsAndPosts() {
    // Family ids are built with id, in the format the app parses out of link paths.
    String trail = id(Type.APP_FAMILY, "trail");
    String world = id(Type.APP_FAMILY, "world");
    // A new user's link waits for the sign-in, then opens.
    Activity screen = Device.run(link("editions/" + trail + "/trail-notes"));
    // The link lands on an edition preview whose texts include both the edition's name and a
    // Subscribe label.
    assertTrue(screen instanceof EditionPreviewActivity);
    assertTrue(Device.texts(screen).containsAll(List.of("Trail Notes", "Subscribe")));

    // The same link form for the world family lands on home instead, with the story pager turned
    // to that edition's page.
    CurrentsHomeActivity home =
        (CurrentsHomeActivity) Device.run(link("editions/" + world + "/world-desk"));
    assertEquals("World Desk", ((CurrentsHomeStoryFragment) home.getSupportFragmentManager()
        .findFragmentById(R.id.home_fragment)).getCurrentPageTitle());

    // A post link appends the post's id and a slug after the edition path; id builds it as family
    // world, application world, section top, post harbour.
    screen = Device.run(link("editions/" + world + "/world-desk/"
        + id(Type.POST, "world", "top", "harbour") + "/harbour-reopens"));
    assertTrue(screen instanceof ArticlePreviewActivity);
    // The post came back: its page is loaded into the article view.
    assertNotNull(shadowOf(findWebView(screen.getWindow().getDecorView()))
        .getLastLoadDataWithBaseURL());

    // A link that the app builds on its server setting: an edition's share URL.
    home = (CurrentsHomeActivity) Device.run(new Intent(Intent.ACTION_VIEW, Uri.parse(DotsDepend
        .dotsUris().getAppShareUrl(id(Type.APP_FAMILY, "tech"), null, "Circuit Weekly", false))));
    // The share URL comes from the app's own URI builder, and opening it turns the home pager to
    // that edition.
    assertEquals("Circuit Weekly", ((CurrentsHomeStoryFragment) home.getSupportFragmentManager()
        .findFragmentById(R.id.home_fragment)).getCurrentPageTitle());

    // A link that names nothing the code knows goes home.
    assertTrue(Device.run(link("about")) instanceof CurrentsHomeActivity);
  }

  @Test
  public void firstStartOfflineAsksToComeOnline() {
    // Stopping the server before any start means the first start cannot sign in or sync.
    Device.server.stop();
    Activity start = Device.run(launch);
    // The most recent alert dialog must carry the offline message string.
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.start_currents_offline),
        shadowOf(alert).getMessage().toString());
    // The click's handling is posted to the main looper, so the looper is idled before the
    // finishing check.
    alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(start.isFinishing());
  }

  /** Starts the activity the intent names and returns the one it starts next. */
  private Intent startOnce(Intent intent) {
    // setup() creates, starts and resumes the activity, so its routing runs before Device.settle
    // is called.
    Robolectric.buildActivity(CurrentsStartActivity.class, intent).setup();
    Device.settle();
    // getNextStartedActivity removes the intent it returns, so a later call sees only starts made
    // after this one.
    return shadowOf(app).getNextStartedActivity();
  }

  private static Intent link(String path) {
    // The path is appended as given under the producer path on localhost, with no encoding.
    return new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/producer/" + path));
  }

  /** The stand-in's id of a short path (stubs/server/DATA.md), e.g. a family or a post. */
  private static String id(Type type, String... path) {
    // Levels below the family take these types in order, one per path element.
    Type[] types = {Type.APPLICATION, Type.SECTION, Type.POST};
    ObjectIdProto id = ObjectIdProto.newBuilder().setType(Type.APP_FAMILY).setValue(path[0]).build();
    // Skipped for APP_FAMILY. Otherwise each element wraps the previous id as its parent:
    // ("world", "top", "harbour") gives family world, application world, section top, post
    // harbour. path may hold at most three elements.
    for (int i = 0; type != Type.APP_FAMILY && i < path.length; i++) {
      id = ObjectIdProto.newBuilder().setType(types[i]).setValue(path[i]).setParentId(id).build();
    }
    // The built chain is searched for the id of the requested type, returned as a string.
    return ObjectId.findIdOfType(id, type);
  }

  /**
   * Depth-first search of the view tree: the first WebView in child order is returned, and null if
   * there is none.
   */
  private static WebView findWebView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    // The ViewGroup check in the loop condition makes a leaf that is not a WebView end the search
    // at once.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = findWebView(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
