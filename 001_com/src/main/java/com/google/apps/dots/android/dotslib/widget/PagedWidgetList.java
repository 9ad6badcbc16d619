package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.MotionHelper;
import com.google.apps.dots.android.dotslib.util.MotionHelper.FlingDirection;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.widget.DelayedContentWidget.DelayedLoadState;
import com.google.apps.dots.android.dotslib.widget.ListenableScroller.OnAnimationCompleteListener;
import com.google.apps.dots.android.dotslib.widget.magazines.NativeWidget;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * A ViewGroup used to display a scrolling list of widgets which can be added and removed at the
 * edges of the list.
 */
public class PagedWidgetList extends ViewGroup implements EventSupport {
  private static final Logd LOGD = Logd.get(PagedWidgetList.class);
  protected ListenableScroller scroller;
  private static final int WIDGET_PREV_CACHE_COUNT = 1;
  public static final int WIDGET_TOTAL_CACHE_COUNT = WIDGET_PREV_CACHE_COUNT * 2 + 1;
  private static final int UNKNOWN_COUNT = -1;
  private boolean useLayoutOverlap;
  private EdgeEffectCompat leftEdge;
  private EdgeEffectCompat rightEdge;
  private boolean shouldScrollToCenterWidgetOnLayout;
  private Direction animatingDirection;

  /** Overlap between neighboring widgets when layout overlap is enabled. */
  private static final int LAYOUT_OVERLAP = Build.VERSION.SDK_INT < 14 ? 0 : 1;

  /**
   * List representing the current widgets held by this PagedWidgetList. Contains the currently in
   * view widget, as well as those that should be pre-cached for animation in/out of the viewport.
   * The layout index of each widget determines its horizontal location in the
   * {@link PagedWidgetList}.
   */
  private List<WidgetInfo> widgets;

  /**
   * Associated delegate used to acquire the views that should show.
   */
  private PagedWidgetListDelegate delegate;

  /**
   * The item count represented in the top level contents. Will remain constant for a loaded set of
   * items. This corresponds index to index with the groups in the top level content.
   */
  private int[] delegateGroupCounts;

  /**
   * The group containing the current item.
   */
  private int delegateCurrentGroup = -1;

  /**
   * The position offset in the group of the current item.
   */
  private int delegateCurrentPosition = -1;

  /**
   * An instance of {@link MotionHelper} is used to decide if a fling has occured, and its relative
   * direction and intensity.
   */
  private MotionHelper motionHelper;

  /**
   * The index in the array {@link #widgets} that represents the widget currently in view.
   */
  private int centerWidgetIndex;

  /**
   * State variables needed to handle click through touch events from within contained
   * {@link NoHorizontalScrollWebView}s.
   */
  private final TouchScrollState touchScrollState = new TouchScrollState();

  public PagedWidgetList(Context context) {
    super(context);
    init(context);
  }

