package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.widget.DotsWidgetStatusListener;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;
import com.google.protos.dots.DotsNativeBody.SnapControl;

import java.util.List;

/**
 * A part whose children the user drags, flings and, between the minimum and maximum scale,
 * pinch-zooms within the scroll extent. Children are laid out as in a frame and drawn through the
 * scroll transform. Unzoomed, a drag comes to rest on the nearest snap control; the snap controls
 * are the pages that the paging listener hears about.
 */
public class ScrollPartView extends FramePartView {
  /**
   * Taps within this fraction of the width from either side turn the page when gutter taps are
   * enabled.
   */
  private static final float GUTTER_WIDTH_FRACTION = 0.1f;

  private final String partId;
  private final EventDispatcher.EventScope eventScope;
  private final SnapControlUtil snapControls = new SnapControlUtil();
  private final DisallowInterceptHelper disallowInterceptHelper = new DisallowInterceptHelper();
  private final Scroller scroller;
  private final ScaleGestureDetector scaleDetector;
  private final int touchSlop;
  private final int minimumFlingVelocity;
  private final int maximumFlingVelocity;
  private VelocityTracker velocityTracker;

  private float minScale = 1;
  private float maxScale = 1;
  private float scale = 1;
  /**
   * The point of the content, in layout pixels, shown at the top left of this view.
   */
  private float contentX;
  private float contentY;
  private final RectF scrollExtent = new RectF();
  private boolean hasScrollExtent;
  private final RectF extent = new RectF();
  private boolean hasInitialOffset;
  private float initialOffsetX;
  private float initialOffsetY;
  private boolean isLaidOut;

  private float downX;
  private float downY;
  private float lastX;
  private float lastY;
  private boolean isDragging;
  private boolean isTap;
  private boolean wasScaling;
  /**
   * The snap control a running snap animation goes to, or -1.
   */
  private int snapIndex = -1;

  private DotsWidgetStatusListener pagingListener;
  private String pageFractionPostId;
  private boolean enableGutterTap;
  private int currentPage = -1;
  /**
   * A page asked for before the first layout, applied by it; -1 for none.
   */
  private int pendingPage = -1;

