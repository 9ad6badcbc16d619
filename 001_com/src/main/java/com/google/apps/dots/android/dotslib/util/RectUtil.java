package com.google.apps.dots.android.dotslib.util;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Utility methods related to rectangles, like how much area they occupy and whether they contain
 * other rectangles.
 */
public class RectUtil {

  /**
   * Computes the area occupied by a {@link RectF} which is the product of its width and height.
   */
  public static float areaOf(RectF rect) {
    return rect.width() * rect.height();
  }

  /**
   * Returns whether or not {@code largeRect} contains {@code smallRect}, even when {@code
   * smallRect} is empty.
   * <p>
   * This is necessary because {@link RectF#contains(RectF)} returns false if {@code smallRect} is
   * empty.
   */
  public static boolean contains(RectF largeRect, RectF smallRect) {
    // An empty smallRect counts as contained even if its coordinates lie outside largeRect.
    return smallRect.isEmpty() || largeRect.contains(smallRect);
  }

  /**
   * Integer division truncates toward zero, e.g. -3 / 2 = -1. A divisor of 0 throws
   * ArithmeticException.
   */
  public static void divide(Rect rect, int divisor) {
    rect.left /= divisor;
    rect.top /= divisor;
    rect.right /= divisor;
    rect.bottom /= divisor;
  }

  /**
   * Sets {@code a} to be the intersection of {@code a} and {@code b}, unless {@code b} is
   * empty, in which case {@code a} is also empty.
   * <p>
   * This is necessary because {@link RectF#intersect(RectF)} has no effect if {@code b} is empty.
   */
  public static void intersectWith(RectF a, RectF b) {
    // intersect() returns false and leaves a unchanged when there is no overlap, so a must be
    // emptied explicitly.
    if (b.isEmpty() || !a.intersect(b)) {
      a.setEmpty();
    }
  }

  /**
   * Returns whether or not a {@link RectF} occupies zero area. Note that RectF{0, 0, 0, 1} occupies
   * zero area while RectF{0, 0, 1, 1} does not.
   */
  public static boolean isEmpty(RectF rect) {
    // An inverted rect, e.g. width -1 and height 1, has area -1 and is not empty here, unlike
    // RectF.isEmpty().
    return areaOf(rect) == 0;
  }

  /**
   * Rounds all fields of a {@link RectF}.
   */
  public static void round(RectF rect) {
    // Math.round rounds half up, so -0.5 becomes 0 and 0.5 becomes 1.
    rect.left = Math.round(rect.left);
    rect.top = Math.round(rect.top);
    rect.right = Math.round(rect.right);
    rect.bottom = Math.round(rect.bottom);
  }

  /**
   * Scales all the fields of a {@link RectF}.
   */
  public static void scale(RectF rect, float factor) {
    rect.left *= factor;
    rect.top *= factor;
    rect.right *= factor;
    rect.bottom *= factor;
  }
}
