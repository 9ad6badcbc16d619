/*
 * Tracks one touch stroke so gesture code can read its per-event and total deltas, whether it
 * passed the touch slop, and its fling direction. Each event should go to onStartTouchEvent first,
 * which feeds the velocity tracker and records the start point on ACTION_DOWN. The query methods
 * can then be called. onEndTouchEvent should come last, because it moves the last point on
 * ACTION_MOVE and clears everything on ACTION_UP or ACTION_CANCEL.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * It is sometimes useful to reason about strokes represented by motion events. For example, a
 * gesture decoding algorithm makes use of information such as:
 *
 *   - The total horizontal delta in the stroke;
 *   - The total vertical delta in the stroke;
 *   - The velocity of the last stroke.
 */
public class MotionHelper {
  /**
   * In density-independent pixels per second; init scales it, so a density of 2 gives a snap
   * velocity of 1000 px/s.
   */
  private static final int UNSCALED_SNAP_VELOCITY = 500;

  private final Context appContext;
  private float touchSlop;
  private float snapVelocity;
  /**
   * Obtained lazily by onStartTouchEvent and recycled by onEndTouchEvent at the end of a stroke;
   * null between strokes.
   */
  private VelocityTracker velocityTracker = null;
  private int maximumFlingVelocity;

  public static enum FlingDirection {
    NONE, LEFT, RIGHT, UP, DOWN,
  }

  private float startMotionX = 0; // The initial X,Y coordinates of the motion capture.
  private float startMotionY = 0;
  private float lastMotionX = 0; // The X,Y coordinates from the last motion capture.
  private float lastMotionY = 0;

  public MotionHelper(Context context) {
    appContext = context.getApplicationContext();
    init();
  }

  private void init() {
    ViewConfiguration configuration = ViewConfiguration.get(appContext);
    touchSlop = configuration.getScaledTouchSlop();
    maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    final float density = appContext.getResources().getDisplayMetrics().density;
    snapVelocity = UNSCALED_SNAP_VELOCITY * density;
  }

  /**
   * Distance since the last ACTION_MOVE passed to onEndTouchEvent, or since the down point before
   * any move.
   */
  public float getDeltaX(MotionEvent event) {
    return event.getX() - lastMotionX;
  }

  public float getDeltaY(MotionEvent event) {
    return event.getY() - lastMotionY;
  }

  /**
   * The distance is truncated to int before comparing, so 8.9 px with a slop of 8 does not count
   * as a scroll.
   */
  public boolean getDidScrollX(MotionEvent event) {
    return (int) Math.abs(event.getX() - startMotionX) > touchSlop;
  }

  public boolean getDidScrollY(MotionEvent event) {
    return (int) Math.abs(event.getY() - startMotionY) > touchSlop;
  }

  /**
   * Must be called before onEndTouchEvent handles ACTION_UP, since that recycles the tracker and
   * this would then return NONE.
   */
  public FlingDirection getFlingDirection() {
    FlingDirection direction = FlingDirection.NONE;
    if (velocityTracker != null) {
      // Units of 1000 give pixels per second, capped at the scaled maximum fling velocity.
      velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
      final float xVelocity = velocityTracker.getXVelocity();
      final float yVelocity = velocityTracker.getYVelocity();
      // Vertical wins only when strictly faster, so equal speeds are judged on the horizontal
      // axis; either axis must exceed snapVelocity, or the result is NONE.
      if (Math.abs(yVelocity) > Math.abs(xVelocity)) {
        if (yVelocity > snapVelocity) {
          direction = FlingDirection.DOWN;
        } else if (yVelocity < -snapVelocity) {
          direction = FlingDirection.UP;
        }
      } else {
        if (xVelocity > snapVelocity) {
          direction = FlingDirection.RIGHT;
        } else if (xVelocity < -snapVelocity) {
          direction = FlingDirection.LEFT;
        }
      }
    }
    return direction;
  }

  public float getTotalDeltaX(MotionEvent event) {
    return event.getX() - startMotionX;
  }

  public float getTotalDeltaY(MotionEvent event) {
    return event.getY() - startMotionY;
  }

  public float getTouchSlop() {
    return touchSlop;
  }

  public void onEndTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (velocityTracker != null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }

        lastMotionX = 0;
        lastMotionY = 0;
        startMotionX = 0;
        startMotionY = 0;
        break;
      case MotionEvent.ACTION_MOVE:
        lastMotionX = event.getX();
        lastMotionY = event.getY();
        break;
    }
  }

  public void onStartTouchEvent(MotionEvent event) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(event);

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        startMotionX = event.getX();
        startMotionY = event.getY();
        lastMotionX = startMotionX;
        lastMotionY = startMotionY;
        break;
    }
  }
}