  public ScrollPartView(Context context, NativeBodyContext nbContext,
      EventDispatcher.EventScope eventScope, DotsNativeBody.NativeBodyPart part) {
    super(context, nbContext);
    this.partId = part.getPartId();
    this.eventScope = eventScope;
    scroller = new Scroller(context);
    ViewConfiguration configuration = ViewConfiguration.get(context);
    touchSlop = configuration.getScaledTouchSlop();
    minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    scaleDetector = new ScaleGestureDetector(context,
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
          @Override
          public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
          }

          @Override
          public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Every pinch counts as an attempt, even where zoom is not allowed. A child that
            // keeps its own gestures keeps the pinch too.
            nativeWidgetHelper.onZoomAttempt();
            boolean zoom = maxScale > minScale
                && !disallowInterceptHelper.childRequestsSelfDisallowIntercept;
            if (zoom) {
              wasScaling = true;
              requestParentDisallowIntercept(true);
            }
            return zoom;
          }
        });
  }

  /**
   * Sets the transform of every child so it draws, and receives touches, at the scroll position
   * and scale. With the pivot at a child's top left, a child at left l shows at
   * scale * (l - contentX), so its translation is that minus l.
   */
  private void applyTransform() {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.setPivotX(0);
      child.setPivotY(0);
      child.setScaleX(scale);
      child.setScaleY(scale);
      child.setTranslationX(scale * (child.getLeft() - contentX) - child.getLeft());
      child.setTranslationY(scale * (child.getTop() - contentY) - child.getTop());
    }
    nativeWidgetHelper.onTransformChanged();
  }

  private boolean canScroll(float dx, float dy) {
    // A finger moving right shows content further left.
    if (Math.abs(dx) > Math.abs(dy)) {
      return dx > 0 ? contentX > extent.left : contentX < getMaxContentX();
    }
    return dy > 0 ? contentY > extent.top : contentY < getMaxContentY();
  }

  private float getMaxContentX() {
    return Math.max(extent.left, extent.right - getWidth() / scale);
  }

  private float getMaxContentY() {
    return Math.max(extent.top, extent.bottom - getHeight() / scale);
  }

  private int getPageCount() {
    return Math.max(1, snapControls.getSnapControlCount());
  }

  private boolean isPastTouchSlop(MotionEvent event) {
    return Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop;
  }

  private void onDown(MotionEvent event) {
    downX = event.getX();
    downY = event.getY();
    lastX = downX;
    lastY = downY;
    isDragging = false;
    isTap = true;
    wasScaling = false;
    // A touch stops a running fling or snap where it is.
    scroller.forceFinished(true);
    snapIndex = -1;
  }

  /**
   * Starts the drag if the content can follow it, or else hands it to the parent.
   */
  private boolean startDrag(MotionEvent event) {
    isTap = false;
    lastX = event.getX();
    lastY = event.getY();
    if (canScroll(event.getX() - downX, event.getY() - downY)) {
      requestParentDisallowIntercept(true);
      return true;
    }
    reportOverScroll();
    return false;
  }

  private void onSnapFinished(int index) {
    snapIndex = -1;
    setCurrentPage(index);
    if (!Strings.isNullOrEmpty(partId)) {
      nbContext.getEventDispatcher().dispatch(EventCode.SCROLL_ON_SNAP_TO.forPart(partId, index));
    }
  }

  private void onTap(MotionEvent event) {
    if (enableGutterTap) {
      float gutter = getWidth() * GUTTER_WIDTH_FRACTION;
      if (event.getX() < gutter) {
        showPage(currentPage - 1);
        return;
      } else if (event.getX() > getWidth() - gutter) {
        showPage(currentPage + 1);
        return;
      }
    }
    nativeWidgetHelper.onUnhandledClick();
  }

  /**
   * Ends a drag or pinch. Unzoomed with snap controls, the content snaps to the next control in
   * the fling direction, or to the nearest one. Otherwise a fling carries on within the extent.
   */
  private void release(boolean allowFling) {
    isDragging = false;
    float velocityX = 0;
    float velocityY = 0;
    if (allowFling && velocityTracker != null) {
      velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
      velocityX = velocityTracker.getXVelocity();
      velocityY = velocityTracker.getYVelocity();
    }
    boolean isFling = Math.max(Math.abs(velocityX), Math.abs(velocityY)) > minimumFlingVelocity;
    if (snapControls.getSnapControlCount() > 0 && SnapControlUtil.isUnzoomedScale(scale)) {
      SnapControl target = null;
      if (isFling) {
        boolean horizontal = Math.abs(velocityX) >= Math.abs(velocityY);
        target = snapControls.getNearestSnapControlTo(contentX, contentY, scale,
            horizontal ? -Math.signum(velocityX) : 0, horizontal ? 0 : -Math.signum(velocityY));
      }
      if (target == null) {
        target = snapControls.getNearestSnapControlTo(contentX, contentY, scale);
      }
      if (target != null) {
        snapTo(snapControls.getIndexOfSnapControl(target), true);
      }
    } else if (isFling) {
      scroller.fling(Math.round(contentX), Math.round(contentY),
          Math.round(-velocityX / scale), Math.round(-velocityY / scale),
          Math.round(extent.left), Math.round(getMaxContentX()),
          Math.round(extent.top), Math.round(getMaxContentY()));
      invalidate();
    }
  }

  /**
   * Lets the parent take a drag this view cannot follow, and tells the paging listener, so the
   * widget list can move to the next post.
   */
  private void reportOverScroll() {
    requestParentDisallowIntercept(false);
    if (pagingListener != null) {
      pagingListener.setIsOverScrolling(true);
    }
  }

  private void requestParentDisallowIntercept(boolean disallowIntercept) {
    if (disallowInterceptHelper.requestParentDisallowInterceptFromSelf(disallowIntercept)) {
      disallowInterceptHelper.callParentDisallowIntercept(this);
    }
  }

  private void scrollToPage(int page) {
    if (!isLaidOut) {
      pendingPage = page;
    } else if (snapControls.getSnapControlCount() > 0) {
      snapTo(page, false);
    } else {
      setContentPosition(extent.left, extent.top);
      setCurrentPage(0);
    }
  }

  /**
   * Keeps the shown part of the content within the extent, pinned to its top left where the
   * content is smaller than the view.
   */
  private void setContentPosition(float x, float y) {
    contentX = DotsMathUtil.clamp(x, extent.left, getMaxContentX());
    contentY = DotsMathUtil.clamp(y, extent.top, getMaxContentY());
    applyTransform();
  }

  /**
   * Reports a new page to the paging listener and stores its fraction for the post, which reopens
   * there. For example, page 2 of 8 stores 0.25.
   */
  private void setCurrentPage(int page) {
    if (page != currentPage) {
      currentPage = page;
      int pageCount = getPageCount();
      if (pagingListener != null) {
        pagingListener.updatePageNumber(page, pageCount, true);
      }
      if (pageFractionPostId != null) {
        PostUtil.setPageFractionForPost(getContext(), pageFractionPostId,
            (float) page / pageCount, true);
      }
    }
  }

  /**
   * Pages past either end leave the post through the paging listener.
   */
  private void showPage(int page) {
    if (page < 0) {
      if (pagingListener != null) {
        pagingListener.navigateBackward();
      }
    } else if (page >= getPageCount()) {
      if (pagingListener != null) {
        pagingListener.navigateForward();
      }
    } else if (snapControls.getSnapControlCount() > 0) {
      snapTo(page, true);
    }
  }

  /**
   * Snap controls apply unzoomed, so snapping resets the scale to 1.
   */
  private void snapTo(int index, boolean animate) {
    if (index < 0 || index >= snapControls.getSnapControlCount()) {
      return;
    }
    DotsNativeBody.Point point = snapControls.getSnapControl(index).getUnzoomedPoint();
    scale = DotsMathUtil.clamp(1, minScale, maxScale);
    scroller.forceFinished(true);
    if (animate) {
      setContentPosition(contentX, contentY);
      snapIndex = index;
      scroller.startScroll(Math.round(contentX), Math.round(contentY),
          Math.round(point.getX() - contentX), Math.round(point.getY() - contentY));
      invalidate();
    } else {
      setContentPosition(point.getX(), point.getY());
      onSnapFinished(index);
    }
  }

  /**
   * The extent is the given scroll extent, or else everything the children cover together with
   * this view, shifted by the content area as the children are.
   */
  private void updateExtent() {
    RectF contentArea = getContentArea();
    if (hasScrollExtent) {
      extent.set(scrollExtent);
      extent.offset(contentArea.left, contentArea.top);
    } else {
      extent.set(0, 0, getWidth(), getHeight());
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        extent.union(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
      }
    }
  }

  /**
   * Zooms about the focus, keeping the content point under it in place.
   */
  private void zoomBy(float factor, float focusX, float focusY) {
    float newScale = DotsMathUtil.clamp(scale * factor, minScale, maxScale);
    float focusContentX = contentX + focusX / scale;
    float focusContentY = contentY + focusY / scale;
    scale = newScale;
    setContentPosition(focusContentX - focusX / scale, focusContentY - focusY / scale);
  }

  @Override
  public void applyLayoutToViewCoordsTransform(Matrix matrix) {
    matrix.postTranslate(-contentX, -contentY);
    matrix.postScale(scale, scale);
  }

  @Override
  public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      setContentPosition(scroller.getCurrX(), scroller.getCurrY());
      invalidate();
    } else if (snapIndex >= 0) {
      // The scroller moves in whole pixels, so the snap ends on the exact point.
      snapTo(snapIndex, false);
    }
  }

  /**
   * Every event passes the pinch detector and the velocity tracker, including those a child
   * handles, so a pinch or fling can start anywhere on the part.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    disallowInterceptHelper.onTouchEvent(event);
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      velocityTracker.clear();
    }
    velocityTracker.addMovement(event);
    scaleDetector.onTouchEvent(event);
    return super.dispatchTouchEvent(event);
  }

  /**
   * Takes the gesture from the children for a pinch, or for a drag past the touch slop that the
   * content can follow.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        onDown(event);
        return false;
      case MotionEvent.ACTION_MOVE:
        if (scaleDetector.isInProgress() && wasScaling) {
          return true;
        }
        if (!isDragging && isPastTouchSlop(event)) {
          isDragging = startDrag(event);
        }
        return isDragging;
      default:
        return false;
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    updateExtent();
    scale = DotsMathUtil.clamp(scale, minScale, maxScale);
    if (isLaidOut) {
      setContentPosition(contentX, contentY);
    } else {
      isLaidOut = true;
      setContentPosition(hasInitialOffset ? initialOffsetX : extent.left,
          hasInitialOffset ? initialOffsetY : extent.top);
      if (pendingPage >= 0) {
        scrollToPage(pendingPage);
      } else {
        // The starting page is only reported. Storing it could overwrite the reading position
        // that the widget is still reading, before it asks for that page.
        SnapControl nearest = snapControls.getNearestSnapControlTo(contentX, contentY, scale);
        currentPage = nearest == null ? 0 : snapControls.getIndexOfSnapControl(nearest);
        if (pagingListener != null) {
          pagingListener.updatePageNumber(currentPage, getPageCount(), true);
        }
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        onDown(event);
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        isTap = false;
        break;
      case MotionEvent.ACTION_MOVE:
        if (scaleDetector.isInProgress()) {
          lastX = event.getX();
          lastY = event.getY();
          break;
        }
        if (!isDragging && isPastTouchSlop(event)) {
          isDragging = startDrag(event);
        } else if (isDragging) {
          float dx = event.getX() - lastX;
          float dy = event.getY() - lastY;
          float oldContentX = contentX;
          setContentPosition(contentX - dx / scale, contentY - dy / scale);
          lastX = event.getX();
          lastY = event.getY();
          // A sideways drag stuck at the edge belongs to the parent.
          if (Math.abs(dx) > Math.abs(dy) && contentX == oldContentX) {
            isDragging = false;
            reportOverScroll();
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        if (isDragging || wasScaling) {
          release(isDragging);
        } else if (isTap) {
          onTap(event);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        if (isDragging || wasScaling) {
          release(false);
        }
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * A child's request is kept apart from this view's own, and the parent is asked to disallow
   * intercepting while either stands.
   */
  @Override
  public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    super.requestDisallowInterceptTouchEvent(disallowIntercept);
    disallowInterceptHelper.requestSelfDisallowInterceptFromChild(disallowIntercept);
    disallowInterceptHelper.callParentDisallowIntercept(this);
  }

  /**
   * Scrolls to the first page, or to the last one when toEnd is true.
   */
  public void scrollToEdge(boolean toEnd) {
    scrollToPage(toEnd ? getPageCount() - 1 : 0);
  }

  /**
   * A fraction picks the page it falls in: 0.5 of 8 pages is page 4, and 1 is the last page.
   */
  public void scrollToPageLocation(PageLocation pageLocation) {
    int pageCount = getPageCount();
    int page = pageLocation.hasValidPageNumber() ? pageLocation.getPageNumber()
        : (int) (pageLocation.getNonNullPageFraction() * pageCount);
    scrollToPage(DotsMathUtil.clamp(page, 0, pageCount - 1));
  }

  public void setEnableGutterTap(boolean enableGutterTap) {
    this.enableGutterTap = enableGutterTap;
  }

  /**
   * The content point to show at the top left when first laid out, in view pixels.
   */
  public void setInitialOffset(float x, float y) {
    hasInitialOffset = true;
    initialOffsetX = x;
    initialOffsetY = y;
  }

  public void setMaxScale(float maxScale) {
    this.maxScale = maxScale;
  }

  public void setMinScale(float minScale) {
    this.minScale = minScale;
  }

  /**
   * The post whose reading position is stored on every page change.
   */
  public void setPageFractionPostId(String postId) {
    this.pageFractionPostId = postId;
  }

  public void setPagingListener(DotsWidgetStatusListener pagingListener) {
    this.pagingListener = pagingListener;
  }

  /**
   * The area the content may be scrolled over, in view pixels relative to this part.
   */
  public void setScrollExtent(RectF scrollExtent) {
    this.scrollExtent.set(scrollExtent);
    hasScrollExtent = true;
  }

  /**
   * Each snap control becomes a page, and the part answers do_snap_to events for each of them.
   */
  public void setSnapControls(List<SnapControl> controls) {
    snapControls.set(controls);
    if (!Strings.isNullOrEmpty(partId)) {
      for (int i = 0; i < controls.size(); i++) {
        final int index = i;
        nbContext.getEventDispatcher().addCallback(
            EventCode.SCROLL_DO_SNAP_TO.forPart(partId, index), eventScope,
            new EventDispatcher.EventCallback() {
              @Override
              public void onEvent(Uri eventUri) {
                snapTo(index, true);
              }
            });
      }
    }
  }
}
