/*
 * Fills its bounds with a solid color that moves from a start color to an end color over a set
 * duration. startTransition only records the start time and duration; each draw then computes the
 * elapsed fraction, interpolates the color and invalidates itself to ask for the next frame, until
 * the fraction reaches 1. At that point the color snaps to the end color, the timing resets to
 * zero and the completion runnable, held weakly, runs once.
 */
package com.google.apps.dots.android.currents.animation;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.google.apps.dots.android.dotslib.util.ColorHelper;

import java.lang.ref.WeakReference;

/**
 * Animates a transition between two colors.
 */
public class ColorTransitionDrawable extends Drawable {
  private final int startColor;
  private final int endColor;

  private final Paint paint = new Paint();

  // Current color.
  private int color;

  // Start time, in terms of {@link SystemClock#uptimeMillis}
  private long startTimeMs;

  // Duration of current transition
  private long durationMs;

  // Runnable to invoke when transition completes
  private WeakReference<Runnable> completedRunnableRef = null;

  public ColorTransitionDrawable(int startColor, int endColor) {
    super();
    this.startColor = startColor;
    this.endColor = endColor;
    this.color = startColor;
  }

  @Override
  public void draw(Canvas canvas) {
    // A zero start time means no transition is running, so the current color is drawn unchanged.
    if (startTimeMs > 0) {
      long currentTimeMs = SystemClock.uptimeMillis();
      // Example: a duration of 400 ms with 100 ms elapsed gives t = 0.25.
      float t = (currentTimeMs - startTimeMs) / (float) durationMs;
      // Resetting the timing here makes later draws paint endColor directly, so the completion
      // runnable runs only once per transition.
      if (t >= 1) {
        // Complete
        color = endColor;
        startTimeMs = 0;
        durationMs = 0;
        if (completedRunnableRef != null) {
          Runnable runnable = completedRunnableRef.get();
          if (runnable != null) {
            runnable.run();
          }
        }
      } else {
        // Invalidate self to keep animating
        t = Math.max(0, t);
        color = ColorHelper.interpolateColors(startColor, endColor, t);
        invalidateSelf();
      }
    }
    paint.setColor(color);
    canvas.drawRect(getBounds(), paint);
  }

  public int getColor() {
    return color;
  }

  @Override
  public int getOpacity() {
    return PixelFormat.OPAQUE;
  }

  @Override
  public void setAlpha(int alpha) {
    throw new IllegalStateException();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    throw new IllegalStateException();
  }

  public void startTransition(long duration) {
    startTransition(duration, null);
  }

  /**
   * Nothing is invalidated here, so the animation begins at the next draw; a new call restarts
   * from startColor, not from the current color.
   */
  public void startTransition(long duration, Runnable runOnComplete) {
    startTimeMs = SystemClock.uptimeMillis();
    durationMs = duration;
    if (runOnComplete != null) {
      // Held weakly: if the caller keeps no other reference, the runnable may be collected, and
      // then nothing runs on completion.
      completedRunnableRef = new WeakReference<Runnable>(runOnComplete);
    } else {
      completedRunnableRef = null;
    }
  }
}
