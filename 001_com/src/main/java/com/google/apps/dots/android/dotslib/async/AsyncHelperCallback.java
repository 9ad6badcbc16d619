/*
 * Delivers a callback result through the helper's fastPost, so onResultPosted runs on the handler
 * thread and is dropped once the helper is destroyed.
 */
package com.google.apps.dots.android.dotslib.async;

public abstract class AsyncHelperCallback<T> implements DotsSimpleCallback<T> {

  private final AsyncHelper asyncHelper;

  public AsyncHelperCallback(AsyncHelper asyncHelper) {
    this.asyncHelper = asyncHelper;
  }

  @Override
  public final void onResult(final T result) {
    asyncHelper.fastPost(new Runnable() {
      @Override
      public void run() {
        onResultPosted(result);
      }
    });
  }

  public abstract void onResultPosted(T result);
}
