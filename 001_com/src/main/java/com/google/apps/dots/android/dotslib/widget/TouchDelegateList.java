package com.google.apps.dots.android.dotslib.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * TouchDelegateList
 * For supporting multiple touch delegates in a single view. onTouchEvent is sent
 * to the delegates in the order that they were added, until one of them handles it.
 */
public class TouchDelegateList extends TouchDelegate {

  /**
   * Dispatch follows insertion order, so an earlier delegate wins where bounds overlap.
   */
  private List<TouchDelegate> delegates = Lists.newArrayList();

  public TouchDelegateList(View view) {
    // The bounds are empty; they are never used, since this onTouchEvent is overridden.
    super(new Rect(0, 0, 0, 0), view);
  }

  /**
   * Add a touch delegate.
   */
  public void add(Rect bounds, View view) {
    // Each entry keeps its own bounds and target view.
    delegates.add(new TouchDelegate(bounds, view));
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    for (TouchDelegate delegate : delegates) {
      // Stop at the first delegate that handles the event.
      if (delegate.onTouchEvent(event)) {
        return true;
      }
    }
    // Also returned when no delegates were added.
    return false;
  }
}
