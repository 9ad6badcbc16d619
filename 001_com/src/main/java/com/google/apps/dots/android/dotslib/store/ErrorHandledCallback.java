package com.google.apps.dots.android.dotslib.store;

import android.util.Log;

import com.google.apps.dots.android.dotslib.async.DotsCallback;

/**
 * A convenience {@link DotsCallback} that just logs errors.
 */
public abstract class ErrorHandledCallback<T> implements DotsCallback<T> {

  private static final String TAG = "ErrorHandledCallback";

  /**
   * Only logs the error. Subclasses still implement onSuccess and may override this.
   */
  @Override
  public void onException(Throwable e) {
    Log.e(TAG, "error:", e);
  }
}
