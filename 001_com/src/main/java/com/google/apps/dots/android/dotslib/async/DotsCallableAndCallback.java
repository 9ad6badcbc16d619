package com.google.apps.dots.android.dotslib.async;

import java.util.concurrent.Callable;

/**
 * Wraps a callable with a callback, sending the appropriate response in either the success or
 * failure cases. Analogous to FutureCallback for Futures.
 */
public class DotsCallableAndCallback<T> implements Callable<T> {

  private final Callable<T> callable;
  private final DotsCallback<T> callback;

  public DotsCallableAndCallback(Callable<T> callable, DotsCallback<T> callback) {
    this.callable = callable;
    this.callback = callback;
  }

  /**
   * Exceptions from the callable, and any thrown by onSuccess, go to onException and are not
   * rethrown. On failure the result is null.
   */
  @Override
  public T call() throws Exception {
    T result = null;
    try {
      result = callable.call();
      callback.onSuccess(result);
    } catch (Throwable t) {
      callback.onException(t);
    }
    return result;
  }
}
