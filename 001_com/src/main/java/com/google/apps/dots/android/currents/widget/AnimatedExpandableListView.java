/*
 * Animates group expand and collapse by snapshotting the list into a bitmap just before the change
 * and drawing a slice of that snapshot over the new layout while it moves. expandGroup and
 * collapseGroup record pixel tops and group indexes, capture the snapshot and set a scheduled
 * animation. The next layoutChildren measures the new rows and turns that into a running
 * animation. Each frame the two Animation subclasses update shared fields and invalidate, and draw
 * paints the slice on top until the running state returns to NONE. Collapse also shifts rows with
 * setTranslationY, which cancelAnimation and attachViewToParent reset.
 */
package com.google.apps.dots.android.currents.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;

/**
 * An ExpandableListView that can animate its contents on expanding and collapsing. Relies on API
 * level 11 for animation, but no visual effect for lower API levels. Graceful degradation. :)
 */
public class AnimatedExpandableListView extends ExpandableListView {

  private static final long ANIMATION_DURATION_MS = 250;

  /**
   * Used for both the scheduled state, set by expandGroup or collapseGroup, and the running state,
   * set in layoutChildren and cleared when an animation ends or is cancelled.
   */
  private enum AnimationType {
    NONE, EXPAND, COLLAPSE
  }

  /**
   * Snapshot of the whole view, reused while its size matches the view; it stays null if the view
   * had zero width or height, which keeps layoutChildren from starting a scheduled animation.
   */
  private Bitmap bitmap;

  private boolean enableAnimateExpandCollapse = true;

  /**
   * Source top, current, start and end draw tops and height of the snapshot slice, all in this
   * view's pixel coordinates; drawBitmap reads them on every draw.
   */
  private int animateBitmapSrcTop;
  private int animateBitmapDrawTop;
  private int animateBitmapDrawStartTop;
  private int animateBitmapDrawEndTop;
  private int animateBitmapDrawHeight;
  /**
   * How far the collapsed group's bottom moved between the old and new layouts; collapse frames
   * shift rows by a shrinking share of it.
   */
  private int overallAnimationOffset;
  /**
   * Child index of the first row that slides up during a collapse.
   */
  private int animateViewIndexStart;
  private int animatingGroupIndex;
  private int movingGroupIndex;
  /**
   * For expand, start is the group's bottom and end is the next group's new top; for collapse,
   * start is the next group's old top (or view height if off screen) and end is the group's
   * bottom.
   */
  private int animateStartTop;
  private int animateEndTop;
  private AnimationType runningAnimation = AnimationType.NONE;
  private AnimationType scheduledAnimation = AnimationType.NONE;

  private Rect bitmapSrcRect = new Rect();
  private Rect bitmapDstRect = new Rect();
  private Paint paint = new Paint();

  public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public AnimatedExpandableListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AnimatedExpandableListView(Context context) {
    super(context);
  }

  public void setAnimateExpandCollapse(boolean enable) {
    enableAnimateExpandCollapse = enable;
    if (!enable) {
      cancelAnimation();
    }
  }

  public boolean canAnimateExpandCollapse() {
    return enableAnimateExpandCollapse && supportsAnimation();
  }

  @SuppressLint("NewApi")
  private void cancelAnimation() {
    // A collapse leaves rows shifted, so every child's translation is cleared; invalidate lets the
    // next draw skip the snapshot.
    if (isAnimating()) {
      clearAnimation();
      runningAnimation = AnimationType.NONE;
      for (int i = 0; i < getChildCount(); ++i) {
        getChildAt(i).setTranslationY(0);
      }
      invalidate();
    }
  }

  private void capture() {
    if (bitmap != null) {
      if (bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
        bitmap.recycle();
        bitmap = null;
      }
    }
    if (bitmap == null) {
      // With nothing to draw into, bitmap stays null and no scheduled animation starts.
      if (getWidth() == 0 || getHeight() == 0) {
        return;
      }
      bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    }
    Canvas captureCanvas = new Canvas(bitmap);
    // Callers cancel any running animation first, so this pass draws without the overlay added in
    // draw.
    draw(captureCanvas);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    // The slice is painted after the normal children so it covers the new layout while animating.
    if (isAnimating() && bitmap != null) {
      drawBitmap(canvas);
    }
  }

