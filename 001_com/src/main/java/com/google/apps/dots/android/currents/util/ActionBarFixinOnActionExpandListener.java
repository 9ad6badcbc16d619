/*
 * Switches the action bar to list navigation while a menu item is expanded and restores a recorded
 * mode when it collapses. updateDesiredNavigationMode must run before collapse for any
 * restoration. The restore is posted through the activity's asyncHelper, which then clears the
 * record.
 */
package com.google.apps.dots.android.currents.util;

import android.os.Build;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;

/**
 * Listener that switches the action-bar's nav-mode while a search item is expanded and restores
 * the desired nav-mode once it is collapsed.
 */
public class ActionBarFixinOnActionExpandListener implements MenuItem.OnActionExpandListener {
  private final DotsActivity activity;
  /**
   * A value of -1 means no mode is recorded. The field is reset to -1 after each restore, so one
   * recording restores at most once.
   */
  private int desiredNavigationMode = -1;

  public ActionBarFixinOnActionExpandListener(DotsActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onMenuItemActionCollapse(MenuItem item) {
    ActionBar actionBar = activity.getSupportActionBar();
    // Nothing is posted when no mode is recorded or the bar already uses it.
    if (desiredNavigationMode != -1 && actionBar.getNavigationMode() != desiredNavigationMode) {
      activity.asyncHelper.post(new Runnable() {
        @Override
        public void run() {
          // The field is read when the runnable runs, not when it is posted.
          activity.getSupportActionBar().setNavigationMode(desiredNavigationMode);
          desiredNavigationMode = -1;
        }
      });
    }
    return true;
  }

  @Override
  public boolean onMenuItemActionExpand(MenuItem item) {
    ActionBar actionBar = activity.getSupportActionBar();
    // The check is strictly greater than Honeycomb, so Honeycomb itself is skipped. Only standard
    // mode is changed, so tab or list modes are left alone.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
        && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_STANDARD) {
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    }
    return true;
  }

  public void updateDesiredNavigationMode() {
    desiredNavigationMode = activity.getSupportActionBar().getNavigationMode();
  }
}
