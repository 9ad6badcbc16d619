package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

import com.google.apps.dots.android.dotslib.util.RectUtil;

/**
 * Holds display information about a view. Used to safely copy display parameters between threads.
 */
class DisplayParams {
  /**
   * Guards the public display fields below. The temp fields are used only by update, outside the
   * lock.
   */
  public final Object lock = new Object();
  // All following fields are protected by lock:
  public boolean dirty;
  public boolean visible;
  public boolean destroyed;
  public final Matrix globalTransform;
  public final RectF contentArea;
  public final RectF visibleArea;
  public float swipeDistance;

  private final Rect tempRect;
  private final Matrix tempMatrix;

  DisplayParams() {
    globalTransform = new Matrix();
    contentArea = new RectF();
    visibleArea = new RectF();

    tempRect = new Rect();
    tempMatrix = new Matrix();
  }

  /**
   * Copies all display parameters to given instance and clears the dirty flag.
   */
  public void copyAndClean(DisplayParams other) {
    // Clearing dirty and copying happen under one lock hold, so the copy never mixes values from
    // two updates.
    synchronized (lock) {
      dirty = false;
      other.globalTransform.set(globalTransform);
      other.contentArea.set(contentArea);
      other.visibleArea.set(visibleArea);
      other.swipeDistance = swipeDistance;
      other.visible = visible;
      other.destroyed = destroyed;
    }
  }

  /**
   * Updates from the given widget. Must be called on the view's handler thread.
   */
  public void update(LazyImageView widget) {
    // The transform and the visible rect are computed into temp fields outside the lock, so the
    // lock is held only while values are copied in.
    NativeWidgetHelper.getGlobalTransform(widget, tempMatrix);
    float newSwipeDistance = widget.nativeWidgetHelper.getSwipeDistanceToScreen(tempMatrix);

    ViewParent parent = widget.getParent();
    widget.getContentArea().roundOut(tempRect);
    // tempRect starts as the content area rounded outward to whole pixels. getChildVisibleRect
    // clips it in place, and a missing parent counts as not visible.
    boolean hasVisibleRect = parent != null && parent.getChildVisibleRect(widget, tempRect, null);

    synchronized (lock) {
      dirty = true;
      visible = widget.getVisibility() == View.VISIBLE;
      destroyed = widget.isDestroyed();
      globalTransform.set(tempMatrix);
      contentArea.set(widget.getContentArea());
      swipeDistance = newSwipeDistance;

      if (hasVisibleRect) {
        // tempMatrix is reused for the inverse transform, which maps the visible rect back into
        // the widget's own coordinates before it is clipped to the content area.
        globalTransform.invert(tempMatrix);
        visibleArea.set(tempRect);
        tempMatrix.mapRect(visibleArea);
        RectUtil.intersectWith(visibleArea, contentArea);
      } else {
        // A detached or fully clipped widget gets an empty area rather than keeping the previous
        // one.
        visibleArea.setEmpty();
      }
    }
  }
}
