/*
 * Builds and handles the context menu for one edition. showContextMenuForApp inflates the menu,
 * sets its header title, hides edit-sections and read-state items for breaking-story apps, and
 * attaches one shared listener to every item. onMenuItemClick then dispatches on item id to the
 * preferred-sections dialog, the read-state sync calls or the unsubscribe dialog, all for the
 * edition currently held in appSummary, which setAppSummary can replace after the menu is built.
 */
package com.google.apps.dots.android.currents.home;

import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.util.CurrentsSubscriptionUtil;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.fragment.PreferredSectionsDialog;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.protos.dots.DotsShared;

/**
 * Handles the context menu for managing a particular edition.
 */
public class EditionMenuClickListener implements MenuItem.OnMenuItemClickListener {
  private final DotsActivity activity;
  /**
   * Not final, so the listener can be retargeted; null makes every click go unhandled.
   */
  private DotsShared.ApplicationSummary appSummary;

  public EditionMenuClickListener(DotsActivity activity, DotsShared.ApplicationSummary appSummary) {
    this.activity = activity;
    this.appSummary = appSummary;
  }

  public static void showContextMenuForApp(DotsActivity activity,
      DotsShared.ApplicationSummary appSummary, ContextMenu contextMenu) {

    MenuInflater inflater = new MenuInflater(activity);
    inflater.inflate(R.menu.currents_home_edition_menu, contextMenu);

    boolean isBreakingStory = LiveContentUtil.isBreakingStory(appSummary.getAppId());

    String title;
    // Breaking-story apps are titled from their category's name through a formatted string
    // resource; other apps use their own title.
    if (isBreakingStory) {
      DotsCategory category = DotsDepend.liveContentUtil().getCategoryFromAppId(
          appSummary.getAppId());
      title = activity.getResources().getString(R.string.breaking_stories_with_category,
          activity.getResources().getString(category.titleResource));
    } else {
      title = appSummary.getTitle();
    }

    contextMenu.setHeaderTitle(title);

    // Hidden items stay in the menu, so the loop below still attaches the listener to them.
    if (isBreakingStory) {
      contextMenu.findItem(R.id.menu_edit_preferred_sections).setVisible(false);
      contextMenu.findItem(R.id.menu_mark_all_read).setVisible(false);
      contextMenu.findItem(R.id.menu_mark_all_unread).setVisible(false);
    }

    EditionMenuClickListener editionMenuClickListener =
        new EditionMenuClickListener(activity, appSummary);

    // A single listener instance serves every item and tells them apart by item id.
    for (int i = 0; i < contextMenu.size(); i++) {
      MenuItem item = contextMenu.getItem(i);
      item.setOnMenuItemClickListener(editionMenuClickListener);
    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {

    boolean consumed = false;
    // With no summary, or for any other item id, it returns false, letting the platform's usual
    // menu handling take the click.
    if (appSummary != null) {
      if (item.getItemId() == R.id.menu_edit_preferred_sections) {
        PreferredSectionsDialog.newInstance(appSummary.getAppId(), appSummary.getTitle()).show(
            activity.getSupportFragmentManager(), "preferred_sections_dialog");
        consumed = true;
      } else if (item.getItemId() == R.id.menu_mark_all_read) {
        DotsDepend.postReadStateSyncableContent().markAllPostsAsRead(activity,
            appSummary.getAppId(), true);
        consumed = true;
      } else if (item.getItemId() == R.id.menu_mark_all_unread) {
        DotsDepend.postReadStateSyncableContent().markAllPostsAsUnread(activity,
            appSummary.getAppId(), true);
        consumed = true;
      } else if (item.getItemId() == R.id.menu_unsubscribe) {
        CurrentsSubscriptionUtil.showUnsubscribeDialog(activity, appSummary);
        consumed = true;
      }
    }

    return consumed;
  }

  public void setAppSummary(DotsShared.ApplicationSummary appSummary) {
    this.appSummary = appSummary;
  }
}
