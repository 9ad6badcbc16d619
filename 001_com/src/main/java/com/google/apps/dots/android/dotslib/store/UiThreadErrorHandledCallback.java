/*
 * Implements DotsCallback by posting each result or exception to a handler on the context's main
 * looper. There, subclasses receive it through onSuccessUi or onExceptionUi, and onExceptionUi
 * only logs unless overridden.
 */
package com.google.apps.dots.android.dotslib.store;

import android.content.Context;
import android.util.Log;

import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.util.FastHandler;

/**
 * A convenience {@link DotsCallback} that delivers results on the UI thread and just logs errors there.
 */
public abstract class UiThreadErrorHandledCallback<T> implements DotsCallback<T> {

  private static final String TAG = "UiThreadErrorHandledCallback";

  private FastHandler handler;

  public UiThreadErrorHandledCallback(Context context) {
    // The handler is bound to the main looper once, so callbacks made from any worker thread are
    // run on it.
    handler = new FastHandler(context.getMainLooper());
  }

  @Override
  public final void onException(final Throwable e) {
    handler.fastPost(new Runnable() {
      @Override
      public void run() {
        onExceptionUi(e);
      }
    });
  }

  public void onExceptionUi(Throwable e) {
    Log.e(TAG, "error:", e);
  }

  @Override
  public final void onSuccess(final T response) {
    handler.fastPost(new Runnable() {
      @Override
      public void run() {
        onSuccessUi(response);
      }
    });
  }

  public abstract void onSuccessUi(T response);
}
