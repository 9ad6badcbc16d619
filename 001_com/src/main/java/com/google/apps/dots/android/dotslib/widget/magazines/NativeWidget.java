package com.google.apps.dots.android.dotslib.widget.magazines;

/**
 * NativeWidgetHelper checks load completion and forwards transform changes only to children
 * implementing this.
 */
public interface NativeWidget {
  /**
   * Returns true once this widget has finished loading.
   */
  boolean isLoadComplete();

  /**
   * Called when an ancestor's transform changes. To get the current complete transform, use
   * NativeWidgetHelper.getGlobalTransform().
   */
  void onTransformChanged();

  /**
   * Called on a child widget to set its content area.
   */
  void setContentArea(float left, float top, float right, float bottom);
}
