package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.BitmapPool;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.MatrixUtil;
import com.google.apps.dots.android.dotslib.util.RectUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the tile set of one LazyImageView current. Tiles are chosen off the UI thread on the
 * bitmap decode queue and handed back to the view in onPostExecute. At most one update task runs
 * at a time.
 */
class TileUpdater {

  static final Logd LOGD = Logd.get(TileUpdater.class);
  /**
   * The shorter side of the visible area, times the scale, must exceed this many pixels before any
   * high resolution tiles are drawn.
   */
  private static final int MIN_SIZE_FOR_HIGH_RES = 5;
  /**
   * Delay before a follow-up update that joinTiles posts when the parameters changed or coverage
   * was not finished.
   */
  private static final int UPDATE_TILES_DELAY = 20;
  // Delay before running an update requested through requestUpdate().
  private static final int UPDATE_TILES_UI_DELAY = 50;
  // number of failed attempts before we give up
  private static final int UPDATE_RETRY_LIMIT = 20;
  // limit on the number of new tiles allocated in a single update, unless allocation is forced
  private static final int ALLOCATION_LIMIT = 16;
  /**
   * Whole-image tiles at lower resolutions are only made when swipeDistance is below this.
   */
  private static final float SWIPE_DISTANCE_RADIUS = 1.1f;
  // When we consider displaying bits/pixels, we will generally assume that the bitmap should
  // display looking decent up to ~1.2x the number of bits as compared to the screen.
  public static final float SMALL_BITMAP_THRESHOLD = 1.2f;
  private static final boolean DRAW_TILE_BOUNDARIES = false;

  // Multiples of the screen area in pixels; a sample size index is only tiled while the total
  // drawn size stays below its threshold.
  public static final float[] VISIBLE_THRESHOLDS = {8, 12, 20};
  /**
   * Used instead of VISIBLE_THRESHOLDS when the view is not visible, so hidden pages get a smaller
   * budget.
   */
  public static final float[] INVISIBLE_THRESHOLDS = {3, 5, 7};

  /**
   * The long suffixes matter: the product is 157,680,000,000, which would overflow an int.
   */
  private static final long FIVE_YEARS_MILLIS = 5l * 365l * 24l * 60l * 60l * 1000l;
  /**
   * Entry i holds the source bitmap, fetched at sample size 1 << i, that a tile still draws from.
   * joinTiles must not release those bitmaps.
   */
  private final Bitmap[] sourceBitmapsInTiles = new Bitmap[VISIBLE_THRESHOLDS.length];

  private final Handler handler;
  private final DelayedRunnable updateTilesRunnable;
  private final CachingBitmapPool bitmapPool;
  private final LazyImageView lazyImageView;
  private final int memClass;
  private final Paint paint;
  private final int[] visibleThresholdsPx;
  private final int[] invisibleThresholdsPx;
  // Large fixed priority offset (5 years of milliseconds) added to each update task's priority.
  private final long priorityOffset;

  //////////////////////////////////////
  // variables projected to the UI thread from the parent LazyImageView
  // they are read from a background thread
  //////////////////////////////////////
  private int tileSize;
  private final int screenWidth;
  private final int screenHeight;
  private float scale;
  private int updatesFailuresSinceLastRequest = 0;
  private boolean isUpdatingTiles = false;

  private final DisplayParams currentDisplayParams = new DisplayParams();

  // -----------------------------------------------------------------------------------------------------------------
  // utility routines
  // -----------------------------------------------------------------------------------------------------------------

  private static boolean closeEnough(float a, float b) {
    // Regions within 0.01 of each other on every edge count as the same tile.
    return Math.abs(a - b) < 0.01f;
  }

  private static boolean closeEnough(RectF a, RectF b) {
    return closeEnough(a.left, b.left) && closeEnough(a.top, b.top)
        && closeEnough(a.right, b.right) && closeEnough(a.bottom, b.bottom);
  }

  // -----------------------------------------------------------------------------------------------------------------
  // tile updating implementation details
  // -----------------------------------------------------------------------------------------------------------------
  private final Map<Tile, TileState> tileStates = Maps.newHashMap();

