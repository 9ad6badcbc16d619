/*
 * Launches the app's launcher intent before each test. It keeps home, its category menu and the
 * menu's adapter in fields that the helpers read. The first test checks the sidebar's category
 * order and News's children, then opens News and the pick of the week. It subscribes there, which
 * moves the edition into Lifestyle and, after a refresh, onto the server. The second test chooses
 * never suggest again, then works through the edition long-press menu, checking the server's
 * blacklist, read posts and subscriptions. The class runs with ShadowHandlerResultReceiver and
 * NewProcess as its application class.
 */
package com.google.apps.dots.android.currents.home;

import static com.google.apps.dots.android.dotslib.constants.DotsCategory.ADD;
import static com.google.apps.dots.android.dotslib.constants.DotsCategory.ALL;
import static com.google.apps.dots.android.dotslib.constants.DotsCategory.LIFESTYLE;
import static com.google.apps.dots.android.dotslib.constants.DotsCategory.NEWS;
import static com.google.apps.dots.android.dotslib.constants.DotsCategory.PICK_OF_WEEK;
import static com.google.apps.dots.android.dotslib.constants.DotsCategory.RECOMMENDED;
import static com.google.apps.dots.android.dotslib.constants.DotsCategory.SAVED;
import static com.google.apps.dots.android.dotslib.constants.DotsCategory.SCIENCE_TECH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ExpandableListView;
import android.widget.ListView;
import com.actionbarsherlock.app.ActionBar;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.ShadowHandlerResultReceiver;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.server.UserState;
import com.google.protos.dots.DotsShared.Library.Subscription;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen after a new user's start: sidebar, pages, pick of the week, edition menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class, shadows = ShadowHandlerResultReceiver.class)
public class CurrentsHomeActivityTest {
  private CurrentsHomeActivity home;
  private CurrentsHomeCategoryMenu menu;
  private CurrentsHomeCategoryMenuAdapter groups;

  @Before
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    home = (CurrentsHomeActivity) Device.run(
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    menu = (CurrentsHomeCategoryMenu) home.findViewById(R.id.category_menu);
    // The adapter gives group indices and children; the helpers always ask it afresh, because the
    // group order changes when a category appears or goes.
    groups = (CurrentsHomeCategoryMenuAdapter) menu.getExpandableListAdapter();
  }

  @Test
  public void sidebarNewsPageAndPickOfWeekSubscribe() {
    assertEquals(List.of(ADD, NEWS, SCIENCE_TECH, PICK_OF_WEEK, SAVED, RECOMMENDED, ALL),
        categories());
    // A category lists its editions, then its breaking story, then the customize row.
    assertEquals("World Desk", groups.getAppSummary(group(NEWS), 0).getTitle());
    // Child 1 of News is the breaking story, after its one edition at child 0.
    assertTrue(LiveContentUtil.isBreakingStory(groups.getAppId(group(NEWS), 1)));
    assertTrue(groups.isCustomizeChild(group(NEWS), 2));
    assertTrue(Device.texts(home).containsAll(List.of("News", "TOP STORIES",
        "A new skyline, floor by floor", "Night market doubles in size")));
    clickChild(NEWS);
    assertEquals("World Desk", pageTitle());
    // Its sections are in the action bar's list.
    assertEquals(ActionBar.NAVIGATION_MODE_LIST, home.getSupportActionBar().getNavigationMode());

    // The family id is read before subscribing, while the pick of the week group still exists.
    String kitchen = groups.getAppSummary(group(PICK_OF_WEEK), 0).getAppFamilyId();
    clickChild(PICK_OF_WEEK);
    assertEquals("Slow Kitchen", pageTitle());
    click("SUBSCRIBE");
    assertEquals("Adding Slow Kitchen to Lifestyle", ShadowToast.getTextOfLatestToast());
    // After subscribing, PICK_OF_WEEK is gone and LIFESTYLE appears between NEWS and SCIENCE_TECH.
    assertEquals(List.of(ADD, NEWS, LIFESTYLE, SCIENCE_TECH, SAVED, RECOMMENDED, ALL),
        categories());
    refresh();
    assertTrue(serverSubscriptions().contains(kitchen));
  }

