/*
 * A chrome bar variant that adds nothing to the base except drawing every icon with its lights-out
 * drawable.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ChromeBarLightsOut extends ChromeBarBase {

  public ChromeBarLightsOut(Context context) {
    this(context, null, 0);
  }

  public ChromeBarLightsOut(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChromeBarLightsOut(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected int getIconResource(Icon dotsIcon) {
    // Called by the base class each time it creates an icon button.
    return dotsIcon.lightsOutIconResId;
  }
}
