package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A {@link DotsTextView} that cuts its text to its maximum number of lines and ends the last line
 * with an ellipsis, however many lines it may show.
 */
public class EllipsizingTextView extends DotsTextView {
  private static final String ELLIPSIS = "\u2026";

  /**
   * The text as last set from outside; the shown text is a shortened copy of it.
   */
  private CharSequence fullText;
  private boolean isEllipsizing;

  public EllipsizingTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  /**
   * Keeps the text of the first maxLines lines and drops characters from its end until it fits
   * with the ellipsis added.
   */
  private CharSequence ellipsize(CharSequence text, int width, int maxLines) {
    Layout layout = makeLayout(text, width);
    if (maxLines <= 0 || layout.getLineCount() <= maxLines) {
      return text;
    }
    int end = layout.getLineEnd(maxLines - 1);
    CharSequence result;
    do {
      result = TextUtils.concat(text.subSequence(0, end), ELLIPSIS);
      end--;
    } while (end > 0 && makeLayout(result, width).getLineCount() > maxLines);
    return result;
  }

  private Layout makeLayout(CharSequence text, int width) {
    return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
        getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The text is cut again from the full text on every measure, so a wider view shows more of it.
    int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft()
        - getCompoundPaddingRight();
    if (fullText != null && width > 0
        && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
      CharSequence text = ellipsize(fullText, width, getMaxLines());
      if (!TextUtils.equals(text, getText())) {
        isEllipsizing = true;
        setText(text);
        isEllipsizing = false;
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    if (!isEllipsizing) {
      fullText = text instanceof Spanned ? new SpannableString(text) : text.toString();
    }
  }
}
