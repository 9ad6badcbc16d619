package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This subclass of TextView uses the font given in its attributes.
 */
public class DotsTextView extends TextView {

  public DotsTextView(Context context) {
    super(context);
  }

  public DotsTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DotsTextView(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  /**
   * The tiles build their text views in code with a theme attribute and a fallback style, which
   * reach both the text attributes and the font. The one-argument constructor skips DotsFont and
   * keeps the default typeface.
   */
  public DotsTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    DotsFont.applyTo(this, attrs, defStyle, defStyleRes);
  }
}
