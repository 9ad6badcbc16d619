/*
 * Single-method callback that receives a result, with no failure path.
 */
package com.google.apps.dots.android.dotslib.async;

public interface DotsSimpleCallback<T> {
  void onResult(T result);
}
