package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.SeekBar;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.EmptyDrawable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsSpace;
import com.google.apps.dots.android.dotslib.widget.HorizontalListView;

/**
 * A controller class that enables a {@link HorizontalListView} to be
 * scrolled like a ViewPager (with magnetism features and a margin that pulls the end of the magazine into the middle.)
 */
public class MagazinesOutlineModeScrollController implements HorizontalListView.ScrollAdjuster, HorizontalListView.TouchEventInterceptor {

  private static final Logd LOGD = Logd.get(MagazinesOutlineModeScrollController.class);

  private static final int METADATA_FADE_MS = 200;
  private static final float FLING_VELOCITY_DIVISOR = 2;

  private final Context context;
  private final Scroller scroller;
  private final Handler handler = new Handler();

  private final MagazinesOutlineModeTextMetadataView textMetadataView;
  private final HorizontalListView thumbnailsView;
  private final SeekBar seekbar;
  private final DotsSpace header;
  private final DotsSpace footer;
  private final MagazinesOutlineModePostArrayAdapter adapter;
  private final GestureDetector gestureDetector;
  private DataSetObserver adapterObserver;
  private Runnable loopUntilInitialScroll;
  /**
   * Set from the adapter on each data change, and -1 until then.
   */
  private int initialPosition = -1;
  private int screenWidth = 0;
  private int stripMargin = 0;
  private int firstThumbnailWidth = 0;
  private int lastThumbnailWidth = 0;
  /**
   * The total scroll range in pixels; it stays 0 until the adapter first reports data.
   */
  private int fullWidth = 0;
  private int initialPostIndex = -1;
  private int fastScrollVelocityPixels;
  private boolean isDown = false;
  private boolean tooFast = false;
  /**
   * Written as a side effect of getDeltaFromMiddle.
   */
  private int lastDeltaFromMiddleIndex = 0;
  private boolean indexChangedWhileDown = false;
  private int lastIndexOnDown = 0;

  // Tracker to handle fast scrolls
  private VelocityTracker tracker = null;

  public MagazinesOutlineModeScrollController(Context context,
      MagazinesOutlineModeTextMetadataView textMetadataView,
      HorizontalListView thumbnailsView,
      SeekBar seekbar,
      DotsSpace header,
      DotsSpace footer,
      MagazinesOutlineModePostArrayAdapter adapter,
      int initialPostIndex) {
    this.context = context;
    this.textMetadataView = textMetadataView;
    this.thumbnailsView = thumbnailsView;
    this.seekbar = seekbar;
    this.header = header;
    this.footer = footer;
    this.adapter = adapter;
    this.initialPostIndex = initialPostIndex;
    gestureDetector = makeGestureDetector();
    scroller = new Scroller(context);
  }

