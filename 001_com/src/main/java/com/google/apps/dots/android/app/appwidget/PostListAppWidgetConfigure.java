/*
 * Handles the configuration step when the post list widget is added. On API 11 and above, it
 * immediately returns RESULT_OK with the widget id, so the host places the widget. Below that, it
 * shows an unable-to-install dialog whose OK button returns RESULT_CANCELED, so the host discards
 * the widget.
 */
package com.google.apps.dots.android.app.appwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.apps.dots.android.dotslib.R;

public class PostListAppWidgetConfigure extends Activity {
  @Override
  public void onCreate(final Bundle icicle) {
    super.onCreate(icicle);

    /**
     * Before Honeycomb there is no way to use a collection-based widget, which is why we're short
     * circuiting here.
     */
    Bundle extras = getIntent().getExtras();
    // If the launch intent carries no id, INVALID_APPWIDGET_ID is echoed back in the result.
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    if (extras != null) {
      appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
              AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    if (Build.VERSION.SDK_INT >= 11) {
      setResult(RESULT_OK, resultValue);
      finish();
    } else {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Cancelling tells the widget host not to add the widget at all.
          setResult(RESULT_CANCELED);
          finish();
        }
      });
      alertDialogBuilder.setMessage(R.string.unable_to_install);
      alertDialogBuilder.show();
    }
  }
}
