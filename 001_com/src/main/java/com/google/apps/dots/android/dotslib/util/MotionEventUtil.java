package com.google.apps.dots.android.dotslib.util;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.os.Build;
import android.view.MotionEvent;

/**
 * Utility methods relating to {@link MotionEvent}s.
 */
public final class MotionEventUtil {

  /**
   * Either branch returns a new pooled event that the caller must recycle, and the input event is
   * left as it is.
   */
  public static MotionEvent transform(MotionEvent event, Matrix matrix) {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? transform11(event, matrix)
        : transform8(event, matrix);
  }

  /**
   * Transforms event using {@code matrix}. The returned {@link MotionEvent} is obtained from the
   * pool and should be recycled by the caller.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static MotionEvent transform11(MotionEvent event, Matrix matrix) {
    MotionEvent transformed = MotionEvent.obtain(event);
    transformed.transform(matrix);
    return transformed;
  }

  /**
   * Translates event by the displacement {@code matrix} applies to the touch centroid. The
   * returned {@link MotionEvent} is obtained from the pool and should be recycled by the caller.
   * <p>
   * This provides a very limited subset of {@link #transform(MotionEvent, android.graphics.Matrix)}
   * , intended only to support usage on pre-honeycomb devices.
   */
  private static MotionEvent transform8(MotionEvent event, Matrix matrix) {
    int pointerCount = event.getPointerCount();
    float[] centerPoint = new float[2];
    float[] transformPoint = new float[2];
    // Find centroid of touch and translate the point of contact by matrix.
    for (int i = 0; i < pointerCount; i++) {
      centerPoint[0] += event.getX(i);
      centerPoint[1] += event.getY(i);
    }
    centerPoint[0] /= pointerCount;
    centerPoint[1] /= pointerCount;
    // Only the centroid's displacement is applied. With pointers averaging (10, 20) and a matrix
    // that maps that to (15, 20), every pointer moves by (5, 0), and any scaling or rotation
    // between pointers is lost.
    matrix.mapPoints(transformPoint, centerPoint);
    MotionEvent transformEvent = MotionEvent.obtain(event);
    transformEvent.offsetLocation(transformPoint[0] - centerPoint[0],
        transformPoint[1] - centerPoint[1]);
    return transformEvent;
  }
}
