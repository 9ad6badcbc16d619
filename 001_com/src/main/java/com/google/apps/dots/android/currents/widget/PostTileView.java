/*
 * Shows a post as a card with an optional image, favicon, title, byline, time, body, hotness or
 * recommended badge, and an audio action. Plain setters only store values; updateViews then builds
 * each child view when its value is non-empty, or removes it and nulls its field when the value is
 * empty, so a null view field means that part is absent. The main image loads only after both
 * measuringFinished (which needs a summary) and showDelayedViews have run, in either order. Read
 * state drives dimming: setExtendedContentValues seeds it from the IS_READ column and creates a
 * ContentObserver, which is registered on the post URI only while a summary is present and
 * loadImagesEvenIfDetached is true. finalize throws if that observer is still registered.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsImageView;
import com.google.apps.dots.android.dotslib.widget.DotsTextView;
import com.google.apps.dots.android.dotslib.widget.ExpandingTextView;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * Displays a post as a card. This class manages the display elements on a card including image,
 * title, and byline data.
 */
public class PostTileView extends TileViewBase {
  private static final Logd LOGD = Logd.get(PostTileView.class);

  /**
   * Both ids are passed to addAudioAction when the post has audio.
   */
  protected final String postId;
  protected final String appId;

  // Data passed in from setters
  protected String faviconId, imageId, title, byline, body, time;
  protected boolean hotness;
  protected boolean recommended;
  /**
   * Only checked against zero, in updateViews, to decide whether to add the audio action.
   */
  private int audioCount = 0;

  // Views managed by this child
  protected DotsTextView titleView;
  protected TextView bylineView;
  protected TextView timeView;
  protected ExpandingTextView bodyView;
  protected CacheableAttachmentView faviconView, imageView;
  protected ImageView hotnessView;
  protected ImageView recommendedView;
  protected View bgColorImageView;
  /**
   * Set by measuringFinished; together with shouldShowDelayedViews it gates the main image
   * request.
   */
  protected boolean allDataHasBeenMeasured = false;
  protected boolean shouldShowDelayedViews = false;

  // A reference to the post summary itself.
  private DotsShared.PostSummary summary;
  /**
   * Cached row values; the observer writes a changed IS_READ value back here so the cache matches
   * the dim state.
   */
  private ExtendedContentValues values;

  /**
   * Supplies the handler that the observer and the main-thread posts run on, and is cancelled in
   * removeDimWatcher so queued read-state work is dropped.
   */
  private final AsyncHelper dimAsyncHelper = new AsyncHelper();
  private ContentObserver dimObserver;
  /**
   * Keeps registration and unregistration one-to-one, so repeated set or remove calls do nothing.
   */
  private boolean isDimWatched;

  public PostTileView(Context context, String appId, String postId) {
    super(context);
    this.postId = postId;
    this.appId = appId;
  }

