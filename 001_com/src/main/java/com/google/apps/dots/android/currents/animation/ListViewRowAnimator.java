package com.google.apps.dots.android.currents.animation;

import android.graphics.Rect;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.google.apps.dots.android.currents.widget.TabloidView;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.widget.StateTrackingOnScrollListener;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Runs an animation on {@link TabloidView} when it is scrolled into view on
 * ListViews.
 */
public class ListViewRowAnimator extends StateTrackingOnScrollListener {
  private Set<Long> animated = Sets.newHashSet();
  private Rect tmpRect = new Rect();
  private boolean isFirstAnimation = true;
  private int animateBelowPosition = Integer.MIN_VALUE;
  private float animationOffsetPx;

  public ListViewRowAnimator() {
    // Children slide in from 50 dp below their resting place.
    animationOffsetPx = DotsDepend.util().getPixelsFromDips(50);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // Animations are skipped before Ice Cream Sandwich and on empty lists.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
        || totalItemCount == 0 || visibleItemCount == 0) {
      return;
    }

    // Rows at positions below animateBelowPosition are never animated. The reset fires when the
    // view jumps back more than one row or the list is at rest, marking all visible rows as
    // already seen. The Integer.MIN_VALUE start forces it on the first call.
    if (animateBelowPosition < firstVisibleItem - 1 || !isScrolling()) {
      // New list, force skip the animations by setting animateBelowPosition to the end of the
      // visible items (or if the list is at rest).
      animateBelowPosition = firstVisibleItem + visibleItemCount;
    }

    ListAdapter adapter = (ListAdapter) view.getAdapter();
    for (int i = 0; i < visibleItemCount; i++) {
      int position = i + firstVisibleItem;
      if (position < animateBelowPosition) {
        // Since we advance the animation screen by screen, we can naively skip views that have
        // scrolled above the first animation screen.
        // TODO: Double animation can still happen as the user fast scrolls up along the wrong
        // screens. Could try remembering the last set of seen views across exactly two screens.
        continue;
      }
      Long itemId = adapter.getItemId(position);
      if (!animated.contains(itemId)) {
        View childView = view.getChildAt(i);
        animateView(childView, itemId, position);
      }
    }

    // Clipping on the list itself is relaxed once, so slid children are not cut off at its edges.
    if (isFirstAnimation) {
      AnimationUtil.setClipChildrenForSlideAnimation(view);
      isFirstAnimation = false;
    }
  }

  private void animateView(View view, Long itemId, int position) {
    if (view instanceof TabloidView) {
      TabloidView tabloidView = (TabloidView) view;
      // Key each child by its index and the row's item id
      for (int i = 0; i < tabloidView.getChildCount(); i++) {
        // The item id fills the upper 32 bits and the child index the lower 32 bits. For example,
        // i = 1 and itemId = 5 give (5L << 32) | 1.
        long childAnimationKey = (itemId << 32) | i;
        if (!animated.contains(childAnimationKey)) {
          View childView = tabloidView.getChildAt(i);
          // TODO: Add a visible (out of clipped area) check for all views.
          if (childView.getGlobalVisibleRect(tmpRect)) {
            AnimationUtil.setClipChildrenForSlideAnimation(tabloidView);
            AnimationUtil.slideInFromBottom(childView, animationOffsetPx);
            animated.add(childAnimationKey);
            // The cutoff advances to the latest animated row, so scrolling back up does not replay
            // rows above it.
            animateBelowPosition = Math.max(position, animateBelowPosition);
          }
        }
      }
    }
  }
}
