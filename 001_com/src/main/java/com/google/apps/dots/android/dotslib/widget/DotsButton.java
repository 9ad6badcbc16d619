/*
 * A Button whose attribute constructors set its typeface from the font attribute via
 * DotsFont.applyTo; the context-only constructor skips this, and the two-argument form defaults to
 * the platform button style.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * This subclass of Button uses the font given in its attributes.
 */
public class DotsButton extends Button {

  public DotsButton(Context context) {
    super(context);
  }

  public DotsButton(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.buttonStyle);
  }

  public DotsButton(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }
  
  public DotsButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle);
    DotsFont.applyTo(this, attrs, defStyle, defStyleRes);
  }
}
