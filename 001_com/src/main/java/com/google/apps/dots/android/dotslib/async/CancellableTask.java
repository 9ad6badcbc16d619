/*
 * Runnable with a thread-safe cancelled flag that runs doInBackground only if cancel came before
 * run; a later cancel leaves running work alone.
 */
package com.google.apps.dots.android.dotslib.async;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CancellableTask implements Runnable {
  private AtomicBoolean cancelled = new AtomicBoolean();

  protected abstract void doInBackground();

  public boolean isCancelled() {
    return cancelled.get();
  }

  public void cancel(){
    cancelled.set(true);
  }

  public void run() {
    if (!isCancelled()) {
      doInBackground();
    }
  }
}
