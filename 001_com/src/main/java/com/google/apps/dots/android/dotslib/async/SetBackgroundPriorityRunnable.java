/*
 * Lowers the calling thread to Android's background priority, then runs the wrapped runnable if
 * one was given; the no-argument form only sets the priority.
 */
package com.google.apps.dots.android.dotslib.async;

import android.os.Process;

public class SetBackgroundPriorityRunnable implements Runnable {

    private final Runnable runnable;

    public SetBackgroundPriorityRunnable() {
      runnable = null;
    }

    public SetBackgroundPriorityRunnable(Runnable runnable) {
      this.runnable = runnable;
    }

    @Override
    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      if (runnable != null) {
        runnable.run();
      }
    }
}
