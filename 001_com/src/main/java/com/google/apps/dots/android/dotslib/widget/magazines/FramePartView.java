/*
 * Places each child at the rectangle stored in its LayoutParams, shifted by this frame's own
 * content area, and tells each NativeWidget child where that rectangle falls in the child's own
 * coordinates. Measuring hands the frame's size specs to every child unchanged. Each layout pass
 * uses a child's derivedExtent if it is already non-empty. Otherwise it works the extent out
 * again, and it clears the extent once the child is laid out.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public class FramePartView extends NativeWidgetViewGroup {

  public static boolean CRAZY_EXTENT_MODE = false;

  public FramePartView(Context context, NativeBodyContext nbContext) {
    super(context, nbContext);
  }

  public static class LayoutParams extends ViewGroup.LayoutParams {
		public final RectF location = new RectF();
		public boolean matchParentExtent;
		/**
		 * Child's pixel bounds in this frame. The extent is empty by default, so layout derives it
		 * unless something sets it beforehand.
		 */
		public Rect derivedExtent = new Rect();

		public LayoutParams(RectF location, boolean matchParentExtent) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.location.set(location);
			this.matchParentExtent = matchParentExtent;
		}
	};

	private final RectF tempRect = new RectF();

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int childCount = this.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = this.getChildAt(i);
      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      Rect extent = lp.derivedExtent;
      RectF location = lp.location;
      RectF coords = this.getContentArea();
      if (extent.isEmpty()) {
        if (lp.matchParentExtent) {
          extent.set(0, 0, this.getWidth(), this.getHeight());
        } else {
          this.tempRect.set(lp.location);
          this.tempRect.offset(coords.left, coords.top);
          // Rounds outward so the child covers the whole fractional rectangle, e.g. location
          // (10.2, 5.5, 30.7, 20.1) with a zero content offset gives extent (10, 5, 31, 21).
          this.tempRect.roundOut(extent);
        }
      }
      // Puts the content area in the child's coordinates, e.g. left 10.2 + 0 - 10 = 0.2.
      if (child instanceof NativeWidget) {
        ((NativeWidget) child).setContentArea(
            location.left + coords.left - extent.left,
            location.top + coords.top - extent.top,
            location.right + coords.left - extent.left,
            location.bottom + coords.top - extent.top);
      }
      child.layout(extent.left, extent.top, extent.right, extent.bottom);
      // Cleared so the next pass works the extent out again, unless it is set before then.
      extent.setEmpty();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int childCount = this.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = this.getChildAt(i);
      child.measure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
