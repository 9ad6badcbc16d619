/*
 * Lets a view report its background color as a boxed Integer.
 */
package com.google.apps.dots.android.dotslib.widget;

public interface BackgroundColorSupport {
  Integer getBackgroundColor();
}
