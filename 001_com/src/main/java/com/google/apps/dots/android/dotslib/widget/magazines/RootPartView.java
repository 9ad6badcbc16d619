/*
 * Root view of a native body that letterboxes content into its bounds and reports taps no child
 * handled. dispatchTouchEvent tracks whether the current stream has left the touch slop, which
 * then decides interception and consumption. It also feeds every event to a gesture detector
 * before normal dispatch.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The root of a native body's part views; letterboxes the content and reports unhandled taps.
 */
public class RootPartView extends FramePartView {
  private float letterboxScale = 1f;
  private final TouchSlopInterceptor touchSlopInterceptor;
  private final GestureDetector gestureDetector;
  private boolean isInGesture;
  private boolean wasOutsideSlopInTrace;

  public RootPartView(Context context) {
    super(context, null);
    touchSlopInterceptor = new TouchSlopInterceptor(context);
    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        // isInGesture is true here only when this view's own onTouchEvent received the stream,
        // meaning no child took it. Because the detector runs before dispatch, the up event
        // reaches this point before onTouchEvent clears the flag.
        if (isInGesture && !wasOutsideSlopInTrace) {
          onUnhandledClick();
        }
        return true;
      }
    });
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent me) {
    // If any MotionEvent in a touch event stream is outside the slop area of the MotionEvent at
    // Action.DOWN time, don't consume the stream and don't interpret the stream as a tap.
    boolean outsideSlop = touchSlopInterceptor.isNextEventOutsideSlop(me);
    if (me.getActionMasked() == MotionEvent.ACTION_DOWN) {
      wasOutsideSlopInTrace = false;
    } else {
      wasOutsideSlopInTrace |= outsideSlop;
    }

    gestureDetector.onTouchEvent(me);
    return super.dispatchTouchEvent(me);
  }

  protected float getLetterboxScale() {
    return letterboxScale;
  }

  public void letterboxForContentRect(RectF nativeContentRect) {
    // Example: a 1000x600 view and an 800x800 content rect give min(1.25, 0.75) = 0.75. That
    // yields a 600x600 area at x = 200, y = 0, centred with bars left and right.
    letterboxScale = Math.min(getWidth() / nativeContentRect.width(), getHeight()
        / nativeContentRect.height());
    float scaleX = letterboxScale * nativeContentRect.width();
    float scaleY = letterboxScale * nativeContentRect.height();
    float x = (float) Math.floor((getWidth() - scaleX) / 2);
    float y = (float) Math.floor((getHeight() - scaleY) / 2);
    setContentArea(x, y, x + scaleX, y + scaleY);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent me) {
    // Once the stream has left the slop, this view takes it from its children.
    return wasOutsideSlopInTrace;
  }

  @Override
  public boolean onTouchEvent(MotionEvent me) {
    isInGesture = true;

    switch (me.getActionMasked()) {
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        isInGesture = false;
        break;
      default:
        break;
    }

    // Returns false after the slop is exceeded, leaving the stream unconsumed.
    return !wasOutsideSlopInTrace;
  }

  @Override
  public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    // Keeps the slop tracker in step with children's requests not to intercept.
    touchSlopInterceptor.setInterceptable(!disallowIntercept);
    super.requestDisallowInterceptTouchEvent(disallowIntercept);
  }
}
