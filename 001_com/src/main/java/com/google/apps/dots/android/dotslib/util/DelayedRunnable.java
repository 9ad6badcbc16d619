package com.google.apps.dots.android.dotslib.util;

import android.os.Handler;
import android.os.SystemClock;

/**
 * A runnable that is posted to a handler at most once at a time. A new post while one is pending
 * either keeps the pending run or moves it, as the caller's policy says.
 */
public class DelayedRunnable {

  /** Policy bit: a later deadline replaces the pending one, e.g. to wait for quiet. */
  private static final int POSTPONE = 1;
  /** Policy bit: an earlier deadline replaces the pending one. */
  private static final int ADVANCE = 2;

  private final Handler handler;
  private final Runnable runnable;
  private boolean pending;
  private long scheduledUptimeMs;

  private final Runnable wrapper = new Runnable() {
    @Override
    public void run() {
      synchronized (DelayedRunnable.this) {
        pending = false;
      }
      runnable.run();
    }
  };

  public DelayedRunnable(Handler handler, Runnable runnable) {
    this.handler = handler;
    this.runnable = runnable;
  }

  /**
   * @param policy 0 keeps a pending run as it is, 1 moves it later, 2 moves it earlier, 3 always
   *     moves it to the new deadline.
   */
  public synchronized void postDelayed(long delayMs, int policy) {
    long uptimeMs = SystemClock.uptimeMillis() + delayMs;
    if (pending) {
      boolean replace = (uptimeMs > scheduledUptimeMs && (policy & POSTPONE) != 0)
          || (uptimeMs < scheduledUptimeMs && (policy & ADVANCE) != 0);
      if (!replace) {
        return;
      }
      handler.removeCallbacks(wrapper);
    }
    pending = true;
    scheduledUptimeMs = uptimeMs;
    handler.postAtTime(wrapper, uptimeMs);
  }

  /**
   * @param replace true moves a pending run to the new deadline, false keeps it.
   */
  public void postDelayed(long delayMs, boolean replace) {
    postDelayed(delayMs, replace ? POSTPONE | ADVANCE : 0);
  }

  public synchronized void cancel() {
    handler.removeCallbacks(wrapper);
    pending = false;
  }
}
