/*
 * Logs a view's smoothed frame rate: the constructor registers the listener, each pre-draw updates
 * running averages of frame time and its square, logs fps and relative deviation when the clock's
 * second changes, and requests another draw; unattach stops it.
 */
package com.google.apps.dots.android.dotslib.util;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver.OnPreDrawListener;

/**
 * An OnPreDrawListener that logs the current average framerate of a view.
 *
 * For example:
 * <code>
 *   View view = ...;
 *   FrameRater rater = new FrameRater(view);
 * </code>
 */
public class FrameRater implements OnPreDrawListener {

  static final float ALPHA = 0.1f;

  float smoothedFrameTime = 0.0f;
  float smoothedFrameTimeSquared = 0.0f;
  View view;
  long lastTick;

  public FrameRater(View view) {
    this.view = view;
    lastTick = System.currentTimeMillis();
    view.getViewTreeObserver().addOnPreDrawListener(this);
  }

  private void tick() {
    long now = System.currentTimeMillis();
    float dt = (now - lastTick) / 1000.0f;

    // Moving averages weighted 0.1 that start from zero; steady 0.016 s frames converge to about
    // 62.5 fps.
    smoothedFrameTime = (1.0f - ALPHA) * smoothedFrameTime + ALPHA * dt;
    smoothedFrameTimeSquared = (1.0f - ALPHA) * smoothedFrameTimeSquared + ALPHA * dt * dt;

    // True when the whole-second count changes, e.g. lastTick 1999 ms and now 2003 ms.
    if ((now / 1000) > (lastTick / 1000)) { // log every second
      float std = (float) Math.sqrt(smoothedFrameTimeSquared - smoothedFrameTime * smoothedFrameTime);
      Log.d(view.getClass().getSimpleName(), String.format("fps: %.2f +/- %.2f%%",
          1.0 / smoothedFrameTime, 100 * std / smoothedFrameTime));
    }

    lastTick = now;
  }

  @Override
  public boolean onPreDraw() {
    tick();
    // Requesting another draw keeps pre-draw callbacks coming, so the rate is measured
    // continuously.
    view.postInvalidate();
    return true;
  }

  public void unattach() {
    view.getViewTreeObserver().removeOnPreDrawListener(this);
  }
}
