package com.google.apps.dots.android.dotslib.widget.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.ArchiveMode;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager.CacheName;
import com.google.apps.dots.android.dotslib.widget.CachedBitmapHolder;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * {@link ViewGroup} containing a stack of thumbnails, and text labels.
 */
public class MagazinesHomeTitleWidget extends ViewGroup {

  public static final int ATTRIBUTE_NONE = 0;
  public static final int ATTRIBUTE_NEW = 1;
  public static final int ATTRIBUTE_ARCHIVED = 2;

  static final float REFERENCE_HEIGHT_WIDTH_RATIO = 1.3f;
  static final int BRIGHTNESS_INIT = 255;
  static final int BRIGHTNESS_FINAL = 100;
  /**
   * Integer division truncates toward zero, so this is -77 and not -77.5. onDraw indexes
   * lightingFilters with 255, 178 and 101 for stack items 0, 1 and 2, so that array must cover at
   * least 101 to 255.
   */
  static final int BRIGHTNESS_DELTA =
      (BRIGHTNESS_FINAL - BRIGHTNESS_INIT) / 2;
  static final int MAX_STACK_SIZE = 3;

  private TextView label;
  private TextView sublabel;
  private TextView attributeLabel;
  private TextView downloadStatusLabel;
  private final List<CachedBitmapHolder> appThumbs = Lists.newArrayList();
  private ArchiveMode archiveMode = null;

  private int attribute = ATTRIBUTE_NONE;

  // Tracks whether the view is attached; set from the attach/detach callbacks.
  boolean attachedToWindow;
  private final Paint paint = new Paint();

  private final SyncStatusDrawHelper syncStatusDrawHelper;
  private float syncStatusX;
  private float syncStatusY;

  private final int newColor;
  private final int archivedColor;
  private final int pressedColor;

  private OnClickListener onSyncStatusClickListener;

  private final DelayedRunnable releaseRunnable;

  private ContextMenuInfo contextMenuInfo;

  public MagazinesHomeTitleWidget(Context context) {
    this(context, null, 0);
  }

  public MagazinesHomeTitleWidget(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesHomeTitleWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Defaults used by Magazines home screen. Semantics of these settings are subject to change for
    // other special uses of this view.
    setWillNotDraw(false);
    syncStatusDrawHelper = new SyncStatusDrawHelper(context);

    Resources resources = getResources();
    newColor = resources.getColor(R.color.magazines_home_new_color);
    archivedColor = resources.getColor(R.color.magazines_home_archived_color);
    pressedColor = resources.getColor(R.color.magazines_home_pressed);

    releaseRunnable = new DelayedRunnable(new Handler(), new Runnable() {
      @Override
      public void run() {
        // This releases whatever appThumbs holds when it runs, which is why reset() cancels it
        // before clearing the list.
        MagazinesHomeAppList.releaseAll(appThumbs);
      }
    });

    // Set last, so onVisibilityChanged can tell whether the constructor has finished.
    isConstructed = true;
  }

  /**
   * During super(...) this still reads false, because Java assigns final fields only after the
   * superclass constructor returns.
   */
  private final boolean isConstructed;

  /**
   * Returns the largest uniform scale that fits the bitmap inside xSize by ySize.
   * Cross-multiplying avoids a division. For example, a 200x300 bitmap in a 100x130 box gives
   * 26000 against 30000, so the scale is 130/300, about 0.433, and the bitmap draws at about
   * 87x130.
   */
  public static float computeScale(Bitmap bitmap, float xSize, float ySize) {
    if (bitmap.getWidth() * ySize > bitmap.getHeight() * xSize) {
      return xSize / bitmap.getWidth();
    } else {
      return ySize / bitmap.getHeight();
    }
  }