  /**
   * Copies a full-width strip of animateBitmapDrawHeight rows from animateBitmapSrcTop to
   * animateBitmapDrawTop, so only its vertical position changes.
   */
  private void drawBitmap(Canvas canvas) {
    bitmapSrcRect.left = 0;
    bitmapSrcRect.right = bitmap.getWidth();
    bitmapSrcRect.top = animateBitmapSrcTop;
    bitmapSrcRect.bottom = bitmapSrcRect.top + animateBitmapDrawHeight;
    bitmapDstRect.left = 0;
    bitmapDstRect.right = bitmap.getWidth();
    bitmapDstRect.top = animateBitmapDrawTop;
    bitmapDstRect.bottom = bitmapDstRect.top + animateBitmapDrawHeight;
    canvas.drawBitmap(bitmap, bitmapSrcRect, bitmapDstRect, paint);
  }

  private class ExpandAnimation extends Animation {

    public ExpandAnimation() {
      setDuration(ANIMATION_DURATION_MS);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // Moves the slice linearly; start 200 and end 500 give a top of 350 at half time, sliding
      // the rows below the group down to uncover the new child rows.
      animateBitmapDrawTop =
          Math.round(animateBitmapDrawStartTop + interpolatedTime
              * (animateBitmapDrawEndTop - animateBitmapDrawStartTop));
      // Full time ends the overlay; invalidate redraws each frame.
      if (interpolatedTime >= 1) {
        runningAnimation = AnimationType.NONE;
      }
      invalidate();
    }
  }

  private class CollapseAnimation extends Animation {

    public CollapseAnimation() {
      setDuration(ANIMATION_DURATION_MS);
    }