  enum TileState {
    // original tiles are retained by default
    ORIGINAL,
    // tiles marked for release will be moved to the bitmap pool
    RELEASE,
    // original tiles that are kept for the new tile set
    STOLEN,
    // when a tile is newly allocated it is marked as NEW
    NEW,
  }

  /**
   * Sums the pixel counts of the tiles, e.g. two 512x512 tiles give 524,288. Every tile must have
   * a bitmap.
   */
  private int computeTileSizes(List<Tile> tiles) {
    int size = 0;
    for (Tile tile : tiles) {
      Bitmap bm = tile.getBitmap();
      size += bm.getWidth() * bm.getHeight();
    }
    return size;
  }

  /**
   * Moves the matching entries out of the map and into tiles.
   */
  private static void extractTilesWithState(Map<Tile, TileState> tileStates, TileState state,
      Collection<Tile> tiles) {
    for (Iterator<Map.Entry<Tile, TileState>> iterator = tileStates.entrySet().iterator(); iterator
        .hasNext();) {
      Map.Entry<Tile, TileState> entry = iterator.next();
      if (entry.getValue() == state) {
        tiles.add(entry.getKey());
        iterator.remove();
      }
    }
  }

  // this is potentially slow
  private static Map.Entry<Tile, TileState> findTile(Map<Tile, TileState> tileStates, RectF region) {
    for (Map.Entry<Tile, TileState> entry : tileStates.entrySet()) {
      if (closeEnough(entry.getKey().getRegion(), region)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Index 0, 1, 2 map to sample size 1, 2, 4.
   */
  private static int sampleSizeForIndex(int index) {
    return 1 << index;
  }

  // -----------------------------------------------------------------------------------------------------------------
  // threshold management during gesture events
  // -----------------------------------------------------------------------------------------------------------------
  public boolean isUpdatingTiles() {
    return isUpdatingTiles;
  }

  /**
   * Clears the failure count so a user request always gets a fresh set of retries.
   */
  public void requestUpdate() {
    updatesFailuresSinceLastRequest = 0;
    updateTilesRunnable.postDelayed(UPDATE_TILES_UI_DELAY, 2);
  }

  /**
   * The display params are refreshed even while a task runs. This lets that task see the change
   * and post a follow-up from joinTiles.
   */
  public void update() {
    if (!lazyImageView.isReadyForTileUpdate()) {
      isUpdatingTiles = false;
      return;
    }
    currentDisplayParams.update(lazyImageView);

    if (isUpdatingTiles) {
      return;
    }

    // ok, we have work to do. Let's schedule it in the bitmap decode queue.
    isUpdatingTiles = true;
    // Swipe distance is added in thousandths, e.g. 0.5 adds 500 to the offset.
    long priority = priorityOffset + (long) (1000 * currentDisplayParams.swipeDistance);
    new QueueTask(DotsAsyncTask.Queue.DECODE_BITMAP, priority) {
      // Per-task working state
      private boolean allocationFailure;
      // Starts from the bitmaps already in tiles, so they are reused rather than fetched again.
      // Any of them not recorded again this run is released in joinTiles.
      private final Bitmap[] sourceBitmaps = sourceBitmapsInTiles.clone();
      private final DisplayParams displayParams = new DisplayParams();
      private final RectF scaledImageArea = new RectF();
      private BitmapInfo sourceBitmapInfo;
      private boolean finishedCovering;
      private Bitmap.Config tileConfig;
      private int allocationCount;
      private int tileSizeBefore;
      private int tileSizeAfter;

      /**
       * Covers the part of the content area inside desiredRegion with tiles drawn for
       * desiredScale, adding each covered tile's bounds to region.
       *
       * @return false if a needed tile could not be obtained
       */
      private boolean tileRect(RectF desiredRegion, float desiredScale, Region region,
          boolean allocate) {
        final RectF contentArea = displayParams.contentArea;
        if (RectUtil.isEmpty(desiredRegion) || RectUtil.isEmpty(contentArea)) {
          return true;
        }
        float scaledContentWidth;
        float scaledContentHeight;
        float stepWidth;
        float stepHeight;
        if (desiredScale >= scale) {
          // tiles match the current scale; neighbouring tiles overlap by 2 units
          scaledContentWidth = tileSize / scale;
          scaledContentHeight = tileSize / scale;
          stepWidth = scaledContentWidth - 2.0f;
          stepHeight = scaledContentHeight - 2.0f;
        } else {
          float desiredTileContentSize = tileSize / desiredScale;
          int horizontalTiles = (int) Math.ceil(contentArea.width() / desiredTileContentSize);
          int verticalTiles = (int) Math.ceil(contentArea.height() / desiredTileContentSize);
          // scaled size of tile to still cover content
          stepWidth = contentArea.width() / horizontalTiles;
          stepHeight = contentArea.height() / verticalTiles;
          // we want a little overlap to help with blending
          scaledContentWidth = stepWidth + 2.0f;
          scaledContentHeight = stepHeight + 2.0f;
        }

        final RectF tileRectF = TempPool.getRectF();
        final RectF intersectedTileRect = TempPool.getRectF();
        final Rect tileRect = TempPool.getRect();

        boolean success = true;
        // The -.5f keeps a leftover strip under half a unit from getting its own row or column.
        for (float top = 0; top < contentArea.height() - .5f; top += stepHeight) {
          for (float left = 0; left < contentArea.width() - .5f; left += stepWidth) {
            tileRectF.set(left, top, left + scaledContentWidth, top + scaledContentHeight);
            // get back to content space then intersect with desired region
            tileRectF.offset(contentArea.left, contentArea.top);

            intersectedTileRect.set(tileRectF);
            RectUtil.intersectWith(intersectedTileRect, desiredRegion);

            // skip tile if it's already been covered
            if (regionContainsRect(region, intersectedTileRect)) {
              continue;
            }

            // attempt to allocate the tile
            Tile tile = getDrawnTileForRegion(tileRectF, allocate);
            if (tile == null) {
              success = false;
              // Stops this row; the check below stops the remaining rows too.
              break;
            }

            tileRectF.roundOut(tileRect);
            // tile is guaranteed to exist in this region
            region.union(tileRect);
          }
          if (!success) {
            break;
          }
        }

        TempPool.release(tileRectF);
        TempPool.release(intersectedTileRect);
        TempPool.release(tileRect);
        return success;
      }

      // Also clears the collection. When it is tileStates.keySet(), this empties the map.
      private void releaseTiles(Collection<Tile> outgoingTiles) {
        for (Tile tile : outgoingTiles) {
          tile.release(bitmapPool);
        }
        outgoingTiles.clear();
      }

      // Adds one tile spanning the whole content, drawn from the source bitmap at this index. If
      // the content is already covered, it returns true without fetching anything.
      private boolean tileWithSource(Region region, final int sampleSizeIndex) {
        if (regionContainsRect(region, displayParams.contentArea)) {
          return true;
        }

        Bitmap bitmap = getSourceBitmap(sampleSizeIndex);
        if (bitmap == null) {
          return false;
        }
        // store which bitmap has been tiled with
        sourceBitmapsInTiles[sampleSizeIndex] = bitmap;
        // We will maintain a record of this tile, but our code wont release it.
        // The source bitmaps are released separately through the LazyImageView.
        Tile tile = new Tile(scaledImageArea, bitmap) {
          @Override
          public void release(BitmapPool pool) {
            // no-op
          }
        };
        tileStates.put(tile, TileState.NEW);

        final Rect rect = TempPool.getRect();
        displayParams.contentArea.roundOut(rect);
        region.union(rect);
        TempPool.release(rect);

        return true;
      }

      // Fetches a source bitmap at most once per task. A failed fetch counts as an allocation
      // failure toward the retry limit.
      private Bitmap getSourceBitmap(int sampleSizeIndex) {
        Bitmap bitmap = sourceBitmaps[sampleSizeIndex];
        if (bitmap == null) {
          bitmap = lazyImageView.getBitmap(sampleSizeForIndex(sampleSizeIndex));
          if (bitmap != null) {
            sourceBitmaps[sampleSizeIndex] = bitmap;
          } else {
            LOGD.w("Couldn't retrieve page image bitmap.");
            allocationFailure = true;
          }
        }
        return bitmap;
      }

      // Reuses a stashed tile with the same region where possible. A NEW or STOLEN tile keeps its
      // state. The allocation cap applies only when allocate is false.
      private Tile getDrawnTileForRegion(RectF region, boolean allocate) {
        // check to see if some work can be carried forward to a new tiling job
        Map.Entry<Tile, TileState> entry = findTile(tileStates, region);
        Tile tile;
        if (entry != null) {
          tile = entry.getKey();
          TileState state = entry.getValue();
          if (state == TileState.ORIGINAL || state == TileState.RELEASE) {
            entry.setValue(TileState.STOLEN);
          }
          return tile;
        }

        // no matching tile in the stash
        if (!allocate) {
          if (allocationCount >= ALLOCATION_LIMIT) {
            return null;
          }
        }
        // allocate and draw new tile
        Bitmap sourceBitmap = getSourceBitmap(0);
        if (sourceBitmap == null) {
          return null;
        }
        Bitmap poolBitmap = null;
        try {
          // An exception from the pool is handled the same as getting no bitmap.
          poolBitmap = bitmapPool.getPoolBitmap(tileSize, tileSize, tileConfig, true);
        } catch (Exception e) {
          LOGD.w(e, "tile alloc failed");
        }
        if (poolBitmap == null) {
          allocationFailure = true;
          return null;
        }

        // Pool bitmaps may still hold old pixels.
        poolBitmap.eraseColor(Color.TRANSPARENT);
        tile = new Tile(region, poolBitmap);
        tile.getCanvas().drawBitmap(sourceBitmap, null, scaledImageArea, paint);
        tile.setZDepth(tile.getDensity());
        allocationCount++;

        tileStates.put(tile, TileState.NEW);
        return tile;
      }

      // Runs on the UI thread. A destroyed view gets everything released, including the source
      // bitmaps used by tiles.
      private void joinTiles() {
        if (lazyImageView.isDestroyed()) {
          for (int i = 0; i < sourceBitmaps.length; i++) {
            Bitmap bitmap = sourceBitmaps[i];
            if (bitmap != null) {
              lazyImageView.releaseBitmap(bitmap, sampleSizeForIndex(i));
            }
          }
          Arrays.fill(sourceBitmaps, null);

          Arrays.fill(sourceBitmapsInTiles, null);
          releaseTiles(tileStates.keySet());
          tileStates.clear();
          tileSizeAfter = 0;
          lazyImageView.setTiles(ImmutableSet.<Tile>of());
          return;
        }

        // release the source bitmaps that did not end up in a tile
        for (int i = 0; i < sourceBitmaps.length; i++) {
          Bitmap bitmap = sourceBitmaps[i];
          if (bitmap != null && (sourceBitmapsInTiles[i] == null)) {
            lazyImageView.releaseBitmap(bitmap, sampleSizeForIndex(i));
          }
        }
        Arrays.fill(sourceBitmaps, null);

        // release all tiles that are still in the release state
        final List<Tile> tiles = Lists.newArrayList();

        extractTilesWithState(tileStates, TileState.RELEASE, tiles);
        releaseTiles(tiles);
        tiles.clear();

        // extract all the other tiles
        extractTilesWithState(tileStates, TileState.NEW, tiles);
        extractTilesWithState(tileStates, TileState.STOLEN, tiles);
        tileSizeAfter = computeTileSizes(tiles);
        lazyImageView.setTiles(tiles);

        Preconditions.checkState(tileStates.isEmpty());
        // && binds tighter than ||. A dirty state always reposts, while unfinished coverage only
        // reposts below the retry limit.
        if (currentDisplayParams.dirty || (!finishedCovering)
            && updatesFailuresSinceLastRequest < UPDATE_RETRY_LIMIT) {
          updateTilesRunnable.postDelayed(UPDATE_TILES_DELAY, 1);
        }
        tiles.clear();
      }

      // -----------------------------------------------------------------------------------------
      // asynctask invocations
      // -----------------------------------------------------------------------------------------

      @Override
      protected void onPreExecute() {
        // Snapshots the view's current tiles as ORIGINAL. sourceBitmapsInTiles is refilled by this
        // run only.
        tileStates.clear();
        for (Tile tile : lazyImageView.getTiles()) {
          tileStates.put(tile, TileState.ORIGINAL);
        }
        Arrays.fill(sourceBitmapsInTiles, null);
        tileSizeBefore = computeTileSizes(lazyImageView.getTiles());
      }

      @Override
      protected void onPostExecute() {
        // Cleared before joinTiles so that the follow-up update it may post is not dropped.
        isUpdatingTiles = false;
        // count failed attempts toward the retry limit
        if (allocationFailure) {
          updatesFailuresSinceLastRequest++;
        }
        // see if we're done yet and post more work if not
        joinTiles();
        // Applies the net change to the shared counter, e.g. 2,000,000 before and 3,000,000 after
        // adds 1,000,000.
        LazyImageView.drawnSizePx.addAndGet(tileSizeAfter - tileSizeBefore);
      }

      @Override
      protected void doInBackground() {
        sourceBitmapInfo = lazyImageView.getBitmapInfo();
        // reset intermediate data
        currentDisplayParams.copyAndClean(displayParams);
        if (displayParams.destroyed) {
          return;
        }
        // Stored in the outer field, where tileRect reads it.
        scale = MatrixUtil.getMatrixScale(displayParams.globalTransform);
        // expand the image area slightly to avoid seams from floating point error
        scaledImageArea.set(displayParams.contentArea);
        scaledImageArea.inset(-.5f, -.5f);
        tileConfig = Bitmap.Config.ARGB_8888;
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel, so it is only
        // chosen for opaque sources.
        if (!sourceBitmapInfo.hasAlpha && memClass <= 64) {
          tileConfig = Bitmap.Config.RGB_565;
        }

        coveredRegion.setEmpty();
        // Starts true and is ANDed with each covering step. Once false, it stays false.
        finishedCovering = true;

        // Read once so every threshold below compares against the same value.
        int currentDrawnSizePx = LazyImageView.drawnSizePx.get();

        // Only draw high resolution tiles if the visible area is larger than
        // MIN_SIZE_FOR_HIGH_RES pixels on screen in both dimensions
        final RectF visibleArea = displayParams.visibleArea;
        // Example: a visible area of 100x4 at scale 1 gives 4, which is not above 5, so no high
        // resolution tiles are made.
        final float contentScaledToView = Math.min(visibleArea.width(), visibleArea.height())
            * scale;

        if (contentScaledToView > MIN_SIZE_FOR_HIGH_RES) {
          final int threshold;
          if (displayParams.visible) {
            threshold = visibleThresholdsPx[0];
          } else {
            threshold = invisibleThresholdsPx[0];
          }
          if (currentDrawnSizePx < threshold) {
            // Only large opaque images are cut into tiles. E.g. on a 1080x1920 screen the limit is
            // 2,488,320 pixels.
            if (sourceBitmapInfo.getNumPixels() > tileScreenResThresholdPx
                && !sourceBitmapInfo.hasAlpha) {
              // tile the visible area at the current scale
              finishedCovering &= tileRect(
                  visibleArea, scale, coveredRegion, false);
            } else {
              // use the entire source image at sample size 1 as a single tile
              finishedCovering &= tileWithSource(coveredRegion, 0);
            }
            // release original tiles whose visible part is now covered
            RectF stashedTileRegion = TempPool.getRectF();
            for (Map.Entry<Tile, TileState> entry : tileStates.entrySet()) {
              if (entry.getValue() == TileState.ORIGINAL) {
                stashedTileRegion.set(entry.getKey().getRegion());
                RectUtil.intersectWith(stashedTileRegion, visibleArea);
                if (regionContainsRect(coveredRegion, stashedTileRegion)) {
                  entry.setValue(TileState.RELEASE);
                }
              }
            }
            TempPool.release(stashedTileRegion);
          }
        }

        // cover the rest of the content with whole-image tiles at lower resolutions
        if (displayParams.swipeDistance < SWIPE_DISTANCE_RADIUS) {
          // Index 0 was handled above. The loop stops at the first index that completes coverage.
          for (int i = 1; i < visibleThresholdsPx.length; i++) {
            final int threshold;
            if (displayParams.visible) {
              threshold = visibleThresholdsPx[i];
            } else {
              threshold = invisibleThresholdsPx[i];
            }
            // skip this sample size if the drawn size is already above its threshold
            if (currentDrawnSizePx >= threshold) {
              continue;
            }
            finishedCovering &= tileWithSource(coveredRegion, i);
            if (finishedCovering) {
              break;
            }
          }
        }

        // remaining original tiles are released if the content is fully covered, else kept
        for (Map.Entry<Tile, TileState> entry : tileStates.entrySet()) {
          if (entry.getValue() == TileState.ORIGINAL) {
            entry.setValue(finishedCovering ? TileState.RELEASE : TileState.STOLEN);
          }
        }
      }
    }.execute(null, handler);
  }

  /**
   * REVERSE_DIFFERENCE leaves rect minus region; op returns false when that is empty. The 2 pixel
   * inset absorbs tile overlap and rounding. A rect under 4 pixels wide or high becomes empty and
   * counts as contained.
   */
  private boolean regionContainsRect(Region region, RectF rectF) {
    final Rect rect = TempPool.getRect();
    rectF.round(rect);
    // Shrink the rect by 2 pixels on each side before testing.
    rect.inset(2, 2);
    // Test that the rect is contained by the region
    tempRegion.set(region);
    boolean contained = !tempRegion.op(rect, Region.Op.REVERSE_DIFFERENCE);
    TempPool.release(rect);
    return contained;
  }

  private final int tileScreenResThresholdPx;
  private final Region coveredRegion = new Region();
  private final Region tempRegion = new Region();

  TileUpdater(LazyImageView lazyImageView) {
    this.lazyImageView = lazyImageView;

    this.paint = new Paint();
    paint.setAntiAlias(false);
    paint.setFilterBitmap(true);

    bitmapPool = DotsDepend.bitmapPool();

    AndroidUtil util = DotsDepend.util();

    DisplayMetrics dm = util.getMetrics();
    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;
    // Examples: 1080x1920 gives 768, clamped to 512. 600x1024 gives 409, rounded down to 400.
    tileSize = (int) (Math.max(screenWidth, screenHeight) / 2.5f);
    // tiles can't be too big or too small
    tileSize = DotsMathUtil.clamp(tileSize, 256, 512);
    // round down to a multiple of 16
    tileSize &= ~0xF;

    int screenAreaPx = screenWidth * screenHeight;
    tileScreenResThresholdPx = (int) (screenAreaPx * SMALL_BITMAP_THRESHOLD);

    visibleThresholdsPx = new int[VISIBLE_THRESHOLDS.length];
    invisibleThresholdsPx = new int[INVISIBLE_THRESHOLDS.length];
    for (int i = 0; i < visibleThresholdsPx.length; i++) {
      // E.g. 1080x1920 has 2,073,600 pixels, so the first visible threshold is 16,588,800.
      visibleThresholdsPx[i] = (int) (VISIBLE_THRESHOLDS[i] * screenAreaPx);
      invisibleThresholdsPx[i] = (int) (INVISIBLE_THRESHOLDS[i] * screenAreaPx);
    }
    memClass = util.getPerApplicationMemoryClass();
    handler = new Handler();
    updateTilesRunnable = new DelayedRunnable(handler, new Runnable() {
      @Override
      public void run() {
        update();
      }
    });
    priorityOffset = FIVE_YEARS_MILLIS + System.currentTimeMillis();
  }
}
