package com.google.apps.dots.android.dotslib.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;

/**
 * Utility class for clearing local data.
 */
public class DataWipeUtil {
  private static final Logd LOGD = Logd.get(DataWipeUtil.class);

  private final Context appContext;
  private final LocalPreferences prefs;
  private final Navigator navigator;

  public DataWipeUtil(Context context, LocalPreferences prefs, Navigator navigator) {
    this.appContext = context.getApplicationContext();
    this.prefs = prefs;
    this.navigator = navigator;
  }

  /**
   * Checked at startup. When the flag is set, deletes external and internal files, caches, every
   * database and all preferences, and returns true.
   */
  public static boolean clearDataOnRestartIfNeeded(Context context, LocalPreferences prefs) {
    boolean cleared = false;
    if (prefs.getClearDataOnRestart()) {
      LOGD.w("Clearing data on restart.");
      FileUtil.deleteDir(context.getExternalFilesDir(null));
      FileUtil.deleteDir(context.getExternalCacheDir());
      FileUtil.deleteDir(context.getFilesDir());
      FileUtil.deleteDir(context.getCacheDir());
      // The file name only locates the databases directory; the whole directory is deleted.
      FileUtil.deleteDir(context.getDatabasePath("blah").getParentFile()); // Delete all DBs
      prefs.deleteAllPreferences();
      LOGD.w("Data clear completed.");
      cleared = true;
    }
    return cleared;
  }

  /**
   * Flags local data to be cleared on the next start and, if the app is visible, restarts it.
   */
  public void forceClearDataOnRestart() {
    LOGD.w("Setting clear data on restart flag.");
    prefs.setClearDataOnRestart(true);
    // When the app is not visible, the wipe waits for the next ordinary start.
    if (DotsApplication.isVisible()) {
      // Schedule an alarm that statically calls the main activity.
      AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
      long waitTime = 1000;
      // The alarm is set before System.exit so the start activity relaunches one second after the
      // process dies.
      mgr.set(AlarmManager.RTC, waitTime + System.currentTimeMillis(), PendingIntent.getActivity(
          appContext, 0, navigator.startActivityIntent(), 0));
      // Kill the activity and app.
      System.exit(0);
    }
  }

}
