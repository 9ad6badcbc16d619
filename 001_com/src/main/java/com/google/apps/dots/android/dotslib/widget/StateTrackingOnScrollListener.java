package com.google.apps.dots.android.dotslib.widget;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * This class is a useful OnScrollListener to embed within a listener that needs to know whether
 * the view is currently scrolling.
 */
public abstract class StateTrackingOnScrollListener implements OnScrollListener {
  /**
   * Starts idle, so isScrolling() is false before the first state callback.
   */
  private int scrollState = SCROLL_STATE_IDLE;

  @Override
  public abstract void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount);

  /**
   * @return true if the view is currently scrolling.
   */
  public boolean isScrolling() {
    return scrollState != SCROLL_STATE_IDLE;
  }

  public int getScrollState() {
    return scrollState;
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Subclasses that override this must call super, or isScrolling() goes stale.
    this.scrollState = scrollState;
  }

}
