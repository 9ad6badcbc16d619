package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.util.DotsMathUtil;

/**
 * A ViewGroup whose content the user drags along one axis, between scroll limits. A fling carries
 * on up to the limits. Subclasses decide where the scroll rests in
 * {@link #onScrollFinished(int)}, called when a drag or its fling ends.
 */
public abstract class ScrollableViewGroup extends ViewGroup {
  private final Scroller scroller;
  private final int touchSlop;
  private final int edgeSlop;
  private final int minimumFlingVelocity;
  private final int maximumFlingVelocity;
  private VelocityTracker velocityTracker;
  private boolean scrollEnabled;
  private boolean vertical;
  private int minScroll;
  private int maxScroll;
  private float downPosition;
  private float lastPosition;
  private boolean isBeingDragged;
  private boolean isFlinging;
  private boolean downAtLeftEdge;

  /**
   * Set by a subclass that takes a drag through onInterceptLeftEdgeDrag. Such a drag scrolls even
   * while scrolling is disabled.
   */
  protected boolean processingLeftEdgeDrag;

  public ScrollableViewGroup(Context context) {
    this(context, null);
  }

  public ScrollableViewGroup(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScrollableViewGroup(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    scroller = new Scroller(context);
    ViewConfiguration configuration = ViewConfiguration.get(context);
    touchSlop = configuration.getScaledTouchSlop();
    edgeSlop = configuration.getScaledEdgeSlop();
    minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
  }

  private float getPosition(MotionEvent event) {
    return vertical ? event.getY() : event.getX();
  }

  private void trackVelocity(MotionEvent event) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      velocityTracker.clear();
    }
    velocityTracker.addMovement(event);
  }

  /**
   * Ends a drag: a fast release flings toward the limits and reports the resting point when the
   * fling stops; a slow one reports it at once.
   */
  private void endDrag(boolean allowFling) {
    isBeingDragged = false;
    int velocity = 0;
    if (velocityTracker != null) {
      velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
      velocity = (int) (vertical ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity());
      velocityTracker.recycle();
      velocityTracker = null;
    }
    if (allowFling && Math.abs(velocity) > minimumFlingVelocity) {
      isFlinging = true;
      // Content follows the finger, so the scroll moves against the velocity.
      if (vertical) {
        scroller.fling(0, getScroll(), 0, -velocity, 0, 0, minScroll, maxScroll);
      } else {
        scroller.fling(getScroll(), 0, -velocity, 0, minScroll, maxScroll, 0, 0);
      }
      invalidate();
    } else {
      onScrollFinished(getScroll());
    }
  }

  @Override
  public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      scrollTo(vertical ? scroller.getCurrY() : scroller.getCurrX());
      invalidate();
    } else if (isFlinging) {
      isFlinging = false;
      onScrollFinished(getScroll());
    }
  }

  /**
   * The scroll along this view's axis.
   */
  public int getScroll() {
    return vertical ? getScrollY() : getScrollX();
  }

  /**
   * Returns true once a drag that went down within the edge slop of the left edge has moved right
   * past the touch slop. Taps at the edge are left to the children.
   */
  protected boolean onInterceptLeftEdgeDrag(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downAtLeftEdge = event.getX() < edgeSlop;
        downPosition = event.getX();
        return false;
      case MotionEvent.ACTION_MOVE:
        return downAtLeftEdge && event.getX() - downPosition > touchSlop;
      default:
        downAtLeftEdge = false;
        return false;
    }
  }

  /**
   * Takes the gesture from the children once it moves past the touch slop along the axis, and at
   * once when it lands on a moving scroll. Nothing is taken while scrolling is disabled.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (!scrollEnabled) {
      return false;
    }
    trackVelocity(event);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downPosition = getPosition(event);
        lastPosition = downPosition;
        isBeingDragged = !scroller.isFinished();
        scroller.forceFinished(true);
        isFlinging = false;
        break;
      case MotionEvent.ACTION_MOVE:
        if (!isBeingDragged && Math.abs(getPosition(event) - downPosition) > touchSlop) {
          isBeingDragged = true;
          lastPosition = getPosition(event);
        }
        break;
      default:
        isBeingDragged = false;
        break;
    }
    return isBeingDragged;
  }

  /**
   * Called when a drag ends, after its fling if any, with the scroll where it stopped.
   */
  protected abstract void onScrollFinished(int scroll);

  /**
   * Drags the scroll with the finger. A release that never left the touch slop is a click.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!scrollEnabled && !processingLeftEdgeDrag) {
      return false;
    }
    trackVelocity(event);
    float position = getPosition(event);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        scroller.forceFinished(true);
        isFlinging = false;
        downPosition = position;
        lastPosition = position;
        break;
      case MotionEvent.ACTION_MOVE:
        if (!isBeingDragged && Math.abs(position - downPosition) > touchSlop) {
          isBeingDragged = true;
        }
        if (isBeingDragged) {
          scrollTo(getScroll() + Math.round(lastPosition - position));
          lastPosition = position;
        }
        break;
      case MotionEvent.ACTION_UP:
        if (isBeingDragged) {
          endDrag(true);
        } else {
          performClick();
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        if (isBeingDragged) {
          endDrag(false);
        }
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Scrolls along the axis, kept within the limits.
   */
  public void scrollTo(int scroll) {
    scroll = DotsMathUtil.clamp(scroll, minScroll, maxScroll);
    if (vertical) {
      scrollTo(getScrollX(), scroll);
    } else {
      scrollTo(scroll, getScrollY());
    }
  }

  public void setScrollEnabled(boolean scrollEnabled) {
    this.scrollEnabled = scrollEnabled;
  }

  public void setScrollLimits(int minScroll, int maxScroll) {
    this.minScroll = minScroll;
    this.maxScroll = maxScroll;
  }

  public void setVertical(boolean vertical) {
    this.vertical = vertical;
  }

  /**
   * Animates the scroll to the given point; the scroll does not report onScrollFinished.
   */
  public void smoothScrollTo(int scroll) {
    scroller.forceFinished(true);
    isFlinging = false;
    int start = getScroll();
    if (vertical) {
      scroller.startScroll(0, start, 0, scroll - start);
    } else {
      scroller.startScroll(start, 0, scroll - start, 0);
    }
    invalidate();
  }

  /**
   * Starts a drag from the given event, as when a subclass takes the gesture itself.
   */
  protected void updatePosition(MotionEvent event) {
    lastPosition = getPosition(event);
    isBeingDragged = true;
  }
}
