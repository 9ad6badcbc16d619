package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for views that use {@link Tile}s to composite bitmaps of different
 * regions and scale factors.
 *
 * This view computes which tiles are required during layout, requests them from
 * the concrete implementation, and draws them when it is drawn. Subclasses are
 * responsible for loading bitmaps on demand and for releasing bitmaps on demand
 * (e.g. when a more appropriate scale factor/resolution version becomes
 * available).
 */
public abstract class LazyImageView extends View implements NativeWidget {

  // Max memory class level for which 16 bit images are used.
  public static final int USE_16_BIT_IMAGES_MEMORY_CLASS_THRESHOLD = 64;

  // Total size in pixels of tiles that are currently live.
  static final AtomicInteger drawnSizePx = new AtomicInteger();

  protected final AsyncHelper asyncHelper;
  protected final NativeBodyContext nbContext;
  protected final CachingBitmapPool bitmapPool;
  /**
   * These are drawn in sorted order and replaced as a whole by setTiles.
   */
  private final List<Tile> tiles = Lists.newArrayList();
  final NativeWidgetHelper nativeWidgetHelper = new NativeWidgetHelper(this);
  private final TileUpdater tileUpdater = new TileUpdater(this);
  private final Paint paint;
  private boolean isLoaded;
  private boolean isLaidOut;
  private boolean isDestroyed;
  private int alpha = 255;
  private BitmapInfo bitmapInfo;

  public LazyImageView(Context context, NativeBodyContext nbContext) {
    super(context);
    this.nbContext = nbContext;
    this.asyncHelper = nbContext.getAsyncHelper();
    bitmapPool = DotsDepend.bitmapPool();
    paint = new Paint();
    paint.setAntiAlias(false);
    paint.setFilterBitmap(true);
    AnimationUtil.tagHandlesAlpha(this);
  }

  /**
   * This is posted rather than called directly, so the load callback runs after setTiles has
   * returned.
   */
  private void postOnLoadComplete() {
    asyncHelper.post(new Runnable() {
      @Override
      public void run() {
        onLoadComplete();
      }
    });
  }

  /**
   * Returns a bitmap to draw to the canvas at the given {@code sampleSize}.
   */
  protected abstract Bitmap getBitmap(int sampleSize);

  BitmapInfo getBitmapInfo() {
    return bitmapInfo;
  }

  public RectF getContentArea() {
    return nativeWidgetHelper.getContentArea();
  }

  List<Tile> getTiles() {
    return tiles;
  }

  public boolean isDestroyed() {
    return isDestroyed;
  }

  @Override
  public boolean isLoadComplete() {
    return isLoaded;
  }

  /**
   * Returns whether the view is ready for a {@link TileUpdater} to update its tiles.
   */
  boolean isReadyForTileUpdate() {
    // Layout and bitmap info can arrive in either order. Tiles can be computed only once both are
    // present.
    return isLaidOut && bitmapInfo != null;
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The flag is set before the update request, so the update and any later setBitmapInfo or
    // setTiles calls see the view as destroyed.
    isDestroyed = true;
    tileUpdater.requestUpdate();
    nbContext.onDestroyed(this);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Tiles are drawn in the order they were sorted into by setTiles().
    paint.setAlpha(alpha);
    for (int i = 0; i < tiles.size(); ++i) {
      tiles.get(i).draw(canvas, paint);
    }
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    isLaidOut = true;
    if (changed) {
      tileUpdater.requestUpdate();
    }
  }

  protected void onLoadComplete() {
    nativeWidgetHelper.onLoadComplete();
  }

  @Override
  protected boolean onSetAlpha(int alpha) {
    Drawable background = getBackground();
    if (background != null) {
      background.setAlpha(alpha);
    }
    this.alpha = alpha;
    return true;
  }

  @Override
  public void onTransformChanged() {
    tileUpdater.requestUpdate();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    tileUpdater.requestUpdate();
  }

  protected abstract void releaseBitmap(Bitmap bitmap, int sampleSize);

  /**
   * The assignment is posted, so bitmapInfo and the tiles change only inside the posted runnable,
   * even when called from the disk queue. It is ignored once destroyed, and a null value clears
   * the tiles.
   */
  protected void setBitmapInfo(final BitmapInfo bitmapInfo) {
    asyncHelper.post(new Runnable() {
      @Override
      public void run() {
        if (isDestroyed) {
          return;
        }
        LazyImageView.this.bitmapInfo = bitmapInfo;
        if (bitmapInfo != null) {
          tileUpdater.update();
        } else {
          setTiles(Collections.<Tile>emptyList());
        }
      }
    });
  }

  @Override
  public void setContentArea(float left, float top, float right, float bottom) {
    nativeWidgetHelper.setContentArea(left, top, right, bottom);
  }

  void setTiles(Collection<Tile> tiles) {
    this.tiles.clear();
    this.tiles.addAll(tiles);
    // Tiles are stored even after destruction, but sorting, invalidation and load completion
    // happen only while the view is alive.
    if (!isDestroyed) {
      Collections.sort(this.tiles);
      invalidate();
      // Load completion is signalled once, on the first tile set, even when that set is empty.
      if (!isLoaded) {
        isLoaded = true;
        postOnLoadComplete();
      }
    }
  }

}