  /**
   * Keep testing velocities bit by bit until the tool settles on the velocity that will move forward
   * the amount to be closest to the middle.
   * @param offsetX the current x position.
   * @param velocity the start velocity.
   * @param min the minimum scroll position.
   * @param max the maximum scroll position.
   * @return the tested velocity that lands closest to the middle of an item.
   */
  private int findVelocity(int offsetX, int velocity, int min, int max) {
    // Track the best result we've seen so far.
    int result = velocity;
    int min_delta = Integer.MAX_VALUE;

    // Keep track of what the current index is.
    int middleIndex = getMiddleIndex();
    boolean pushLeft = true;
    // At most 200 trial flings, each on a fresh Scroller; every trial also invalidates the list
    // through flingX.
    for (int i = 0; i < 200; i++) {
      Scroller analyticalScroller = new Scroller(context);
      flingX(analyticalScroller, offsetX, velocity, min, max);
      analyticalScroller.computeScrollOffset();
      int finalX = analyticalScroller.getFinalX();

      // Outside of bounds assumes that this thumbnail is too far away.
      if (finalX < min || finalX >= max) {
        return result;
      }

      // Compute delta for this event.
      int delta = Math.abs(getDeltaFromMiddle(finalX + (screenWidth / 2)));
      // getDeltaFromMiddle has just stored the item the landing point falls in. If that is still
      // the centred item and the touch did not move to another item, half its width is added so
      // that landing back on it scores worse. From then on the steps below grow the velocity
      // instead of shrinking it.
      if (lastDeltaFromMiddleIndex == middleIndex && !indexChangedWhileDown) {
        // Still on the same item: push the landing point away from its middle.
        delta += adapter.getDimensions(middleIndex).width / 2;
        pushLeft = false;
      }

      if (delta < min_delta) {
        result = velocity;
        min_delta = delta;
      }

      // If that's lower than some threshold, then stop.
      if (min_delta <= 1) {
        break;
      }

      // Step by half the delta, or by 1 when close.
      int increment = (delta < 10) ? 1 : delta / 2;

      // A step that would flip the velocity's sign returns the best result so far, so the fling
      // never reverses the gesture's direction.
      if (velocity > 0) {
        velocity -= pushLeft ? increment : -increment;
        if (velocity < 0) {
          return result;
        }
      } else {
        velocity += pushLeft ? increment : -increment;
        if (velocity > 0) {
          return result;
        }
      }

      // Once you reach zero, just bail.
      if (velocity == 0) {
        break;
      }
    }
    return result;
  }

  private void flingX(Scroller scroller,
      int startX,
      int velocity, int min, int max) {
    scroller.abortAnimation();
    // The bounds are widened to -max and 2 * max so the scroller does not stop at the ends.
    // adjustScroll clamps any overshoot and hands the velocity to the edge effect. min is not
    // used.
    scroller.fling(startX, 0, velocity, 0, -max, max * 2, 0, 0);
    startScrollAnimation();
  }

  private int getDeltaFromMiddle(int scrollMiddle) {

    int pos = (screenWidth / 2) - (firstThumbnailWidth / 2);
    for (int i = 0; i < adapter.getCount(); i++) {
      // The first item carries half a margin and the rest a full one. This layout must match
      // getLeftEdge, scrollWrappedTo, scrollToIndex and the fullWidth sum in init.
      int currWidth = adapter.getDimensions(i).width + ((i == 0) ? stripMargin / 2 : stripMargin);
      pos += currWidth;
      if (pos > scrollMiddle) {
        lastDeltaFromMiddleIndex = i;
        // Signed distance of scrollMiddle from the item's centre; positive means past it. Example:
        // screen 1000, first width 400, margin 20: pos starts at 300 and item 0 spans 300 to 710,
        // so scrollMiddle 600 gives 600 - 300 - 205 = 95.
        return (scrollMiddle - (pos - currWidth) - (currWidth / 2));
      }
    }

    // Also reached past the last item, in which case lastDeltaFromMiddleIndex keeps its old value.
    return 0;
  }

  /**
   * Get the left edge of the item at the index.
   * @param index, int index of the item
   * @return int, left edge of the item at this index
   */
  private int getLeftEdge(int index) {
    int pos = (screenWidth / 2) - (firstThumbnailWidth / 2);
    for (int i = 0; i < adapter.getCount(); i++) {
      if (i >= index) {
        break;
      }
      int currWidth = adapter.getDimensions(i).width + ((i == 0) ? stripMargin / 2 : stripMargin);
      pos += currWidth;
    }

    return pos;
  }

  /**
   * Returns the left edge of the list view - which is position 0 + the 0th child's top
   * @return int
   */
  private int getListViewLeftEdge() {
    ListView listView = thumbnailsView.getWrappedListView();
    int topIndex = listView.getFirstVisiblePosition();
    View topView = listView.getChildAt(0);
    // topIndex - 1 turns the list position into an adapter index; getTop is the position along the
    // wrapped list's scroll axis.
    return getLeftEdge(topIndex - 1) + topView.getTop();
  }

