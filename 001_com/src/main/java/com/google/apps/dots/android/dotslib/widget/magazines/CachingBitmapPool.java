package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.BitmapPool;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.RetryWithGC;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A buffer pool for bitmaps.
 */
public class CachingBitmapPool implements BitmapPool {

  private static final Logd LOGD = Logd.get(CachingBitmapPool.class);

  /**
   * Example: a 64 MB memory class gives a 6553 KB pool and a 26214 KB cache. The 50000 KB caps
   * apply only to much larger memory classes.
   */
  private static final float POOL_MEMORY_CLASS_FRACTION = 0.1f;
  private static final float CACHE_MEMORY_CLASS_FRACTION = 0.4f;
  private static final int POOL_MAX_SIZE_LIMIT_KB = 50 * 1000;
  private static final int CACHE_MAX_SIZE_LIMIT_KB = 50 * 1000;

  private static int computeScaledSizeKb(AndroidUtil androidUtil, float memFraction, int maxLimit) {
    float sizeKb = memFraction * androidUtil.getPerApplicationMemoryClass() * 1024;
    return (int) Math.min(sizeKb, maxLimit);
  }

  private final Object lock = new Object();
  /**
   * The newest releases are at the head. Trimming removes from the tail, the longest-pooled
   * bitmaps.
   */
  private final LinkedList<Bitmap> pool = Lists.newLinkedList();
  private final LruCache<String, Bitmap> cache;

  // Guarded by lock.
  private int poolKiloByteCount = 0;
  private int poolMaxSizeKb;

  public CachingBitmapPool(AndroidUtil androidUtil) {
    this(androidUtil, computeScaledSizeKb(androidUtil, CACHE_MEMORY_CLASS_FRACTION,
        CACHE_MAX_SIZE_LIMIT_KB));
  }

