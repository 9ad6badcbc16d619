/*
 * Shows a ListView sideways by placing it in a layout set to orientation 90, and puts each item in
 * a nested RotateLayout set to 270. Callers start the left and right overscroll glows through the
 * absorb methods, and draw() renders them onto rotated canvases. An optional ScrollAdjuster runs
 * before each draw and keeps asking for frames until it reports it is done. An optional
 * TouchEventInterceptor can consume touch events before the normal dispatch reaches the list.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.support.v4.widget.EdgeEffectCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.apps.dots.android.dotslib.widget.magazines.RotateLayout;

public class HorizontalListView extends RotateLayout {
  private final ListView listView;
  /**
   * Edge glows are drawn only while they are still animating.
   */
  private EdgeEffectCompat leftEdge;
  private EdgeEffectCompat rightEdge;
  private ScrollAdjuster scrollAdjuster;
  private TouchEventInterceptor interceptor;

  public HorizontalListView(Context context) {
    super(context, null);

    setOrientation(90);

    listView = new ListView(context);
    listView.setVerticalScrollBarEnabled(false);
    addView(listView);

    leftEdge = new EdgeEffectCompat(context);
    rightEdge = new EdgeEffectCompat(context);

    // ViewGroups skip their own drawing by default; this lets draw() run so the glows and scroll
    // adjustment happen.
    setWillNotDraw(false);
  }

  /**
   * Starts the glow from a fling velocity; invalidate schedules the draw that renders it.
   */
  public void absorbLeftEdge(int velocity) {
    leftEdge.onAbsorb(velocity);
    invalidate();
  }

  public void absorbRightEdge(int velocity) {
    rightEdge.onAbsorb(velocity);
    invalidate();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // When the interceptor returns true, the list never receives the event.
    boolean handled = interceptor != null && interceptor.onTouchEvent(event);
    return handled ? true : super.dispatchTouchEvent(event);
  }

  @Override
  public void draw(Canvas canvas) {
    // Stays true with no adjuster, so no extra frames are requested.
    boolean didAdjust = true;
    if (scrollAdjuster != null) {
      // Runs before super.draw so this frame already shows the adjusted scroll.
      didAdjust = scrollAdjuster.adjustScroll();
    }

    super.draw(canvas);

    // Request another frame while the scroll adjuster reports it is not done.
    if (!didAdjust) {
      invalidate();
    }

    if (!leftEdge.isFinished()) {
      int restoreCount = canvas.save();
      int width = getWidth();
      int height = getHeight();
      // Moving the origin to the bottom-left corner (offset by scrollX) and rotating -90 lays the
      // glow along the left side; width and height are swapped to fit the rotated canvas.
      canvas.translate(getScrollX(), height);
      canvas.rotate(-90);
      leftEdge.setSize(height, width);
      // draw returns true while the animation is still running, so another frame is requested.
      if (leftEdge.draw(canvas)) {
        invalidate();
      }
      canvas.restoreToCount(restoreCount);
    }

    if (!rightEdge.isFinished()) {
      int restoreCount = canvas.save();
      int width = getWidth();
      int height = getHeight();
      // Mirrors the left case: origin at the right edge, rotated 90 degrees.
      canvas.translate(getWidth() + getScrollX(), 0);
      canvas.rotate(90);
      rightEdge.setSize(height, width);
      if (rightEdge.draw(canvas)) {
        invalidate();
      }
      canvas.restoreToCount(restoreCount);
    }
  }

  public ListView getWrappedListView() {
    return listView;
  }

  public void setAdapter(final ListAdapter adapter) {
    // Every method forwards to the given adapter except getView, which wraps each item view.
    listView.setAdapter(new ListAdapter() {
      @Override
      public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
      }

      @Override
      public int getCount() {
        return adapter.getCount();
      }

      @Override
      public Object getItem(int position) {
        return adapter.getItem(position);
      }

      @Override
      public long getItemId(int position) {
        return adapter.getItemId(position);
      }

      @Override
      public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        RotateLayout rotateLayout;
        View wrappedView = null;
        // A recycled wrapper passes its old child back to the inner adapter as the view to reuse,
        // then is emptied so the returned view becomes its only child.
        if (convertView instanceof RotateLayout) {
          rotateLayout = (RotateLayout) convertView;
          wrappedView = rotateLayout.getChildAt(0);
          rotateLayout.removeAllViews();
        } else {
          rotateLayout = new RotateLayout(getContext(), null);
        }

        rotateLayout.addView(adapter.getView(position, wrappedView, parent));
        // 270 plus the 90 set on this layout makes a full 360.
        rotateLayout.setOrientation(270);

        return rotateLayout;
      }

      @Override
      public int getViewTypeCount() {
        return adapter.getViewTypeCount();
      }

      @Override
      public boolean hasStableIds() {
        return adapter.hasStableIds();
      }

      @Override
      public boolean isEmpty() {
        return adapter.isEmpty();
      }

      @Override
      public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
      }

      @Override
      public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go straight to the inner adapter, so its change notifications reach the
        // ListView.
        adapter.registerDataSetObserver(observer);
      }

      @Override
      public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
      }
    });
  }

  public void setScrollAdjuster(ScrollAdjuster scrollAdjuster) {
    this.scrollAdjuster = scrollAdjuster;
  }

  public void setTouchEventInterceptor(TouchEventInterceptor interceptor) {
    this.interceptor = interceptor;
  }

  /**
   * adjustScroll returns false when it needs another frame; draw then invalidates again.
   */
  public interface ScrollAdjuster {
    boolean adjustScroll();
  }

  public interface TouchEventInterceptor {
    boolean onTouchEvent(MotionEvent event);
  }
}
