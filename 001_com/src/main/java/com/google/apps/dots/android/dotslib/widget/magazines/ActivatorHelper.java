package com.google.apps.dots.android.dotslib.widget.magazines;

import android.os.Handler;
import android.view.View;

import com.google.apps.dots.android.dotslib.util.DelayedRunnable;

/**
 * A helper for monitoring whether potential activators are on screen.
 */
public abstract class ActivatorHelper {
  private final View view;
  private final NativeWidgetHelper nativeWidgetHelper;
  private final boolean respectBoundaries;
  private final boolean respectVisibility;
  private final static int TRIGGER_DELAY = 250;
  private boolean isOnScreen;

  public ActivatorHelper(View view, NativeWidgetHelper nativeWidgetHelper,
      boolean respectBoundaries, boolean respectVisibility) {
    this.view = view;
    this.nativeWidgetHelper = nativeWidgetHelper;
    this.respectBoundaries = respectBoundaries;
    this.respectVisibility = respectVisibility;
  }

  /**
   * new Handler() binds to the constructing thread's looper, so checks run on that thread.
   */
  private final DelayedRunnable updateOnScreenRunnable = new DelayedRunnable(new Handler(),
      new Runnable() {
        @Override
        public void run() {
          updateOnScreen();
        }
      });

  private void updateOnScreen() {
    // Do nothing if the view isn't actually showing in its window.
    if (view.getWindowVisibility() != View.VISIBLE) {
      return;
    }
    // respectVisibility means the widget counts as off screen while it isn't visible.
    boolean visible = respectVisibility ? nativeWidgetHelper.isVisible() : true;
    float fractionOnScreen = visible
        ? nativeWidgetHelper.getVisibleFraction(respectBoundaries) : 0;
    // Hysteresis: entering needs more than 99% visible and exiting needs less than 1%. A view half
    // on screen keeps its previous state, and enter and exit events always alternate.
    if (isOnScreen && fractionOnScreen < .01f) {
      isOnScreen = false;
      onExitScreen();
    } else if (!isOnScreen && fractionOnScreen > .99f) {
      isOnScreen = true;
      onEnterScreen();
    }
  }

  public void onLayout() {
    updateOnScreenRunnable.postDelayed(TRIGGER_DELAY, 2);
  }

  public void onTransformChanged() {
    updateOnScreenRunnable.postDelayed(TRIGGER_DELAY, 2);
  }

  protected void onEnterScreen() {}

  protected void onExitScreen() {}

  public void onVisibilityChanged() {
    // Visibility changes only affect the result when visibility is respected.
    if (respectVisibility) {
      updateOnScreenRunnable.postDelayed(TRIGGER_DELAY, 2);
    }
  }

  public void onWindowVisibilityChanged() {
    // A check skipped while the window was hidden is run again once it is shown.
    if (view.getWindowVisibility() == View.VISIBLE) {
      updateOnScreenRunnable.postDelayed(TRIGGER_DELAY, 2);
    }
  }
}