  /**
   * Find the {@link MagazinesOutlineStrip} view for the given event coordinates.
   */
  private MagazinesOutlineStrip getMagazineStripForCoordinates(int rawX, int rawY) {
    // First, determine which of the MagazineOutlineStrip views was touched.  We cannot use
    // View#dispatchTouchEvent() or View#onTouchEvent() because ListView may not have called
    // getView() for the views yet, and would therefore be returning null.
    View stripUnderEvent = null;
    for (int i = 0; i < thumbnailsView.getWrappedListView().getChildCount(); i++) {
      View strip = thumbnailsView.getWrappedListView().getChildAt(i);
      // The wrapped list scrolls along its own vertical axis, so rawY is passed as the x and rawX
      // as the y when testing against the child's left, top, right and bottom.
      if (isEventWithinView(strip, rawY, rawX)) {
        stripUnderEvent = strip;
        break;
      }
    }
    if (stripUnderEvent != null) {
      // We did find a MagazineStrip, but we need to turn to our attention to the individual
      // thumbnails and determine which of them was touched, if any.
      if (stripUnderEvent instanceof RotateLayout) {
        // Unwrap the RotateLayout.
        View childNode = ((RotateLayout) stripUnderEvent).getChildAt(0);
        if (childNode instanceof MagazinesOutlineStrip) {
          MagazinesOutlineStrip strip = (MagazinesOutlineStrip) childNode;
          for (int i = 0; i < strip.getChildCount(); i++) {
            View thumbnail = strip.getChildAt(i);
            if (thumbnail instanceof CacheableAttachmentView || thumbnail instanceof DotsSpace) {
              int thumbnailTop = thumbnail.getTop() - strip.getScrollY();
              int thumbnailBottom = thumbnail.getBottom() - strip.getScrollY();
              // Only a tap over a thumbnail or space counts; a tap in a gap returns null.
              if (rawY >= thumbnailTop && rawY <= thumbnailBottom) {
                return strip;
              }
            }
          }
        }
      }
    }
    return null;
  }

  private boolean isEventWithinView(View view, int x, int y) {
    Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    return rect.contains(x, y);
  }

  private void maybeScrollToInitialPosition() {
    if (isValidIndex(initialPosition)) {
      handleMetadataChange(initialPosition, true);
      scrollToIndex(initialPosition);
    }
  }

  /**
   * Scrolls to the expected pixel position (between 0 and fullWidth).
   * @param pixels the offset in pixels to scroll to.
   */
  private void scrollWrappedTo(int pixels) {

    // Out-of-range offsets are only logged and still applied.
    if (pixels < 0) {
      LOGD.w("WARNING: pixels < 0");
    } else if (pixels > fullWidth) {
      LOGD.w("WARNING: pixels > fullWidth");
    }

    int frommiddle = (screenWidth / 2) - (firstThumbnailWidth / 2);
    for (int i = 0; i < adapter.getCount(); i++) {

      int currWidth = adapter.getDimensions(i).width + ((i == 0) ? stripMargin / 2 : stripMargin);
      frommiddle = frommiddle + currWidth;
      if (frommiddle > pixels) {
        // Position i + 1 is used because position 0 holds the header. The top offset places item i
        // so that the scroll offset equals pixels. If pixels is past the last item, nothing moves.
        thumbnailsView.getWrappedListView().setSelectionFromTop(i + 1, (frommiddle - currWidth) - pixels);
        break;
      }
    }
  }

  private void scrollX(Scroller scroller, int dx) {
    scroller.abortAnimation();
    int currX = scroller.getCurrX();
    if (currX < 0 || currX > fullWidth) {
      LOGD.w("BAD SCROLLER POSITION %d", currX);
    }
    scroller.startScroll(currX, 0, dx, 0);
    startScrollAnimation();
  }

  private void startScrollAnimation() {
    thumbnailsView.invalidate();
  }

