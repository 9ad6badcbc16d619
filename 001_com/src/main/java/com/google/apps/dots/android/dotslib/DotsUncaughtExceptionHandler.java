/*
 * Logs each uncaught exception with its thread name, then reads two boolean resources to decide
 * whether to schedule a crash report. When a report is scheduled, the process exits with status 2.
 * The captured prior handler therefore runs only when reporting is off or a monkey test is
 * running.
 */
package com.google.apps.dots.android.dotslib;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.CrashReportActivity;

/**
 * Installed as the default UncaughtExceptionHandler. Schedules a crash report when configured to,
 * then hands the exception to the prior default handler.
 */
public class DotsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
  
  private static final String TAG = DotsUncaughtExceptionHandler.class.getSimpleName();

  private final Context context;
  private final Thread.UncaughtExceptionHandler priorDefault;
  
  public DotsUncaughtExceptionHandler(Context context) {
    this.context = context;
    // Captured at construction, so the instance must be created before it is installed as the
    // default, or it would capture itself.
    priorDefault = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    boolean isMain = Looper.getMainLooper().getThread().equals(thread);
    Log.w(TAG, "uncaughtException on " + thread.getName() + (isMain ? " (main thread)" : ""), ex);

    boolean shouldReportCrash =
        context.getResources().getBoolean(R.bool.crash_report_on_uncaught_exception)
        && !ActivityManager.isUserAMonkey();
    // Only passed along when a report is scheduled.
    boolean shouldDumpHprof =
        context.getResources().getBoolean(R.bool.dump_hprof_on_uncaught_exception);
    if (shouldReportCrash) {
      CrashReportActivity.schedule(context, ex, shouldDumpHprof);
      // Extinguish anything that may not realize it's dead.
      System.exit(2);
    }

    Log.i(TAG, "Calling prior default");
    priorDefault.uncaughtException(thread, ex);
  }
}
