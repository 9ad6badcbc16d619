package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Matrix;

import com.google.apps.dots.android.dotslib.widget.EventSupport;

/**
 * An {@link EventSupport} that can contain NativeWidgets and transmit/receive dots:parts events.
 */
public interface NativeWidgetParent extends EventSupport {
  void onLoadComplete();
  /**
   * Applies this parent's mapping from layout coordinates to view coordinates onto the given
   * matrix.
   */
  public void applyLayoutToViewCoordsTransform(Matrix matrix);
  void onUnhandledClick();
  void onZoomAttempt();
}
