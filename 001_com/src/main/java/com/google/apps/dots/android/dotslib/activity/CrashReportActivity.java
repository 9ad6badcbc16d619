/*
 * Prompts the user to report a crash. schedule captures feedback data for a throwable and sets an
 * alarm that starts this activity with that data as string extras. On resume the activity shows a
 * dialog naming the app, with OK to dismiss and Report to send a crash report built from this
 * activity. Dismissing the dialog by any route finishes the activity.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.feedback.FeedbackInformation;
import com.google.apps.dots.android.dotslib.feedback.FeedbackMechanism;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.StrictChecker;

import java.util.Map;

/**
 * Shows a Dialog asking the user if they would like to report a crash.
 *
 */
public class CrashReportActivity extends Activity {

  private AlertDialog dialog;

  /**
   * Copies every extra into the intent and wraps it in an immutable PendingIntent with request
   * code 0 and FLAG_UPDATE_CURRENT. Scheduling again before the alarm fires therefore replaces the
   * extras of the pending intent. RTC uses wall-clock time and does not wake a sleeping device.
   */
  private static void schedule(Context context, Class<? extends Activity> activityClass,
      long delayInMillis, Map<String, String> extras) {
    Intent restartIntent = new Intent(context, activityClass);
    if (extras != null) {
      for (Map.Entry<String, String> entry : extras.entrySet()) {
        restartIntent.putExtra(entry.getKey(), entry.getValue());
      }
    }

    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, restartIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delayInMillis, pendingIntent);
  }

  /**
   * A zero delay makes the alarm due at once; dumpHprof is passed straight through to the capture.
   */
  public static void schedule(Context context, Throwable throwable, boolean dumpHprof) {
    Map<String, String> params = FeedbackInformation.capture(context, throwable, dumpHprof);
    schedule(context, CrashReportActivity.class /* activityClass */, 0 /* delayInMillis */,
        params);
  }

  /**
   * The dialog is built on a resume unless one is already showing. Any dismissal (OK, Report or a
   * touch outside) finishes the activity.
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Avoids building a second dialog when the activity resumes while one is still on screen.
    if (dialog != null && dialog.isShowing()) {
      return;
    }

    // Magazines builds put the magazines long name in the message.
    int longAppNameResId;
    if (AndroidUtil.isMagazinesFromContext(this)) {
      longAppNameResId = R.string.magazines_long_app_name;
    } else {
      longAppNameResId = R.string.long_app_name;
    }

    dialog = new AlertDialog.Builder(this)
        .setMessage(getString(R.string.crash_report_message,
            getString(longAppNameResId)))
        .setPositiveButton(R.string.ok, null /* No listener = dismiss. */)
        .setNegativeButton(R.string.report, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Builds its own AndroidUtil, LocalPreferences and StrictChecker from the Application,
            // then sends the report. The dialog closes after the click, which in turn finishes the
            // activity.
            Application application = getApplication();
            AndroidUtil util = new AndroidUtil(application);
            LocalPreferences prefs = new LocalPreferences(application, util, new StrictChecker(util));
            FeedbackMechanism.INSTANCE.apply(util).sendCrashReport(prefs, new FeedbackInformation(CrashReportActivity.this));
          }
        })
        .create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        finish();
      }
    });
    dialog.show();
  }
}
