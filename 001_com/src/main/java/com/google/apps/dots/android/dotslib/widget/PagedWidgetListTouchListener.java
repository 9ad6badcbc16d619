/*
 * Turns touches into chrome bar actions on the DotsActivity. A tap toggles the chrome's
 * visibility, and a gesture that scrolled on either axis hides the chrome bar. MotionHelper tracks
 * movement between the down and up events.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.view.MotionEvent;

import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.util.MotionHelper;

/**
 * Toggles the activity's chrome on taps and hides it after scrolls.
 */
public class PagedWidgetListTouchListener {

  private final DotsActivity activity;
  private final MotionHelper motionHelper;

  public PagedWidgetListTouchListener(DotsActivity activity) {
    this.activity = activity;
    motionHelper = new MotionHelper(activity);
  }

  /**
   * motionHelper's start and end calls bracket every event, so the scroll checks see the current
   * gesture. DOWN and UP return true. Other actions return false. Actions are compared without
   * masking, so pointer actions that carry index bits fall through.
   */
  public boolean onTouchEvent(MotionEvent event) {
    boolean retValue = false;
    motionHelper.onStartTouchEvent(event);
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        retValue = true;
        break;
      case MotionEvent.ACTION_UP:
        if (motionHelper.getDidScrollX(event) || motionHelper.getDidScrollY(event)) {
          activity.hideChromeBar();
        } else {
          activity.toggleChromeVisibility();
        }
        retValue = true;
        break;
    }
    motionHelper.onEndTouchEvent(event);

    return retValue;
  }

}
