/*
 * Draws page progress as a row of line segments, one per page, coloring the current page (or every
 * page up to it in fill mode), and shows a row of pulsing loading dots instead while the page
 * count is not final. The setters store state and call requestLayout. onMeasure then derives
 * segmentWidth from the measured width and page count, and onDraw paints the segments with that
 * width. setPageCountIsFinal switches modes by adding or removing the loading-dots container.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.R;

/**
 * A dots view of progress through a number of pages. While the page count is not final,
 * a row of pulsing loading dots is shown instead.
 */
public class ProgressDots extends RelativeLayout {

  private static final int LOADING_DOTS_COUNT = 3;
  private final Paint gray;
  private final Paint blue;
  private final LinearLayout dotContainer;
  private final LinearLayout loadingDotsContainer;
  private float smallTextSize;
  /**
   * Both start at -1 meaning unset; with pageCount at -1, onMeasure leaves segmentWidth at zero
   * and onDraw draws nothing.
   */
  private int currentPageNum = -1;
  private int pageCount = -1;
  private float segmentWidth;
  /**
   * Starts true, so loading dots appear only after setPageCountIsFinal(false).
   */
  private boolean pageCountIsFinal = true;
  private boolean fillProgress;

  public ProgressDots(Context context, AttributeSet attrs) {
    super(context, attrs);
    gray = new Paint();
    gray.setColor(Color.parseColor("#CCCCCC"));
    gray.setAlpha(102);
    gray.setStrokeWidth(5);

    blue = new Paint();
    blue.setColor(getResources().getColor(R.color.accent));
    blue.setStrokeWidth(5);

    dotContainer = new LinearLayout(getContext());
    dotContainer.setBackgroundColor(Color.TRANSPARENT);
    dotContainer.setGravity(Gravity.CENTER);
    dotContainer.setId(R.id.progressDotContainer);

    // Initialize loading dots
    loadingDotsContainer = new LinearLayout(getContext());
    loadingDotsContainer.setBackgroundColor(Color.TRANSPARENT);
    loadingDotsContainer.setGravity(Gravity.CENTER);
    for (int i = 1; i <= LOADING_DOTS_COUNT; i++) {
      loadingDotsContainer.addView(makeDot());
    }
    setBackgroundColor(Color.TRANSPARENT);
  }

  private Button makeDot() {
    ShapeDrawable background = new ShapeDrawable(new OvalShape());
    background.getPaint().setColor(getContext().getResources().getColor(R.color.light_gray));
    Button newBox = new Button(getContext());
    newBox.setBackgroundDrawable(background);
    newBox.setTypeface(Typeface.DEFAULT_BOLD);
    newBox.setTextColor(Color.WHITE);
    newBox.setTextSize(smallTextSize);
    newBox.setPadding(0, 0, 0, 0);
    // Each loading dot is a 7 by 7 pixel oval with 6 pixels of margin on each side.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(7, 7);
    params.setMargins(6, 0, 6, 0);
    newBox.setLayoutParams(params);
    return newBox;
  }

  private void makeDotPulse(View d) {
    Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
    d.startAnimation(pulse);
  }

  private void resetView(int newCount) {
    // A count of zero keeps the current child views in place.
    if (newCount != 0) {
      removeAllViews();
      dotContainer.removeAllViews();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (pageCountIsFinal && pageCount > 1) {
      for (int i = 0; i < pageCount; i++) {
        // In fill mode with currentPageNum 2, pages 0, 1 and 2 are blue; otherwise only page 2 is.
        boolean pageIsCurrentPage = fillProgress ? i <= currentPageNum : i == currentPageNum;
        Paint p = pageIsCurrentPage ? blue : gray;
        // Segments sit end to end at y = 2 with a 5-pixel stroke, filling the 3-pixel-high view.
        canvas.drawLine(i * segmentWidth, 2, (i + 1) * segmentWidth, 2, p);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (pageCount > 0) {
      int totalWidth = getMeasuredWidth();
      if (fillProgress) {
        // Integer division: a width of 1000 over 3 pages gives 333, so segments may not reach the
        // right edge.
        segmentWidth = totalWidth / pageCount;
      } else {
        // Segments are capped at a maximum size, so a few pages don't stretch across the whole
        // width.
        segmentWidth = Math.min(((float) totalWidth) / pageCount,
            getResources().getDimensionPixelSize(R.dimen.progress_dots_max_segement_size));
      }
    }
    if (pageCountIsFinal) {
      // The cast truncates segmentWidth before multiplying: 333.3 over 3 pages gives a width of
      // 999.
      setMeasuredDimension((int) segmentWidth * pageCount, 3);
    }
  }

  public void setFillProgress(boolean fillProgress) {
    this.fillProgress = fillProgress;
  }

  public void setPageCount(int pageCount) {
    if (!pageCountIsFinal) {
      // While the count is not final, the count is not stored; each call pulses one loading dot
      // chosen by count modulo 3, so a count of 4 pulses dot 1.
      makeDotPulse(loadingDotsContainer.getChildAt(pageCount % LOADING_DOTS_COUNT));
    } else {
      resetView(pageCount);
      this.pageCount = pageCount;
      requestLayout();
    }
  }

  public void setPageCountIsFinal(boolean pageCountIsFinal) {
    if (this.pageCountIsFinal != pageCountIsFinal) {
      this.pageCountIsFinal = pageCountIsFinal;
      if (!this.pageCountIsFinal) {
        dotContainer.setVisibility(View.GONE);
        // The loading dots wrap their content and are centered in this layout.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(loadingDotsContainer, params);
      } else {
        removeView(loadingDotsContainer);
        dotContainer.setVisibility(View.VISIBLE);
      }
    }
  }

  public void setPageNumber(int newPageNum) {
    // Page numbers are ignored while the count is not final, so currentPageNum keeps its last
    // final-mode value.
    if (segmentWidth < 0 || newPageNum < 0 || !pageCountIsFinal) {
      return;
    }
    currentPageNum = newPageNum;
    // requestLayout triggers onMeasure and then onDraw, so the highlighted segment is repainted.
    requestLayout();
  }
}
