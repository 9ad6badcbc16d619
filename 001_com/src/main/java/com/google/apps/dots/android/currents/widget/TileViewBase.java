/*
 * Provides the shared base for tiles drawn in a grid: each tile fills its bounds with a background
 * colour, draws a shadow strip at the bottom, reserves a strip above the shadow for stacked action
 * views, and leaves the rest to subclasses. onMeasure derives a chain of sizes (outer, minus
 * shadow, minus padding, minus action strip) and onLayout turns them into matching rects before
 * calling the doLayout hook. Touch handling highlights a tile after a delay and fires the click
 * later still, unless the finger scrolls. The static generateHomeTile factory chooses a tile
 * subclass, sets its flags and fills it with a post summary, either at once or when the cache
 * lookup returns. Paints and colour filters are static and lazily built, so every instance shares
 * them.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.MotionHelper;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.shared.TabloidLayoutDefinition;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Subclasses draw content inside the rects computed here and read the size fields from their own
 * measure and layout code.
 */
public abstract class TileViewBase extends ViewGroup {
  /**
   * Height of the bottom strip painted with the shadow colour; it is taken off the outer height in
   * both onMeasure and onLayout.
   */
  protected static final int DROP_SHADOW_PIXEL_HEIGHT = 2;
  private static final float DIM_CONTRAST = 0f;
  /**
   * A saturation of zero makes ColorMatrix.setSaturation produce a grayscale matrix.
   */
  private static final float DIM_SATURATION = 0f;
  /**
   * The highlight appears only once a press outlasts the tap timeout; the click runs
   * HIGHLIGHT_MIN_DURATION_MS after that timeout, so a highlight that was shown stays visible for
   * at least about that long.
   */
  private static final int HIGHLIGHT_DELAY_MS = ViewConfiguration.getTapTimeout();
  private static final int HIGHLIGHT_MIN_DURATION_MS = 50;

  /**
   * Shared by every instance and created together by the first constructor call, keyed on
   * tileBackgroundColor being null.
   */
  protected static Paint tileBackgroundColor;
  protected static Paint tileBackgroundHighlightedColor;
  protected static Paint tileShadowColor;

  /**
   * Set when the motion helper reports a scroll and reset on ACTION_DOWN; both delayed runnables
   * read it when they run, not when they are posted.
   */
  private boolean cancelClick = false;
  /**
   * Applied on every side, so it is doubled when insetSize is derived.
   */
  protected int cellPixelPadding = 5;
  protected float cellPixelHeight;
  protected float cellPixelWidth;
  private boolean highlighted = false;

  /**
   * Forces onLayout to rebuild the rects even when the bounds did not change; update() sets it.
   */
  protected boolean layoutIsDirty = true;
  protected boolean loadImagesEvenIfDetached;
  private MotionHelper motionHelper;
  /**
   * Each size below is computed in onMeasure and its matching rect in onLayout: outer is the whole
   * view, tile drops the shadow, inset drops the padding, and the nonAction variants also drop the
   * action strip.
   */
  protected Dimensions outerSize;
  protected Rect outerRect;

  protected Dimensions tileSize;
  protected Rect tileRect;
  protected TabloidLayoutDefinition.TileDefinition tileDef;

  protected Dimensions insetSize;
  protected Rect insetRect;

  protected Dimensions nonActionTileSize;
  protected Rect nonActionTileRect;

  protected Dimensions nonActionInsetSize;
  protected Rect nonActionInsetRect;

  protected Rect actionRect;
  /**
   * Action views must be added through addActionView so they are both children of this view and
   * counted in actionHeight.
   */
  protected List<TileActionViewBase> actionViews = Lists.newArrayList();

