package com.google.apps.dots.android.dotslib.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler which replaces {@link Handler#post(Runnable)} with {@link #fastPost(Runnable)}.
 */
public class FastHandler extends Handler {

  public FastHandler() {
    super();
  }

  public FastHandler(Callback callback) {
    super(callback);
  }

  public FastHandler(Looper looper) {
    super(looper);
  }

  public FastHandler(Looper looper, Callback callback) {
    super(looper, callback);
  }

  /**
   *  Run a Runnable as soon as possible, either on the current thread or by handing it off to a Handler.
   */
  public void fastPost(Runnable runnable) {
    Looper looper = getLooper();
    // On the looper's own thread the runnable runs synchronously, before fastPost returns and
    // ahead of queued messages. Otherwise it is queued.
    boolean onCurrentThread = looper.getThread().equals(Thread.currentThread());
    if (onCurrentThread) {
      runnable.run();
    } else {
      post(runnable);
    }
  }
}
