/*
 * Builds an ordered map of device, OS, display, memory, storage, user-setting and app facts for
 * the activity passed to get, for use in feedback. get fills one LinkedHashMap in fixed groups. It
 * uses addDir for filesystem space and addMemoryInfo for the three memory figures of each memory
 * area. Keys appear in the printed map in the order they are added. Some keys appear only on newer
 * platform levels or when a directory is available, so callers must not assume a fixed key set.
 */
package com.google.apps.dots.android.dotslib.feedback;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.StrictChecker;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generates key-value pairs of device properties, which may be helpful for debugging.
 */
public class DeviceInfo {

  /**
   * Records whether a directory exists and, if it does, its total and free space from StatFs. A
   * null directory adds no keys, and a missing one adds only the ".Exists" flag set to false.
   */
  private static void addDir(Map<String, Object> infoMap, String prefix, File dir) {
    if (dir != null) {
      String existsKey = prefix + ".Exists";
      if (!dir.exists()) {
        infoMap.put(existsKey, false);
      } else {
        infoMap.put(existsKey, true);
        StatFs stats = new StatFs(dir.getAbsolutePath());
        // Held as a long so the products below are computed in long arithmetic; for example,
        // 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 bytes, which does not fit in
        // an int.
        long blockSize = stats.getBlockSize();
        long totalSize = blockSize * stats.getBlockCount();
        // Available blocks are those usable by ordinary apps, so AvailBytes can be lower than the
        // raw free space on the volume.
        long availSize = blockSize * stats.getAvailableBlocks();
        infoMap.put(prefix + ".TotalBytes", totalSize);
        infoMap.put(prefix + ".AvailBytes", availSize);
      }
    }

  }

  /**
   * Adds the proportional set size and the private and shared dirty figures under one prefix, for
   * example "Memory.Dalvik.PrivateDirty"; Debug.MemoryInfo reports these in kilobytes.
   */
  private static void addMemoryInfo(Map<String, Object> infoMap, String prefix, int totalPss,
      int totalPrivateDirty, int totalSharedDirty) {
    infoMap.put(prefix + ".ProportionalSetSize", totalPss);
    infoMap.put(prefix + ".PrivateDirty", totalPrivateDirty);
    infoMap.put(prefix + ".SharedDirty", totalSharedDirty);
  }

  /**
   * Reads everything fresh on each call, including a new Debug.MemoryInfo snapshot and storage
   * queries, so the values reflect the moment of the call. It needs a live activity, because its
   * window manager, resources, directories and application are all queried.
   */
  public static Map<String, Object> get(Activity activity) {
    ActivityManager activityManager = (ActivityManager) activity.getSystemService(
        Context.ACTIVITY_SERVICE);
    WindowManager windowManager = (WindowManager) activity.getSystemService(
        Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    // Masking keeps only the screen size class bits of screenLayout (small, normal, large or
    // xlarge) and drops the other layout flags packed into the same int.
    int screenSizeClass = activity.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;

    // LinkedHashMap keeps insertion order, so the printed report lists the groups in the order
    // they are added here.
    Map<String, Object> infoMap = new LinkedHashMap<>();

    infoMap.put("Build.Manufacturer", Build.MANUFACTURER);
    infoMap.put("Build.Model", Build.MODEL);
    infoMap.put("Build.Brand", Build.BRAND);
    infoMap.put("Build.Device", Build.DEVICE);
    infoMap.put("Build.Board", Build.BOARD);
    infoMap.put("Build.Product", Build.PRODUCT);
    infoMap.put("Build.Type", Build.TYPE);
    infoMap.put("Build.BuildId", Build.DISPLAY);

    infoMap.put("Version.Codename", VERSION.CODENAME);
    infoMap.put("Version.Incremental", VERSION.INCREMENTAL);
    infoMap.put("Version.Release", VERSION.RELEASE);
    infoMap.put("Version.Sdk", VERSION.SDK_INT);

    infoMap.put("Display.Width", displayMetrics.widthPixels);
    infoMap.put("Display.Height", displayMetrics.heightPixels);
    infoMap.put("Display.Density", displayMetrics.density);
    infoMap.put("Display.ScaledDensity", displayMetrics.scaledDensity);
    infoMap.put("Display.DensityDpi", displayMetrics.densityDpi);
    infoMap.put("Display.xdpi", displayMetrics.xdpi);
    infoMap.put("Display.ydpi", displayMetrics.ydpi);
    infoMap.put("Display.ScreenSize", screenSizeClass);

    Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
    Debug.getMemoryInfo(memInfo);
    infoMap.put("Memory.MemoryClass", activityManager.getMemoryClass());
    addMemoryInfo(infoMap, "Memory.Dalvik", memInfo.dalvikPss, memInfo.dalvikPrivateDirty,
        memInfo.dalvikSharedDirty);
    addMemoryInfo(infoMap, "Memory.Native", memInfo.nativePss, memInfo.nativePrivateDirty,
        memInfo.nativeSharedDirty);
    addMemoryInfo(infoMap, "Memory.Other", memInfo.otherPss, memInfo.otherPrivateDirty,
        memInfo.otherSharedDirty);
    // The totals come from the MemoryInfo getters, which combine the Dalvik, native and other
    // areas.
    addMemoryInfo(infoMap, "Memory.Total", memInfo.getTotalPss(), memInfo.getTotalPrivateDirty(),
        memInfo.getTotalSharedDirty());

    infoMap.put("Storage.ExternalState", Environment.getExternalStorageState());
    // These Environment calls exist only from API 11 and API 9 respectively, so on older devices
    // these keys are simply absent.
    if (VERSION.SDK_INT >= 11) {
      infoMap.put("Storage.ExternalIsEmulated", Environment.isExternalStorageEmulated());
    }
    if (VERSION.SDK_INT >= 9) {
      infoMap.put("Storage.ExternalIsRemovable", Environment.isExternalStorageRemovable());
    }
    // These directory getters may return null, for example when external storage is not mounted,
    // and addDir then adds nothing for that prefix.
    addDir(infoMap, "Storage.ExternalFiles", activity.getExternalFilesDir(null));
    addDir(infoMap, "Storage.ExternalCache", activity.getExternalCacheDir());
    addDir(infoMap, "Storage.Files", activity.getFilesDir());
    addDir(infoMap, "Storage.Cache", activity.getCacheDir());

    // Settings are read through a new LocalPreferences built on the application, so the report
    // shows the stored preferences at call time.
    Application app = activity.getApplication();
    AndroidUtil android = new AndroidUtil(app);
    LocalPreferences prefs = new LocalPreferences(app, android, new StrictChecker(android));
    infoMap.put("Settings.PreferredLanguage", prefs.getPreferredLanguage());
    infoMap.put("Settings.SyncEnabled", DotsSyncService.isPeriodicSyncEnabled(prefs));
    infoMap.put("Settings.SyncOnlyIfCharging", prefs.getSyncOnlyIfCharging());
    infoMap.put("Settings.SyncOnlyIfWifi", prefs.getSyncOnlyIfUnmeteredNetwork());
    infoMap.put("Settings.InitialArchiveMode", prefs.getInitialArchiveMode());
    infoMap.put("Settings.ContentDownloadMode", prefs.getContentDownloadMode());
    infoMap.put("Settings.NotificationMode", prefs.getNotificationMode());
    infoMap.put("Util.DeviceCategory", android.getDeviceCategory());
    infoMap.put("Util.InstallerPackageName", android.getInstallerPackageName());
    infoMap.put("Util.IsMagazines", android.isMagazines());

    return infoMap;
  }
}