  public PagedWidgetList(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  protected void onLayout(boolean changed, final int left, final int top, final int right,
      final int bottom) {
    // Compute the dimensions of the host view
    final int width = right - left; // View Width
    final int height = bottom - top; // View Height

    // Layout all child views including the backing views using their respective layoutIndices
    for (int i = 0; i < widgets.size(); i++) {
      WidgetInfo widgetInfo = widgets.get(i);
      // Each child is forced to exactly this view's size, whatever its own params say, and placed
      // at its translation. A loading layout covers the same rectangle.
      widgetInfo.view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      int offset = getWidgetTranslation(widgetInfo);
      widgetInfo.view.layout(offset, 0, offset + width, height);
      if (widgetInfo.loadingLayout != null) {
        widgetInfo.loadingLayout.layout(offset, 0, offset + width, height);
      }

      // Focus is rechecked here because a width change moves every translation.
      maybeFocusWidgetFromScroll(i);
    }
    // Deferred to layout because translations depend on the width, which is only known here. After
    // a rotation, for example, the scroll moves to the center's translation at the new width.
    if (shouldScrollToCenterWidgetOnLayout) {
      shouldScrollToCenterWidgetOnLayout = false;
      WidgetInfo currWidgetInfo = getCurrentWidgetInfo();
      if (currWidgetInfo != null) {
        scrollTo(getWidgetTranslation(currWidgetInfo), 0);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Entering a layout, measure all children
    measureChildren(widthMeasureSpec, heightMeasureSpec);

    // Determine the correct width to inherit from the parent.
    int calculatedWidth = MeasureSpec.getSize(widthMeasureSpec);
    int calculatedHeight = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(calculatedWidth, calculatedHeight);
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldX, int oldY) {
    super.onScrollChanged(x, y, oldX, oldY);

    // Native widgets are notified only on a real scroll change, while focus is rechecked on every
    // call.
    if (x != oldX || y != oldY) {
      notifyMagazinesWidgetsTransformChanged();
    }
    for (int i = 0; i < widgets.size(); i++) {
      maybeFocusWidgetFromScroll(i);
    }
  }

  public void computeScroll() {
    // While a snap runs, each frame scrolls and then requests the next frame.
    if (scroller.computeScrollOffset()) {
      scrollTo(scroller.getCurrX(), scroller.getCurrY());
      postInvalidate(); // So we draw again
    }
  }

  /**
   * Override the children touch event theft behavior of {@link ViewGroup}. <br>
   * PagedWidgetList has to handle all touch events as the top manager, so that means
   * overriding {@link #dispatchTouchEvent(MotionEvent)}. <br>
   * PagedWidgetList keeps track of the touch event trace and simulates a traditional pipeline
   * of {@code dispatchTouchEvent->onInterceptTouchEvent->onTouchEvent}, in which it decides whether
   * to pass the touch events down to its child or keep the events for itself.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Before anything begins we must be past initialization
    if (null == delegate || delegateGroupCounts == null || delegateGroupCounts.length == 0) {
      // Events are consumed here, and not passed on, until a delegate with at least one group is
      // set.
      return true;
    }

    // Analyze the motion event to detect fling based and pressing state
    motionHelper.onStartTouchEvent(event);
    float deltaX = motionHelper.getDeltaX(event);

    // Scroll our view at a 1:1 scale with respect to the motion event
    int change = Math.round(-deltaX);
    int newX = getScrollX() + change;

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN : {
        // Reset overscrolling states
        if (!scroller.isFinished()) {
          // A running snap is stopped and jumped to its end, so the new trace starts from a
          // settled scroll position.
          scroller.abortAnimation();
          scrollTo(scroller.getFinalX(), scroller.getFinalY());
        }
        touchScrollState.resetForNewTrace();
        break;
      }
      case MotionEvent.ACTION_CANCEL :
      case MotionEvent.ACTION_UP : {
        if (touchScrollState.isParentScrolling) {
          // differentiate between swiping and flinging...

          // End overscrolling states, snap to a new view if necessary...
          FlingDirection dir = motionHelper.getFlingDirection();
          // A RIGHT fling moves toward earlier widgets. Only traces the parent took over end in a
          // snap; otherwise the scroll is left to the child.
          if (FlingDirection.RIGHT == dir) {
            snapToPreviousView();
          } else if (FlingDirection.LEFT == dir) {
            snapToNextView();
          } else {
            snapToClosestView();
          }

          leftEdge.onRelease();
          rightEdge.onRelease();
        }
        break;
      }
      case MotionEvent.ACTION_MOVE : {
        // Check if the parent is overscrolling
        if (touchScrollState.isParentScrolling) {
          // Stop overscrolling if the parent changed direction;
          int overscroll = newX - touchScrollState.initialOverscrolledScrollX;
          // A RIGHT takeover comes from a positive deltaX, which scrolls toward smaller X. If newX
          // crosses back over the starting scroll, the scroll is pinned where the takeover began
          // and the child gets control again.
          if (overscroll > 0 && touchScrollState.initialOverscrolledDirection == Direction.RIGHT
              || overscroll < 0 && touchScrollState.initialOverscrolledDirection == Direction.LEFT) {
            scrollTo(touchScrollState.initialOverscrolledScrollX, 0);
            // Might Have changed directions
            touchScrollState.isParentScrolling = false;
          }
        }

        if (touchScrollState.isParentScrolling) {
          // Edge glow and parent scrolling wait until the finger has left the touch slop around
          // the takeover point. The flag then stays set for the rest of the trace.
          float curX = event.getX();
          if (Math.abs(curX - touchScrollState.initialOverscrolledTouchX) > motionHelper
              .getTouchSlop()) {
            touchScrollState.wasOutsideTouchSlopForTrace = true;
          }
        }

        if (touchScrollState.isParentScrolling && touchScrollState.wasOutsideTouchSlopForTrace) {
          if (widgets.size() > 0) {
            View leftChild = widgets.get(0).view;
            View rightChild = widgets.get(widgets.size() - 1).view;

            // This scroll would go before the first widget's left edge. The pull is the move as a
            // fraction of the width, with max(1, ...) avoiding a division by zero before layout,
            // and the scroll itself is dropped.
            if (leftChild.getLeft() > newX) {
              leftEdge.onPull(-change / (float) Math.max(1, leftChild.getWidth()));
              change = 0;
              invalidate();
            }

            // Likewise past the last widget's left edge, which is the farthest valid scroll
            // position.
            if (rightChild.getLeft() < newX) {
              rightEdge.onPull(change / (float) Math.max(1, rightChild.getWidth()));
              change = 0;
              invalidate();
            }
          }

          // The parent handles the scrolling
          scrollBy(change, 0);
        }

        break;
      }
      default :
        break;
    }

    /*
     * A complex process of deciding between forwarding complete events to the underlying
     * view and overscrolling, mostly to support click through to the article after
     * scrolling.
     */

    // Decide to forward the event to the center view.
    WidgetInfo centerInfo = getCurrentWidgetInfo();
    // A center widget still showing its loading layout receives no touch events.
    View centerView = (centerInfo == null || centerInfo.isLoading()) ? null : centerInfo.view;
    // After a multi-pointer event arrives during a parent scroll, the child is cut off for the
    // rest of the trace. isChildDispatchCancelled is cleared only on the next ACTION_DOWN.
    if (centerView != null && !touchScrollState.isChildDispatchCancelled
        && touchScrollState.isParentScrolling && isBadChildEventForParentScrolling(event)) {
      touchScrollState.isChildDispatchCancelled = true;
      // The underlying View thinks it will emit an complete event. Need to cancel
      // it.
      MotionEvent eventDupe = MotionEvent.obtain(event);
      eventDupe.setAction(MotionEvent.ACTION_CANCEL);
      centerView.dispatchTouchEvent(eventDupe);
      eventDupe.recycle();
    }

    if (!touchScrollState.isChildDispatchCancelled) {
      boolean responsiveChild = false;

      if (null != centerView) {
        // Dispatch to contained view if it indicates that it
        // wants to handle the events via the return value of dispatchTouchEvent().
        if (touchScrollState.isParentScrolling) {
          // While the parent scrolls, the child's Y is pinned. Event Y plus touchOffsetY always
          // equals the offset Y recorded at takeover, so the child sees only horizontal motion.
          // The offset stays after the takeover ends so the child's Y does not jump. It is cleared
          // only on ACTION_DOWN.
          touchScrollState.touchOffsetY = touchScrollState.initialOverscrolledTouchYOffsetted
              - event.getY();
        }
        MotionEvent eventDupe = MotionEvent.obtain(event);
        // Converts to the child's coordinates: the child sits at its layout left, while this view
        // is scrolled by getScrollX().
        eventDupe.offsetLocation(getScrollX() - centerView.getLeft(), getScrollY()
            - centerView.getTop() + touchScrollState.touchOffsetY);
        // This is cleared before dispatch, so only a setIsOverScrolling(true) made during this
        // dispatch marks the child as not handling the event.
        centerInfo.isOverScrolling = false;
        responsiveChild = centerView.dispatchTouchEvent(eventDupe) && !centerInfo.isOverScrolling;
        eventDupe.recycle();

        // Defer to the webView's LastOverScroll flag when there is one, since dispatchTouchEvent()
        // could report true even when the content in webView is not scrolled.
        NoHorizontalScrollWebView webView = getDescendantNoHorizontalScrollWebView(centerView);
        if (webView != null) {
          responsiveChild = !webView.getLastOverScroll();
        }
      }

      // The parent takes over only after an event the child did not handle, with a single pointer
      // and some horizontal movement. The starting touch X, offset Y and scroll X are recorded for
      // the checks above.
      if (!touchScrollState.isParentScrolling && !responsiveChild
          && !isBadChildEventForParentScrolling(event)) {
        // Zero or NaN deltaX gives NONE, so no takeover happens.
        Direction drag = Direction.fromSign(deltaX);
        if (Direction.NONE != drag) {
          // Begin overscrolling if child is not handling the event
          touchScrollState.isParentScrolling = true;
          touchScrollState.initialOverscrolledDirection = drag;
          touchScrollState.initialOverscrolledTouchX = event.getX();
          touchScrollState.initialOverscrolledTouchYOffsetted = event.getY()
              + touchScrollState.touchOffsetY;
          touchScrollState.initialOverscrolledScrollX = getScrollX();
        }
      }
    }
    motionHelper.onEndTouchEvent(event);

    // Every event is reported as handled.
    return true;
  }

  @Override
  public void draw(Canvas canvas) {
    // Draw the content first, then the custom edges on top of it.
    super.draw(canvas);

    // Need to explicitly allow for drawing of edge content in the current
    // scrolled position. If this is not done is will be drawn relative to the
    // top of the container.

    // draw the overscroll edge indicators if they have positive heights
    if (!leftEdge.isFinished()) {
      final int restoreCount = canvas.save();
      final int width = getWidth();
      final int height = getHeight();

      // rotate 90 degrees and change the range to match the scroll height
      canvas.translate(getScrollX(), height); // re-translate
      canvas.rotate(-90.0f); // this makes it horizontal

      // After the -90 degree rotation, the effect's width axis runs along the view's height, so
      // the size is passed as (height, width). Translating by getScrollX() keeps the effect on the
      // visible left side.
      leftEdge.setSize(height, width);
      // draw() returns true while the effect is still animating, so another frame is requested.
      if (leftEdge.draw(canvas)) {
        invalidate();
      }
      canvas.restoreToCount(restoreCount);
    }

    // Use a copy and paste solution here
    if (!rightEdge.isFinished()) {
      final int restoreCount = canvas.save();
      final int width = getWidth();
      final int height = getHeight();

      // Change the translation
      canvas.translate(width + getScrollX(), 0);
      canvas.rotate(90.0f);

      // Mirror of the left edge: translated to the visible right side and rotated the other way.
      rightEdge.setSize(height, width);
      if (rightEdge.draw(canvas)) {
        invalidate();
      }
      canvas.restoreToCount(restoreCount);
    }
  }

  private NoHorizontalScrollWebView getDescendantNoHorizontalScrollWebView(View v) {
    if (v instanceof TemplateHeaderWidget) {
      v = ((TemplateHeaderWidget) v).getMainView();
    }

    // Only the view itself, after unwrapping a TemplateHeaderWidget, and its direct children are
    // checked.
    if (v instanceof NoHorizontalScrollWebView) {
      return (NoHorizontalScrollWebView) v;
    }
    if (v instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) v;
      for (int i = 0; i < parent.getChildCount(); i++) {
        if (parent.getChildAt(i) instanceof NoHorizontalScrollWebView) {
          return (NoHorizontalScrollWebView) parent.getChildAt(i);
        }
      }
    }
    return null;
  }

  /**
   * A conservative decision about whether the individual touch event could be trusted for making a
   * parent scroll decision. The basic idea is to give the underlying views an overriding power, at
   * least for making a decision concerning the state of parent scroll when the child thinks it
   * might handle the touches. <br>
   * So we use the underlying view's return value of {@link #dispatchTouchEvent(MotionEvent)} if it
   * says 'I own the touches'. But assumptions like this break in a multi-pointer world. Something
   * like:
   * <ul>
   * <li>ACTION_DOWN w/1 pointer
   * <li>ACTION_POINTER_DOWN
   * <li>ACTION_POINTER_UP
   * <li>ACTION_UP w/2 pointer
   * </ul>
   * which causes a no-op on the child view and thus is not captured by the child. Therefore, a bad
   * action is anything that is likely to cause a no-op in the child, or something to make a
   * decision that differs from the child. <br>
   * Bad events are those with more than one pointer.
   *
   * @throws NullPointerException if {@code evt} is null
   */
  private boolean isBadChildEventForParentScrolling(MotionEvent evt) {
    return evt.getPointerCount() > 1;
  }

  /**
   * Begin an animated scroll to the position requested by the index.
   *
   * @param listener notified when the animation completes, may be null
   */
  private void animateScrollToWidgetIndex(int index,
      Direction animatingDirection,
      final OnAnimationCompleteListener listener) {
    // Any running snap is cut off before the new one starts.
    if (!scroller.isFinished()) {
      scroller.abortAnimation();
    }
    if (widgetIndexIsValid(index)) {
      int target = getWidgetTranslation(widgets.get(index));
      int translation = target - getScrollX();
      // When the index is invalid or the scroll is already at the target, no scroll starts and the
      // listener is never called. Callers such as snapToNextView then do not shift views.
      if (0 != translation) {
        this.animatingDirection = animatingDirection;
        scroller.startListenableScroll(getScrollX(), getScrollY(), translation, 0,
            new OnAnimationCompleteListener() {
              @Override
              public void onAnimationComplete(boolean isSuccess) {
                if (null != listener) {
                  listener.onAnimationComplete(isSuccess);
                }
                // animatingDirection is cleared only after the caller's listener has run, so the
                // listener still sees it.
                PagedWidgetList.this.animatingDirection = null;
              }
            });
        invalidate();
      }
    }
  }

  private boolean widgetIndexIsValid(int index) {
    return index >= 0 && index < widgets.size();
  }

  /**
   * Holds per-widget state and is the status listener the widget reports to. The page fields stay
   * at UNKNOWN_COUNT until updatePageNumber is called.
   */
  private class WidgetInfo implements DotsWidgetStatusListener {
    private View view;
    private int layoutIndex;
    private View loadingLayout;
    private boolean isFocused;
    private int pageNum = UNKNOWN_COUNT;
    private int pageCount = UNKNOWN_COUNT;
    private boolean isPageCountFinal = true;
    private boolean isOverScrolling = false;

    private void addLoadingLayout(String message) {
      // Any previous overlay is removed at once, and none is added while view is null. A null or
      // empty message hides the text. The overlay takes the widget's background color when the
      // widget offers one.
      if (loadingLayout != null) {
        removeView(loadingLayout);
        loadingLayout = null;
      }
      if (view != null) {
        LoadingViewBuilder builder = new LoadingViewBuilder(getContext());
        if (view instanceof BackgroundColorSupport) {
          builder.setBackgroundColor(((BackgroundColorSupport) view).getBackgroundColor());
        }
        if (Strings.isNullOrEmpty(message)) {
          builder.hideMessage();
        } else {
          builder.setMessage(message);
        }
        loadingLayout = builder.build();
        addView(loadingLayout);
      }
    }

    private void clearLoadingLayout() {
      if (view != null && loadingLayout != null) {
        // The fade lasts 500 ms. isLoading() stays true until the overlay is removed at its end,
        // so touches stay off the widget in the meantime.
        final View loadingLayoutRef = loadingLayout;
        AnimationUtil.fade(loadingLayout, 500, AnimationUtil.FADE_OUT, new Runnable() {
          @Override
          public void run() {
            // Only remove the layout if it was not replaced in the meantime
            if (loadingLayoutRef == loadingLayout) {
              removeView(loadingLayout);
              loadingLayout = null;
            }
          }
        });
      }
    }

    public boolean isLoading() {
      return view != null && loadingLayout != null;
    }

    public void clear() {
      // A null view makes isLoading() false and turns later loading-layout calls into no-ops;
      // layoutIndex is kept.
      view = null;
      if (loadingLayout != null) {
        removeView(loadingLayout);
        loadingLayout = null;
      }
    }

    @Override
    public void navigateForward() {
      snapToNextView();
    }

    @Override
    public void navigateBackward() {
      snapToPreviousView();
    }

    @Override
    public void onLoadStart(String title) {
      clearLoadingLayout();
      addLoadingLayout(title);
    }

    @Override
    public void onLoadComplete() {
      clearLoadingLayout();
    }

    @Override
    public void updatePageNumber(int pageNum, int pageCount, boolean isFinalCount) {
      this.pageNum = pageNum;
      this.pageCount = pageCount;
      this.isPageCountFinal = isFinalCount;
      // onPageChanged forwards the change only for the center widget.
      onPageChanged(this);
    }

    @Override
    public void setIsOverScrolling(boolean isOverScrolling) {
      this.isOverScrolling = isOverScrolling;
    }
  }

  /**
   * A feedback loop to simulate the {@code dispatchTouchEvent->onInterceptTouchEvent->onTouchEvent}
   * pipeline for decision making in {@link PagedWidgetList#dispatchTouchEvent(MotionEvent)}. It
   * extracts the common pattern of decisions in the main control flow, anything that is expensive
   * to be re-calculated for each event within the same trace. Primarily, it decides whether the
   * touch event trace triggers the parent's scrolling, and keeps a separated {@link ViewGroup}
   * specific flag for the child's scrolling as well.
   */
  public static class TouchScrollState {
    /**
     * True if the parent is overscrolling.
     */
    private boolean isParentScrolling;
    /**
     * Whether the focused child would be receiving a cancel event in the trace.
     */
    private boolean isChildDispatchCancelled;
    /**
     * True if this trace has finger movements outside the touch slop.
     */
    private boolean wasOutsideTouchSlopForTrace;
    /**
     * The direction in which the overscroll was initiated.
     */
    private Direction initialOverscrolledDirection;
    /**
     * Tracks the xPos of the original touch which initiated the overscrolling.
     */
    private float initialOverscrolledTouchX;
    private float initialOverscrolledTouchYOffsetted;
    private int initialOverscrolledScrollX;
    private float touchOffsetY;

    /**
     * The initial* fields are not reset. They are all written whenever isParentScrolling becomes
     * true, and only read while it is true.
     */
    public void resetForNewTrace() {
      isParentScrolling = false;
      isChildDispatchCancelled = false;
      wasOutsideTouchSlopForTrace = false;
      touchOffsetY = 0;
    }
  }

  /**
   * Maybe give input focus to the corresponding contained view.
   */
  private void maybeFocusWidgetFromScroll(int i) {
    // A widget counts as focused only when the scroll sits exactly at its translation, so
    // mid-scroll every widget is blurred. isFocused ensures "focus" and "blur" are each sent once
    // per change.
    WidgetInfo widgetInfo = widgets.get(i);
    int translation = getWidgetTranslation(widgetInfo);
    int scrollX = getScrollX();
    if (widgetInfo.isFocused && translation != scrollX) {
      if (widgetInfo.view instanceof EventSupport) {
        ((EventSupport) widgetInfo.view).notify("blur");
      }
      widgetInfo.isFocused = false;
    } else if (!widgetInfo.isFocused && translation == scrollX) {
      if (widgetInfo.view instanceof EventSupport) {
        ((EventSupport) widgetInfo.view).notify("focus");
      }
      widgetInfo.isFocused = true;
    }
  }

  private void notifyMagazinesWidgetsTransformChanged() {
    for (int i = 0; i < widgets.size(); i++) {
      if (widgets.get(i).view instanceof NativeWidget) {
        ((NativeWidget) widgets.get(i).view).onTransformChanged();
      }
    }
  }

  private void onPageChanged(WidgetInfo widgetInfo) {
    if (widgetInfo == getCurrentWidgetInfo()) {
      delegate.subpageDidChange(
          widgetInfo.pageNum, widgetInfo.pageCount, widgetInfo.isPageCountFinal);
    }
  }

  /**
   * Returns the current {@link WidgetInfo}.
   */
  private WidgetInfo getCurrentWidgetInfo() {
    // Null when the list is empty, for example after clearViewData.
    return (centerWidgetIndex < widgets.size()) ? widgets.get(centerWidgetIndex) : null;
  }

  public interface PagedWidgetListDelegate {
    public int getGroupCount();

    int getViewCount(int position);

    View getView(int group, int position, LayoutContext layoutContext);

    /**
     * Called to indicate that a new position is now in view.
     */
    void didShowView(int group, int position);

    void subpageDidChange(int pageNum, int pageCount, boolean isPageCountFinal);
  }

  /**
   * Returns the number of views in the given group, or 0 if there is no such group.
   */
  private int getDelegateViewCount(int groupIndex) {
    int delegateViewCount = 0;
    // Out-of-range groups, or having no delegate, count as 0. An entry still at UNKNOWN_COUNT is
    // asked of the delegate on each call; nothing here stores the answer.
    if (null != delegate && groupIndex >= 0 && groupIndex < delegateGroupCounts.length) {
      delegateViewCount = delegateGroupCounts[groupIndex];
      if (UNKNOWN_COUNT == delegateViewCount) {
        delegateViewCount = delegate.getViewCount(groupIndex);
      }
    }
    return delegateViewCount;
  }

  private int getLayoutOverlap() {
    return useLayoutOverlap ? LAYOUT_OVERLAP : 0;
  }

  private View getNextView() {
    WidgetInfo wi = getWidgetInfo(1);
    return (wi != null) ? wi.view : null;
  }

  private View getPreviousView() {
    WidgetInfo wi = getWidgetInfo(-1);
    return (wi != null) ? wi.view : null;
  }

  private WidgetInfo getWidgetInfo(int layoutIndexOffset) {
    int widgetIndex = centerWidgetIndex + layoutIndexOffset;
    return widgetIndex >= 0 && widgetIndex < widgets.size() ? widgets.get(widgetIndex) : null;
  }

  /**
   * The horizontal position comes from layoutIndex, which may be negative. Neighbors step by the
   * width minus the overlap: at width 720 with overlap 1, layoutIndex 2 sits at 1438. The value
   * depends on getWidth(), so it means nothing before the first layout.
   */
  private int getWidgetTranslation(WidgetInfo widgetInfo) {
    return widgetInfo.layoutIndex * (getWidth() - getLayoutOverlap());
  }

  private void init(Context context) {
    scroller = new ListenableScroller(context);
    motionHelper = new MotionHelper(context);
    // Get resources to allow drawing of edge indicators
    leftEdge = new EdgeEffectCompat(context);
    rightEdge = new EdgeEffectCompat(context);

    widgets = Lists.newArrayList();
    delegateGroupCounts = new int[0];

    // Set background, enable onDraw() call
    setBackgroundDrawable(null);
    setWillNotDraw(false);
  }

  /**
   * Removes all information about the previous selection, including data and current views.
   */
  public void clearViewData() {
    removeAllViews();
    delegateGroupCounts = new int[0];
    delegateCurrentGroup = -1;
    delegateCurrentPosition = -1;
    widgets.clear();
    // Index 0 with an empty list makes getCurrentWidgetInfo() return null.
    centerWidgetIndex = 0;
    scrollTo(0, 0);
  }

  public Direction getAnimatingDirection() {
    return animatingDirection;
  }

  /**
   * Returns <code>true</code> if there is another view after the center view.
   */
  private boolean delegateHasNextView() {
    return getPositionOffset(1) != null;
  }

  /**
   * Returns the view of the item the user is interacting with.
   */
  public View getCurrentView() {
    return (centerWidgetIndex < widgets.size()) ? getCurrentWidgetInfo().view : null;
  }

  /**
   * Returns <code>true</code> if there is another view before the center view.
   */
  private boolean delegateHasPreviousView() {
    return getPositionOffset(-1) != null;
  }

  /**
   * Returns <code>true</code> if the delegate has the group and position that is being requested.
   */
  private boolean delegateHasView(int group, int position) {
    int count = getDelegateViewCount(group);
    return position >= 0 && position < count;
  }

  /**
   * Returns a {@link Pair} where first is group index and second is position offset from the start
   * of that group for the next uncached widget position. This is used in conjunction with the list
   * of already cached {@link WidgetInfo} to determine which widgets to load next.
   */
  private Pair<Integer, Integer> getNextUncachedDelegatePosition() {
    // This is the offset from the current position to one past the last cached widget: with three
    // widgets and center index 1, that is 2.
    return getPositionOffset(widgets.size() - centerWidgetIndex);
  }

  /**
   * Returns a {@link Pair} where first is group index and second is position offset from the start
   * of that group for the previous uncached widget position. This is used in conjunction with the
   * list of already cached {@link WidgetInfo} to determine which widgets to load next.
   */
  private Pair<Integer, Integer> getPrevUncachedDelegatePosition() {
    // One before the first cached widget: center index 1 gives -2.
    return getPositionOffset(-1 - centerWidgetIndex);
  }

  /**
   * Moves the center one view forward or backward, dropping a cached widget at the far edge and
   * loading a new one at the near edge if available.
   *
   * @param next whether to move forward
   */
  private void shiftViews(boolean next) {
    int offset = (next) ? 1 : -1;
    // This is the delegate position one step in the move direction, and it becomes the current
    // position below. When it is null there is nothing to move to and the method changes nothing.
    Pair<Integer, Integer> oldCenter = getPositionOffset(offset);
    Pair<Integer, Integer> uncached = null;

    // If the user scrolls past the latest view,
    // Do not save much more than what is buffered currently.
    // this somewhat closely corresponds to the next highest offset
    if (null != oldCenter) {
      // The uncached position is computed before delegateCurrentGroup/Position are updated, so it
      // is relative to the old center. With three widgets and center index 1, going forward asks
      // for offset 2, which is one past the new center.
      if (next) {
        uncached = getNextUncachedDelegatePosition();
      } else {
        uncached = getPrevUncachedDelegatePosition();
      }
      delegateCurrentGroup = oldCenter.first;
      delegateCurrentPosition = oldCenter.second;

      // With a full cache the far-edge widget is dropped. Going forward, centerWidgetIndex then
      // already points at the new center. Going backward, it does so only once a widget is
      // inserted at index 0. With a partial cache, a forward move advances the index and a
      // backward move keeps it. Layout indices are never renumbered, so the current scroll
      // position stays on the new center.
      if (WIDGET_TOTAL_CACHE_COUNT == widgets.size()) {
        // Remove a widget since we will be adding a new one.
        // for removal, used just forward/reverse, or first/last
        int oldWID = (next) ? 0 : widgets.size() - 1;
        WidgetInfo wInfo = widgets.remove(oldWID);
        removeView(wInfo.view);
        wInfo.clear();
      } else {
        centerWidgetIndex += (next) ? 1 : 0;
      }

      // Add another widget to add, should be width + edge width
      if (uncached != null && delegateHasView(uncached.first, uncached.second)) {
        // Widget info created here
        int insertAt = (next) ? widgets.size() : 0;
        // The new widget's offset is its list distance from the center: inserted at index 2 with
        // center 1, that is 1. createAndAddWidgetInfo may replace it with an estimated page count.
        // Its delayed content is loaded immediately.
        WidgetInfo widgetInfo = createAndAddWidgetInfo(uncached.first, uncached.second, insertAt,
            !next, false, insertAt - centerWidgetIndex);
        if (widgetInfo.view instanceof DelayedContentWidget) {
          ((DelayedContentWidget) widgetInfo.view).loadDelayedContents(null);
        }
      } else { // put the center back at its previous value
        // With no insertion at index 0, a backward move must step the index back itself; a forward
        // move needs no change.
        centerWidgetIndex -= (next) ? 0 : 1;
      }

      bringCenterWidgetToFront();
      // The delegate hears about the new center only after the list is rearranged.
      delegate.didShowView(delegateCurrentGroup, delegateCurrentPosition);
      WidgetInfo centerWidgetInfo = widgets.get(centerWidgetIndex);
      delegate.subpageDidChange(centerWidgetInfo.pageNum, centerWidgetInfo.pageCount,
          centerWidgetInfo.isPageCountFinal);
      // Every widget other than the center is reset to an edge: those left of the center get true,
      // the others false.
      for (int i = 0; i < widgets.size(); i++) {
        WidgetInfo wInfo = widgets.get(i);

        // Reset any of the other scrolling locations if necessary
        if (centerWidgetIndex != i) {
          scrollToEdgeOnView(wInfo.view, i < centerWidgetIndex);
        }
      }
    }
  }

  /**
   * Brings the current center subwidget to the front
   */
  private void bringCenterWidgetToFront() {
    WidgetInfo centerWidgetInfo = getCurrentWidgetInfo();
    // Requires a center widget, since getCurrentWidgetInfo() is null on an empty list. The loading
    // overlay is raised after its widget so it stays on top.
    centerWidgetInfo.view.bringToFront();
    if (centerWidgetInfo.loadingLayout != null) {
      centerWidgetInfo.loadingLayout.bringToFront();
    }
  }

  private void snapToCenterView() {
    animateScrollToWidgetIndex(centerWidgetIndex, Direction.NONE, null);
  }

  /**
   * Search for the closest view inside the viewport either forward or backwards.
   */
  private void snapToClosestView() {
    int minIndex = 0;
    int minDiff = Integer.MAX_VALUE;
    int scrollX = getScrollX();
    // The nearest translation wins, and ties go to the lower index. The move is still only one
    // step toward it.
    for (int i = 0; i < widgets.size(); i++) {
      WidgetInfo wi = widgets.get(i);
      int diff = Math.abs(getWidgetTranslation(wi) - scrollX);
      if (diff < minDiff) {
        minDiff = diff;
        minIndex = i;
      }
    }

    if (minIndex < centerWidgetIndex) {
      snapToPreviousView();
    } else if (centerWidgetIndex < minIndex) {
      snapToNextView();
    } else {
      snapToCenterView();
    }
  }

  /**
   * Scroll the view smoothly if there is another view yet to be seen. Otherwise an attempt to snap
   * back to the center widget is done.
   */
  private void snapToNextView() {
    if (delegateHasNextView()) {
      animateScrollToWidgetIndex(centerWidgetIndex + 1, Direction.RIGHT,
          new OnAnimationCompleteListener() {

            @Override
            public void onAnimationComplete(boolean isSuccess) {
              shiftViews(true);
            }
          });
    } else {
      snapToCenterView();
    }
  }

  /**
   * Scroll the view smoothly if there is another view yet to be seen. Otherwise an attempt to snap
   * back to the center widget is done.
   */
  private void snapToPreviousView() {
    if (delegateHasPreviousView()) {
      animateScrollToWidgetIndex(centerWidgetIndex - 1, Direction.LEFT,
          new OnAnimationCompleteListener() {

            @Override
            public void onAnimationComplete(boolean isSuccess) {
              shiftViews(false);
            }
          });
    } else {
      snapToCenterView();
    }
  }

  /**
   * Reloads off-screen views.
   */
  public void reloadOffscreenViews() {
    // Runs from the end so removals do not shift indices still to be visited. The left neighbor
    // read by setWidgetLayoutIndexFromNeighbors keeps its layoutIndex, because clear() does not
    // reset it.
    for (int i = widgets.size() - 1; i >= 0; i--) {
      if (i != centerWidgetIndex) {
        int offset = i - centerWidgetIndex;
        boolean layoutToRightEdge = offset < 0;
        WidgetInfo wInfo = widgets.get(i);
        removeView(wInfo.view);
        wInfo.clear();

        Pair<Integer, Integer> p = getPositionOffset(offset);
        if (p != null) {
          int group = p.first;
          int pos = p.second;
          // offset is never 0 here, so every replacement is created as not visible.
          WidgetInfo newWI = initWidgetInfoForPosition(group, pos, offset == 0, offset);
          widgets.set(i, newWI);
          setWidgetLayoutIndexFromNeighbors(newWI, i);
          if (newWI.view instanceof DotsWidget) {
            DotsWidget widget = (DotsWidget) newWI.view;
            widget.scrollToEdge(layoutToRightEdge);
            widget.setStatusListener(newWI);
          }
          addViewWithLayoutParams(newWI.view);
        } else {
          // A position the delegate no longer reports drops the widget from the list.
          LOGD.e("PagedWidgetList delegate inconsistency while reloading offscreen views.");
          widgets.remove(i);
        }
      }
    }

    loadAllDelayedContent();
  }

  /**
   * The parameter is a list index. Layout indices stay consecutive: a widget takes its left
   * neighbor's index plus one, or at the front its right neighbor's minus one, or 0 when alone.
   * Inserting at the front of {0, 1} gives -1 instead of renumbering the others, so existing
   * translations and the scroll position stay valid.
   */
  private void setWidgetLayoutIndexFromNeighbors(WidgetInfo widgetInfo, int layoutIndex) {
    if (layoutIndex > 0) {
      widgetInfo.layoutIndex = 1 + widgets.get(layoutIndex - 1).layoutIndex;
    } else if (layoutIndex + 1 < widgets.size()) {
      widgetInfo.layoutIndex = -1 + widgets.get(layoutIndex + 1).layoutIndex;
    } else {
      widgetInfo.layoutIndex = 0;
    }
  }

  public void scrollToEdgeOnView(View view, boolean scrollToLeftEdge) {
    if (null != view && view instanceof DotsWidget) {
      ((DotsWidget) view).scrollToEdge(scrollToLeftEdge);
    }
  }

  public void scrollToPageLocationOnView(View view, PageLocation pageLocation) {
    if (null != view && view instanceof DotsWidget) {
      ((DotsWidget) view).scrollToPageLocation(pageLocation);
    }
  }

  /**
   * Returns a group and offset position 'offset' places away from the specified group and offset
   * position, or null if there is no such position.
   */
  private Pair<Integer, Integer> getPositionOffset(int offset, int group, int position) {
    Pair<Integer, Integer> relativePos = null;
    if (offset == 0) {
      relativePos = Pair.create(group, position);
    } else if (offset > 0) {
      // Walks forward through the groups, skipping empty ones and subtracting what is left of each
      // group from offset. With group counts {3, 2, 4}, from (0, 2) with offset 2: 2 + 2 is not
      // below 3, so offset becomes 2 - (3 - 2) = 1 and position becomes 0. In group 1, 0 + 1 < 2
      // gives (1, 1). Running past the last group leaves the result null.
      for (int i = group; i < delegateGroupCounts.length && offset >= 0; i++) {
        int groupCount = getDelegateViewCount(i);
        if (position + offset < groupCount) { // bonus if offset runs out in group
          relativePos = Pair.create(i, position + offset);
          break;
        } else {
          offset -= groupCount - position;
          position = 0; // advance to the next group
        }
      }
    } else {
      // Walks backward the same way. With counts {3, 2, 4}, from (1, 0) with offset -2: count is
      // 2, minus position 0, so still 2. Group 0 has 3 views, giving (0, 3 - 2) = (0, 1). Empty
      // groups are skipped because count is at least 1 when the loop starts. Going before group 0
      // leaves null.
      int count = Math.abs(offset);
      if (position - count < 0) {
        int i = group - 1;
        int groupCount;
        for (count -= position; i >= 0 && count >= 0; count -= groupCount, i--) {
          groupCount = getDelegateViewCount(i);
          if (groupCount - count >= 0) { // bonus if offset runs out in group
            relativePos = Pair.create(i, groupCount - count);
            break;
          }
        }
      } else {
        relativePos = Pair.create(group, position - count);
      }
    }
    return relativePos;
  }

  public Pair<Integer, Integer> getPositionOffset(int offset) {
    return getPositionOffset(offset, delegateCurrentGroup, delegateCurrentPosition);
  }

  public void jumpToPosition(int group, int position, int animationDuration) {
    // The duration applies only to the snap that jumpToPosition starts synchronously for
    // neighboring positions; reloads do not animate. The default is restored afterwards.
    scroller.setDuration(animationDuration);
    jumpToPosition(group, position);
    scroller.setDuration(scroller.getDefaultDuration());
  }

  /**
   * Jumps to an arbitrary index in the top level contents based on the index position and group
   * size.
   *
   * <p>
   * If the index is currently in the overlapping areas, jump to the proper position and set the
   * scroll state accordingly.
   */
  public void jumpToPosition(int toGroup, int position) {
    if (toGroup == delegateCurrentGroup && position == delegateCurrentPosition) {
      return;
    }

    // An already cached neighbor is first reset to its start, then reached with an animated snap.
    // Any other position is rebuilt with reloadViews.
    Pair<Integer, Integer> nextPair = getPositionOffset(1);
    if (nextPair != null && toGroup == nextPair.first && position == nextPair.second) {
      // the position is next to the view
      scrollToPageLocationOnView(getNextView(), PageLocation.fromFraction(0f));
      snapToNextView();
      return;
    }
    Pair<Integer, Integer> prevPair = getPositionOffset(-1);
    if (prevPair != null && toGroup == prevPair.first && position == prevPair.second) {
      // the position is previous the view
      scrollToPageLocationOnView(getPreviousView(), PageLocation.fromFraction(0f));
      snapToPreviousView();
      return;
    }

    reloadViews(toGroup, position);
  }

  public PagedWidgetListDelegate getDelegate() {
    return delegate;
  }

  private void loadAllDelayedContent() {
    for (WidgetInfo widgetInfo : widgets) {
      if (widgetInfo.view instanceof DelayedContentWidget) {
        DelayedContentWidget v = (DelayedContentWidget) widgetInfo.view;
        if (v.getDelayedLoadingState() == DelayedLoadState.NOT_LOADED) {
          v.loadDelayedContents(null);
        }
      }
    }
  }

  /**
   * Removes all views and attempts to redraw starting with the provided center index.
   *
   * @param groupIndex The index to display as the center view.
   */
  public void reloadViews(int groupIndex, int positionIndex) {
    if (null != delegate) {
      // Clears all information from the previous selection
      clearViewData();
      // Setup the potentially large array of group size counts
      delegateGroupCounts = new int[delegate.getGroupCount()];
      // Counts are fetched lazily; UNKNOWN_COUNT marks entries not yet asked.
      Arrays.fill(delegateGroupCounts, UNKNOWN_COUNT);
      // This check runs after clearViewData, so an out-of-range group throws and leaves the list
      // empty. The same holds for the position check below.
      if (groupIndex < 0 || delegateGroupCounts.length <= groupIndex) {
        throw new IllegalArgumentException("Group out of bounds.");
      }

      int groupCount = getDelegateViewCount(groupIndex);
      // An empty group is accepted only at position 0, and it leaves the list empty.
      if (positionIndex == 0 && groupCount == 0) {
        // Nothing to do in a empty group
        return;
      }
      if (positionIndex < 0 || groupCount <= positionIndex) {
        throw new IllegalArgumentException(String.format("Position %s out of bounds, count: %s",
            positionIndex, groupCount));
      }

      delegateCurrentGroup = groupIndex;
      delegateCurrentPosition = positionIndex;
      WidgetInfo currentWidget = null;
      boolean layoutToRightEdge = true;
      boolean loadDelayedContent = false;
      // Offsets run -1, 0 and 1. Null neighbors at the ends are skipped, so the center's list
      // index is 0 when there is no previous item.
      for (int offset = -1; offset < WIDGET_TOTAL_CACHE_COUNT - 1; offset++) {
        Pair<Integer, Integer> p = getPositionOffset(offset);
        if (p != null) {
          boolean centerWidget = delegateCurrentGroup == p.first
              && delegateCurrentPosition == p.second;
          if (centerWidget) {
            // Set before the center is added, so createAndAddWidgetInfo treats the center as not
            // yet in the list.
            centerWidgetIndex = widgets.size();
            // If this is a new center, use delayed scroll so that the widget content is
            // Positioned over this scrolling offset.
            shouldScrollToCenterWidgetOnLayout = true;
            layoutToRightEdge = false;
          }

          WidgetInfo widgetInfo = createAndAddWidgetInfo(p.first, p.second, widgets.size(),
              layoutToRightEdge, centerWidget, offset);
          if (centerWidget) {
            currentWidget = widgetInfo;
          }
          // The center's delayed content loads first, and the others load only when it calls back.
          // If the center has none, everything loads right after the loop.
          if (centerWidget && widgetInfo.view instanceof DelayedContentWidget) {
            loadDelayedContent = true;
            ((DelayedContentWidget) widgetInfo.view).loadDelayedContents(new Runnable() {
              @Override
              public void run() {
                loadAllDelayedContent();
              }
            });
          }
        }
      }
      bringCenterWidgetToFront();
      if (!loadDelayedContent) {
        loadAllDelayedContent();
      }
      delegate.didShowView(delegateCurrentGroup, delegateCurrentPosition);
      if (currentWidget != null) {
        delegate.subpageDidChange(currentWidget.pageNum, currentWidget.pageCount,
            currentWidget.isPageCountFinal);
      }
      onPageChanged(widgets.get(centerWidgetIndex));
    }
  }

  private WidgetInfo createAndAddWidgetInfo(int groupIndex, int viewIndex, int layoutIndex,
      boolean layoutToRightEdge, boolean isCenterWidget, int offset) {
    // Applies only when the widget at centerWidgetIndex is already in the list. That widget and
    // every widget between it and the insertion index add their estimated pages. A center article
    // estimating 5 pages gives a right neighbor offset 5 and a left neighbor -5. With no
    // BaseArticleWidget in range, the offset passed in is kept.
    if (widgets.size() > centerWidgetIndex) {
      /*
       * Sum the estimated pages of the widgets between the center and the insertion index, so the
       * new widget gets a more accurate center offset.
       */
      boolean neighborIndexIsRight = centerWidgetIndex < layoutIndex;
      int neighborIndex = centerWidgetIndex;
      int neighborIndexDelta = (neighborIndexIsRight) ? 1 : -1;
      int pageAdjustment = 0;
      while (neighborIndex != layoutIndex) {
        if (neighborIndex < widgets.size()) {
          WidgetInfo widgetInfo = widgets.get(neighborIndex);
          if (widgetInfo.view instanceof BaseArticleWidget) {
            pageAdjustment += ((BaseArticleWidget) widgetInfo.view).getEstimatedPages();
          }
        }
        neighborIndex += neighborIndexDelta;
      }
      if (0 != pageAdjustment) {
        offset = neighborIndexDelta * pageAdjustment;
      }
    }

    WidgetInfo widgetInfo = initWidgetInfoForPosition(
        groupIndex, viewIndex, isCenterWidget, offset);
    widgets.add(layoutIndex, widgetInfo);
    setWidgetLayoutIndexFromNeighbors(widgetInfo, layoutIndex);
    if (widgetInfo.view instanceof DotsWidget) {
      DotsWidget widget = (DotsWidget) widgetInfo.view;
      // A zero offset leaves the widget's scroll untouched; widgets with negative offsets get
      // true.
      if (offset != 0) {
        widget.scrollToEdge(offset < 0);
      }
      widget.setStatusListener(widgetInfo);
    }
    addViewWithLayoutParams(widgetInfo.view);
    return widgetInfo;
  }

  private void addViewWithLayoutParams(View view) {
    // Every widget is forced to fill this view; existing params objects are reused.
    LayoutParams lp = view.getLayoutParams();
    if (lp == null) {
      lp = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    } else {
      lp.width = LayoutParams.FILL_PARENT;
      lp.height = LayoutParams.FILL_PARENT;
    }
    view.setLayoutParams(lp);
    addView(view);
  }

  private WidgetInfo initWidgetInfoForPosition(int groupIndex, int viewIndex, boolean isVisible,
      int offset) {
    WidgetInfo widgetInfo = new WidgetInfo();
    LayoutContext context = new LayoutContext()
        .setVisible(isVisible)
        .setCenterOffset(offset)
        .setPosition(viewIndex);
    widgetInfo.view = delegate.getView(groupIndex, viewIndex, context);
    return widgetInfo;
  }

  public void setDelegate(PagedWidgetListDelegate delegate) {
    // The old views are dropped before the delegate changes.
    clearViewData();
    this.delegate = delegate;
  }

  @Override
  public void notify(String eventName, Object... args) {
    for (WidgetInfo info : widgets) {
      if (info.view instanceof EventSupport) {
        ((EventSupport) info.view).notify(eventName, args);
      }
    }
  }

  /**
   * Scrolls to the center view on the next layout after a configuration change.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    shouldScrollToCenterWidgetOnLayout = true;
  }

  /**
   * Turn on or off layout overlap, taking API level in consideration.
   */
  public void enableLayoutOverlap(boolean enabled) {
    // Translations depend on the overlap, so a new layout is needed.
    if (useLayoutOverlap != enabled) {
      useLayoutOverlap = enabled;
      requestLayout();
    }
  }

  public static class LayoutContext {
    private boolean visible = false;
    private int centerOffset;
    /**
     * Position within the current group.
     */
    private int position;

    public LayoutContext() {
      this.centerOffset = 0;
    }

    public int getCenterOffset() {
      return centerOffset;
    }

    public int getPosition() {
      return position;
    }

    public boolean isVisible() {
      return visible;
    }

    public LayoutContext setCenterOffset(int centerOffset) {
      this.centerOffset = centerOffset;
      return this;
    }

    public LayoutContext setPosition(int position) {
      this.position = position;
      return this;
    }

    public LayoutContext setVisible(boolean visible) {
      this.visible = visible;
      return this;
    }
  }

  /**
   * Possible directions the host view can snap.
   */
  public enum Direction {
    LEFT, RIGHT, NONE;

    public static Direction fromSign(float sign) {
      // Zero and NaN both map to NONE: Math.signum returns them unchanged, and NaN casts to 0.
      switch ((int) Math.signum(sign)) {
        case -1 :
          return Direction.LEFT;
        case 1 :
          return Direction.RIGHT;
        default :
          return Direction.NONE;
      }
    }
  }
}
