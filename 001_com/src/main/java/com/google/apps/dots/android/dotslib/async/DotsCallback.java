/*
 * Callback with separate paths for a successful result and a thrown failure.
 */
package com.google.apps.dots.android.dotslib.async;

public interface DotsCallback<T> {
  void onSuccess(T result);
  void onException(Throwable t);
}