  /**
   * ScrollAdjuster for the horizontal list view.
   * @return true when no further scroll adjustment is needed.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public boolean adjustScroll() {
    // Returning false asks the list to keep calling this method.
    boolean finished = true;

    scroller.computeScrollOffset();
    int currX = scroller.getCurrX();
    int velocity = (int)scroller.getCurrVelocity();
    if (currX < 0) {
      // TODO: Take ground from getFriction for over scroll animation efx.
      finishScrollerAt(0);
      scrollWrappedTo(0);
      thumbnailsView.absorbLeftEdge(velocity);
    } else if (currX > fullWidth) {
      // TODO: Take ground from getFriction for over scroll animation efx.
      finishScrollerAt(fullWidth);
      scrollWrappedTo(fullWidth);
      thumbnailsView.absorbRightEdge(velocity);
    } else if (scroller.isFinished()) {
      // With the finger up, this snaps to the middle item. While the finger is down, it only syncs
      // the metadata and seekbar and keeps polling.
      updateMiddleItem(!isDown);
      if (isDown) {
        finished = false;
      }
    } else {
      finished = false;
      scrollWrappedTo(currX);
    }
    return finished;
  }

  public void destroy() {
    removeObserver();
  }

  protected void finishScrollerAt(int x) {
    // Apparently in order to make the absorbEdge animation work, you need to
    // finish then setFinalX then finish again.
    scroller.abortAnimation();
    // The second abort copies the new final x into getCurrX(), which scrollX and onFling read as
    // their start point.
    scroller.setFinalX(x);
    scroller.abortAnimation();
  }

  public int getMiddleIndex() {
    // The list's vertical axis runs across the screen, so the screen middle is passed as the y
    // coordinate. List position 0 is the header space, so it and a miss (-1) both give -1; any
    // other position p maps to adapter item p - 1.
    int position = thumbnailsView.getWrappedListView().pointToPosition(0, screenWidth / 2);
    return position > 0 ? position - 1 : -1;
  }

  protected void handleMetadataChange(int i, boolean forciblyChange) {
    // -1 comes from getMiddleIndex for the header or a miss.
    if (i == -1) {
      return;
    }
    if (forciblyChange) {
      textMetadataView.setMetadata(adapter.getMetadata(i), i);
      textMetadataView.fade(0, METADATA_FADE_MS);
    } else {
      // During a slow drag the text is replaced at once; otherwise the text is only hidden when it
      // belongs to another item.
      if (isDown && !tooFast) {
        textMetadataView.setMetadata(adapter.getMetadata(i), i);
        // Show the new metadata.
        textMetadataView.fade(0, METADATA_FADE_MS);
      } else {
        // Keep it if and only if we're becoming center.
        if (textMetadataView.getCurrentPosition() != i) {
          // only hide, don't change the set text.
          textMetadataView.fade(1, METADATA_FADE_MS);
        }
      }
    }
  }

  @SuppressLint("NewApi")
  public void init() {
    Resources r = context.getResources();
    DisplayMetrics displayMetrics = r.getDisplayMetrics();
    screenWidth = displayMetrics.widthPixels;
    int screenHeight = displayMetrics.heightPixels;
    int textAreaHeight =
        r.getDimensionPixelSize(R.dimen.magazines_outline_mode_text_area_height);
    stripMargin = r.getDimensionPixelSize(R.dimen.magazines_outline_mode_strip_margin);
    fastScrollVelocityPixels = r.getDimensionPixelSize(R.dimen
        .magazines_outline_mode_fast_velocity);

    adapter.setViewDimensions(screenWidth, screenHeight, textAreaHeight, stripMargin);
    thumbnailsView.getWrappedListView().setSelector(new EmptyDrawable());
    thumbnailsView.getWrappedListView().setOnScrollListener(new AbsListView.OnScrollListener() {
      boolean canRecenter = false;
      Runnable updateMiddleItemRunnable = new Runnable() {
        @Override
        public void run() {
          updateMiddleItem(false);
        }
      };
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
          totalItemCount) {
        // Recenter on the first onscroll that provides an amount.
        if (visibleItemCount > 0) {
          canRecenter = true;
          // Posted so the seekbar and metadata follow each scroll step without snapping.
          // canRecenter arms the single snap done when the list goes idle.
          handler.post(updateMiddleItemRunnable);
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
          case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            if (canRecenter) {
              canRecenter = false;
              // Keep this outside of the scroll event to avoid clashes.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  updateMiddleItem(true);
                }
              });
            }
            break;
        }
      }
    });
    // This enables fast scrolling to be easier.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      float friction = ViewConfiguration.getScrollFriction();
      // Scales the default fling friction by 1.6 so list flings stop sooner; setFriction needs
      // Honeycomb.
      thumbnailsView.getWrappedListView().setFriction(1.6f * friction);
    }
    // Intercept all the touch events and pipe them into the gestureDetector for flings etc.
    thumbnailsView.setTouchEventInterceptor(this);
    thumbnailsView.setScrollAdjuster(this);
    seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags move the list; programmatic progress is ignored.
        if (fromUser) {
          scrollToIndex(progress);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // TODO: Consider showing a pop-up above the position?
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // TODO: Consider hiding a pop-up.
      }
    });
    // Add the observer to the data set.
    adapterObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        // Check if the screen width for the first item has changed.
        loopUntilInitialScroll = new Runnable() {
          int tries = 100;

          @Override
          public void run() {
            {
              int count = adapter.getCount();
              if (count > 0) {
                int headerWidth = adapter.getDimensions(0).width;
                int footerWidth = adapter.getDimensions(adapter.getCount() - 1).width;
                fullWidth = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                  // Half a margin at each end and a full one between. Example: widths 400, 300 and
                  // 500 with margin 20 give 410 + 320 + 510 = 1240.
                  int currWidth = (i == 0 || i == adapter.getCount() - 1) ? stripMargin / 2 :
                      stripMargin;
                  fullWidth += adapter.getDimensions(i).width + currWidth;
                }
                // The end spaces are resized only when an end item's width changes, so that item
                // can sit centred.
                if (headerWidth != firstThumbnailWidth || footerWidth != lastThumbnailWidth) {
                  firstThumbnailWidth = headerWidth;
                  lastThumbnailWidth = footerWidth;
                  setHeaderAndFooterDimensions();
                }
              }
            }
            // Header and footer height may be changing, too! Let's just scroll by pixels.
            int listCount = thumbnailsView.getWrappedListView().getCount();
            // Acts only once the list holds more rows than the adapter, that is, once the header
            // and footer rows are present.
            if (adapter.getCount() > 0 && listCount > adapter.getCount()) {
              // Don't scroll to initial position until we know that all views inside
              // the list view should be refreshed.
              if (getMiddleIndex() == initialPosition) {
                handleMetadataChange(initialPosition, true);
                // After the initial item is centred the observer is dropped, so later data changes
                // no longer reach this controller.
                removeObserver();
                tries = -1;
              } else {
                // Unless there's a scroll event to listen to...
                maybeScrollToInitialPosition();
              }
            }
            // Polls every 10 ms, about 100 times at most. The repost reads the field, so after
            // another onChanged the chain continues with the newest runnable.
            if (tries-- > 0) {
              handler.postDelayed(loopUntilInitialScroll, 10);
            }
          }
        };

        // Set the list view's position when the data set changes.
        initialPosition = adapter.getIndexOfPost(initialPostIndex);

        // Poll until the initial scroll position is reached.
        handler.post(loopUntilInitialScroll);
      }
    };

    adapter.registerDataSetObserver(adapterObserver);
  }

  public boolean isValidIndex(int i) {
    return i >= 0 && i < adapter.getCount();
  }

  /**
   * Make a gesture detector that handles fling and scroll gestures, as well as
   * over scrolls.
   * @return GestureDetector
   */
  protected GestureDetector makeGestureDetector() {
    return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // Stops any running fling so a touch holds the strip where it is.
        scroller.abortAnimation();

        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Slow down the fling by a lot.
        float vX = -velocityX / FLING_VELOCITY_DIVISOR;
        scroller.computeScrollOffset();
        int currX = scroller.getCurrX();
        vX = findVelocity(currX, (int) vX, 0, fullWidth);

        flingX(scroller, currX, (int) vX, 0, fullWidth);
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float diffX, float diffY) {
        getListViewLeftEdge();
        // Let's scroll by pixel instead by item.
        scrollX(scroller, (int) diffX);
        return true;
      }

