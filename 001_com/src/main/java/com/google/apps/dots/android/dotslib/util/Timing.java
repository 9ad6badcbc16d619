/*
 * Keeps named stopwatches that gather call statistics. The static start, stop and cancel methods
 * look up a Timing in a shared map by key, create it on the first start, and forward to the
 * instance methods. An instance must be started before stop, which measures the nanoseconds since
 * start, adds them to the count, total, min, max and warning totals, and logs the result. summary
 * logs every timing in key order.
 */
package com.google.apps.dots.android.dotslib.util;

import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Timing {
  private static final String TAG = Timing.class.getSimpleName();
  /**
   * Shared registry keyed by timing name; entries are only ever added, so statistics build up for
   * the life of the process.
   */
  private static HashMap<String, Timing> timings = Maps.newHashMap();
  private final String name;
  private int callCount;
  private long totalTime;
  private long minTime;
  private long maxTime;
  private long lastTime;
  private long warnTime;
  private int warnCount;
  /**
   * Zero means no interval is running; start sets it, and stop and cancel reset it.
   */
  private long lastStartTime;
  /**
   * In milliseconds; Long.MAX_VALUE means no run ever counts as a warning.
   */
  private long warningThreshold;

  public Timing(String name, long warningThreshold) {
    minTime = Long.MAX_VALUE;
    maxTime = 0;
    this.warningThreshold = Long.MAX_VALUE;
    this.name = name;
    this.warningThreshold = warningThreshold;
  }

  public static Timing cancel(String key) {
    Timing timing = timings.get(key);
    if (timing == null) {
      Log.w(TAG, "Timing not found: " + key);
    } else {
      timing.cancel();
    }
    return timing;
  }

  private long nanoToMs(long nano) {
    return nano / 1000000;
  }

  public static Timing start(String key) {
    return start(key, Long.MAX_VALUE);
  }

  public static Timing start(String key, long threshold) {
    Timing timing = timings.get(key);
    // The threshold is used only when the key is first seen; later calls with a different
    // threshold keep the original one.
    if (timing == null) {
      timing = new Timing(key, threshold);
      timings.put(key, timing);
    }
    timing.start();
    return timing;
  }

  public static Timing stop(String key) {
    return stop(key, true);
  }

  public static Timing stop(String key, boolean printLog) {
    Timing timing = timings.get(key);
    if (timing == null) {
      Log.w(TAG, "Timing not found: " + key);
    } else {
      timing.stop(printLog);
    }
    return timing;
  }

  public static void summary() {
    Log.i(TAG, "------- Timing Dump --------");
    List<String> keys = Lists.newArrayList(timings.keySet());
    Collections.sort(keys);
    for (String key : keys) {
      Log.i(TAG, timings.get(key).toString());
    }
    Log.i(TAG, "----------------------------");
  }

  public void cancel() {
    lastStartTime = 0;
  }

  public void start() {
    lastStartTime = System.nanoTime();
  }

  public void stop() {
    stop(true);
  }

  public void stop(boolean log) {
    // Leaves the statistics untouched when stop comes after a cancel or a second stop.
    if (lastStartTime == 0) {
      Log.w(TAG, "Got a stop() without a start for key: " + name);
      return;
    }
    callCount++;
    lastTime = System.nanoTime() - lastStartTime;
    minTime = Math.min(lastTime, minTime);
    maxTime = Math.max(lastTime, maxTime);
    totalTime += lastTime;
    lastStartTime = 0;
    int level = Log.VERBOSE;
    // Elapsed time is truncated to whole milliseconds before the comparison: with a threshold of
    // 50, 75,400,000 ns becomes 75 ms, counts as a warning and is logged at WARN instead of
    // VERBOSE.
    if (nanoToMs(lastTime) > warningThreshold) {
      warnTime += lastTime;
      warnCount++;
      level = Log.WARN;
    }
    if (log) {
      Log.println(level, TAG, toString());
    }
  }

  @Override
  public String toString() {
    StringBuilder output = new StringBuilder();
    output.append(name).append(" - calls: ").append(callCount);
    // The average divides nanoseconds before converting, so 3 calls totalling 10,000,000 ns print
    // time 10 and avg 3 (3,333,333 ns truncated).
    if (callCount > 0) {
      output
          .append(", time: ")
          .append(nanoToMs(totalTime))
          .append(", avg: ")
          .append(nanoToMs(totalTime / callCount))
          .append(", min: ")
          .append(nanoToMs(minTime))
          .append(", max: ")
          .append(nanoToMs(maxTime))
          .append(", last: ")
          .append(nanoToMs(lastTime));
    }
    if (warnCount > 0) {
      output
          .append(", warns:")
          .append(warnCount)
          .append(", warnavg: ")
          .append(nanoToMs(warnTime / warnCount));
    }
    return output.toString();
  }
}
