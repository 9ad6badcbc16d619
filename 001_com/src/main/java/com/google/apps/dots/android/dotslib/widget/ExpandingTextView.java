package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An {@link EllipsizingTextView} that shows as many lines as fit in the height it is given, and at
 * least one. For example, 100 px at a line height of 30 px gives 3 lines, the last one ellipsized.
 */
public class ExpandingTextView extends EllipsizingTextView {

  public ExpandingTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // An unspecified height puts no limit on the lines.
    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
      int height = MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop()
          - getCompoundPaddingBottom();
      int lines = Math.max(1, height / getLineHeight());
      if (lines != getMaxLines()) {
        setMaxLines(lines);
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
