/*
 * Times one named scenario at a time in shared static fields. before records the tag and start
 * time. after logs the elapsed milliseconds and clears the tag, but only when its tag matches the
 * current one. Logging and method tracing are each gated by a flag that starts false.
 */
package com.google.apps.dots.android.dotslib;

import android.os.Debug;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DotsInstrumentation {

  public enum ScenarioTag {
    BACK_HOME ("back-home"),
    SHOW_EDITION ("show-edition");
    private final String value;
    private ScenarioTag(String value) {
      this.value = value;
    }
    @Override
    public String toString() {
      return value;
    }
  }

  private static final String TAG = DotsInstrumentation.class.getSimpleName();
  private static long currentStart;
  private static ScenarioTag currentTag;
  private static boolean enableLog = false;
  private static boolean enableMethodTracing = false;

  public static void after(ScenarioTag tag) {
    // A second before replaces the first, so before(BACK_HOME), before(SHOW_EDITION),
    // after(BACK_HOME) logs nothing and leaves SHOW_EDITION current.
    if(tag.equals(currentTag)) {
      if(enableLog) {
        Log.d(TAG, "after-" + currentTag + " " + (System.currentTimeMillis() - currentStart));
      }
      currentTag = null;
      if(enableMethodTracing) {
        Debug.stopMethodTracing();
      }
    }
  }

  public static void before(ScenarioTag tag) {
    currentTag = tag;
    currentStart = System.currentTimeMillis();
    if(enableLog) {
      Log.d(TAG, "before-" + tag);
    }
    if(enableMethodTracing) {
      Debug.startMethodTracing("dots-" + currentTag + "-" + new SimpleDateFormat("HHmmss").format(new Date()));
    }
  }

}
