package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.apps.dots.android.dotslib.util.MatrixUtil;
import com.google.apps.dots.android.dotslib.util.RectUtil;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.EventSupport;

/**
 * Provides common NativeWidget functionality that can be shared by either base classes or
 * delegate objects.
 */
class NativeWidgetHelper {

  private final View view;
  private final ViewGroup viewGroup;
  private final RectF contentArea = new RectF();
  private final RectF screenRect = new RectF();

  public NativeWidgetHelper(View view) {
    this.view = view;
    // Null for leaf views; the child-walking methods then do nothing or report complete.
    viewGroup = (view instanceof ViewGroup) ? (ViewGroup) view : null;

    Resources res = view.getContext().getResources();
    DisplayMetrics metrics = res.getDisplayMetrics();
    // Captured once, so later display-metric changes such as rotation are not reflected.
    screenRect.set(0, 0, metrics.widthPixels, metrics.heightPixels);
  }

  /**
   * Shared by all instances along with tempRectF; calls that use them must not overlap.
   */
  private static Matrix tempMatrix = new Matrix();

  /**
   * Accumulates the view-to-window transform, posting each level's offset innermost first.
   * NativeWidgetParent parents apply their own layout mapping, and the walk stops at the first
   * parent that is not a View.
   */
  public static void getGlobalTransform(View view, Matrix outMatrix) {
    outMatrix.reset();

    View currentView = view;
    while (true) {
      outMatrix.postTranslate(currentView.getLeft(), currentView.getTop());
      ViewParent parent = currentView.getParent();
      if (parent != null) {
        if (parent instanceof NativeWidgetParent) {
          ((NativeWidgetParent) parent).applyLayoutToViewCoordsTransform(outMatrix);
        } else {
          outMatrix.postTranslate(-currentView.getScrollX(), -currentView.getScrollY());
        }
      }
      if (parent instanceof View) {
        currentView = (View) parent;
      } else {
        break;
      }
    }
  }

  public static float getTransformScale(View view) {
    getGlobalTransform(view, tempMatrix);
    return MatrixUtil.getMatrixScale(tempMatrix);
  }

  /**
   * Measures the distance between a pair of intervals, or 0 if the intervals touch or overlap.
   */
  private static float intervalMargin(float a1, float a2, float b1, float b2) {
    // [0,100] and [150,200] give 50; overlapping intervals give 0.
    return Math.max(Math.max(b1 - a2, a1 - b2), 0);
  }

  public final void applyDefaultLayoutToViewCoordsTransform(Matrix mat) {
    // Only the view's own scroll needs to be undone here.
    mat.postTranslate(-view.getScrollX(), -view.getScrollY());
  }

  public final RectF getContentArea() {
    return contentArea;
  }

  private static RectF tempRectF = new RectF();

  /**
   * The distance required to swipe the element to intersect the opposing side of the screen,
   * expressed as a fraction of the screen width or height. Elements that already intersect
   * the screen in both directions have a swipe distance of 0.
   */
  public float getSwipeDistanceToScreen() {
    getGlobalTransform(view, tempMatrix);
    return getSwipeDistanceToScreen(tempMatrix);
  }

  /**
   * NOTE: Caller is responsible for setting up the transform first. For efficiency,
   * the transform is provided explicitly in case it is already known.
   */
  public float getSwipeDistanceToScreen(Matrix transform) {
    tempRectF.set(contentArea);
    transform.mapRect(tempRectF);

    float xDist = intervalMargin(0, screenRect.width(), tempRectF.left, tempRectF.right);
    float yDist = intervalMargin(0, screenRect.height(), tempRectF.top, tempRectF.bottom);

    // Per-axis gaps are summed as screen fractions: 500 px right of a 1000 px wide screen gives
    // 0.5.
    return xDist / screenRect.width() + yDist / screenRect.height();
  }

  public float getVisibleFraction(boolean useClipChildRect) {
    // Map the content area into global coordinates to get its total area.
    RectF contentRect = tempRectF;
    Matrix globalTransform = tempMatrix;
    getGlobalTransform(view, globalTransform);

    contentRect.set(contentArea);
    globalTransform.mapRect(contentRect);
    float totalArea = RectUtil.areaOf(contentRect);
    // Also catches NaN and empty areas, which avoids dividing by zero.
    if (!(totalArea > 0)) {
      return 0;
    }

    if (useClipChildRect) {
      Rect visibleBounds = new Rect();
      // Without a parent the bounds stay empty, giving a fraction of 0.
      ViewParent parent = view.getParent();
      if (parent != null) {
        // Rounds outward so the integer rectangle covers the whole content area.
        contentArea.roundOut(visibleBounds);
        if (!parent.getChildVisibleRect(view, visibleBounds, null)) {
          visibleBounds.setEmpty();
        }
      }
      contentRect.set(visibleBounds);
    } else {
      RectUtil.intersectWith(contentRect, screenRect);
    }
    return RectUtil.areaOf(contentRect) / totalArea;
  }

  public final boolean isLoadComplete() {
    if (null != viewGroup) {
      // Only NativeWidget children are consulted; an empty group or other kinds of children count
      // as loaded.
      for (int i = 0; i < viewGroup.getChildCount(); ++i) {
        View child = viewGroup.getChildAt(i);
        if (child instanceof NativeWidget) {
          if (!((NativeWidget) child).isLoadComplete()) {
            return false;
          }
        }
      }
    }
    return true;
  }

  public boolean isVisible() {
    return WidgetUtil.isVisible(view);
  }

  public void notify(String event, Object... args) {
    if (null == viewGroup) {
      return;
    }
    // Only direct children receive the event.
    for (int i = 0; i < viewGroup.getChildCount(); ++i) {
      View child = viewGroup.getChildAt(i);
      if (child instanceof EventSupport) {
        ((EventSupport) child).notify(event, args);
      }
    }
  }

  public final void onLoadComplete() {
    ViewParent parent = view.getParent();
    // Dropped when the parent is not a NativeWidgetParent.
    if (parent instanceof NativeWidgetParent) {
      ((NativeWidgetParent) parent).onLoadComplete();
    }
  }

  public final void onTransformChanged() {
    if (null != viewGroup) {
      // Forwards one level only, to direct NativeWidget children.
      for (int i = 0; i < viewGroup.getChildCount(); ++i) {
        View child = viewGroup.getChildAt(i);
        if (child instanceof NativeWidget) {
          ((NativeWidget) child).onTransformChanged();
        }
      }
    }
  }

  public final void onUnhandledClick() {
    ViewParent parent = view.getParent();
    if (parent instanceof NativeWidgetParent) {
      ((NativeWidgetParent) parent).onUnhandledClick();
    }
  }

  public final void onZoomAttempt() {
    ViewParent parent = view.getParent();
    if (parent instanceof NativeWidgetParent) {
      ((NativeWidgetParent) parent).onZoomAttempt();
    }
  }

  public final void setContentArea(float left, float top, float right, float bottom) {
    contentArea.set(left, top, right, bottom);
  }
}
