/*
 * Wraps android.util.Log with a tag per class: d, v, i, memInfo and dumpHprofData do nothing until
 * the logger is enabled, while e, w and ii always log. get registers each instance in a static map
 * keyed by class, so enable(Class) and enableAll can switch on loggers that other classes hold;
 * loggers made with the public String constructor are not registered. Messages go through
 * String.format only when arguments are passed.
 */
package com.google.apps.dots.android.dotslib.util;

import android.os.Debug;
import android.util.Log;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.logging.LogRecord;

public class Logd {

  /**
   * A concurrent map, so enable and enableAll can read it while get inserts; get is synchronized
   * so two threads asking for the same class get one instance.
   */
  private static final Map<Class<?>, Logd> all = Maps.newConcurrentMap();

  private boolean enabled;
  private final String tag;

  public static void enable(Class<?> clazz) {
    Logd logd = all.get(clazz);
    // A class with no logger yet is ignored, and a later get for it creates a disabled logger.
    if (logd != null) {
      logd.enable();
    }
  }

  public static void enableAll() {
    for (Logd logd : all.values()) {
      logd.enable();
    }
  }

  public static String format(LogRecord record) {
    if (record == null) {
      return null;
    }
    return safeFormat(record.getMessage(), record.getParameters());
  }

  public static synchronized Logd get(Class<?> clazz) {
    Logd logd = all.get(clazz);
    if (logd == null) {
      logd = new Logd(clazz);
      all.put(clazz, logd);
    }
    return logd;
  }

  /**
   * This is a pretty expensive method, and should probably only be used in testing or debug
   * tooling.  {@code null} is returned if the current line cannot be found.
   */
  public static String getCurrentLine() {
    String result = null;
    // The first frame whose method name contains getCurrentLine is this method, and the next frame
    // is its caller, whose text (class, method, file and line) is returned. The loop stops one
    // short of the end so that i + 1 stays in range.
    StackTraceElement[] ste = Thread.currentThread().getStackTrace();
    for (int i = 0; i < ste.length - 1; i++) {
      if (ste[i].getMethodName().contains("getCurrentLine")) {
        result = ste[i + 1].toString();
        break;
      }
    }
    return result;
  }

  private static String safeFormat(String msg, Object... args) {
    // With no arguments the message is used as it is, so a stray '%' cannot make String.format
    // throw; a null message stays null.
    if (msg != null && args != null && args.length != 0) {
      msg = String.format(msg, args);
    }
    return msg;
  }

  private Logd(Class<?> clazz) {
    this(clazz.getSimpleName());
  }

  public Logd(String tag) {
    this.tag = tag;
  }

  public void d(String msg, Object... args) {
    if (enabled) {
      Log.d(tag, safeFormat(msg, args));
    }
  }

  public void d(LogRecord record) {
    if (enabled) {
      Log.d(tag, format(record));
    }
  }

  /** Only does anything if logging is enabled. */
  public void dumpHprofData(String fileName) {
    if (enabled) {
      try {
        Debug.dumpHprofData(fileName);
      } catch (IOException e) {
        // A failed heap dump is only printed and not rethrown.
        e.printStackTrace();
      }
    }
  }

  public void e(String msg, Object... args) {
    Log.e(tag, safeFormat(msg, args));
  }

  public void e(Throwable e, String msg, Object... args) {
    Log.e(tag, safeFormat(msg, args), e);
  }

  public Logd enable() {
    enabled = true;
    return this;
  }

  /**
   * Passing false turns logging off again.
   */
  public Logd enable(boolean enable) {
    enabled = enable;
    return this;
  }

  public String getTag() {
    return tag;
  }

  /** Regular 'ol logging. */
  public void i(String msg, Object... args) {
    if (enabled) {
      Log.i(tag, safeFormat(msg, args));
    }
  }

  /** Logs even if the logger is disabled. */
  public void ii(String msg, Object... args) {
    Log.i(tag, safeFormat(msg, args));
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Logs memory usage; a useful method for tracking down memory leaks.
   */
  public void memInfo() {
    if (enabled) {
      Debug.MemoryInfo info = new Debug.MemoryInfo();
      Debug.getMemoryInfo(info);
      // Each %5s pads its value to at least five characters so the columns line up across calls.
      d("dalvik[pss %5s, pr %5s, sh %5s] native[pss %5s, pr %5s, sh %5s] other[pss %5s, pr " +
              "%5s, sh %5s] total[pss %5s, pr %5s, sh %5s]",
          info.dalvikPss, info.dalvikPrivateDirty, info.dalvikSharedDirty,
          info.nativePss, info.nativePrivateDirty, info.nativeSharedDirty,
          info.otherPss, info.otherPrivateDirty, info.otherSharedDirty,
          info.getTotalPss(), info.getTotalPrivateDirty(),
          info.getTotalSharedDirty());
    }
  }

  public void v(String msg, Object... args) {
    if (enabled) {
      Log.v(tag, safeFormat(msg, args));
    }
  }

  public void w(String msg, Object... args) {
    Log.w(tag, safeFormat(msg, args));
  }

  public void w(Throwable throwable) {
    Log.w(tag, throwable);
  }

  public void w(Throwable throwable, String msg, Object... args) {
    Log.w(tag, safeFormat(msg, args), throwable);
  }
}