  /**
   * Releases the bitmaps after a short delay so they can be reused by a
   * subsequent user of our cache.
   */
  private static void delayedRelease(final List<CachedBitmapHolder> list) {
    // Copied because reset() clears appThumbs right after this call. The delayed release must
    // still see the old holders.
    final List<CachedBitmapHolder> listCopy = Lists.newArrayList(list);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        MagazinesHomeAppList.releaseAll(listCopy);
      }
    }, 500);
  }

  private void acquireOrReleaseBitmaps() {
    // Bitmaps are held only while the view is attached and visible. Otherwise they are released,
    // so the shared cache can reuse them.
    if (attachedToWindow && WidgetUtil.isVisible(this)) {
      releaseRunnable.cancel();
      MagazinesHomeAppList.acquireAll(appThumbs);
    } else {
      // Release after a delay, so that a quick reattach or visibility change
      // can cancel it.
      releaseRunnable.postDelayed(500, 1);
    }
  }

  /**
   * Returns true if the bitmap does not have non-degenerate dimensions. This
   * can happen if the bitmap is null, has zero-height or zero-width.
   */
  public static boolean isBitmapDegenerate(Bitmap bitmap) {
    return (bitmap == null) || (bitmap.getWidth() == 0) || (bitmap.getHeight() == 0);
  }

  /**
   * Rebuild content description when state changes (changes in title text,
   * number of thumbnails, etc).
   */
  private void updateContentDescription() {
    CharSequence description = TextUtils.concat(label.getText(), " ", sublabel.getText());
    if (attributeLabel.getVisibility() != View.GONE) {
      description = TextUtils.concat(attributeLabel.getText(), " ", description);
    }
    // Download status is announced only with accessibility on, fewer than two thumbs and progress
    // below 1000. Progress 0 reads as not downloaded; anything else reads as downloading.
    if (DotsDepend.util().isBlindAccessibilityEnabled() &&
        appThumbs.size() < 2 && syncProgressPermille < 1000) {
      downloadStatusLabel.setVisibility(View.VISIBLE);
      CharSequence downloadStatus = (syncProgressPermille == 0)
          ? getResources().getText(R.string.magazine_not_downloaded)
          : getResources().getText(R.string.magazine_downloading);
      description = TextUtils.concat(description, " ", downloadStatus);
      downloadStatusLabel.setText(downloadStatus);
    } else {
      downloadStatusLabel.setVisibility(View.GONE);
    }

    setContentDescription(description);
  }

  /**
   * Adds a thumbnail to be displayed in this tile. For the moment Thumbs layer
   * on top of each other, and there is a max of 3.
   */
  public void addThumb(String widgetUri) {
    // Thumbs beyond MAX_STACK_SIZE are silently dropped.
    if (appThumbs.size() < MAX_STACK_SIZE) {
      CachedBitmapHolder thumbHolder = new CachedBitmapHolder(
          widgetUri, CacheName.MAGAZINES_HOME_THUMBS, MagazinesHomeWidget.getSmallThumbTransform());
      thumbHolder.addView(this);
      appThumbs.add(thumbHolder);

      acquireOrReleaseBitmaps();
      updateContentDescription();
      invalidate();
    }
  }

  /**
   * Configure this {@code MagazinesHomeTitleWidget}'s status based on the
   * provided {@code entry}.
   */
  public void configureStatusForAppListEntry(MagazinesHomeAppList.Entry entry) {
    setArchiveMode(entry.archiveMode);
    setSyncProgress(entry.getLatestProgressPermille());

    // Archived takes priority over new.
    if (entry.archiveMode == ArchiveMode.ARCHIVED) {
      setAttribute(MagazinesHomeTitleWidget.ATTRIBUTE_ARCHIVED);
    } else if (entry.isNew()) {
      setAttribute(MagazinesHomeTitleWidget.ATTRIBUTE_NEW);
    } else {
      setAttribute(MagazinesHomeTitleWidget.ATTRIBUTE_NONE);
    }
  }

  /**
   * Draws the default cover image. This looks like a blank page. TODO:
   * replace this with something prettier.
   */
  public void drawDefaultCover(Canvas canvas, Paint paint, float width, float height) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setARGB(255, 255, 255, 255);
    canvas.drawRect(0, 0, width, height, paint);
  }

  /**
   * @return {@link ContextMenuInfo} for the context menu, if any associated.
   */
  public ContextMenuInfo getContextMenuInfo() {
    return contextMenuInfo;
  }

  /**
   * Draws a light color over the title when either selected or pressed.
   */
  public void drawSelector(Canvas canvas, Paint paint, float thumbWidth, float thumbHeight) {
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(pressedColor);
    canvas.drawRect(0, 0, thumbWidth, thumbHeight, paint);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    attachedToWindow = true;
    acquireOrReleaseBitmaps();
  }

  @Override
  public void onDetachedFromWindow() {
    attachedToWindow = false;
    acquireOrReleaseBitmaps();
    super.onDetachedFromWindow();
  }

  /**
   * Draws up to three layered thumbnails, all fitted into the same size. The
   * first one is drawn in front; the ones behind it are offset up and to the
   * right.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    int thumbNum = appThumbs.size();
    if (thumbNum == 0) {
      return; // Just a no-op.
    }
    int containerWidth = getWidth();

    int stackSize = Math.min(thumbNum, 3);
    // The stack shrinks each thumb by 10% per extra item. Sizes 1, 2 and 3 give scales 1.0, 0.9
    // and 0.8.
    float maxThumbScale = 1.0f - 0.1f * (stackSize - 1);
    float maxThumbWidth = maxThumbScale * containerWidth;
    float maxThumbHeight = REFERENCE_HEIGHT_WIDTH_RATIO * maxThumbWidth;
    // Shift the stack down so that the bottom of the top thumbnail lines up
    // with the bottom of the thumbnail area. Stays zero when the top bitmap is
    // degenerate, since the default cover fills the whole area.
    float thumbInitialYOffset = 0f;
    Bitmap topThumbBitmap = appThumbs.get(0).getBitmap();
    if (!isBitmapDegenerate(topThumbBitmap)) {
      thumbInitialYOffset = maxThumbHeight -
          computeScale(topThumbBitmap, maxThumbWidth, maxThumbHeight) * topThumbBitmap.getHeight();
    }

    // Every save below is matched by a restore or restoreToCount. The final restoreToCount returns
    // the canvas to its state on entry.
    int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
    canvas.translate(0, getPaddingTop());
    // Clip so that we don't receive any assaults from our neighbors.
    canvas.clipRect(0, 0, containerWidth, containerWidth * REFERENCE_HEIGHT_WIDTH_RATIO);
    // Go down over each thumb, starting with the last (lowest), from the 3rd to
    // 1st index.
    for (int itemIndex = stackSize - 1; itemIndex >= 0; itemIndex--) {
      Bitmap thumbBitmap;
      if (itemIndex == 0) {
        thumbBitmap = topThumbBitmap;
      } else {
        thumbBitmap = appThumbs.get(itemIndex).getBitmap();
      }
      boolean bitmapIsDegenerate = isBitmapDegenerate(thumbBitmap);

      // Bitmap scale is multiplicative, so for a full-sized bitmap use a scale factor of 1.
      float bitmapScale = bitmapIsDegenerate ? 1f : computeScale(
          thumbBitmap, maxThumbWidth, maxThumbHeight);
      float thumbWidth = bitmapIsDegenerate ? maxThumbWidth
          : bitmapScale * thumbBitmap.getWidth();
      float thumbHeight = bitmapIsDegenerate ? maxThumbHeight
          : bitmapScale * thumbBitmap.getHeight();

      // For offset and margins, full-sized is zero.
      float thumbScaleOffset = (1f - maxThumbScale);
      float thumbXMargin = 0 * containerWidth;
      float thumbYMargin = 0 * containerWidth;
      float thumbYAppOffset = thumbScaleOffset * REFERENCE_HEIGHT_WIDTH_RATIO;
      // This centers the stacking, if you have 3 items, then the 2nd item sits
      // in the middle, and not at the 100% or 80% point.
      float thumbXOffset = 0;
      float thumbYOffset = 0;

      if (stackSize > 1) {
        float totalOffsetX = (thumbScaleOffset - thumbXMargin);
        // Guarded because a single thumb would divide by zero here.
        thumbXOffset = totalOffsetX / (stackSize - 1);
        float totalOffsetY = (thumbYMargin - thumbYAppOffset);
        thumbYOffset = totalOffsetY / (stackSize - 1);
      }
      int saveCountDelta = canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.translate(
          containerWidth * (thumbXMargin + thumbXOffset * itemIndex),
          thumbInitialYOffset + containerWidth * (thumbYAppOffset + thumbYOffset * itemIndex));

      WidgetUtil.clearPaint(paint);
      paint.setColorFilter(MagazinesHomeCarouselView.lightingFilters[
          BRIGHTNESS_INIT + BRIGHTNESS_DELTA * itemIndex]);
      paint.setAntiAlias(true);
      paint.setFilterBitmap(true);
      if (!bitmapIsDegenerate) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(bitmapScale, bitmapScale);
        canvas.drawBitmap(thumbBitmap, 0, 0, paint);
        canvas.restore();
      } else {
        drawDefaultCover(canvas, paint, thumbWidth, thumbHeight);
      }
      // Draw synced, archived status if applicable.
      if (itemIndex == 0) {
        syncStatusDrawHelper.setWidth((int) Math.ceil(thumbWidth));
        syncStatusDrawHelper.setArchiveMode(archiveMode);
        syncStatusDrawHelper.setSyncProgressPermille(syncProgressPermille);
        int thisThumbSaveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        syncStatusX = 0;
        // The stored position is read by onTouchEvent for hit testing. Until the first draw with a
        // thumb, both values stay 0.
        syncStatusY = thumbHeight - syncStatusDrawHelper.getHeight();
        canvas.translate(syncStatusX, syncStatusY);
        // Reset the alpha to full, or the synched icon may be washed out.
        paint.setAlpha(255);
        syncStatusDrawHelper.draw(canvas, paint);
        canvas.restoreToCount(thisThumbSaveCount);
      }
      // Add an overlay for pressed/selected state.
      if (isPressed() || isSelected()) {
        drawSelector(canvas, paint, thumbWidth, thumbHeight);
      }
      canvas.restoreToCount(saveCountDelta);
    }
    canvas.restoreToCount(saveCount);
    // Drawing returns early when there are no thumbs. In that case neither the selector nor the
    // sync status is painted.
    super.onDraw(canvas);
  }

  @Override
  protected void onFinishInflate() {
    label = (TextView) findViewById(R.id.label);
    sublabel = (TextView) findViewById(R.id.sublabel);
    downloadStatusLabel = (TextView) findViewById(R.id.download_status_label);
    attributeLabel = (TextView) findViewById(R.id.attribute_label);
    // Starts hidden to match attribute's default of ATTRIBUTE_NONE. A later
    // setAttribute(ATTRIBUTE_NONE) changes nothing, because the value is equal.
    attributeLabel.setVisibility(View.GONE);
  }

  @Override
  public void onFinishTemporaryDetach() {
    super.onFinishTemporaryDetach();
    // A temporary detach counts as detached, so its end must re-acquire the bitmaps.
    attachedToWindow = true;
    acquireOrReleaseBitmaps();
  }

  @Override
  public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    // Selection follows focus: set when focus is gained, cleared when it is lost.
    if (gainFocus) {
      // View#isSelected docs suggest that it gets toggled when focused
      //   then untoggled when unfocused.
      setSelected(gainFocus);
    } else {
      setSelected(false);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // This is nearly straightforward; we easily know the height of our thumbs,
    // and then there is the text view (label and sublabel), which both WRAP the
    // size of their text +- some margin/padding. EXCEPT: we don't really know
    // how many lines our text will occupy before laying out. In the case that
    // they use the full width, we might not know this until -now-. So I'll call
    // prepare the thumb, then layout the individual text views in turn.
    int left = 0;
    // Text starts below the thumbnail area, which is 1.3 times the view width. This must agree
    // with the height reserved in onMeasure.
    int top = getPaddingTop()
        + (int) (getWidth() * REFERENCE_HEIGHT_WIDTH_RATIO);
    int nextYPosition = top;
    if (label.getVisibility() != GONE) {
      label.layout(left, nextYPosition, left + label.getMeasuredWidth(),
          nextYPosition + label.getMeasuredHeight());
      nextYPosition += label.getMeasuredHeight();

    }
    if (attributeLabel.getVisibility() != GONE) {
      // The attribute sits on the label's row, to its right. The sublabel then goes below the
      // taller of the two.
      attributeLabel.layout(left + label.getMeasuredWidth(), top,
          left + label.getMeasuredWidth() + attributeLabel.getMeasuredWidth(),
          top + attributeLabel.getMeasuredHeight());
      nextYPosition = Math.max(nextYPosition, top + attributeLabel.getMeasuredHeight());
    }
    if (sublabel.getVisibility() != GONE) {
      sublabel.layout(left, nextYPosition, left + sublabel.getMeasuredWidth(),
          nextYPosition + sublabel.getMeasuredHeight());
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Get the total size this thumb consumes. The width is always equal to the
    // width as specified by the Spec. The height varies by the height of the
    // text.
    int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
    int textAreaHeight = 0;
    int attributeWidth = 0;

    // Measure the height occupied by the text.
    int labelWidthSpec = specWidthSize;
    if (attributeLabel.getVisibility() != GONE) {
      // Measured at its natural size first, so the label can be limited to the width that remains.
      attributeLabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      attributeWidth = attributeLabel.getMeasuredWidth();
      textAreaHeight = attributeLabel.getMeasuredHeight();
    }
    if (label.getVisibility() != GONE) {
      // Constraint label to remaining width, we'll have the Attribute render to
      // the right of the label.
      labelWidthSpec = MeasureSpec.makeMeasureSpec(
          specWidthSize - attributeWidth,
          MeasureSpec.AT_MOST);
      label.measure(labelWidthSpec,
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      textAreaHeight = Math.max(textAreaHeight, label.getMeasuredHeight());
    }
    if (sublabel.getVisibility() != GONE) {
      sublabel.measure(MeasureSpec.makeMeasureSpec(specWidthSize, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      // The sublabel stacks below the label and attribute row, so its height is added rather than
      // maxed.
      textAreaHeight += sublabel.getMeasuredHeight();
    }
    int paddingBottom = getPaddingBottom();
    int paddingTop = getPaddingTop();
    int desiredHeight = paddingTop + paddingBottom
        + (int) (specWidthSize * REFERENCE_HEIGHT_WIDTH_RATIO + textAreaHeight);
    setMeasuredDimension(specWidthSize, desiredHeight);
  }

  @Override
  public void onStartTemporaryDetach() {
    super.onStartTemporaryDetach();
    attachedToWindow = false;
    acquireOrReleaseBitmaps();
  }

  /**
   * Handle touches on {@link SyncStatusDrawHelper}.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean oldPressed = syncStatusDrawHelper.getPressed();
    // TODO: Do we need this indirection? can we just respond to the
    // clicks directly.
    if (syncStatusDrawHelper.overIcon(event.getX() - syncStatusX, event.getY() - syncStatusY)) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          syncStatusDrawHelper.setPressed(true);
          break;
        case MotionEvent.ACTION_UP:
          if (syncStatusDrawHelper.getPressed() && onSyncStatusClickListener != null) {
            onSyncStatusClickListener.onClick(this);
          }
          syncStatusDrawHelper.setPressed(false);
          break;
        case MotionEvent.ACTION_CANCEL:
          syncStatusDrawHelper.setPressed(false);
          break;
      }
    } else {
      syncStatusDrawHelper.setPressed(false);
    }
    if (oldPressed != syncStatusDrawHelper.getPressed()) {
      invalidate();
    }
    // Returns true only while the icon is pressed.
    return syncStatusDrawHelper.getPressed();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Skipped while the superclass constructor runs, because releaseRunnable is not assigned yet.
    if (isConstructed) {
      acquireOrReleaseBitmaps();
    }
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    acquireOrReleaseBitmaps();
  }

  /**
   * Clears any thumbnails. This is meant for when the widget is being reused in
   * a slightly different context (ie. not folder v. app).
   */
  public void reset() {
    delayedRelease(appThumbs);
    // Cancelled after the copy is scheduled, so the pending runnable cannot release thumbs added
    // after this reset.
    releaseRunnable.cancel();
    appThumbs.clear();
    invalidate();
  }

  /**
   * Sets the archive mode shown by the sync status icon.
   */
  public void setArchiveMode(ArchiveMode archiveMode) {
    if (this.archiveMode != archiveMode) {
      this.archiveMode = archiveMode;
      invalidate();
    }
  }

  public void setAttribute(int attribute) {
    if (this.attribute != attribute) {
      this.attribute = attribute;
      if (attribute == ATTRIBUTE_NONE) {
        attributeLabel.setVisibility(View.GONE);
      } else if (attribute == ATTRIBUTE_NEW) {
        attributeLabel.setText(R.string.magazines_home_new);
        attributeLabel.setTextColor(newColor);
        attributeLabel.setVisibility(View.VISIBLE);
      } else if (attribute == ATTRIBUTE_ARCHIVED) {
        attributeLabel.setText(R.string.magazines_home_archived);
        attributeLabel.setTextColor(archivedColor);
        attributeLabel.setVisibility(View.VISIBLE);
      }
      // Called for any changed value. A value other than the three constants leaves the label as
      // it was.
      requestLayout();
    }
  }

  /**
   * Some views require knowing the ContextMenuInfo (For instances placing the
   *         widget in a GridView). This allows setting and retrieving this.
   */
  public void setContextMenuInfo(ContextMenuInfo contextMenuInfo) {
    this.contextMenuInfo = contextMenuInfo;
  }

  public void setLabel(String labelText) {
    this.label.setText(labelText);
    // Null or empty text hides the label, so it takes no space in measure or layout.
    this.label.setVisibility(Strings.isNullOrEmpty(labelText) ? GONE : VISIBLE);
    requestLayout();
    updateContentDescription();
  }

  public void setOnSyncStatusClickListener(OnClickListener onSyncStatusClickListener) {
    this.onSyncStatusClickListener = onSyncStatusClickListener;
  }

  @Override
  public void setPressed(boolean pressed) {
    super.setPressed(pressed);
    invalidate();
  }

  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    invalidate();
  }

  public void setSublabel(String sublabelText) {
    this.sublabel.setText(sublabelText);
    this.sublabel.setVisibility(Strings.isNullOrEmpty(sublabelText) ? GONE : VISIBLE);
    requestLayout();
    updateContentDescription();
  }

  /**
   * Stored in thousandths, where 1000 means the download is complete.
   */
  private int syncProgressPermille = 0;

  public void setSyncProgress(int syncProgressPermille) {
    if (this.syncProgressPermille != syncProgressPermille) {
      this.syncProgressPermille = syncProgressPermille;
      updateContentDescription();
      invalidate();
    }
  }
}
