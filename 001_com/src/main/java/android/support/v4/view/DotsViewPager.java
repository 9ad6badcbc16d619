package android.support.v4.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.apps.dots.android.dotslib.activity.ArticlePreviewWidget;

public class DotsViewPager extends ViewPager {
  public DotsViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DotsViewPager(Context context) {
    super(context);
  }

  // if yes, child horizontal scrolling ignored
  private boolean ignoreChildHorizontalScrolling;
  private ViewPager.OnPageChangeListener onPageChangeListener;

  /**
   * Makes {@link #canScroll(View, boolean, int, int, int)} report that no child can scroll
   * horizontally, so horizontal drags always move the pager. It is never reset to {@code false}.
   */
  public void ignoreChildHorizontalScrolling() {
    ignoreChildHorizontalScrolling = true;
  }

  @SuppressLint("NewApi")
  @Override
  protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
    boolean sc = false;
    if (ignoreChildHorizontalScrolling) {
      sc = false;
    } else if (Build.VERSION.SDK_INT < 14 && v instanceof ArticlePreviewWidget) {
      // The child is asked about the opposite sign of dx, matching the base class's convention for
      // drag direction.
      sc = ((ArticlePreviewWidget) v).canScrollHorizontally(-dx);
    } else {
      sc = super.canScroll(v, checkV, dx, x, y);
    }
    return sc;
  }

  /**
   * Set before the listener is checked, so if no listener is attached at that layout, page 0 is
   * never reported later.
   */
  private boolean firstPageSelectedSent;

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Report page 0 as selected once, as soon as the adapter has items.
    if (!firstPageSelectedSent && getCurrentItem() == 0 && getAdapter() != null &&
        getAdapter().getCount() > 0) {
      firstPageSelectedSent = true;
      if (onPageChangeListener != null) {
        onPageChangeListener.onPageSelected(0);
      }
    }
  }

  @Override
  public void setOnPageChangeListener(
      ViewPager.OnPageChangeListener listener) {
    // Kept here as well so onLayout can send the first onPageSelected itself.
    onPageChangeListener = listener;
    super.setOnPageChangeListener(listener);
  }

  /**
   * Slots 0, 1 and 2 hold the previous, current and next page views; a slot stays null when that
   * page has no child.
   */
  public View[] getPageViews() {
    View[] output = new View[3];
    int childCount = getChildCount();
    int currentItem = getCurrentItem();
    for (int i = 0; i < childCount; i++) {
      View child = getChildAt(i);
      ItemInfo ii = infoForChild(child);
      if (ii != null) {
        // With current item 5, a child at position 4 maps to slot 0 and one at 6 to slot 2.
        int offset = ii.position - currentItem + 1;
        if (offset >= 0 && offset < 3) {
          output[offset] = child;
        }
      }
    }
    return output;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    final int action = ev.getAction() & MotionEvent.ACTION_MASK;

    // When the gesture ends while a fake drag is still active, end the fake drag first.
    if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) && isFakeDragging()) {
      endFakeDrag();
    }

    return super.onInterceptTouchEvent(ev);
  }
}