    @SuppressLint("NewApi")
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // Remaining gap to close: with start 500 and end 200 it is 300 at time 0 and 150 at half
      // time, and the slice of old child rows shrinks by the same amount.
      float translate = (animateStartTop - animateEndTop) * (1 - interpolatedTime);
      // Keeps rows near where they sat before the collapse, fading to zero.
      float extraTranslate = -overallAnimationOffset * (1 - interpolatedTime);
      animateBitmapDrawHeight = (int) Math.floor(translate);
      animateBitmapDrawTop =
          Math.round(animateBitmapDrawStartTop + interpolatedTime
              * (animateBitmapDrawEndTop - animateBitmapDrawStartTop));
      // The final frame zeroes translations so rows rest at their laid-out positions.
      if (interpolatedTime >= 1) {
        runningAnimation = AnimationType.NONE;
        translate = 0f;
        extraTranslate = 0f;
      }
      // Rows from the next group on sit below the shrinking slice; rows above it only follow the
      // overall offset.
      for (int i = animateViewIndexStart; i < getChildCount(); ++i) {
        getChildAt(i).setTranslationY(translate + extraTranslate);
      }
      if (overallAnimationOffset != 0) {
        for (int i = 0; i < animateViewIndexStart && i < getChildCount(); i++) {
          getChildAt(i).setTranslationY(extraTranslate);
        }
      }
      invalidate();
    }
  }

  @SuppressLint("NewApi")
  @Override
  protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
    if (supportsAnimation()) {
      // A recycled row may still carry a collapse translation, so each attach starts from zero.
      child.setTranslationY(0);
    }
    super.attachViewToParent(child, index, params);
  }

  @Override
  protected void layoutChildren() {
    super.layoutChildren();
    // Runs after the new layout so the rows' new positions can be measured.
    if (scheduledAnimation == AnimationType.EXPAND && bitmap != null) {
      scheduledAnimation = AnimationType.NONE;
      View moveView = getChildAt(getGroupViewIndex(movingGroupIndex));
      runningAnimation = AnimationType.EXPAND;
      // If the next group is off screen, the slice slides to the bottom edge.
      animateEndTop = moveView == null ? getHeight() : moveView.getTop();
      animateBitmapSrcTop = animateStartTop;
      animateBitmapDrawStartTop = animateStartTop;
      animateBitmapDrawEndTop = animateEndTop;
      // Draws everything below the expanded group from the snapshot.
      animateBitmapDrawHeight = bitmap.getHeight() - animateStartTop;
      startAnimation(new ExpandAnimation());
    }
    if (scheduledAnimation == AnimationType.COLLAPSE && bitmap != null) {
      scheduledAnimation = AnimationType.NONE;
      // Draws the old child rows, between the group's bottom and the next group's old top, in
      // place; the end top differs only by the layout's offset.
      animateBitmapSrcTop = animateEndTop;
      animateBitmapDrawStartTop = animateEndTop;
      animateBitmapDrawEndTop = animateBitmapDrawStartTop;
      animateBitmapDrawHeight = animateStartTop - animateEndTop;
      View collapseView = getChildAt(getGroupViewIndex(animatingGroupIndex));
      // If the group is off screen after the collapse, no animation runs.
      if (collapseView != null) {
        runningAnimation = AnimationType.COLLAPSE;
        overallAnimationOffset = collapseView.getBottom() - animateEndTop;
        animateBitmapDrawEndTop += overallAnimationOffset;
        animateViewIndexStart = getGroupViewIndex(movingGroupIndex);
        startAnimation(new CollapseAnimation());
      }
    }
    // Puts the slice at its start before the first frame; this runs on every layout.
    animateBitmapDrawTop = animateBitmapDrawStartTop;
  }

  private boolean supportsAnimation() {
    return Build.VERSION.SDK_INT >= 11;
  }

  private void pauseBackgroundThreads() {
    // Hold background queues for slightly longer than the animation runs.
    DotsAsyncTask.pauseQueuesTemporarily(ANIMATION_DURATION_MS + 10);
  }

  /**
   * @param groupIndex The index of the parent item.
   * @return The child view index of the group's view.
   */
  private int getGroupViewIndex(int groupIndex) {
    // The result may fall outside the children, where getChildAt returns null, which callers treat
    // as off screen.
    final int firstVisible = getFirstVisiblePosition();
    final long packedPosition = getPackedPositionForGroup(groupIndex);
    final int itemPosition = getFlatListPosition(packedPosition);
    return itemPosition - firstVisible;
  }

  public boolean isAnimating() {
    return runningAnimation != AnimationType.NONE;
  }

  @Override
  public boolean collapseGroup(int groupIndex) {
    // Ends any running animation before capture so the snapshot has no overlay or leftover
    // translation.
    cancelAnimation();
    boolean doAnimate = false;
    if (canAnimateExpandCollapse() && isGroupExpanded(groupIndex)) {
      ExpandableListAdapter adapter = getExpandableListAdapter();
      View groupView = getChildAt(getGroupViewIndex(groupIndex));
      View moveView = getChildAt(getGroupViewIndex(groupIndex + 1));
      if (groupView != null) {
        doAnimate = true;
        pauseBackgroundThreads();
        capture();
        animateStartTop = moveView == null ? getHeight() : moveView.getTop();
        animateEndTop = groupView.getBottom();
        animatingGroupIndex = groupIndex;
        movingGroupIndex = groupIndex + 1;
      }
    }
    // Scheduled only if the group actually collapsed; the next layoutChildren starts it.
    boolean result = super.collapseGroup(groupIndex);
    if (result && doAnimate) {
      scheduledAnimation = AnimationType.COLLAPSE;
    }
    return result;
  }

  @Override
  public boolean expandGroup(int groupIndex) {
    // Layout has not run yet after this call, so the capture below still shows the old rows.
    boolean result = super.expandGroup(groupIndex);
    cancelAnimation();
    if (result && canAnimateExpandCollapse()) {
      ExpandableListAdapter adapter = getExpandableListAdapter();
      int groupViewOffset = getGroupViewIndex(groupIndex);
      View groupView = getChildAt(groupViewOffset);
      // The last group and off-screen groups are not animated.
      if (groupView != null && groupIndex + 1 < adapter.getGroupCount()) {
        pauseBackgroundThreads();
        capture();
        animateStartTop = groupView.getBottom();
        animatingGroupIndex = groupIndex;
        movingGroupIndex = groupIndex + 1;
        scheduledAnimation = AnimationType.EXPAND;
      }
    }
    return result;
  }
}
