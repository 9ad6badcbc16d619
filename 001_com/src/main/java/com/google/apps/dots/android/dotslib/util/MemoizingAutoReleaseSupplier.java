package com.google.apps.dots.android.dotslib.util;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Supplier;

/**
 * A memoizing supplier which account for the time expected for the consumer to call get immediately
 * after being supplied. If there has been no call to {@link #get} the memoized value will be
 * cleared, otherwise the timer resets.
 */
public class MemoizingAutoReleaseSupplier<T> implements Supplier<T> {

  private final Supplier<T> supplier;
  private final long timeout;
  private final DelayedRunnable cleanupRunnable;
  private T instance;
  // GuardedBy lock
  private final Object lock = new Object();

  public MemoizingAutoReleaseSupplier(Supplier<T> supplier, long timeoutMs) {
    this.supplier = supplier;
    this.timeout = timeoutMs;
    cleanupRunnable = new DelayedRunnable(new Handler(Looper.getMainLooper()), new Runnable() {
      @Override
      public void run() {
        // Runs on the main looper while get may run on any thread, so both sides take the lock.
        synchronized (lock) {
          instance = null;
        }
      }
    });
  }

  @Override
  public T get() {
    synchronized (lock) {
      if (instance == null) {
        instance = supplier.get();
      }
      // Re-armed on every call, so the value is released only after timeout ms pass without a get.
      cleanupRunnable.postDelayed(timeout, 1);
      return instance;
    }
  }
}
