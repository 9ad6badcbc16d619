/*
 * Captures diagnostic data into files in a cache directory at crash or feedback time, then reads
 * it back in the activity that later receives it. The static capture side writes a heap dump, all
 * thread stacks, a parceled CrashInfo and a screenshot, each to a fixed file name. It returns a
 * map of extra names to file paths, and the constructor reads those same extra names from the
 * receiving activity's intent. Instance methods then read each file back and return null instead
 * of throwing when a file is missing or unreadable. Because the file names are fixed, each capture
 * overwrites the files from the previous one.
 */
package com.google.apps.dots.android.dotslib.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Parcel;
import android.util.Log;
import android.view.View;

import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.util.FileUtil;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Manages collecting and saving information to be used for feedback.
 */
public class FeedbackInformation {

  private static final String TAG = FeedbackInformation.class.getSimpleName();

  /**
   * Each extra name is paired with a fixed file name, and it must stay equal to the key the
   * constructor looks up.
   */
  private static final String HPROF_EXTRA = "hprof";
  private static final String HPROF_FILENAME = "currents.hprof";

  private static final String ALL_STACKS_EXTRA = "allstacks";
  private static final String ALL_STACKS_FILENAME = "currents.allstacks";

  private static final String CRASH_INFO_EXTRA = "crashinfo";
  private static final String CRASH_INFO_FILENAME = "currents.crashinfo";

  private static final String SCREENSHOT_EXTRA = "screenshot";
  private static final String SCREENSHOT_FILENAME = "currents.screenshot";

  private final Activity activity;
  /**
   * Each file field stays null unless the launching intent carried the matching extra.
   */
  private File hprofFile;
  private File allStacksFile;
  private File crashInfoFile;
  private File screenshotFile;

  public FeedbackInformation(Activity activity) {
    this.activity = activity;
    Intent intent = activity.getIntent();
    if (intent.hasExtra(HPROF_EXTRA)) {
      hprofFile = new File(intent.getStringExtra(HPROF_EXTRA));
    }
    if (intent.hasExtra(ALL_STACKS_EXTRA)) {
      allStacksFile = new File(intent.getStringExtra(ALL_STACKS_EXTRA));
    }
    if (intent.hasExtra(CRASH_INFO_EXTRA)) {
      crashInfoFile = new File(intent.getStringExtra(CRASH_INFO_EXTRA));
    }
    if (intent.hasExtra(SCREENSHOT_EXTRA)) {
      screenshotFile = new File(intent.getStringExtra(SCREENSHOT_EXTRA));
    }
  }

  /**
   * Captures without an error or heap dump, so only the screenshot is written; the stack and crash
   * info files are cleared, but their paths are still returned.
   */
  public static Map<String, String> capture(Context context) {
    return capture(context, null, false);
  }

  /**
   * Runs the four dumps in turn. Each dump catches its own failures and returns null, which
   * putIfNotNull drops, so one failed dump never stops the others.
   */
  public static Map<String, String> capture(Context context, Throwable error,
      boolean dumpHprof) {

    String hprofFile = dumpHprof(context, dumpHprof);
    String allStacksFile = dumpAllStacks(context, error);
    String crashInfoFile = dumpCrashInfo(context, error);
    // The screenshot is taken of DotsActivity.currentActivity, not of the passed context, and is
    // skipped when that field is null.
    String screenshotFile = dumpScreenshot(DotsActivity.currentActivity);

    Map<String, String> extras = Maps.newHashMap();
    putIfNotNull(extras, HPROF_EXTRA, hprofFile);
    putIfNotNull(extras, ALL_STACKS_EXTRA, allStacksFile);
    putIfNotNull(extras, CRASH_INFO_EXTRA, crashInfoFile);
    putIfNotNull(extras, SCREENSHOT_EXTRA, screenshotFile);
    return extras;
  }

  /**
   * Clears any old stack file first. Stacks are written only when an error is given, but the path
   * is returned either way, and readText later treats the absent file as no data. If no cache
   * directory exists, the null file raises an exception that is logged, and null is returned.
   */
  private static String dumpAllStacks(Context context, Throwable error) {
    try {
      File file = initFile(context, ALL_STACKS_FILENAME);
      if (error != null) {
        String allStacks = getAllStacks();
        Files.write(allStacks, file, Charsets.UTF_8);
      }
      return file.getAbsolutePath();
    } catch (Throwable t) {
      logWarning("Error dumping all stacks", t);
    }
    return null;
  }

  private static String dumpCrashInfo(Context context, Throwable error) {
    Parcel parcel = null;
    try {
      File file = initFile(context, CRASH_INFO_FILENAME);
      if (error != null) {
        CrashInfo crashInfo = new CrashInfo(error);
        parcel = Parcel.obtain();
        crashInfo.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The file layout is a 4-byte big-endian length followed by that many marshalled Parcel
        // bytes; readCrashInfo reads it back in the same order.
        dos.writeInt(bytes.length);
        dos.write(bytes);
        dos.flush();
        Files.write(baos.toByteArray(), file);
      }
      return file.getAbsolutePath();
    } catch (Throwable t) {
      logWarning("Error dumping crash info", t);
    } finally {
      // The parcel is recycled in finally, so it goes back to the pool even when writing fails.
      if (parcel != null) {
        parcel.recycle();
      }
    }
    return null;
  }

