/*
 * Returns string resource ids, choosing a magazines variant or a default variant of each message.
 * Nearly every method branches on DotsDepend.isMagazines(); getAppName instead decides from a
 * Context through AndroidUtil.isMagazinesFromContext. The methods hold no state, so each call
 * re-checks its flag. The result is an id, not text, so callers still resolve it through
 * resources.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;

/**
 * Convenience methods for picking the Magazines or the default variant of a string resource
 * identifier.
 */
public class ResourceResolver {

  public static int getAccountSelectionBody() {
    if (DotsDepend.isMagazines()) {
      return R.string.magazines_account_selection_body;
    } else {
      return R.string.account_selection_body;
    }
  }

  /**
   * This is the only method that takes a Context, and its result can differ from the
   * DotsDepend.isMagazines() check used by the other methods.
   */
  public static int getAppName(Context context) {
    if (AndroidUtil.isMagazinesFromContext(context)) {
      return R.string.magazines_app_name;
    } else {
      return R.string.app_name;
    }
  }

  public static int getLongAppName() {
    if (DotsDepend.isMagazines()) {
      return R.string.magazines_long_app_name;
    } else {
      return R.string.long_app_name;
    }
  }

  public static int getShareAppDialogTitle() {
    if (DotsDepend.isMagazines()) {
      return R.string.magazines_share_app_dialog_title;
    } else {
      return R.string.share_app_dialog_title;
    }
  }

  public static int getShareAppHtml() {
    if (DotsDepend.isMagazines()) {
      return R.string.magazines_share_app_html;
    } else {
      return R.string.share_app_html;
    }
  }

  public static int getShareAppText() {
    if (DotsDepend.isMagazines()) {
      return R.string.magazines_share_app_text;
    } else {
      return R.string.share_app_text;
    }
  }

  public static int getSharedViaAppHtml() {
    if (DotsDepend.isMagazines()) {
      return R.string.magazines_shared_via_app_html;
    } else {
      return R.string.shared_via_app_html;
    }
  }

  public static int getSharedViaAppText() {
    if (DotsDepend.isMagazines()) {
      return R.string.magazines_shared_via_app_text;
    } else {
      return R.string.shared_via_app_text;
    }
  }

  /**
   * The default branch uses an id named with a different prefix rather than dropping the magazines
   * prefix.
   */
  public static int getStartNetworkError() {
    if (DotsDepend.isMagazines()) {
      return R.string.start_magazines_network_error;
    } else {
      return R.string.start_currents_network_error;
    }
  }

  /**
   * The same pattern as the network error message, for the offline message at start.
   */
  public static int getStartOffline() {
    if (DotsDepend.isMagazines()) {
      return R.string.start_magazines_offline;
    } else {
      return R.string.start_currents_offline;
    }
  }

  public static int getThanksForInstalling() {
    if (DotsDepend.isMagazines()) {
      return R.string.magazines_thanks_for_installing;
    } else {
      return R.string.thanks_for_installing;
    }
  }

  public static int getUpgradeMessage() {
    if (DotsDepend.isMagazines()) {
      return R.string.magazines_upgrade_required_long_message;
    } else {
      return R.string.upgrade_required_long_message;
    }
  }
}
