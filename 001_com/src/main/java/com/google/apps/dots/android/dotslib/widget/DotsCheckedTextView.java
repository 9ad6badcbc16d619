/*
 * A CheckedTextView whose attribute constructors apply the font attribute and text style through
 * DotsFont.applyTo; the two-argument form passes a default style of 0, and the context-only form
 * applies no font.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * This subclass of CheckedTextView uses the font given in its attributes.
 */
public class DotsCheckedTextView extends CheckedTextView {

  public DotsCheckedTextView(Context context) {
    super(context);
  }

  public DotsCheckedTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DotsCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }
  
  public DotsCheckedTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle);
    DotsFont.applyTo(this, attrs, defStyle, defStyleRes);
  }
}
