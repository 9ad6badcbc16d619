/*
 * Makes a ViewGroup act both as a native widget and as a parent of native widgets. It forwards
 * content-area, load-completion, transform, click, zoom and notify calls to one NativeWidgetHelper
 * built around this view. The body context is held apart from the helper, may be null or replaced
 * through setNBContext, and is told of this view's destruction when the view leaves the window.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.ViewGroup;

abstract class NativeWidgetViewGroup extends ViewGroup
    implements NativeWidget, NativeWidgetParent {
  protected NativeBodyContext nbContext;
  protected final NativeWidgetHelper nativeWidgetHelper;

  public NativeWidgetViewGroup(Context context, NativeBodyContext nbContext) {
    super(context);
    this.nbContext = nbContext;
    // The helper receives this view as it is built, so every forwarded call below works on state
    // held by that helper.
    nativeWidgetHelper = new NativeWidgetHelper(this);
  }

  @Override
  public void applyLayoutToViewCoordsTransform(Matrix matrix) {
    nativeWidgetHelper.applyDefaultLayoutToViewCoordsTransform(matrix);
  }

  protected RectF getContentArea() {
    return nativeWidgetHelper.getContentArea();
  }

  @Override
  public boolean isLoadComplete() {
    return nativeWidgetHelper.isLoadComplete();
  }

  @Override
  public void notify(String uri, Object... params) {
    nativeWidgetHelper.notify(uri, params);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // A view built without a body context, or detached before one is set, skips the destruction
    // notice.
    if (nbContext != null) {
      nbContext.onDestroyed(this);
    }
  }

  @Override
  public void onLoadComplete() {
    nativeWidgetHelper.onLoadComplete();
  }

  @Override
  public void onTransformChanged() {
    nativeWidgetHelper.onTransformChanged();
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
  public void setContentArea(float x, float y, float right, float bottom) {
    nativeWidgetHelper.setContentArea(x, y, right, bottom);
  }

  public void setNBContext(NativeBodyContext nbContext) {
    this.nbContext = nbContext;
  }
}
