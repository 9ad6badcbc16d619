/*
 * Creates a single child view from a supplier only while the widget is within a swipe distance of
 * the screen, and removes it again once the widget moves farther away. Layout and transform
 * changes both post the same delayed existence check, so a burst of scrolling leads to one check
 * after it settles. The first check runs with no delay and reports load completion once, whether
 * or not it built a child. Other callbacks are forwarded unchanged to the shared native widget
 * helper.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.common.base.Supplier;

/**
 * ExpanderView creates its child view only while it is close to the screen and removes it when it is far away.
 * Useful to save memory on resource intensive views.
 */
public class ExpanderView extends NativeWidgetViewGroup {
  /**
   * The two limits give hysteresis: the child is created below 1 and destroyed above 1.5. At a
   * distance of 1.2 the current state is kept, so small back-and-forth movement does not rebuild
   * the view.
   */
  private final static float NEAR_SWIPE_DISTANCE = 1;
  private final static float FAR_SWIPE_DISTANCE = 1.5f;
  private final static int UPDATE_EXISTENCE_DELAY = 250;  // millis
  private final static ViewGroup.LayoutParams CHILD_LAYOUT_PARAMS = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

  private boolean isLoadComplete;
  private boolean exists;
  private boolean checkedExistsInitially;
  private final Supplier<View> supplier;

  public ExpanderView(Context context, NativeBodyContext nbContext,
      Supplier<View> supplier) {
    super(context, nbContext);
    this.supplier = supplier;
  }

  /**
   * Performs the existence check on the handler. Because create and destroy are chosen by the
   * exists flag, the view never holds more than one supplied child.
   */
  private final DelayedRunnable updateExistenceRunnable =
      new DelayedRunnable(new Handler(), new Runnable() {
        @Override
        public void run() {
          float swipeDistance = nativeWidgetHelper.getSwipeDistanceToScreen();
          // Destroy if you exist and are "far away"
          if (exists && swipeDistance > FAR_SWIPE_DISTANCE) {
            // The exists flag guarantees that index 0 is the supplied child.
            removeViewAt(0);
            exists = false;
          }
          // Create if you don't exist and are "close"
          else if (!exists && swipeDistance < NEAR_SWIPE_DISTANCE) {
            View view = supplier.get();
            view.setLayoutParams(CHILD_LAYOUT_PARAMS);
            addView(view);
            exists = true;
          }

          // The first run signals load completion even when the widget is too far away to create
          // its child, so loading does not wait on offscreen content.
          if (!checkedExistsInitially) {
            checkedExistsInitially = true;
            nativeWidgetHelper.onLoadComplete();
          }
        }
      });

  @Override
  public boolean isLoadComplete() {
    // Latches to true: it needs the first existence check and the base class completion, and once
    // true it stays true.
    isLoadComplete = isLoadComplete || (checkedExistsInitially && super.isLoadComplete());
    return isLoadComplete;
  }

  @Override
  public void notify(String event, Object... params) {
    nativeWidgetHelper.notify(event, params);
  }

  @Override
  public void onLoadComplete() {
    nativeWidgetHelper.onLoadComplete();
  }

  @Override
  public void onUnhandledClick() {
    nativeWidgetHelper.onUnhandledClick();
  }

  @Override
  public void onZoomAttempt() {
    nativeWidgetHelper.onZoomAttempt();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measure the child view
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    // The group takes the full size of its specs, whatever the child measures.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (exists) {
      View childView = getChildAt(0);
      // The child fills the group's own bounds, so the offsets are converted to a width and
      // height.
      childView.layout(0, 0, r - l, b - t);

      if (childView instanceof NativeBodyDotsWidget) {
        RectF contentArea = getContentArea();
        NativeBodyDotsWidget nativeChild = (NativeBodyDotsWidget) childView;
        // A nested native widget gets the same content area as this group.
        nativeChild.setContentArea(contentArea.left, contentArea.top, contentArea.right, contentArea.bottom);
      }
    }
    boolean hasAlreadyChecked = checkedExistsInitially;
    // The first check runs at once so load completion is not held back. Later checks wait 250 ms.
    long delay = hasAlreadyChecked ? UPDATE_EXISTENCE_DELAY : 0;
    updateExistenceRunnable.postDelayed(delay, 2);
  }

  @Override
  public void onTransformChanged() {
    super.onTransformChanged();
    // Update "exists" after a delay
    boolean hasAlreadyChecked = checkedExistsInitially;
    long delay = hasAlreadyChecked ? UPDATE_EXISTENCE_DELAY : 0;
    updateExistenceRunnable.postDelayed(delay, 2);
  }
}
