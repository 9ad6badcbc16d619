/*
 * Shows its first child turned by a multiple of 90 degrees. It measures and lays out the child
 * with width and height swapped for 90 and 270. It draws through a canvas that is translated and
 * then rotated by minus the orientation. Touch events are mapped back through the inverse
 * transform before they reach the child. setOrientation keeps the angle in [0, 360) and requests a
 * new layout only when the angle changes.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.apps.dots.android.dotslib.util.MotionEventUtil;

/**
 * A ViewGroup to do the rotation.
 */
public class RotateLayout extends ViewGroup {
  
  /**
   * Degrees, kept in [0, 360) by setOrientation; the draw and touch translations are defined only
   * for 0, 90, 180 and 270.
   */
  private int orientation;
  /**
   * Reused for every touch event and fully reset by setTranslate each time.
   */
  private final Matrix matrix = new Matrix();

  public RotateLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.ViewGroup#dispatchDraw(android.graphics.Canvas)
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {
    canvas.save();

    int w = getWidth();
    int h = getHeight();

    switch (orientation) {
      case 0:
        canvas.translate(0, 0);
        break;
      case 90:
        canvas.translate(0, h);
        break;
      case 180:
        canvas.translate(w, h);
        break;
      case 270:
        canvas.translate(w, 0);
        break;
    }
    // At 90, translate (0, h) then rotate -90 maps child point (x, y) to screen (y, h - x), so the
    // h-wide child fills the parent vertically.
    canvas.rotate(-orientation, 0, 0);
    super.dispatchDraw(canvas);

    canvas.restore();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    int w = getWidth();
    int h = getHeight();
    switch (orientation) {
      case 0:
        matrix.setTranslate(0, 0);
        break;
      case 90:
        matrix.setTranslate(0, -h);
        break;
      case 180:
        matrix.setTranslate(-w, -h);
        break;
      case 270:
        matrix.setTranslate(-w, 0);
        break;
    }
    // Inverse of the draw transform: at 90, screen (sx, sy) becomes (sx, sy - h) and then, after
    // rotating, child (h - sy, sx).
    matrix.postRotate(orientation);
    ev = MotionEventUtil.transform(ev, matrix);
    boolean ret = super.dispatchTouchEvent(ev);
    // The event recycled here is the one returned by transform, because ev was reassigned.
    ev.recycle();
    return ret;
  }
  

  /**
   * @return the orientation in degrees
   */
  public int getOrientation() {
    return orientation;
  }
  
  /* (non-Javadoc)
   * @see android.view.ViewGroup#invalidateChildInParent(int[], android.graphics.Rect)
   */
  @Override
  public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
    // The child reports dirty areas in its unrotated coordinates, which do not match the screen,
    // so the whole view is invalidated.
    dirty.set(0, 0, getWidth(), getHeight());
    return super.invalidateChildInParent(location, dirty);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see android.view.View#onLayout(boolean, int, int, int, int)
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      int width = r - l;
      int height = b - t;
      // For 90 or 270 the child gets swapped bounds; for example, a 400x800 parent lays out an
      // 800x400 child.
      if (orientation % 180 == 0) {
        child.layout(0, 0, width, height);
      } else {
        child.layout(0, 0, height, width);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = 0;
    int height = 0;
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      int measuredHeight;
      int measuredWidth;
      if (orientation % 180 == 0) {
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
        measuredWidth = child.getMeasuredWidth();
        measuredHeight = child.getMeasuredHeight();
      } else {
        // The specs are swapped so that the child is measured as if upright, and its result is
        // swapped back. With no child the size is 0x0.
        measureChild(child, heightMeasureSpec, widthMeasureSpec);
        measuredWidth = child.getMeasuredHeight();
        measuredHeight = child.getMeasuredWidth();
      }
      width = measuredWidth;
      height = measuredHeight;
    }

    setMeasuredDimension(width, height);
  }

  /**
   * Sets the orientation in degreees.
   */
  public void setOrientation(int degree) {
    // Java's % keeps the sign, so -90 stays -90 here and becomes 270 below; 450 becomes 90.
    degree %= 360;
    if (degree < 0) {
      degree += 360;
    }

    if (orientation != degree) {
      orientation = degree;
      requestLayout();
    }
  }
}
