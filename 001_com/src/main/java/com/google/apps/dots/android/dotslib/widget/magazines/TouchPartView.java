package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.common.math.IntMath;

/**
 * A part that turns touches on it into input events for its part id: down, up, cancel, taps and
 * swipes. With ticks it also works as a dial: dragging across the part steps a tick position,
 * numTicks steps per part width or height, and each step is sent as an on_move event.
 */
public class TouchPartView extends FramePartView {
  private final String partId;
  private final int numTicksHorizontal;
  private final int numTicksVertical;
  private final boolean allowFling;
  private final boolean wrapAround;
  private final GestureDetector gestureDetector;
  private final Scroller scroller;

  /**
   * The dial position in pixels of drag. The tick is this divided by the tick size.
   */
  private float tickPositionX;
  private float tickPositionY;
  private float downTickPositionX;
  private float downTickPositionY;
  private float downX;
  private float downY;
  private int tickX;
  private int tickY;

  public TouchPartView(Context context, NativeBodyContext nbContext, String partId,
      int numTicksHorizontal, int numTicksVertical, boolean allowFling, boolean wrapAround) {
    super(context, nbContext);
    this.partId = partId;
    this.numTicksHorizontal = numTicksHorizontal;
    this.numTicksVertical = numTicksVertical;
    this.allowFling = allowFling;
    this.wrapAround = wrapAround;
    scroller = new Scroller(context);
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        dispatch(EventCode.INPUT_TOUCH_ON_DOUBLE_TAP.forPart(partId));
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The faster axis names the swipe.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
          dispatch((velocityX < 0 ? EventCode.INPUT_TOUCH_ON_SWIPE_LEFT
              : EventCode.INPUT_TOUCH_ON_SWIPE_RIGHT).forPart(partId));
        } else {
          dispatch((velocityY < 0 ? EventCode.INPUT_TOUCH_ON_SWIPE_UP
              : EventCode.INPUT_TOUCH_ON_SWIPE_DOWN).forPart(partId));
        }
        if (allowFling && hasTicks()) {
          flingTicks(velocityX, velocityY);
        }
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        dispatch(EventCode.INPUT_TOUCH_ON_SINGLE_TAP.forPart(partId));
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        dispatch(EventCode.INPUT_TOUCH_ON_TAP.forPart(partId));
        return true;
      }
    });
  }

  /**
   * Without a part id no handler can listen, so nothing is sent.
   */
  private void dispatch(String event) {
    if (!Strings.isNullOrEmpty(partId)) {
      nbContext.getEventDispatcher().dispatch(event);
    }
  }

  /**
   * Keeps a fling going along each axis that has ticks; without wrap-around it stops at the first
   * and last tick.
   */
  private void flingTicks(float velocityX, float velocityY) {
    int minX = wrapAround ? Integer.MIN_VALUE / 2 : 0;
    int maxX = wrapAround ? Integer.MAX_VALUE / 2 : Math.round(getMaxTickPosition(true));
    int minY = wrapAround ? Integer.MIN_VALUE / 2 : 0;
    int maxY = wrapAround ? Integer.MAX_VALUE / 2 : Math.round(getMaxTickPosition(false));
    scroller.fling(Math.round(tickPositionX), Math.round(tickPositionY),
        numTicksHorizontal > 0 ? Math.round(velocityX) : 0,
        numTicksVertical > 0 ? Math.round(velocityY) : 0, minX, maxX, minY, maxY);
    invalidate();
  }

  private float getMaxTickPosition(boolean horizontal) {
    return horizontal ? (numTicksHorizontal - 1) * getTickSize(true)
        : (numTicksVertical - 1) * getTickSize(false);
  }

  /**
   * The drag that moves one tick. For example, a 400 px wide part with 8 ticks gives 50 px.
   */
  private float getTickSize(boolean horizontal) {
    return horizontal ? (float) getWidth() / Math.max(1, numTicksHorizontal)
        : (float) getHeight() / Math.max(1, numTicksVertical);
  }

  private boolean hasTicks() {
    return numTicksHorizontal > 0 || numTicksVertical > 0;
  }

  private int toTick(float position, int numTicks, boolean horizontal) {
    if (numTicks <= 0) {
      return 0;
    }
    int tick = Math.round(position / getTickSize(horizontal));
    // With 8 ticks, wrap-around turns 9 into 1 and -1 into 7; otherwise they stop at 7 and 0.
    return wrapAround ? IntMath.mod(tick, numTicks) : DotsMathUtil.clamp(tick, 0, numTicks - 1);
  }

  /**
   * Moves the dial and sends on_move when the tick changes. Without wrap-around the position stays
   * within the ticks, so turning back responds at once.
   */
  private void updateTickPosition(float positionX, float positionY) {
    if (!wrapAround) {
      positionX = DotsMathUtil.clamp(positionX, 0, Math.max(0, getMaxTickPosition(true)));
      positionY = DotsMathUtil.clamp(positionY, 0, Math.max(0, getMaxTickPosition(false)));
    }
    tickPositionX = positionX;
    tickPositionY = positionY;
    int newTickX = toTick(positionX, numTicksHorizontal, true);
    int newTickY = toTick(positionY, numTicksVertical, false);
    if (newTickX != tickX || newTickY != tickY) {
      tickX = newTickX;
      tickY = newTickY;
      dispatch(EventCode.INPUT_TOUCH_ON_MOVE.forPart(partId, tickX, tickY));
    }
  }

  @Override
  public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      updateTickPosition(scroller.getCurrX(), scroller.getCurrY());
      invalidate();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        scroller.forceFinished(true);
        downX = event.getX();
        downY = event.getY();
        downTickPositionX = tickPositionX;
        downTickPositionY = tickPositionY;
        dispatch(EventCode.INPUT_TOUCH_ON_DOWN.forPart(partId));
        if (hasTicks()) {
          dispatch(EventCode.INPUT_TOUCH_ON_DOWN_POINT.forPart(partId, tickX, tickY));
          // A dial keeps its drag, so scrolling parents must not take it.
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (hasTicks()) {
          updateTickPosition(downTickPositionX + event.getX() - downX,
              downTickPositionY + event.getY() - downY);
        }
        break;
      case MotionEvent.ACTION_UP:
        dispatch(EventCode.INPUT_TOUCH_ON_UP.forPart(partId));
        if (hasTicks()) {
          dispatch(EventCode.INPUT_TOUCH_ON_UP_POINT.forPart(partId, tickX, tickY));
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        dispatch(EventCode.INPUT_TOUCH_ON_CANCEL.forPart(partId));
        break;
      default:
        break;
    }
    // The detector runs after the down and up events, so a tap follows them.
    gestureDetector.onTouchEvent(event);
    return true;
  }
}
