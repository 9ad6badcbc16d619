package com.google.apps.dots.android.dotslib.util;

import com.google.apps.dots.android.dotslib.DotsDepend;

/**
 * Task which can be retried after clearing caches and forcing GC in the event of an OOM.
 */
public abstract class RetryWithGC<TResult> {

  protected void onOom(OutOfMemoryError error, boolean isRetry) {
    // Default implementation is a no-op.
  }

  protected TResult fail() {
    return null;
  }

  protected abstract TResult work();

  /**
   * work() runs at most twice. onOom sees isRetry false, then true. Caches are cleared and GC
   * requested after both failures, before fail(), which returns null by default.
   */
  public TResult run() {
    TResult result;
    boolean isRetry = false;
    while (true) {
      try {
        result = work();
        break;
      } catch (OutOfMemoryError error) {
        onOom(error, isRetry);
        // Reclaim recently freed memory and try again.
        DotsDepend.clearCaches();
        System.gc();
        if (!isRetry) {
          isRetry = true;
          continue;
        } else {
          result = fail();
          break;
        }
      }
    }
    return result;
  }
}
