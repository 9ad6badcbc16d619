/*
 * A WebView that records whether the last horizontal scroll was clamped at an edge. Callers read
 * that record through getLastOverScroll(), which also clears it. canScrollHorizontally computes
 * the answer itself below API 14. Below API 9 the edge is detected from touch moves instead of
 * onOverScrolled.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that records whether its last horizontal scroll ran into an edge.
 */
public class NoHorizontalScrollWebView extends WebView {
  private boolean lastOverScroll;
  private float lastTouchX;

  public NoHorizontalScrollWebView(Context context) {
    super(context);
  }

  public NoHorizontalScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NoHorizontalScrollWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Below API 14 the answer comes from scroll metrics. For example, with a range of 1000 and an
   * extent of 400 the usable range is 600, so at x = 599 scrolling right reports false and
   * scrolling left reports true.
   */
  @SuppressLint("NewApi")
  @Override
  public boolean canScrollHorizontally(int direction) {
    if (Build.VERSION.SDK_INT >= 14) {
      return super.canScrollHorizontally(direction);
    } else {
      int x = computeHorizontalScrollOffset();
      int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
      if (range == 0) {
        return false;
      }
      if (direction < 0) {
        return x > 0;
      }
      return x < range - 1;
    }
  }

  /**
   * A one-shot read: returns the flag and resets it, so a second call returns false until the next
   * overscroll.
   */
  public boolean getLastOverScroll() {
    boolean lastOverScroll = this.lastOverScroll;
    this.lastOverScroll = false;
    return lastOverScroll;
  }

  /**
   * Stores whether the horizontal scroll was clamped at an edge, then applies the scroll position.
   */
  @Override
  protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    lastOverScroll = clampedX;
    scrollTo(scrollX, scrollY);
  }

  // Older platforms have no onOverScrolled(), so detect edge hits from the touch movement.
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only moves the superclass did not consume are checked. A rightward finger move (deltaX < 0)
    // at the left edge, or a leftward move at the right edge, counts as overscroll, with 1 px of
    // slack. lastTouchX is updated on every event, so deltaX is measured from the previous event.
    boolean retValue = super.onTouchEvent(event);
    if (Build.VERSION.SDK_INT < 9) {
      final float x = event.getX();
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        final float deltaX = lastTouchX - x;
        if (!retValue) {
          int w = computeHorizontalScrollExtent();
          int x2 = computeHorizontalScrollOffset();
          int range = computeHorizontalScrollRange();
          lastOverScroll = (deltaX < 0 && x2 <= 1) ||
              (deltaX > 0 && x2 + w >= range - 1);
        }
      }
      lastTouchX = x;
    }
    return retValue;
  }

}