  private static ColorFilter blueColorFilter;
  private static ColorFilter dimmedColorFilter;
  protected boolean isDimmed;
  /**
   * -1 means not yet measured; onMeasure overwrites it on every pass, and an empty action list
   * gives 0.
   */
  protected int actionHeight = -1;
  public TileViewBase(Context context) {
    super(context);
    motionHelper = new MotionHelper(context);
    if (tileBackgroundColor == null) {
      tileBackgroundColor = new Paint();
      tileBackgroundColor.setColor(getResources().getColor(R.color.tabloid_tile_background));
      tileBackgroundHighlightedColor = new Paint();
      tileBackgroundHighlightedColor.setColor(getResources().getColor(R.color.currents_home_tile_highlight_color));
      tileShadowColor = new Paint();
      tileShadowColor.setColor(getResources().getColor(R.color.tabloid_tile_background_shadow));
    }
    // ViewGroups skip onDraw by default
    setWillNotDraw(false);
  }

  /**
   * Keeps the list and the child hierarchy in step; clearActionViews undoes both.
   */
  protected void addActionView(TileActionViewBase actionView) {
    actionViews.add(actionView);
    addView(actionView);
  }

  protected void addAudioAction(String appId, String postId) {
    AudioPlayTileActionView audioPlayTileActionView = new AudioPlayTileActionView(getContext());
    audioPlayTileActionView.setPostId(appId, postId);
    addActionView(audioPlayTileActionView);
  }

  /**
   * Returns false for a null view and for a single-line view whose line height exceeds the rect
   * height; otherwise both measured dimensions must fit, e.g. a view measured at 120x20 in a
   * 100-wide rect returns false.
   */
  protected boolean canTextViewBeLaidOut(TextView v, Rect r) {
    if (v == null) {
      return false;
    }
    if (v.getLineCount() == 1 && v.getLineHeight() > r.height()) {
      return false;
    }
    return v.getMeasuredWidth() <= r.width() && v.getMeasuredHeight() <= r.height();
  }

  protected void clearActionViews() {
    for (TileActionViewBase actionView : actionViews) {
      removeView(actionView);
    }
    actionViews.clear();
  }

  /**
   * Called at the end of onLayout, after all rects are set.
   */
  protected void doLayout(int l, int t, int r, int b) {}

  /**
   * Measures only on the first call, at the width passed then; later calls return the cached value
   * whatever width they pass until onMeasure recomputes it.
   */
  public int getActionHeight(int insetWidth) {
    if (actionHeight == -1) {
      measureActionHeight(insetWidth);
    }
    return actionHeight;
  }

  /**
   * Built once from the highlight colour and shared by all tiles.
   */
  protected ColorFilter getBlueColorFilter() {
    if (blueColorFilter == null) {
      int bgColor = getResources().getColor(R.color.currents_home_tile_highlight_color);
      blueColorFilter = ColorHelper.getColorFilter(bgColor);
    }
    return blueColorFilter;
  }

  protected int getDimensionPixelSize(int resId) {
		return getContext().getResources().getDimensionPixelSize(resId);
  }

  protected ColorFilter getDimmedColorFilter() {
    if (dimmedColorFilter == null) {
      ColorMatrix matrix = new ColorMatrix();
      matrix.setSaturation(DIM_SATURATION);
      // Identity matrix plus a bias on the colour channels, applied after desaturation.
      float colourMultiplier = 0.5f + -0.5f * 1f;
      float contrastBias = 255f * colourMultiplier;
      float[] contrastMatrix = new float[] {
          1f, 0f, 0f, 0f, contrastBias,
          0f, 1f, 0f, 0f, contrastBias,
          0f, 0f, 1f, 0f, contrastBias,
          0f, 0f, 0f, 1f, 0f
      };
      ColorMatrix contrastColorMatrix = new ColorMatrix(contrastMatrix);
      ColorMatrix concatMatrix = new ColorMatrix();
      // setConcat(a, b) yields a times b, so the saturation matrix acts on a colour first.
      concatMatrix.setConcat(contrastColorMatrix, matrix);
      dimmedColorFilter = new ColorMatrixColorFilter(concatMatrix);
    }

    return dimmedColorFilter;
  }

