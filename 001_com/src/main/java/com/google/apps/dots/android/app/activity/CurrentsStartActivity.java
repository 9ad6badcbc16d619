/*
 * Routes a launch to its target and then always finishes itself. With a target edition, it opens a
 * post preview, an edition preview if the edition is not subscribed, or the edition itself.
 * Without a target, it opens the home screen. If the launchCurrents extra is false, nothing is
 * shown, which the widget's sign-in intent relies on.
 */
package com.google.apps.dots.android.app.activity;

import android.os.Bundle;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.StartActivity;
import com.google.apps.dots.android.dotslib.util.Logd;

public class CurrentsStartActivity extends StartActivity {
  private static final Logd LOGD = Logd.get(CurrentsStartActivity.class);

  @Override
  protected void navigateToTarget(TargetInfo targetInfo) {
    Bundle extras = getIntent().getExtras();
    // If the extras or the key are missing, launching is the default.
    Boolean shouldLaunchCurrents = extras != null ? extras.getBoolean("launchCurrents", true) : true;
    if (shouldLaunchCurrents) {
      if (targetInfo != null && targetInfo.appFamilyId != null) {
        // A post id reached through a referral skips the preview and falls through to the
        // subscription check.
        if (targetInfo.postId != null && !targetInfo.viaReferral) {
          navigator.showPostPreview(this, targetInfo.postId, targetInfo.appId, true);
        } else if (DotsDepend.subscriptionCache().get(targetInfo.appFamilyId) == null) {
          LOGD.d("Not subscribed, showing preview");
          navigator.showEditionPreview(this, targetInfo.appFamilyId);
        } else {
          LOGD.d("Showing edition");
          navigator.showAppFamily(this, targetInfo.appFamilyId, true);
        }
      } else {
        prefs.setLoadLastActivity(true);
        CurrentsDepend.currentsNavigator().showHome(this,
                prefs.getBoolean("firstV2Launch", true));
      }
    }
    finish();
  }
}