  public CachingBitmapPool(AndroidUtil androidUtil, int cacheMaxSizeKb) {
    poolMaxSizeKb = computeScaledSizeKb(androidUtil, POOL_MEMORY_CLASS_FRACTION,
        POOL_MAX_SIZE_LIMIT_KB);
    LOGD.v("Creating %d kB pool, %d kB image cache", poolMaxSizeKb, cacheMaxSizeKb);
    // The capacity is in KB because sizeOf reports KB.
    cache = new LruCache<String, Bitmap>(cacheMaxSizeKb) {
      @Override
      protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // Only size-driven evictions land here with evicted set. Explicit removes hand the bitmap
        // to the caller, who then owns it. Evicted mutable bitmaps move to the pool; immutable
        // ones are recycled.
        if (evicted) {
          if (oldValue.isMutable()) {
            releaseBitmap(oldValue);
          } else {
            oldValue.recycle();
          }
        }
      }

      @Override
      protected int sizeOf(String key, Bitmap value) {
        return getKiloByteCount(value);
      }
    };
  }

  /**
   * Returns true when the bitmap was immutable and has already been recycled; the caller must not
   * pool it.
   */
  private boolean checkIfNotMutable(Bitmap bmp) {
    boolean recycled;
    if (!bmp.isMutable()) {
      LOGD.i("Attempted to release a non-mutable bitmap into a bitmap pool");
      recycled = true;
      bmp.recycle();
    } else {
      LOGD.v("Releasing %d x %d", bmp.getWidth(), bmp.getHeight());
      recycled = false;
    }
    return recycled;
  }

  private int getKiloByteCount(Bitmap bitmap) {
    return TransformAttachment.getBitmapSizeKb(bitmap);
  }

  private void logState() {
    LOGD.v("%d in pool (%dK), cache size (%dK)", pool.size(), poolKiloByteCount, cache.size());
  }

  /**
   * Gets a bitmap from the cache by its cache key.
   */
  public Bitmap getCachedBitmap(String cacheKey) {
    // This doesn't belong to the pool any more (until released).
    return cache.remove(cacheKey);
  }

  @Override
  public Bitmap getPoolBitmap(int width, int height, Bitmap.Config config) {
    return getPoolBitmap(width, height, config, false);
  }

  /**
   * Gets a bitmap from the pool.
   *
   * Prefers pooled bitmaps first, then mutable cached bitmaps, and otherwise allocates a new
   * bitmap if {@code allocate} is set (which later can be cycled back into the pool after it's
   * done).
   */
  public Bitmap getPoolBitmap(final int width, final int height, final Bitmap.Config config,
      boolean allocate) {
    LOGD.v("Fetching %d x %d", width, height);

    Bitmap result = null;

    // Check if we have a pooled bitmap, removing it if found.
    synchronized (lock) {
      for (Iterator<Bitmap> i = pool.iterator(); i.hasNext(); ) {
        Bitmap bmp = i.next();
        // Only an exact match on width, height and config is reused.
        if (bmp.getWidth() == width && bmp.getHeight() == height && bmp.getConfig() == config) {
          result = bmp;
          i.remove();
          poolKiloByteCount -= getKiloByteCount(result);
          break;
        }
      }
    }

    // Check if we have a mutable bitmap in the cache. Removing it from the cache if found.
    if (result == null) {
      // Holding the cache's monitor keeps the snapshot scan and remove together against other code
      // locking the cache.
      synchronized (cache) {
        for (Map.Entry<String, Bitmap> entry : cache.snapshot().entrySet()) {
          Bitmap bmp = entry.getValue();
          if (bmp.getWidth() == width && bmp.getHeight() == height && bmp.getConfig() == config
              && bmp.isMutable()) {
            result = bmp;
            // remove(), not eviction, so entryRemoved does not push the bitmap back into the pool.
            cache.remove(entry.getKey());
            break;
          }
        }
      }
    }

    // No bitmap found - allocate a new one.
    if (result == null && allocate) {
      result = new RetryWithGC<Bitmap>() {
          @Override
          protected Bitmap work() {
            return Bitmap.createBitmap(width, height, config);
          }
      }.run();
    }

    // With allocate false, null is a normal result that callers must handle.
    if (result == null && allocate) {
      LOGD.w("Trouble allocating bitmap %d x %d", width, height);
    }

    logState();
    return result;
  }

  public boolean isOverLimit() {
    return poolKiloByteCount > poolMaxSizeKb;
  }

  @Override
  public void purge() {
    purge(0.5f);
  }

  /**
   * Scales down the pool and caches to the provided fraction {@code newRatio} of their current
   * size. Guaranteed to remove at least one item if either pool or cache have any items.
   */
  public void purge(float newRatio) {
    LOGD.v("Purging.");
    synchronized (cache) {
      // Removes entries least recently used first until the size drops to the target: 1000 KB at
      // ratio 0.5 stops at or below 500 KB. The check runs after each removal, so a non-empty
      // cache always loses at least one entry, which is recycled even if mutable.
      int newSize = (int) (newRatio * cache.size());
      for (String key : cache.snapshot().keySet()) {
        cache.remove(key).recycle();
        if (cache.size() <= newSize) {
          break;
        }
      }
    }
    synchronized (lock) {
      // Trims the oldest pooled bitmaps. A ratio of 0 empties the pool.
      int newCount = (int) (newRatio * poolKiloByteCount);
      while (poolKiloByteCount > newCount) {
        Bitmap item = pool.removeLast();
        poolKiloByteCount -= getKiloByteCount(item);
        item.recycle();
      }
    }
  }

  /**
   * Adds a mutable bitmap to the pool.
   */
  @Override
  public void releaseBitmap(Bitmap bmp) {
    Preconditions.checkNotNull(bmp);
    if (checkIfNotMutable(bmp)) {
       return;
    }
    synchronized (lock) {
      // A bitmap larger than the whole limit is trimmed right away, along with everything else in
      // the pool.
      pool.addFirst(bmp);
      poolKiloByteCount += getKiloByteCount(bmp);
      while (isOverLimit()) {
        Bitmap item = pool.removeLast();
        poolKiloByteCount -= getKiloByteCount(item);
        item.recycle();
      }
    }
    logState();
  }

  /**
   * Explicitly add an immutable bitmap to the cache.
   */
  public void releaseBitmap(String cacheKey, Bitmap bmp) {
    Preconditions.checkNotNull(cacheKey);
    Preconditions.checkNotNull(bmp);
    // A value already stored under this key is replaced without being recycled or pooled, because
    // entryRemoved sees evicted as false.
    cache.put(cacheKey, bmp);
  }
}
