// Stand-in for Google Analytics for Android v2's GAServiceManager (outside library, not served by
// any registry): holds the queued hits until they are dispatched.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hits wait here until dispatch(). No run reaches an outside host, so a dispatched hit is logged
 * and dropped.
 */
public class GAServiceManager {
  private static final String TAG = "GAServiceManager";
  private static final GAServiceManager INSTANCE = new GAServiceManager();
  private final List<Map<String, String>> pending = new ArrayList<Map<String, String>>();
  /**
   * Seconds between automatic dispatches, zero or less for none. The stand-in keeps it but never
   * dispatches on its own; the app turns that off anyway (-1).
   */
  private int dispatchPeriod;

  public static GAServiceManager getInstance() {
    return INSTANCE;
  }

  public synchronized void setDispatchPeriod(int dispatchPeriodInSeconds) {
    dispatchPeriod = dispatchPeriodInSeconds;
  }

  synchronized void queue(Map<String, String> hit) {
    pending.add(hit);
  }

  public synchronized void dispatch() {
    for (Map<String, String> hit : pending) {
      Log.i(TAG, "Dispatched hit " + hit);
    }
    pending.clear();
  }
}
