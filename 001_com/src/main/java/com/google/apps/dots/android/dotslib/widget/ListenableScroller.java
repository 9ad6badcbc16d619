/*
 * Wraps Scroller so that each scroll started through it can carry a one-shot completion listener.
 * A scroll that runs to its end reports true, and one that is replaced or aborted reports false.
 * Each start first cancels the previous scroll's pending callback and reports false to its
 * listener. It then posts a timer on a Handler that marks the scroll finished after the given
 * duration. The listener field is cleared before it is called, so no listener is told twice.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that allows you to attach a listener to the completion callback.
 * This listener guarantees one callback per call to {@code startScroll}.
 */
public class ListenableScroller extends Scroller {

  private static final int DEFAULT_DURATION = 250;
  private int duration = DEFAULT_DURATION;
  /**
   * Created with the no-argument constructor, so timers run on the Looper of the thread that
   * builds the scroller.
   */
  private Handler handler = new Handler();
  private Runnable currentRunnable;
  private OnAnimationCompleteListener listener;

  /**
   * Also tells any listener still waiting that its scroll did not complete, even when no timer was
   * pending.
   */
  private void cancelPendingCallbacks() {
    if (currentRunnable != null) {
      handler.removeCallbacks(currentRunnable);
      currentRunnable = null;
    }
    onAnimationComplete(false);
  }

  private void onAnimationComplete(boolean success) {
    if (listener != null) {
      // Clearing the field before the call lets a listener start a new scroll from inside its
      // callback without that scroll's cancel step reporting false to it again.
      OnAnimationCompleteListener copy = listener;
      listener = null;
      copy.onAnimationComplete(success);
    }
  }

  @Override
  public void abortAnimation() {
    super.abortAnimation();
    cancelPendingCallbacks();
  }

  public ListenableScroller(Context context) {
    this(context, null);
  }

  public ListenableScroller(Context context, Interpolator interpolator) {
    super(context, interpolator);
  }

  /**
   * Returns the 250 ms constant, not any value given to setDuration.
   */
  public int getDefaultDuration() {
    return DEFAULT_DURATION;
  }

  public void setDuration(int duration) {
    // Zero or negative durations are ignored and the previous value stays.
    if (duration > 0) {
      this.duration = duration;
    }
  }

  public void startListenableScroll(
      int startX, int startY, int dx, int dy, int duration, OnAnimationCompleteListener listener) {
    cancelPendingCallbacks();
    // A null listener leaves the field null, because the cancel step above has already cleared it.
    if (listener != null) {
      this.listener = listener;
    }
    super.startScroll(startX, startY, dx, dy, duration);
    currentRunnable =
        new Runnable() {
          @Override
          public void run() {
            // Forces the finished state so callers see the scroll as over on time, even if
            // computeScrollOffset was not polled to the end.
            forceFinished(true);
            onAnimationComplete(true);
          }
        };
    handler.postDelayed(currentRunnable, duration);
  }

  public void startListenableScroll(int startX, int startY, int dx, int dy,
      OnAnimationCompleteListener animationCompleteListener) {
    startListenableScroll(startX, startY, dx, dy, duration, animationCompleteListener);
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy) {
    startListenableScroll(startX, startY, dx, dy, duration, null);
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy, int duration) {
    startListenableScroll(startX, startY, dx, dy, duration, null);
  }

  public static abstract class OnAnimationCompleteListener {
    public abstract void onAnimationComplete(boolean success);
  }
}