  /**
   * Returns a path only when a dump was requested and written; otherwise it returns null, so no
   * hprof extra is added. The old dump file is deleted first in either case.
   */
  private static String dumpHprof(Context context, boolean dumpHprof) {
    try {
      File file = initFile(context, HPROF_FILENAME);
      if (dumpHprof) {
        Debug.dumpHprofData(file.getAbsolutePath());
        return file.getAbsolutePath();
      }
    } catch (Throwable t) {
      logWarning("Error dumping hprof", t);
    }
    return null;
  }

  private static String dumpScreenshot(Activity activity) {
    if (activity != null) {
      try {
        File file = initFile(activity, SCREENSHOT_FILENAME);
        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
          return null;
        }
        View rootView = decorView.getRootView();
        // The drawing cache is switched on to obtain a bitmap, and the inner finally restores the
        // previous flag, so the view's caching state is left as it was.
        boolean wasCacheEnabled = rootView.isDrawingCacheEnabled();
        rootView.setDrawingCacheEnabled(true);
        try {
          Bitmap cacheBitmap = null;
          try {
            cacheBitmap = rootView.getDrawingCache();
          } catch (Throwable t) {
            // A failed drawing cache simply means no screenshot.
          }
          if (cacheBitmap == null) {
            return null;
          }
          // PNG is lossless, so the quality value 90 has no effect on the output.
          FileUtil.writeBitmap(TAG, "screenshot", file, cacheBitmap, CompressFormat.PNG, 90);
          return file.getAbsolutePath();
        } finally {
          rootView.setDrawingCacheEnabled(wasCacheEnabled);
        }
      } catch (Throwable t) {
        logWarning("Error dumping screenshot", t);
      }
    }
    return null;
  }

  /**
   * Each thread becomes a header line such as "Thread 1 main RUNNABLE", followed by one line per
   * frame indented by two spaces.
   */
  private static String getAllStacks() {
    try {
      StringBuilder sb = new StringBuilder();
      for (Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
        Thread thread = entry.getKey();
        sb.append(String.format("Thread %s %s %s\n", thread.getId(), thread.getName(),
            thread.getState()));
        StackTraceElement[] stackTrace = entry.getValue();
        for (StackTraceElement ste : stackTrace) {
          sb.append("  " + ste.toString() + "\n");
        }
      }
      return sb.toString();
    } catch (Throwable t) {
      logWarning("Error reading all stacks", t);
    }
    return null;
  }

  /**
   * Prefers the external cache directory and falls back to the internal one, returning null only
   * when both are null. An existing file is deleted, so stale data from an earlier capture cannot
   * be read back if the new write is skipped or fails.
   */
  private static File initFile(Context context, String name) {
    File dir = Objects.firstNonNull(context.getExternalCacheDir(), context.getCacheDir());
    if (dir == null) {
      return null;
    }
    File file = new File(dir, name);
    if (file.exists()) {
      file.delete();
    }
    return file;
  }

  private static void logWarning(String message, Throwable t) {
    Log.w(TAG, message, t);
  }

  private static void putIfNotNull(Map<String, String> map, String key, String value) {
    if (value != null) {
      map.put(key, value);
    }
  }

  /**
   * Returns null for a null or missing file, and logs read errors instead of throwing them.
   */
  private String readText(String description, File file) {
    String result = null;
    try {
      if (file != null && file.exists()) {
        result = Files.toString(file, Charsets.UTF_8);
      }
    } catch (Throwable t) {
      logWarning("Error reading " + description, t);
    }
    return result;
  }

  ////// Public API

  public Activity getActivity() {
    return activity;
  }

  public File getHprofFile() {
    return hprofFile;
  }

  public String readAllStacks() {
    return readText("all stacks", allStacksFile);
  }

  public CrashInfo readCrashInfo() {
    Parcel parcel = null;
    DataInputStream dis = null;
    try {
      if (crashInfoFile != null && crashInfoFile.exists()) {
        dis = new DataInputStream(new FileInputStream(crashInfoFile));
        // The length prefix written by dumpCrashInfo sizes the buffer before the parcel bytes are
        // read.
        int len = dis.readInt();
        byte[] bytes = new byte[len];
        dis.read(bytes);

        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the data position at the end, so it is rewound to zero before
        // CrashInfo reads its fields.
        parcel.setDataPosition(0);
        return new CrashInfo(parcel);
      }
    } catch (Throwable t) {
      logWarning("Error reading crash info", t);
    } finally {
      Closeables.closeQuietly(dis);
      if (parcel != null) {
        parcel.recycle();
      }
    }
    return null;
  }

  /**
   * Formats DeviceInfo.get as one "key: value" line per entry in insertion order, for example
   * "Version.Sdk: 19", or returns null if gathering fails.
   */
  public String readDeviceInfo() {
    try {
      Map<String, Object> infoMap = DeviceInfo.get(activity);
      return Joiner.on("\n").join(Collections2.transform(infoMap.entrySet(),
          new Function<Map.Entry<String, Object>, String>() {
            @Override
            public String apply(Entry<String, Object> entry) {
              return entry.getKey() + ": " + entry.getValue();
            }
          }));
    } catch (Throwable t) {
      logWarning("Error reading device info", t);
    }
    return null;
  }

  /**
   * Decodes the saved PNG, returning null when no screenshot was captured or decoding fails.
   */
  public Bitmap readScreenshot() {
    Bitmap result = null;
    FileInputStream fis = null;
    try {
      if (screenshotFile != null && screenshotFile.exists()) {
        fis = new FileInputStream(screenshotFile);
        result = BitmapFactory.decodeStream(fis);
      }
    } catch (Throwable t) {
      logWarning("Error reading screenshot", t);
    } finally {
      Closeables.closeQuietly(fis);
    }
    return result;
  }

}
