/*
 * Immutable record of a bitmap's width, height and alpha flag; getNumPixels returns width times
 * height as an int.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

/**
 * Size information about a bitmap. Immutable.
 */
class BitmapInfo {
  final int width;
  final int height;
  final boolean hasAlpha;

  public BitmapInfo(int width, int height, boolean hasAlpha) {
    this.width = width;
    this.height = height;
    this.hasAlpha = hasAlpha;
  }

  public boolean getHasAlpha() {
    return hasAlpha;
  }

  public int getHeight() {
    return height;
  }

  public int getNumPixels() {
    return width * height;
  }

  public int getWidth() {
    return width;
  }
}
