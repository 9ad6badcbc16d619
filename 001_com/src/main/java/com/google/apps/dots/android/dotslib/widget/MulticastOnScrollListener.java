/*
 * Fans each scroll event out to all registered listeners. The listeners are held in a hash set, so
 * adding one twice registers it once and the call order among them is unspecified. add, remove and
 * clear return this, so calls can be chained.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Enables "Multicast" behavior for OnScrollListeners.
 *
 */
public class MulticastOnScrollListener implements OnScrollListener {
  private final Set<OnScrollListener> listeners = Sets.newHashSet();

  public MulticastOnScrollListener add(OnScrollListener listener) {
    listeners.add(listener);
    return this;
  }

  public MulticastOnScrollListener clear() {
    listeners.clear();
    return this;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    for (OnScrollListener listener : listeners) {
      listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    for (OnScrollListener listener : listeners) {
      listener.onScrollStateChanged(view, scrollState);
    }
  }

  public MulticastOnScrollListener remove(OnScrollListener listener) {
    listeners.remove(listener);
    return this;
  }

}
