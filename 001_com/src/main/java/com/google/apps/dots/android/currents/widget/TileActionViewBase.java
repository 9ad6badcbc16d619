/*
 * Frame for the action rows shown under tiles. It draws a hairline across its top edge with a
 * paint that all instances share. Subclasses call processDrawables on a view tree to restyle it:
 * left compound drawables of buttons are wrapped in TileActionIconDrawable, and the indeterminate
 * drawable of each progress bar gets the normal color filter. The walk recurses into nested
 * groups.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.drawable.TileActionIconDrawable;

/**
 * Base class for views that appear below tiles.
 */
public class TileActionViewBase extends FrameLayout {
  /**
   * Created by the first instance from its resources and then shared by every later instance,
   * whatever their context.
   */
  private static Paint hairlinePaint;

  public TileActionViewBase(Context context) {
    this(context, null);
  }

  public TileActionViewBase(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TileActionViewBase(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Full width and content height by default; a parent that adds this view with its own params
    // replaces them.
    setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));

    if (hairlinePaint == null) {
      hairlinePaint = new Paint();
      hairlinePaint.setColor(getResources().getColor(R.color.tile_action_hairline_color));
    }
    // FrameLayout skips onDraw by default; without this the hairline would never be drawn.
    setWillNotDraw(false);
  }

  private void processButtonDrawables(Button button) {
    Drawable[] drawables = button.getCompoundDrawables();
    // Only the left drawable (index 0) is wrapped; the top, right and bottom ones are passed back
    // unchanged.
    if (drawables[0] != null) {
      button.setCompoundDrawablesWithIntrinsicBounds(
          new TileActionIconDrawable(getResources(), drawables[0]), drawables[1], drawables[2],
          drawables[3]);
    }
  }

  private void processProgressBarDrawables(ProgressBar progressBar) {
    // mutate keeps the tint from spreading to other progress bars that share the same drawable
    // state.
    progressBar.getIndeterminateDrawable().mutate().setColorFilter(
        TileActionIconDrawable.getNormalFilter(getResources()));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Hairline along the top edge.
    canvas.drawLine(0, 0, getWidth(), 0, hairlinePaint);
  }

  protected void processDrawables(ViewGroup v) {
    for (int i = 0; i < v.getChildCount(); i++) {
      View child = v.getChildAt(i);
      // Buttons and progress bars are restyled, other groups are searched recursively, and views
      // of any other type are left alone.
      if (child instanceof Button) {
        processButtonDrawables((Button) child);
      } else if (child instanceof ProgressBar) {
        processProgressBarDrawables((ProgressBar) child);
      } else if (child instanceof ViewGroup) {
        processDrawables((ViewGroup) child);
      }
    }
  }
}
