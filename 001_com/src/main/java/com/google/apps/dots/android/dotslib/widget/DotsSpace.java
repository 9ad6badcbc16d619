package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.view.View;

/**
 * An empty view that takes the size it is given with setDimensions, such as a spacer at the ends
 * of a list. Unlike a Space it draws its background.
 */
public class DotsSpace extends View {
  private int width;
  private int height;

  public DotsSpace(Context context) {
    super(context);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // An exact measure spec still wins over the dimensions.
    setMeasuredDimension(resolveSize(width, widthMeasureSpec),
        resolveSize(height, heightMeasureSpec));
  }

  public void setDimensions(int width, int height) {
    if (this.width != width || this.height != height) {
      this.width = width;
      this.height = height;
      requestLayout();
    }
  }
}
