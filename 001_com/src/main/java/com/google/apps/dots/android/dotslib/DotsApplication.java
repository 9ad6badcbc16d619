/*
 * Sets up the app's dependencies at startup, or a reduced setup when the process name ends in
 * ":feedback", and keeps a static count of visible activities that drives a full background sync.
 * When the count drops to zero, a cancel is scheduled 20 seconds out on the main-thread handler.
 * If the count returns to one first, the cancel is removed; if the cancel already ran, the sync is
 * requested again. Each of those two transitions also posts a broadcast carrying the visibility
 * flag. The handler exists only after onCreate, so scheduling and posting before then silently do
 * nothing.
 */
package com.google.apps.dots.android.dotslib;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.WebView;

import com.google.android.c2dm.C2DMessaging;
import com.google.apps.dots.android.dotslib.util.FastHandler;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DotsApplication extends Application {
  private static final Logd LOGD = Logd.get(DotsApplication.class);

  /**
   * Raised by setVisible(true) and lowered by setVisible(false); AccountSelectionActivity pairs
   * these in onStart and onStop, so the value tracks started activities.
   */
  private static AtomicInteger visibleActivitiesCounter = new AtomicInteger();
  /**
   * Null until onCreate runs outside the feedback process; while null, the schedule, unschedule
   * and post helpers skip their handler work.
   */
  private static FastHandler mainThreadHandler;
  /**
   * Set only when the delayed cancel actually stopped a sync, and consumed the next time an
   * activity becomes visible to request FULL_BACKGROUND again.
   */
  private static boolean resumeSyncWhenActive;
  private static final long CANCEL_SYNC_IF_INACTIVE_DELAY_MS = 20000;

  /**
   * Runs 20 seconds after the visible count reaches zero unless removed first, and cancels only
   * when the pending sync is FULL_BACKGROUND.
   */
  private static Runnable cancelSyncRunnable = new Runnable() {
    @Override
    public void run() {
      DotsDepend.syncManager();
      // Background syncs are left running for magazines.
      if (!DotsDepend.isMagazines()) {
        if (DotsDepend.syncManager().getGlobalState().pendingSync
            == SyncManager.PendingSync.FULL_BACKGROUND) {
          LOGD.i("Cancelling background sync now");
          DotsDepend.syncUtil().cancelSync(true, null);
          resumeSyncWhenActive = true;
        }
      }
    }
  };

  protected abstract void setupDependencies();

  protected abstract boolean isMagazines();

  @Override
  public void onCreate() {
    LOGD.ii("Starting up...");

    // Feedback is run in a different process, so we shortcut initialization.
    if (isRunningInFeedbackProcess()) {
      LOGD.ii("Running in feedback process, skip initialization");
      DotsDepend.setupForFeedbackProcess(this, isMagazines());
      return;
    }

    setupDependencies();

    mainThreadHandler = new FastHandler();

    boolean isDebug = DotsDepend.util().shouldUseCustomCrashDialog(DotsDepend.prefs());
    if (isDebug) {
      LOGD.d("Setting custom uncaught exception handler...");
      // The handler's constructor reads the current default before this call replaces it, so the
      // previous handler stays reachable as its fallback.
      Thread.setDefaultUncaughtExceptionHandler(new DotsUncaughtExceptionHandler(this));
    }

    LOGD.d("Initializing c2dm...");
    // Register for c2dm on startup if not registered yet.
    if (C2DMessaging.getRegistrationId(this) == null) {
      C2DMessaging.register(this);
    }
    LOGD.d("Done initializing c2dm...");

    // On old platforms, create and destroy a WebView once at startup.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
      new WebView(this).destroy();
    }

    super.onCreate();
  }

  private boolean isRunningInFeedbackProcess() {
    // When no running process matches this pid, the fallback name does not carry the suffix, so
    // full initialization runs.
    return getCurrentProcessName().endsWith(":feedback");
  }

  private String getCurrentProcessName() {
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    int pid = android.os.Process.myPid();
    for (RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
      if (processInfo.pid == pid) {
        return processInfo.processName;
      }
    }
    return "";
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void enableStrictMode() {
    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectDiskReads()
        .detectDiskWrites()
        .detectNetwork()
        .penaltyLog()
        .build());
    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectLeakedSqlLiteObjects()
        .detectLeakedClosableObjects()
        .penaltyLog()
        .build());
  }

  /**
   * Acts only on two transitions. Example: with one visible activity, setVisible(false) gives 0,
   * schedules the cancel and posts a broadcast; setVisible(true) from 0 gives 1, removes the
   * cancel, restores the sync if needed and broadcasts. Going from 2 to 1 does nothing. The check
   * throws IllegalStateException once stops outnumber starts, after the decrement is already
   * applied.
   */
  public static void setVisible(boolean visible) {
    int visibleValue = visibleActivitiesCounter.addAndGet(visible ? 1 : -1);
    Preconditions.checkState(visibleValue >= 0);
    if (visibleValue == 0) {
      // Keep the background sync alive for a few seconds in case we start an activity.
      scheduleCancelBackgroundSync();
      postOnMainThread(visibilityRunnable);
    } else if (visibleValue == 1 && visible) {
      // First visible activity has come back.
      unscheduleCancelBackgroundSync();
      postOnMainThread(visibilityRunnable);
    }
  }

  public static boolean isVisible() {
    return visibleActivitiesCounter.get() > 0;
  }

  private static void scheduleCancelBackgroundSync() {
    if (mainThreadHandler != null) {
      LOGD.i("Scheduling background sync cancel");
      mainThreadHandler.postDelayed(cancelSyncRunnable, CANCEL_SYNC_IF_INACTIVE_DELAY_MS);
    }
  }

  private static void unscheduleCancelBackgroundSync() {
    if (mainThreadHandler != null) {
      LOGD.i("Unscheduling background sync cancel");
      mainThreadHandler.removeCallbacks(cancelSyncRunnable);
    }
    if (resumeSyncWhenActive) {
      LOGD.i("Restoring cancelled background sync");
      resumeSyncWhenActive = false;
      DotsDepend.syncManager().updateGlobalSyncState(
          new SyncManager.GlobalSyncStateUpdate()
              .setPendingSync(SyncManager.PendingSync.FULL_BACKGROUND));
    }
  }

  /**
   * Reads the counter when it runs rather than when posted, so the broadcast reflects the latest
   * count even if another transition happened in between.
   */
  private static Runnable visibilityRunnable = new Runnable() {
    @Override
    public void run() {
      Intent intent = new Intent("com.google.apps.dots.android.dotslib.action.APPLICATION_VISIBLE");
      intent.putExtra("isVisible", visibleActivitiesCounter.get() > 0);
      DotsDepend.appContext().sendBroadcast(intent);
    }
  };

  public static void postOnMainThread(Runnable runnable) {
    if (mainThreadHandler != null) {
      mainThreadHandler.post(runnable);
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    DotsDepend.clearCaches();
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // TRIM_MEMORY_RUNNING_CRITICAL is 15 and the UI-hidden, background, moderate and complete
    // levels are higher, so caches are cleared for all of those but not for the moderate and low
    // running levels.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
      DotsDepend.clearCaches();
    }
  }
}
