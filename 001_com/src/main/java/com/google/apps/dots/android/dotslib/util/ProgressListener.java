package com.google.apps.dots.android.dotslib.util;

/**
 * Listener for progress updates.
 */
public interface ProgressListener {

  /**
   * Called with the progress made so far.
   */
  void progressSoFar(long bytesSoFar);
}
