package com.google.apps.dots.android.dotslib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;

/**
 * Tells the user that an upgrade of the application is required and finishes once the dialog
 * is dismissed.
 */
public class UpgradeRequiredActivity extends Activity {

  private AlertDialog dialog;

  @Override
  protected void onResume() {
    super.onResume();
    // The dialog is built in onResume() unless one is already showing.
    if (dialog != null && dialog.isShowing()) {
      return;
    }
    dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.upgrade_required)
        .setMessage(ResourceResolver.getUpgradeMessage())
        .setPositiveButton(R.string.ok, null)
        .create();
    dialog.setCanceledOnTouchOutside(true);
    // Any dismissal finishes the activity: OK, back, or a touch outside.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        finish();
      }
    });
    dialog.show();
  }
}