      @Override
      public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        MagazinesOutlineStrip stripView =
            getMagazineStripForCoordinates((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
        if (stripView != null) {
          stripView.onSingleTapConfirmed();
        }
        return true;
      }
    });
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        tracker = VelocityTracker.obtain();
        isDown = true;
        indexChangedWhileDown = false;
        lastIndexOnDown = getMiddleIndex();
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        if (tracker != null) {
          tracker.recycle();
          tracker = null;
        }
        isDown = false;
        // Set before the gesture detector sees the release, so the onFling that the release
        // triggers reads this value.
        indexChangedWhileDown = (getMiddleIndex() != lastIndexOnDown);
        break;
    }
    // After a release the tracker is gone, so tooFast keeps the value from the last move. Velocity
    // is in pixels per second.
    if (tracker != null) {
      tracker.addMovement(ev);
      tracker.computeCurrentVelocity(1000);
      tooFast = Math.abs(tracker.getXVelocity()) > fastScrollVelocityPixels;
    }
    gestureDetector.onTouchEvent(ev);

    return true;
  }

  protected void removeObserver() {
    if (adapterObserver != null) {
      adapter.unregisterDataSetObserver(adapterObserver);
      adapterObserver = null;
    }
  }

  public void scrollToIndex(int i) {
    if (isValidIndex(i)) {
      // This progress change is not from the user, so the seekbar listener does not call back into
      // scrollToIndex.
      setSeekbarPosition(i);
      int width = adapter.getDimensions(i).width;
      ListView lv = thumbnailsView.getWrappedListView();
      // List position i + 1 holds item i. The child is null when that row is not laid out, and
      // then the list jumps instead of animating.
      View middle = lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
      // This is where the item's leading edge must sit for the item to be centred; items after the
      // first shift by their half margin. Example: screen 1000, width 300, margin 20 gives 350 -
      // 10 = 340.
      int middleLeft = (screenWidth / 2) - (width / 2);
      if (i > 0) {
        middleLeft -= stripMargin / 2;
      }
      if (middle != null) {
        int middleTop = middle.getTop() - lv.getScrollY();
        int diff = middleTop - middleLeft;
        if (diff != 0) {
          lv.smoothScrollBy(diff, 250);
        }
      } else {
        thumbnailsView.getWrappedListView().setSelectionFromTop(i + 1, middleLeft);
      }

      // Moves the scroller to the matching pixel offset so the next drag or fling starts from
      // here.
      finishScrollerAt(getLeftEdge(i) - middleLeft);
    }
  }

  public void setHeaderAndFooterDimensions() {
    // Each end space is half the screen minus half the end item's width, so that item can be
    // centred. Example: screen 1000 and first width 400 give 300.
    header.setDimensions(0, (screenWidth / 2) - (firstThumbnailWidth / 2));
    footer.setDimensions(0, (screenWidth / 2) - (lastThumbnailWidth / 2));
  }

  /**
   * Updates the seekbar position.
   * @param pos, the position to scroll to.
   */
  public void setSeekbarPosition(int pos) {
    // The max never drops below 0, even for an empty adapter.
    seekbar.setMax(Math.max(0, adapter.getCount() - 1));
    seekbar.setProgress(pos);
  }

  public int updateMiddleItem(boolean animate) {
    int i = getMiddleIndex();
    if (i != -1) {
      handleMetadataChange(i, animate);
      if (animate) {
        scrollToIndex(i);
      } else {
        setSeekbarPosition(i);
      }
    }
    return i;
  }

}