  /**
   * The grey placeholder is added before the image view, so it sits beneath the image in child
   * order.
   */
  private void createAndAddImageView() {
    bgColorImageView = new View(getContext());
    addView(bgColorImageView);
    updateBackgroundView();

    imageView = new CacheableAttachmentView(getContext(),
        AttachmentViewCacheManager.CacheName.POST_TILE) {
      @Override
      public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // When a bitmap arrives, the grey placeholder behind it fades out.
        AnimationUtil.fadeOut(PostTileView.this.bgColorImageView, 600, null);
      }
    };
    imageView.setFadeIn(DotsImageView.FadeInType.ALWAYS);
    imageView.setLoadEvenIfDetached(loadImagesEvenIfDetached);
    updateImageViewFilter(imageView);
    addView(imageView);
  }

  /**
   * Each of the two callers sets one flag, so whichever call comes second triggers the image load.
   */
  private void maybeShowDelayedViews() {
    if (allDataHasBeenMeasured && shouldShowDelayedViews) {
      internalShowDelayedViews();
    }
  }

  /**
   * Does nothing unless an observer exists and is registered.
   */
  private void removeDimWatcher() {
    if (dimObserver != null && isDimWatched) {
      LOGD.i("Dimm Watcher removed! %s", summary != null ? summary.getTitle(): "NO_TITLE");
      getContext().getContentResolver().unregisterContentObserver(dimObserver);
      dimAsyncHelper.cancelAll();
      isDimWatched = false;
    }
  }

  /**
   * This is called from populateTileData, setExtendedContentValues and
   * setLoadImagesEvenIfDetached, because the summary, the observer and the flag can arrive in any
   * order. It registers only once all three are present. Passing false for notifyForDescendants
   * limits notifications to this post's exact URI.
   */
  private void setDimWatcher() {
    if (isDimWatched || dimObserver == null ||
        summary == null || !loadImagesEvenIfDetached) {
      return;
    }
    LOGD.i("Dimm Watcher Set! " + summary.getTitle());
    getContext().getContentResolver().registerContentObserver(
        DatabaseConstants.Posts.getUriForPost(summary.getPostId()), false, dimObserver);
    isDimWatched = true;
  }

  /**
   * Throws IllegalStateException if the tile is collected while its observer is still registered.
   */
  @Override
  protected void finalize() throws Throwable {
    Preconditions.checkState(!isDimWatched);
    super.finalize();
  }

  /**
   * Returns a color resource id, not a color; callers resolve it with getResources().getColor. The
   * read variant is used while dimmed.
   */
  protected int getBodyColor() {
    return isDimmed ? R.color.currents_home_tile_body_read_text_color :
        R.color.currents_home_tile_body_text_color;
  }

  protected int getBylineColor() {
    return isDimmed ? R.color.currents_home_tile_byline_read_text_color :
        R.color.currents_home_tile_byline_text_color;
  }

  protected int getTitleColor() {
    return isDimmed ? R.color.currents_home_tile_title_read_text_color :
        R.color.currents_home_tile_title_text_color;
  }

  @Override
  protected boolean hasAllDataBeenMeasured() {
    return allDataHasBeenMeasured;
  }

  /**
   * Requests the attachment at the view's measured pixel size, which is why it must wait for
   * measuring. With no image id, nothing is requested.
   */
  protected void internalShowDelayedViews() {
    if (imageView != null && !Strings.isNullOrEmpty(imageId)) {
      imageView.setAttachmentIdPx(imageId,
          imageView.getMeasuredWidth(),
          imageView.getMeasuredHeight(),
          false);
    }
  }

  /**
   * Without a summary the flag stays false, so images are never requested before post data has
   * been populated.
   */
  protected void measuringFinished() {
    // Delayed views are shown only once all data has been measured
    if (summary != null) {
      allDataHasBeenMeasured = true;
      maybeShowDelayedViews();
    }
  }

  @Override
  protected void onDimmedChanged() {
    super.onDimmedChanged();
    updateImageViewFilters();
    updateTextViewDimming();
  }

  /**
   * The bottom 2 pixels are kept for the shadow bar, and the action area sits just above them. For
   * example, with an outer height of 300 and an actionHeight of 40, the highlighted area spans 0
   * to 258, the normal background 258 to 298, and the shadow 298 to 300.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    int tileYStart = outerSize.height - 2;
    int metadataYEnd = tileYStart - actionHeight;

    if (getHighlighted()) {
      // Draw rectangle in metadata area in highlighted background
      canvas.drawRect(0, 0,
          outerSize.width, metadataYEnd,
          tileBackgroundHighlightedColor);
      canvas.drawRect(0, metadataYEnd,
          outerSize.width, tileYStart,
          tileBackgroundColor);
    } else {
      // Flat color beneath the card
      canvas.drawRect(0, 0,
          outerSize.width, tileYStart,
          tileBackgroundColor);
    }

    // Draw shadow bar below card.
    canvas.drawRect(0, tileYStart,
        outerSize.width, outerSize.height,
        tileShadowColor);
  }

  /**
   * Keeps the summary for the observer's URI, then tries to register in case the observer and the
   * flag already exist.
   */
  @Override
  protected void populateTileData(Context context, DotsShared.Section section,
      DotsShared.PostSummary post, RelDate relDate) {
    super.populateTileData(context, section, post, relDate);

    this.summary = post;

    setDimWatcher();
  }

  public void setAudioCount(int audioCount) {
    this.audioCount = audioCount;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setByline(String byline) {
    this.byline = byline;
  }

  /**
   * A stored IS_READ value greater than 0 dims the tile. The observer is created only on the first
   * call and reused after that.
   */
  protected void setExtendedContentValues(ExtendedContentValues values) {
    this.values = values;
    if (values != null) {
      setDimmed(values.getAsInteger(Columns.IS_READ_COLUMN.name) > 0);
    }

    if (dimObserver == null) {
      dimObserver = new ContentObserver(dimAsyncHelper.handler) {
        @Override
        public void onChange(boolean selfChange) {
          LOGD.i("dimmObserver changed");
          // Snapshot of the dim state when the change arrived; the background result is compared
          // against it.
          final boolean oldDimmed = isDimmed;
          new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
            @Override
            protected void doInBackground() {
              // Defaults to the old state, so an empty cursor changes nothing. If there are
              // several rows, the last one wins.
              boolean isRead = oldDimmed;
              Uri postUri = DatabaseConstants.Posts.getUriForPost(summary.getPostId());
              Cursor cursor = new ContentQuery(postUri,
                  new String[] { Columns.IS_READ_COLUMN.name }, null, null, null) .query(
                      PostTileView.this.getContext().getContentResolver());
              try {
                int col = cursor.getColumnIndex(Columns.IS_READ_COLUMN.name);

                while (cursor.moveToNext()) {
                  isRead = 1 == cursor.getInt(col);
                }
              } finally {
                cursor.close();
              }

              // Posts back to the handler only when the read state actually changed, so unchanged
              // rows cause no redraw.
              if (isRead != oldDimmed) {
                final boolean finalIsRead = isRead;
                dimAsyncHelper.post(new Runnable() {
                  @Override
                  public void run() {
                    if (PostTileView.this.values != null) {
                      PostTileView.this.values.put(Columns.IS_READ_COLUMN.name,
                          finalIsRead ? 1 : 0);
                    }
                    setDimmed(finalIsRead);
                  }
                });
              }
            }
          } .execute(dimAsyncHelper);
        }
      };

      // Registers right away if the summary and loadImagesEvenIfDetached are already set.
      setDimWatcher();
    }
  }

  public void setFaviconId(String faviconId) {
    this.faviconId = faviconId;
  }

  @Override
  public void setHighlighted(boolean highlighted) {
    super.setHighlighted(highlighted);
    updateImageViewFilters();
  }

  public void setHotness(boolean hotness) {
    this.hotness = hotness;
  }

  public void setImageId(String imageId) {
    this.imageId = imageId;
  }

  /**
   * This flag also switches the read-state observer: true registers it and false unregisters it.
   */
  @Override
  public void setLoadImagesEvenIfDetached(boolean loadImagesEvenIfDetached) {
    super.setLoadImagesEvenIfDetached(loadImagesEvenIfDetached);
    if (imageView != null) {
      imageView.setLoadEvenIfDetached(loadImagesEvenIfDetached);
    }

    if (loadImagesEvenIfDetached) {
      setDimWatcher();
    } else {
      removeDimWatcher();
    }
  }

  public void setRecommended(boolean recommended) {
    this.recommended = recommended;
  }

  public void setTime(String timeDisplayString) {
    this.time = timeDisplayString;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  protected void setupBodyView() {
    bodyView = new ExpandingTextView(getContext(), null, R.attr.currentsHomeTileBodyText,
        R.style.CurrentsHomeTileBodyText);
  }

  protected void setupHotnessView() {
    hotnessView = new ImageView(getContext());
    hotnessView.setImageDrawable(getResources().getDrawable(R.drawable.ic_whats_hot));
  }

  protected void setupRecommendedView() {
    recommendedView = new ImageView(getContext());
    recommendedView.setImageDrawable(getResources().getDrawable(R.drawable.ic_recommended));
  }

  protected void setupTimeView() {
    timeView = new DotsTextView(getContext(), null,
        R.attr.currentsHomeTileBylineText,
        R.style.CurrentsHomeTileBylineText);
  }

  protected void setupTitleView() {
    titleView = new ExpandingTextView(getContext(), null, R.attr.currentsHomeTileTitleText,
        R.style.CurrentsHomeTileTitleText);
  }

  @Override
  public void showDelayedViews() {
    shouldShowDelayedViews = true;
    maybeShowDelayedViews();
  }

  /**
   * The placeholder shade follows the highlight state.
   */
  protected void updateBackgroundView() {
    if (bgColorImageView != null) {
      bgColorImageView.setBackgroundResource((getHighlighted()) ? R.color.background_grey_highlight
          : R.color.background_grey);
    }
  }

  /**
   * Highlight takes priority over dimming, and having neither clears the filter. A null view is
   * ignored.
   */
  protected void updateImageViewFilter(ImageView imageView) {
    if (imageView != null) {
      if (getHighlighted()) {
        imageView.setColorFilter(getBlueColorFilter());
      } else if (isDimmed) {
        imageView.setColorFilter(getDimmedColorFilter());
      } else {
        imageView.setColorFilter(null);
      }
    }
  }

  /**
   * The placeholder is refreshed here too, because setHighlighted calls this method.
   */
  protected void updateImageViewFilters() {
    updateImageViewFilter(imageView);
    updateImageViewFilter(faviconView);
    updateBackgroundView();
  }

  protected void updateTextViewDimming() {
    if (titleView != null) {
      titleView.setTextColor(getResources().getColor(getTitleColor()));
    }
    if (bodyView != null) {
      bodyView.setTextColor(getResources().getColor(getBodyColor()));
    }
    if (bylineView != null) {
      bylineView.setTextColor(getResources().getColor(getBylineColor()));
    }
    if (timeView != null) {
      timeView.setTextColor(getResources().getColor(getBylineColor()));
    }
  }

  /**
   * Each block reconciles one child with its stored value. After super.updateViews, the text
   * views' colors are reapplied at the end, so newly created views get the current dim colors.
   */
  @Override
  protected void updateViews() {
    super.updateViews();

    // Image
    if (Strings.isNullOrEmpty(imageId)) {
      if (imageView != null) {
        removeView(imageView);
        removeView(bgColorImageView);
        imageView = null;
      }
    } else if (imageView == null) {
      createAndAddImageView();
    }

    // Favicon
    if (Strings.isNullOrEmpty(faviconId)) {
      if (faviconView != null) {
        removeView(faviconView);
        faviconView = null;
      }
    } else {
      if (faviconView == null) {
        faviconView = new CacheableAttachmentView(getContext(),
            AttachmentViewCacheManager.CacheName.POST_TILE);
        faviconView.setFadeIn(DotsImageView.FadeInType.IF_SLOW_LOAD);
        updateImageViewFilter(faviconView);
        addView(faviconView);
      }
      // Unlike the main image, the favicon loads at once at a fixed square size taken from the
      // favicon_size dimension.
      int faviconSize = getContext().getResources().getDimensionPixelSize(
          R.dimen.favicon_size);
      faviconView.setAttachmentIdPx(faviconId, faviconSize, faviconSize, true);
    }

    // Title
    if (Strings.isNullOrEmpty(title)) {
      if (titleView != null) {
        removeView(titleView);
        titleView = null;
      }
    } else {
      if (titleView == null) {
        setupTitleView();
        addView(titleView);
      }
      titleView.setText(title);
    }

    // Byline
    if (Strings.isNullOrEmpty(byline)) {
      if (bylineView != null) {
        removeView(bylineView);
        bylineView = null;
      }
    } else {
      if (bylineView == null) {
        bylineView = new DotsTextView(getContext(), null, R.attr.tabloidBylineText,
            R.style.TabloidBylineText);
        addView(bylineView);
      }
      // Append a trailing space to the byline.
      bylineView.setText(byline + " ");
    }

    // Time
    if (Strings.isNullOrEmpty(time)) {
      if (timeView != null) {
        removeView(timeView);
        timeView = null;
      }
    } else {
      if (timeView == null) {
        setupTimeView();
        addView(timeView);
      }
      timeView.setText(time);
    }

    // Body
    if (Strings.isNullOrEmpty(body)) {
      if (bodyView != null) {
        removeView(bodyView);
        bodyView = null;
      }
    } else {
      if (bodyView == null) {
        setupBodyView();
        addView(bodyView);
      }
      bodyView.setText(body);
    }

    // Hotness
    if (hotness) {
      if (hotnessView == null) {
        setupHotnessView();
        addView(hotnessView);
      }
    } else if (hotnessView != null) {
      removeView(hotnessView);
      hotnessView = null;
    }

    // Recommended
    if (recommended && !hotness && getResources().getBoolean(R.bool.enable_recommended)) {
      if (recommendedView == null) {
        setupRecommendedView();
        addView(recommendedView);
      }
    } else if (recommendedView != null) {
      removeView(recommendedView);
      recommendedView = null;
    }

    // Actions
    clearActionViews();
    if (audioCount > 0) {
      addAudioAction(appId, postId);
    }

    updateTextViewDimming();
  }
}
