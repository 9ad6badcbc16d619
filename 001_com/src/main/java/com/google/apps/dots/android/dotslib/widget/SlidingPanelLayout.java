/*
 * Hosts one full-size child panel in a horizontally scrolling group and slides it right by a
 * navigation bar width to reveal the space behind it on the left. The scroll offset drives
 * everything: 0 is closed, minus the bar width is open, and onScrollChanged turns each offset into
 * the open flag and listener callbacks. Touch interception picks which gestures reach the
 * inherited scrolling, and onScrollFinished snaps a released drag to one of the two rest
 * positions. The child, shadow and sizes are read only in onFinishInflate, so the layout must be
 * inflated with exactly one child before it is measured or drawn.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.MotionHelper;

public class SlidingPanelLayout extends ScrollableViewGroup {
  private static final Logd LOGD = Logd.get(SlidingPanelLayout.class);
  
  /**
   * Open and closed callbacks fire only when the open flag actually flips. onPanelScrolled fires
   * on every scroll change to a nonzero offset, including during a drag.
   */
  public interface OnSlidingPanelStateChange {
    public void onPanelOpened();
    public void onPanelClosed();
    public void onPanelScrolled();
  }
  
  private boolean mOpen;
  private View mPanel;
  private Drawable mShadow;
  private int mShadowWidth;
  private int mMinNavigationBarWidth;
  private int mMaxNavigationBarWidth;
  private int mNavigationBarWidthPercent;
  /**
   * Set in onMeasure from the min, max and percent values. Its negation is both the open scroll
   * position and the lower scroll limit.
   */
  private int mNavigationBarWidth;
  private OnSlidingPanelStateChange mListener;

  private MotionHelper motionHelper;

  public SlidingPanelLayout(Context context) {
    super(context);
    setBackgroundColor(Color.TRANSPARENT);
    setScrollEnabled(true);
    setVertical(false);
    motionHelper = new MotionHelper(context);
  }

  public SlidingPanelLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setBackgroundColor(Color.TRANSPARENT);
    setScrollEnabled(true);
    setVertical(false);
    motionHelper = new MotionHelper(context);

  }

  public SlidingPanelLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setBackgroundColor(Color.TRANSPARENT);
    setScrollEnabled(true);
    setVertical(false);
    motionHelper = new MotionHelper(context);
  }
  
  /**
   * True while the offset sits between the two rest positions. For example, -150 with a 300 pixel
   * bar is scrolling, while 0 or -300 is at rest.
   */
  private boolean isScrolling() {
    int scroll = getScroll();
    return scroll != 0 && scroll != -mNavigationBarWidth;
  }

  private void setOpened(boolean opened) {
    if (mOpen != opened) {
      mOpen = opened;
      
      if (mListener != null) {
        if (mOpen) {
          LOGD.v("onPanelOpened");
          mListener.onPanelOpened();
        } else {
          LOGD.v("onPanelClosed");
          mListener.onPanelClosed();
        }
      }
    }
  }
  
  /**
   * Only disables scrolling and animates toward 0. The open flag and onPanelClosed change later,
   * when onScrollChanged sees offset 0.
   */
  public void close() {
    if (mOpen) {
      setScrollEnabled(false);
      smoothScrollTo(0);
    }
  }
  
  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);

    // A negative offset means the panel is shifted right, so the shadow fills the strip just left
    // of the panel's left edge.
    if (getScrollX() < 0) {
      mShadow.setBounds(-mShadowWidth, 0, 0, getHeight());
      mShadow.draw(canvas);
    }
  }

  public int getNavigationBarWidth() {
    return mNavigationBarWidth;
  }

  public boolean isOpen() {
    return mOpen;
  }
  
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    if (getChildCount() != 1) {
      throw new IllegalStateException(getClass().getName() +
          " should have exactly one child");
    }
    
    mPanel = getChildAt(0);
    
    Resources res = getResources();
    mShadowWidth = res.getDimensionPixelSize(R.dimen.host_shadow_width);
    mMinNavigationBarWidth = res.getDimensionPixelSize(R.dimen.host_min_navigation_bar_width);
    mMaxNavigationBarWidth = res.getDimensionPixelSize(R.dimen.host_max_navigation_bar_width);
    mNavigationBarWidthPercent = res.getInteger(R.integer.host_navigation_bar_width_percent);
    mShadow = res.getDrawable(R.drawable.sidebar_shadow);
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    motionHelper.onStartTouchEvent(event);
    boolean result = false;
    // When open, only touches at or right of the bar width, on the shifted panel, are taken over
    // for a closing drag.
    if (mOpen) {
      if (event.getX() >= mNavigationBarWidth) {
        // Scrolling to close
        super.onInterceptTouchEvent(event);
        result = true;
      }
    } else {
      // A closed panel opens on a recognized left-edge drag, or on any drag whose total movement
      // is to the right when its context asks to force sliding. That context is cast to
      // HasSlidingPanelView, so it must implement it whenever the edge check fails.
      if (onInterceptLeftEdgeDrag(event) || ((HasSlidingPanelView) mPanel.getContext())
          .shouldForceSlidePanel() && motionHelper.getTotalDeltaX(event) > 0f) {
        result = true;
        // Scrolling to open
        updatePosition(event);
        processingLeftEdgeDrag = true;
      }
    }
    motionHelper.onEndTouchEvent(event);
    return result;
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    mPanel.layout(0, 0, (r - l), (b - t));
    
    // After any layout that is not mid-drag, re-pins the scroll to the rest position matching the
    // open flag. This way a changed bar width, or a restored open state, still ends exactly at the
    // new width.
    if (!isScrolling()) {
      if (!mOpen) {
        scrollTo(0, 0);
      } else {
        scrollTo(-mNavigationBarWidth, 0);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    mPanel.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

    // Example: width 1000 at 30 percent gives 30000 / 100 = 300, kept if the limits are 240 and
    // 400. Width 600 gives 180, which is raised to 240.
    mNavigationBarWidth = Math.min(Math.max(width * mNavigationBarWidthPercent / 100,
        mMinNavigationBarWidth), mMaxNavigationBarWidth);
    setScrollLimits(-mNavigationBarWidth, 0);
  }
  
  static class SavedState extends BaseSavedState {
    boolean open;

    SavedState(Parcelable superState) {
      super(superState);
    }

    private SavedState(Parcel in) {
      super(in);
      open = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(open ? 1 : 0);
    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };

    /** {@inheritDoc} */
    @Override
    public String toString() {
      String result = Integer.toHexString(System.identityHashCode(this));
      return "HostLayout.SavedState{" + result + " open=" + open + "}";
    }    
  }
  
  @Override
  public void onRestoreInstanceState(Parcelable state) {
    SavedState savedState = (SavedState) state;
    super.onRestoreInstanceState(savedState.getSuperState());
    // Sets the flag directly, so no listener callback fires on restore. Scrolling is enabled only
    // for an open panel, and onLayout then moves it to the open position.
    mOpen = savedState.open;
    
    setScrollEnabled(mOpen);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    SavedState ss = new SavedState(superState);
    ss.open = mOpen;
    return ss;
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);

    // Any nonzero offset counts as open, so a partly dragged panel already reports opened.
    if (l == 0) {
      setOpened(false);
    } else {
      setOpened(true);
      if (mListener != null) {
        LOGD.v("onPanelScrolled: %d", l);
        mListener.onPanelScrolled();
      }
    }
  }

  @Override
  protected void onScrollFinished(int l) {
    // Any negative offset, even -1, completes the opening. Anything else returns to 0 and ends the
    // left-edge drag state.
    if (l < 0) {
      smoothScrollTo(-mNavigationBarWidth);
    } else {
      smoothScrollTo(0);
      processingLeftEdgeDrag = false;
    }
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (mOpen) {
      // Touches on the bar are declined while the panel rests open, but once a scroll is under way
      // they stay with the inherited drag handling.
      if (event.getX() < mNavigationBarWidth && !isScrolling()) {
        return false;
      }
      return super.onTouchEvent(event);
    } else if (processingLeftEdgeDrag) {
      return super.onTouchEvent(event);
    } else {
      return false;
    }
  }

  public void open() {
    if (!mOpen) {
      // Unlike close, the flag and onPanelOpened change before the animation starts.
      setOpened(true);
      setScrollEnabled(true);
      smoothScrollTo(-mNavigationBarWidth);
    }
  }

  @Override
  public boolean performClick() {
    super.performClick();
    close();
    return true;
  }

  public void setOnSlidingPanelStateChange(OnSlidingPanelStateChange listener) {
    mListener = listener;
  }

  public void setScrollFraction(float percent, int range) {
    if (!mOpen && percent > 0) {
      setOpened(true);
    }
    // A closed panel given a positive fraction is first marked open, so the scroll below applies.
    // An open panel given zero or less is only marked closed, without moving. Example: fraction
    // 0.5 with range 300 scrolls to -150.
    if (mOpen && percent <= 0) {
      setOpened(false);
    } else {
      scrollTo(Math.round(percent * -range));
    }
  }

  public interface HasSlidingPanelView {
    public boolean shouldForceSlidePanel();
  }
}