  @Test
  public void neverSuggestAndEditionMenu() {
    String kitchen = groups.getAppSummary(group(PICK_OF_WEEK), 0).getAppFamilyId();
    clickChild(PICK_OF_WEEK);
    click("NEVER SUGGEST AGAIN");
    // After never suggest again, the page shown is News.
    assertEquals("News", pageTitle());
    synchronized (Device.server.getState()) {
      // The blacklist holds the family id at once, but the pick of the week group drops out only
      // after the refresh below.
      assertTrue(Device.server.getState().blacklist.contains(kitchen));
    }
    refresh();
    assertFalse(categories().contains(PICK_OF_WEEK));

    String world = groups.getAppSummary(group(NEWS), 0).getAppFamilyId();
    editionMenuItem("Preferred sections");
    // Preferred sections shows a dialog fragment found by its tag.
    assertNotNull(home.getSupportFragmentManager().findFragmentByTag("preferred_sections_dialog"));
    editionMenuItem("Mark all as read");
    refresh();
    // Mark all as read fills the server's read post ids after a refresh; mark all as unread
    // empties them again.
    assertFalse(readPostIds().isEmpty());
    editionMenuItem("Mark all as unread");
    refresh();
    assertTrue(readPostIds().isEmpty());
    editionMenuItem("Unsubscribe");
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Remove World Desk from your editions?", shadowOf(confirm).getMessage());
    // The positive button confirms, and settling comes before the server check.
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Device.settle();
    assertFalse(serverSubscriptions().contains(world));
    // The breaking story alone keeps News in the sidebar.
    assertTrue(LiveContentUtil.isBreakingStory(groups.getAppId(group(NEWS), 0)));
  }

  /**
   * Group categories in sidebar order, read fresh from the adapter on each call.
   */
  private List<DotsCategory> categories() {
    List<DotsCategory> categories = new ArrayList<>();
    for (int i = 0; i < groups.getGroupCount(); i++) {
      categories.add(groups.getCategory(i));
    }
    return categories;
  }

  private int group(DotsCategory category) {
    return groups.findCategoryGroup(category);
  }

  private String pageTitle() {
    return ((CurrentsHomeStoryFragment) home.getSupportFragmentManager()
        .findFragmentById(R.id.home_fragment)).getCurrentPageTitle();
  }

  /** Taps a category's first edition in the sidebar. */
  private void clickChild(DotsCategory category) {
    menu.expandGroup(group(category));
    // The click needs a flat list position: the packed position of child 0 in the group is mapped
    // to its row, and the child's id goes with the click.
    menu.performItemClick(null,
        menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group(category), 0)),
        groups.getChildId(group(category), 0));
    Device.settle();
  }

  /** Long-presses News's first edition in the sidebar and picks an item of its menu. */
  private void editionMenuItem(String item) {
    menu.expandGroup(group(NEWS));
    Device.settle();
    // row is a flat list position, but getChildAt counts only visible views, so the first visible
    // position is subtracted; row 5 with first visible 2 gives child 3.
    int row = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group(NEWS), 0));
    menu.showContextMenuForChild(menu.getChildAt(row - menu.getFirstVisiblePosition()));
    // The context menu shows as an alert dialog; its items are matched by text, and nothing is
    // clicked if none matches.
    ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
    for (int i = 0; i < items.getCount(); i++) {
      if (item.equals(items.getItemAtPosition(i).toString())) {
        items.performItemClick(null, i, items.getItemIdAtPosition(i));
        break;
      }
    }
    Device.settle();
  }

  private void click(String text) {
    // Finds the view by its text on the whole window and clicks it, then settles.
    Screen.find(home.getWindow().getDecorView(), text).performClick();
    Device.settle();
  }

  /** The user's Refresh: a full sync, which also takes local changes to the server. */
  private void refresh() {
    shadowOf(home).clickMenuItem(R.id.menu_sync);
    Device.settle();
  }

  private static List<String> serverSubscriptions() {
    UserState state = Device.server.getState();
    List<String> ids = new ArrayList<>();
    // The ids are copied while the state's monitor is held, and the caller gets the copy without
    // the lock.
    synchronized (state) {
      for (Subscription subscription : state.subscriptions) {
        ids.add(subscription.getSubscriptionId());
      }
    }
    return ids;
  }

  private static List<String> readPostIds() {
    UserState state = Device.server.getState();
    synchronized (state) {
      // The copy is made under the lock, so the returned list does not change along with the
      // state.
      return new ArrayList<>(state.readPostIds);
    }
  }
}
