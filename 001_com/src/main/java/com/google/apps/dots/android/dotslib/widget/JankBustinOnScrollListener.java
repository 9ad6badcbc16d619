package com.google.apps.dots.android.dotslib.widget;

import android.widget.AbsListView;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * An on scroll listener that temporarily pauses the asynchronous task queues while scrolling.
 */
public class JankBustinOnScrollListener extends StateTrackingOnScrollListener {
  private static final Logd LOGD = Logd.get(JankBustinOnScrollListener.class);

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // onScroll fires on every scroll update, so the queues are paused again on each callback while
    // a scroll is in progress.
    if (isScrolling()) {
      LOGD.v("Bustin the jank!");
      DotsAsyncTask.pauseQueuesTemporarily();
    }
  }
}