  protected int getExtraTextPadding() {
    // Integer division: a padding of 5 gives 2.
    return cellPixelPadding / 2;
  }

  public boolean getHighlighted() {
    return highlighted;
  }

  /**
   * Subclasses override this; while it returns true, the asynchronous populate path in
   * generateHomeTile never re-measures the tile.
   */
  protected boolean hasAllDataBeenMeasured() {
    return true;
  }

  public boolean isDimmed() {
    return isDimmed;
  }

  @Override
  public boolean isOpaque() {
    return false;
  }

  /**
   * Places the icon, first line and second line left to right on one row at the top of innerRect,
   * and returns innerRect with its top moved below that row.
   */
  protected Rect layoutByline(CacheableAttachmentView iconView, TextView firstLine,
      TextView secondLine, Rect innerRect) {
    Rect outerInnerRect = new Rect(innerRect);
    int firstLineMeasuredWidth = 0;
    int firstLineMeasuredHeight = 0;
    if (firstLine != null) {
      firstLineMeasuredHeight = firstLine.getMeasuredHeight();
      firstLineMeasuredWidth = firstLine.getMeasuredWidth();
    }
    // The row height is the taller of the two text lines; the icon is sized to match it rather
    // than adding to it.
    int lineHeight = Math.max(firstLineMeasuredHeight, 0);
    if (secondLine != null) {
      lineHeight = Math.max(secondLine.getMeasuredHeight(), lineHeight);
    }
    int faviconWidth = 0;
    if (iconView != null) {
      faviconWidth = getContext().getResources().getDimensionPixelSize(R.dimen.favicon_size);
      iconView.layout(innerRect.left, innerRect.top, innerRect.left + faviconWidth, innerRect.top + lineHeight);
      // Text starts 5 pixels to the right of the icon.
      outerInnerRect.left += faviconWidth + 5;
    }
    if (firstLine != null) {
      // The first line may extend to innerRect.right, but the second line starts at the first
      // line's measured width, not at its right edge.
      firstLine.layout(outerInnerRect.left, outerInnerRect.top, innerRect.right, outerInnerRect.top + firstLineMeasuredHeight);
      outerInnerRect.left += firstLineMeasuredWidth;
    }
    // The second line is placed only if it fits the space left on the row; otherwise its earlier
    // layout is left unchanged.
    if (canTextViewBeLaidOut(secondLine, outerInnerRect)) {
      secondLine.layout(outerInnerRect.left, outerInnerRect.top, innerRect.right,
          outerInnerRect.top + secondLine.getMeasuredHeight());
    }
    Rect belowInnerRect = new Rect(innerRect);
    belowInnerRect.top += lineHeight;

    return belowInnerRect;
  }

