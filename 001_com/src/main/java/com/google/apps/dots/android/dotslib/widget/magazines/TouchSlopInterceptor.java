package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells whether a touch stream has left the touch slop around its ACTION_DOWN, which marks it as a
 * drag rather than a tap. While a child asks its parents not to intercept, no event counts as
 * outside, so the drag stays with that child.
 */
public class TouchSlopInterceptor {
  private final int touchSlop;
  private float downX;
  private float downY;
  private boolean interceptable = true;

  public TouchSlopInterceptor(Context context) {
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  /**
   * Feed every event of the stream, before it is dispatched. ACTION_DOWN starts a new stream and
   * makes it interceptable again.
   */
  public boolean isNextEventOutsideSlop(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      downX = event.getX();
      downY = event.getY();
      interceptable = true;
      return false;
    }
    return interceptable
        && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop);
  }

  public void setInterceptable(boolean interceptable) {
    this.interceptable = interceptable;
  }
}
