/*
 * Attaches a share intent to an ActionBarSherlock menu item. Below API level 14, only a chooser
 * intent is set and null is returned. Otherwise, a ShareActionProvider is reused or created, given
 * a per-activity history file and the builder's intent, then installed on the item and returned.
 */
package android.support.v4.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ShareCompat;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

/**
 * ActionBarSherlock share compat!
 */
public class ActionBarSherlockShareCompat {

  /**
   * Prefix for history filename for configureMenuItem.
   */
  private static final String HISTORY_FILENAME_PREFIX = ".sharecompat_";

  public static ShareActionProvider configureMenuItem(MenuItem item,
      ShareCompat.IntentBuilder shareIntentBuilder, Activity activity) {
    ShareActionProvider actionProvider = null;
    if (Build.VERSION.SDK_INT < 14) {
      // Below API 14 only the chooser intent is set, no action provider
      item.setIntent(shareIntentBuilder.createChooserIntent());
    } else {
      Intent shareIntent = shareIntentBuilder.getIntent();
      ActionProvider existingProvider = item.getActionProvider();
      // An existing share provider is reused instead of replaced, so calling this again only
      // updates its intent and history file.
      if ((existingProvider instanceof ShareActionProvider)) {
        actionProvider = (ShareActionProvider) existingProvider;
      } else {
        actionProvider = new ShareActionProvider(activity);
      }
      // The history name is the prefix plus the activity's class name, so each activity class
      // keeps a separate share history.
      actionProvider.setShareHistoryFileName(HISTORY_FILENAME_PREFIX + activity.getClass().getName());
      actionProvider.setShareIntent(shareIntent);
      item.setActionProvider(actionProvider);
      if (!item.hasSubMenu()) {
        // Without a submenu the item also gets the chooser intent
        item.setIntent(shareIntentBuilder.createChooserIntent());
      }
    }
    // Stays null on API levels below 14.
    return actionProvider;
  }
}