  protected Dimensions measureByline(CacheableAttachmentView iconView, TextView firstLine, TextView secondLine,
      Dimensions insetDimensions) {
    int bylineHeight = 0;
    if (iconView != null) {
      int faviconWidth = getContext().getResources().getDimensionPixelSize(R.dimen.favicon_size);
      iconView.measure(faviconWidth, faviconWidth);
      bylineHeight = iconView.getMeasuredHeight();
    } if (firstLine != null) {
      firstLine.measure(
          MeasureSpec.makeMeasureSpec(insetDimensions.width, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(insetDimensions.height, MeasureSpec.AT_MOST));
      bylineHeight = Math.max(bylineHeight, firstLine.getMeasuredHeight());
    } if (secondLine != null) {
      secondLine.measure(
          MeasureSpec.makeMeasureSpec(insetDimensions.width, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(insetDimensions.height, MeasureSpec.AT_MOST));
      bylineHeight = Math.max(bylineHeight, secondLine.getMeasuredHeight());
    }
    return insetDimensions.safeSubtract(0, bylineHeight);
  }

  /**
   * Stacks action views vertically: each is measured at exactly the given width with unconstrained
   * height, and their heights are summed.
   */
  private void measureActionHeight(int width) {
    actionHeight = 0;
    for (TileActionViewBase tileActionViewBase : actionViews) {
      tileActionViewBase.measure(
          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      actionHeight += tileActionViewBase.getMeasuredHeight();
    }
  }

  protected void onDimmedChanged() {
    // hook for subclasses
  }

  /**
   * Depends on outerSize, which is set in onMeasure, so it assumes a measure pass has run; the
   * background fills everything above the shadow strip.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    int shadowHeight = DROP_SHADOW_PIXEL_HEIGHT;
    int tileHeight = outerSize.height - shadowHeight;
    Paint backgroundColorPaint = getHighlighted() ? tileBackgroundHighlightedColor : tileBackgroundColor;
    canvas.drawRect(0, 0, outerSize.width, tileHeight, backgroundColorPaint);
    canvas.drawRect(0, tileHeight, outerSize.width, outerSize.height, tileShadowColor);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Rebuilds the rects only when the bounds changed or layoutIsDirty was set.
    if (changed || layoutIsDirty) {
      layoutIsDirty = false;
      // Rects use local coordinates with the origin at this view's top-left.
      outerRect = new Rect(0, 0, r - l, b - t);
      tileRect = new Rect(outerRect);
      tileRect.bottom -= DROP_SHADOW_PIXEL_HEIGHT;

      insetRect = new Rect(tileRect);
      insetRect.inset(cellPixelPadding, cellPixelPadding);

      actionRect = new Rect(tileRect);
      // For a height of 200 with an actionHeight of 40: tileRect.bottom is 198 and the action
      // strip runs from 158 to 198, just above the shadow.
      actionRect.top = actionRect.bottom - actionHeight;

      nonActionInsetRect = new Rect(insetRect);
      nonActionInsetRect.bottom -= actionHeight;

      nonActionTileRect = new Rect(tileRect);
      nonActionTileRect.bottom -= actionHeight;

      int actionTop = actionRect.top;
      // Action views are stacked downward from the strip top in list order, using the heights from
      // the last measure.
      for (TileActionViewBase tileActionViewBase : actionViews) {
        tileActionViewBase.layout(
            actionRect.left, actionTop, actionRect.right, actionTop + tileActionViewBase.getMeasuredHeight());
        actionTop += tileActionViewBase.getMeasuredHeight();
      }

      doLayout(l, t, r, b);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Takes the spec sizes whatever the mode, so the tile always adopts the size its parent
    // offers.
    int outerWidth = MeasureSpec.getSize(widthMeasureSpec);
    int outerHeight = MeasureSpec.getSize(heightMeasureSpec);
    outerSize = new Dimensions(outerWidth, outerHeight);
    // For example, 300x200 with a padding of 5 gives a tile of 300x198 and an inset of 290x188.
    tileSize = outerSize.safeSubtract(0, DROP_SHADOW_PIXEL_HEIGHT);
    insetSize = tileSize.safeSubtract(cellPixelPadding * 2, cellPixelPadding * 2);

    // Action views span the full tile width.
    measureActionHeight(tileSize.width);
    
    nonActionInsetSize = insetSize.safeSubtract(0, actionHeight);
    nonActionTileSize = tileSize.safeSubtract(0, actionHeight);

    // Remaining children are positioned in onLayout.
    setMeasuredDimension(outerWidth, outerHeight);
  }

  /**
   * Clickable tiles consume touches unless a scroll is detected, in which case the highlight is
   * cleared, any pending click is cancelled and false is returned so a parent can take over.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Non-clickable tiles don't consume touches.
    if (!isClickable()) {
      return false;
    }

    // The helper must be bracketed by start and end calls around each event.
    motionHelper.onStartTouchEvent(event);
    boolean consumeEvent = true;
    if (motionHelper.getDidScrollX(event) || motionHelper.getDidScrollY(event)) {
      setHighlighted(false);
      consumeEvent = false;
      cancelClick = true;
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      // The click and the un-highlight are both deferred past the highlight delay; if a scroll
      // arrives in the meantime, cancelClick stops the click.
      postDelayed(new Runnable() {
        @Override
        public void run() {
          setHighlighted(false);          
          if (!cancelClick) {
            performClick();
          }
        }
      }, HIGHLIGHT_DELAY_MS + HIGHLIGHT_MIN_DURATION_MS);
      // Cancel event, so we deliver ACTION_CANCEL instead of pass ACTION_UP on to our parent (since
      // we're handling the click).
      event.setAction(MotionEvent.ACTION_CANCEL);
    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // Posting happens before cancelClick is reset, but the runnable runs later, so it sees the
      // reset value unless a scroll sets it again first.
      postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!cancelClick) {
            setHighlighted(true);
          }
        }},
          HIGHLIGHT_DELAY_MS);
      cancelClick = false;
    }
    motionHelper.onEndTouchEvent(event);
    return consumeEvent;
  }

  /**
   * Subclasses fill their views from the post data here; called from populateTile.
   */
  protected void populateTileData(Context context, DotsShared.Section postSection,
      DotsShared.PostSummary postSummary, RelDate relDate) {}

  public void setCellPixelPadding(int cellPixelPadding) {
    this.cellPixelPadding = cellPixelPadding;
  }

  /**
   * Only stored here; any use is up to subclasses.
   */
  public void setCellPixelSize(float width, float height) {
    cellPixelWidth = width;
    cellPixelHeight = height;
  }

  /**
   * The hook runs only on a real change.
   */
  protected void setDimmed(boolean dimmed) {
    if (isDimmed != dimmed) {
      isDimmed = dimmed;
      onDimmedChanged();
    }
  }

  /**
   * Invalidates only on change; onDraw then picks the highlighted or normal background paint.
   */
  public void setHighlighted(boolean highlighted) {
    if (this.highlighted != highlighted) {
      this.highlighted = highlighted;
      invalidate();
    }
  }

  public void setLoadImagesEvenIfDetached(boolean loadImagesEvenIfDetached) {
    this.loadImagesEvenIfDetached = loadImagesEvenIfDetached;
  }

  public void setTileDefinition(TabloidLayoutDefinition.TileDefinition tileDef) {
    this.tileDef = tileDef;
  }

  public void showDelayedViews() {}

  /**
   * Refreshes subclass views, then marks the layout dirty so onLayout rebuilds the rects even if
   * the bounds are the same.
   */
  public void update() {
    updateViews();
    layoutIsDirty = true;
    requestLayout();
  }

  protected void updateViews() {
    // hook for subclasses
  }

  private static void populateTile(TileViewBase tile, Context context,
      DotsShared.Section postSection, RelDate relDate, DotsShared.PostSummary postSummary) {
      tile.populateTileData(context, postSection, postSummary, relDate);
  }

  /**
   * Checks are made in order: a "video" hint or a video section gives a media tile with the media
   * icon; a social or photo section with an image gives a media tile; any other social hint or
   * section gives SocialTileView; everything else gives an article tile with its audio count. A
   * social section without an image therefore falls to SocialTileView.
   */
  private static PostTileView generateHomeTile(Context context, RelDate relDate,
      AndroidUtil androidUtil, DotsShared.Section postSection, String appId, String postId,
      String renderHint, String imageId, String title, int numAudio) {
    PostTileView tile;
      DotsShared.Section.DisplayOptions.DisplayStyle displayStyle = postSection.getDisplayOptions()
          .getDisplayStyle();
    if ("video".equals(renderHint) || displayStyle == DotsShared.Section.DisplayOptions.DisplayStyle.VIDEOS) {
      tile = new CurrentsHomeMediaTileView(context, appId, postId);
      ((CurrentsHomeMediaTileView)tile).showMediaIcon();
      ((CurrentsHomeMediaTileView)tile).setTitle(title);
      // A single-space time is set whenever an image id is present, before the image id itself.
      if (!Strings.isNullOrEmpty(imageId)) {
        ((CurrentsHomeMediaTileView)tile).setTime(" ");
        ((CurrentsHomeMediaTileView)tile).setImageId(imageId);
      }

    } else if (((postSection.getType() == DotsShared.Section.SectionType.SOCIAL)
        || (displayStyle == DotsShared.Section.DisplayOptions.DisplayStyle.PHOTOS)) && !Strings.isNullOrEmpty(imageId)) {
      tile = new CurrentsHomeMediaTileView(context, appId, postId);
      ((CurrentsHomeMediaTileView) tile).setTitle(title);
      if (!Strings.isNullOrEmpty(imageId)) {
        ((CurrentsHomeMediaTileView)tile).setTime(" ");
        ((CurrentsHomeMediaTileView)tile).setImageId(imageId);
      }
    } else if ("social".equals(renderHint) || postSection.getType() == DotsShared.Section.SectionType.SOCIAL) {
      tile = new SocialTileView(context, appId, postId);
    } else {
      tile = new CurrentsHomeArticleTileView(context, appId, postId);
      ((CurrentsHomeArticleTileView) tile).setTitle(title);
      if (!Strings.isNullOrEmpty(imageId)) {
        ((CurrentsHomeArticleTileView)tile).setTime(" ");
        ((CurrentsHomeArticleTileView)tile).setImageId(imageId);
      }
      ((CurrentsHomeArticleTileView) tile).setAudioCount(numAudio);
    }
    return tile;
  }

  /**
   * Builds the tile, applies stored content values when asked, sets the hot or recommended flags
   * from posts, and fills the tile with the summary either now or asynchronously; the tile is
   * returned before any asynchronous fill finishes.
   */
  public static TileViewBase generateHomeTile(final Context context, final RelDate relDate,
      final AndroidUtil androidUtil, final DotsShared.Section postSection, String appId, final String postId,
      DotsShared.PostSummary postSummary, ExtendedContentValues posts, boolean setValues,
      String renderHint, final String imageId, String title, int audioCount,
      AsyncHelper helper) {
    final PostTileView tile = generateHomeTile(context, relDate, androidUtil, postSection, appId,
        postId, renderHint, imageId, title, audioCount);
    if (setValues) {
      tile.setExtendedContentValues(posts);
    }
    // posts is read even when setValues is false, so it must not be null.
    Integer popularity = posts.getAsInteger(Columns.IS_POPULAR_COLUMN.name);
    boolean isHot = false;
    if (popularity != null) {
      isHot = popularity > 0;
      tile.setHotness(isHot);
    }

    Integer recommended = posts.getAsInteger(Columns.IS_RECOMMENDED_COLUMN.name);
    // Hot takes precedence: with popularity 1, the recommended flag is never set.
    if (!isHot && recommended != null) {
      tile.setRecommended(recommended > 0);
    }

    if (postSummary != null) {
      populateTile(tile, context, postSection, relDate, postSummary);
    } else {
      // The summary is looked up by postId and the section's app id; on a non-null result the tile
      // is populated and updated.
      DotsDepend.postSummaryCache().get(
          postId, postSection.getAppId(), helper , new AsyncHelperCallback<DotsShared.PostSummary>(helper) {
            @Override
            public void onResultPosted(DotsShared.PostSummary result) {
              if (result != null) {
                populateTile(tile, context, postSection, relDate, result);
                tile.update();
                // Re-measures at the current measured size only when the subclass reports
                // incomplete data.
                if (!tile.hasAllDataBeenMeasured()) {
                  tile.measure(tile.getMeasuredWidth(), tile.getMeasuredHeight());
                }
              }
            }
          });
    }

    return tile;
  }
}
