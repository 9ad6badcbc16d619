package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.widget.magazines.CachingBitmapPool;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Manages a bounded cache of bitmaps loaded asynchronously from attachments for UI views.
 * <p>
 * Bitmaps are identified by attachment ID and {@link Transform}, and are retrieved using {@link
 * AttachmentViewCache#getBitmap(String, Transform, com.google.apps.dots.android.dotslib.widget.AttachmentViewCache.ReadyListener)}.
 * This method returns a {@link CachedBitmap} and notifies the given {@link ReadyListener} once the bitmap
 * is available or could not be loaded.
 * </p>
 * <p>
 * Each call to getBitmap must be balanced by a call to
 * {@link com.google.apps.dots.android.dotslib.widget.AttachmentViewCache#releaseBitmap(com.google.apps.dots.android.dotslib.widget.AttachmentViewCache.CachedBitmap, com.google.apps.dots.android.dotslib.widget.AttachmentViewCache.ReadyListener)}.
 * Unreferenced bitmaps are evicted, least recently used first, once the cache exceeds its size limit.
 * </p>
 */
public class AttachmentViewCache {

  /**
   * Keyed by makeKey. The map also serves as the lock for the cache and for every CachedBitmap
   * field except lastUsed in bitmap().
   */
  private final Map<String, CachedBitmap> cache;
  private final int cacheSizeLimit;
  /**
   * Sum of memoryUsage over loaded entries. It is changed only while holding the cache lock.
   */
  private int currentMemoryUsage = 0;
  private final CachingBitmapPool bitmapPool;

  /**
   * Notified when a requested {@link CachedBitmap} becomes available.
   */
  public interface ReadyListener {
    /**
     * Called when bitmap data is available to the requester.
     */
    public void onCachedBitmapReady(CachedBitmap cachedBitmap);

    /**
     * Called if no bitmap is available.
     */
    public void onCachedBitmapMissing();
  }

  /**
   * Constructs a bitmap cache with a maximum size. 0 is a valid selection, however this would render the cache
   * useless, as all CachedBitmap objects would be evicted as soon as they were released.
   *
   * @param cacheSizeKb Cache size in kilobytes.
   * @param poolSize Size of the bitmap pool; no pool is used if this is not positive.
   */
  public AttachmentViewCache(Context context, int cacheSizeKb, int poolSize) {
    // For example, 2000 KB gives a limit of 2,048,000 bytes.
    cacheSizeLimit = cacheSizeKb * 1024;
    // Without a pool, evicted bitmaps are recycled instead of returned. The null pool is also
    // passed to decoding.
    bitmapPool = poolSize > 0 ? new CachingBitmapPool(DotsDepend.util(), poolSize) : null;
    cache = Maps.newHashMap();
  }

  private CachedBitmap createCachedBitmap(String attachmentId, Transform transform, String cacheKey) {
    CachedBitmap cachedBitmap = new CachedBitmap(cacheKey);
    cache.put(cacheKey, cachedBitmap);
    return cachedBitmap;
  }

  /**
   * Only an unreferenced entry may be evicted. While PREPARING, the bitmap is left in place
   * because the background task may still be calling prepareToDraw() on it. The memory count is
   * reduced in every state.
   */
  private void evictBitmap(CachedBitmap cachedBitmap) {
    Preconditions.checkState(cachedBitmap.refCount == 0);
    if (cachedBitmap.loadState != CachedBitmap.LoadState.PREPARING && cachedBitmap.bitmap != null) {
      if (bitmapPool == null) {
        cachedBitmap.bitmap.recycle();
      } else {
        bitmapPool.releaseBitmap(cachedBitmap.bitmap);
      }
      cachedBitmap.bitmap = null;
      cachedBitmap.hasAlpha = false;
    }
    currentMemoryUsage -= cachedBitmap.memoryUsage;
    cachedBitmap.memoryUsage = 0;
    // Posted decode and prepare results check for EVICTED, so a late result for this entry is
    // dropped.
    cachedBitmap.loadState = CachedBitmap.LoadState.EVICTED;
    if (cachedBitmap.asyncHelper != null) {
      cachedBitmap.asyncHelper.destroy();
    }
    // Once removed, the next getBitmap for this key creates a fresh INIT entry rather than reusing
    // this one.
    cache.remove(cachedBitmap.cacheKey);
  }

  private void fetchCachedBitmap(final CachedBitmap cachedBitmap, String attachmentId, Transform transform) {
    // Set synchronously, so concurrent requests only register a listener instead of starting a
    // second fetch.
    cachedBitmap.loadState = CachedBitmap.LoadState.LOADING;
    DotsDepend.dotsStore().getAttachment(attachmentId, transform, cachedBitmap.asyncHelper, new DotsCallback<TransformAttachment>() {
      @Override
      public void onSuccess(final TransformAttachment result) {
        if (result != null) {
          new QueueTask(DotsAsyncTask.Queue.DECODE_BITMAP) {
            @Override
            public void doInBackground() {
              if (!isCancelled()) {
                TransformAttachment.TransformedBitmap transformedBitmap = result.getBitmap(bitmapPool);
                final Bitmap bitmap = transformedBitmap == null ? null : transformedBitmap.bitmap;
                final boolean hasAlpha = result.hasAlpha();
                cachedBitmap.asyncHelper.post(new Runnable() {
                  @Override
                  public void run() {
                    synchronized (cache) {
                      // Drop the result if the task was cancelled or the entry was evicted while
                      // decoding.
                      if (!isCancelled() && cachedBitmap.loadState != CachedBitmap.LoadState.EVICTED) {
                        if (bitmap == null) {
                          // FAILED makes the next getBitmap retry the fetch.
                          cachedBitmap.loadState = CachedBitmap.LoadState.FAILED;
                          for (ReadyListener readyListener : cachedBitmap.readyListeners) {
                            readyListener.onCachedBitmapMissing();
                          }
                        } else {
                          cachedBitmap.bitmap = bitmap;
                          // Counts the real row stride, for example 100 rows of 100 ARGB_8888
                          // pixels at 400 bytes per row gives 40,000 bytes.
                          cachedBitmap.memoryUsage = bitmap.getHeight() * bitmap.getRowBytes();
                          cachedBitmap.hasAlpha = hasAlpha;
                          // Stamped on load, so a fresh bitmap is not the first eviction victim.
                          cachedBitmap.lastUsed = System.nanoTime();
                          cachedBitmap.loadState = CachedBitmap.LoadState.LOADED;
                          currentMemoryUsage += cachedBitmap.memoryUsage;

                          for (ReadyListener readyListener : cachedBitmap.readyListeners) {
                            readyListener.onCachedBitmapReady(cachedBitmap);
                          }
                          // Listeners on a successful load are notified only once.
                          cachedBitmap.readyListeners.clear();
                          // Sweep after adding, because usage has just grown. If every requester
                          // released before the load finished, this bitmap has refCount 0 and may
                          // itself be evicted at once.
                          sweepCache(cacheSizeLimit);
                        }
                      }
                    }
                  }
                });
              }
            }
          }.execute(cachedBitmap.asyncHelper);
        } else {
          onException(null);
        }
      }

      @Override
      public void onException(Throwable e) {
        cachedBitmap.asyncHelper.post(new Runnable() {
          @Override
          public void run() {
            synchronized (cache) {
              // FAILED lets a later getBitmap start a new fetch.
              cachedBitmap.loadState = CachedBitmap.LoadState.FAILED;
              for (ReadyListener readyListener : cachedBitmap.readyListeners) {
                readyListener.onCachedBitmapMissing();
              }
            }

          }
        });
      }
    });
  }

  private String makeKey(String attachmentId, Transform transform) {
    // Entries are shared by attachment ID plus the transform's string form. Two transforms with
    // equal strings map to one entry.
    return attachmentId + "/" + transform.toString();
  }

  // Calls prepareToDraw() on a background queue, then marks the bitmap LOADED again and notifies listeners.
  private void prepareCachedBitmap(final CachedBitmap cachedBitmap) {
    // Only an unreferenced, loaded bitmap is prepared. While PREPARING, bitmap() returns null to
    // holders.
    Preconditions.checkState(cachedBitmap.refCount == 0);
    Preconditions.checkState(cachedBitmap.loadState == CachedBitmap.LoadState.LOADED);
    cachedBitmap.loadState = CachedBitmap.LoadState.PREPARING;

    new QueueTask(DotsAsyncTask.Queue.DECODE_BITMAP) {
      @Override
      protected void doInBackground() {
        if (!isCancelled()) {
          cachedBitmap.bitmap.prepareToDraw();
          cachedBitmap.asyncHelper.post(new Runnable() {
            @Override
            public void run() {
              synchronized (cache) {
                if (!isCancelled() && cachedBitmap.loadState != CachedBitmap.LoadState.EVICTED) {
                  cachedBitmap.loadState = CachedBitmap.LoadState.LOADED;
                  for (ReadyListener readyListener : cachedBitmap.readyListeners) {
                    readyListener.onCachedBitmapReady(cachedBitmap);
                  }
                  cachedBitmap.readyListeners.clear();
                }
              }
            }
          });
        }
      }
    }.execute(cachedBitmap.asyncHelper);
  }

  /**
   * Evicts all currently cached objects that are not referenced.
   */
  public void clearCache() {
    synchronized (cache) {
      sweepCache(0);
    }
  }

  /**
   * Orders unreferenced bitmaps by last use time (as returned by System.nanoTime()),
   * and evicts older bitmaps until the memory usage is within cacheSizeLimit.
   *
   * @param cacheSizeLimit the cache size limit to sweep to.
   */
  private void sweepCache(int cacheSizeLimit) {
    // For example, usage 3,000,000 with limit 2,048,000 means at least 952,000 bytes must be
    // freed. Referenced entries are never candidates, so usage can stay above the limit.
    int evictBytes = getMemoryUsage() - cacheSizeLimit;
    if (evictBytes > 0) {
      // Ordered by compareTo, so poll() returns the smallest lastUsed, the least recently used.
      PriorityQueue<CachedBitmap> evictionPool = new PriorityQueue<>();
      for (final Map.Entry<String, CachedBitmap> cacheEntry : cache.entrySet()) {
        CachedBitmap cachedBitmap = cacheEntry.getValue();
        // Unreferenced INIT, LOADING and FAILED entries count 0 bytes but are still removed when
        // polled.
        if (cachedBitmap.refCount == 0) {
          evictionPool.add(cachedBitmap);
        }
      }
      while (evictBytes > 0 && evictionPool.size() > 0) {
        CachedBitmap victim = evictionPool.poll();
        // Subtract before evictBitmap, which resets memoryUsage to 0.
        evictBytes -= victim.getMemoryUsage();
        evictBitmap(victim);
      }
    }
  }

  public static class CachedBitmap implements Comparable<CachedBitmap> {
    /**
     * INIT to LOADING to LOADED or FAILED. LOADED to PREPARING and back. An entry is set to
     * EVICTED only when its refCount is 0.
     */
    private enum LoadState {
      INIT, LOADING, PREPARING, FAILED, LOADED, EVICTED
    }

    private final String cacheKey;
    /**
     * Outstanding getBitmap calls not yet released. A value above 0 protects the entry from
     * eviction.
     */
    private int refCount = 0;
    private LoadState loadState = LoadState.INIT;
    private Bitmap bitmap;
    private long lastUsed;
    private final Set<ReadyListener> readyListeners = Sets.newHashSet();
    private int memoryUsage;
    private final AsyncHelper asyncHelper = new AsyncHelper();
    // Holds on to the raw alpha information.
    private boolean hasAlpha;

    private CachedBitmap(String cacheKey) {
      this.cacheKey = cacheKey;
    }

    private void clearReadyListener(ReadyListener readyListener) {
      if (readyListeners != null) {
        readyListeners.remove(readyListener);
      }
    }

    private void registerReadyListener(ReadyListener readyListener) {
      readyListeners.add(readyListener);
    }

    /**
     * Provides access to the bitmap object and marks it as used. May return null; for instance while this
     * CachedBitmap is PREPARING.
     */
    public Bitmap bitmap() {
      // Updated without taking the cache lock. This stamp drives least-recently-used eviction.
      lastUsed = System.nanoTime();
      return loadState == LoadState.PREPARING ? null : bitmap;
    }

    @Override
    public int compareTo(CachedBitmap another) {
      // we're actually before another if we are LESS than another
      return Longs.compare(this.lastUsed, another.lastUsed);
    }

    public int getMemoryUsage() {
      return memoryUsage;
    }

    public boolean hasAlpha() {
      return hasAlpha;
    }
  }

  /**
   * Returns a bitmap resource for the given attachment ID. If there is already a bitmap in the
   * cache with the same ID, this will be returned instead, updating its likelihood of being
   * evicted.
   */
  public CachedBitmap getBitmap(String attachmentId, Transform transform, ReadyListener readyListener) {
    if (transform == null) {
      // The preferred transform replaces null before the key is built, so both forms share one
      // entry.
      transform = AttachmentUtil.getPreferredTransform(attachmentId, false);
    }
    String cacheKey = makeKey(attachmentId, transform);
    synchronized (cache) {
      CachedBitmap cachedBitmap = cache.get(cacheKey);
      if (cachedBitmap == null) {
        cachedBitmap = createCachedBitmap(attachmentId, transform, cacheKey);
      }
      switch (cachedBitmap.loadState) {
        case INIT:
        case FAILED:
          fetchCachedBitmap(cachedBitmap, attachmentId, transform);
          if (readyListener != null) {
            cachedBitmap.registerReadyListener(readyListener);
          }
          break;
        case LOADING:
        case PREPARING:
          if (readyListener != null) {
            cachedBitmap.registerReadyListener(readyListener);
          }
          break;
        case LOADED:
          if (readyListener != null) {
            // A purgeable bitmap with no current holder gets prepareToDraw() before the new
            // listener is told it is ready.
            if (transform.getPurgeable() && cachedBitmap.refCount <= 0) {
              // Register the new ready listener before preparing, so it is notified when preparing completes.
              cachedBitmap.registerReadyListener(readyListener);
              prepareCachedBitmap(cachedBitmap);
            } else {
              readyListener.onCachedBitmapReady(cachedBitmap);
            }
          }
          break;
        // evictBitmap removes an entry from the map when it marks it EVICTED, so a lookup never
        // reaches this case.
        case EVICTED:
      }
      // Counted even without a listener, so every call must be matched by one releaseBitmap.
      cachedBitmap.refCount++;
      return cachedBitmap;
    }
  }

  public int getBitmapCount() {
    synchronized (cache) {
      return cache.size();
    }
  }

  public int getMemoryUsage() {
    synchronized (cache) {
      return currentMemoryUsage;
    }
  }

  public int getReferencedBitmapCount() {
    synchronized (cache) {
      int count = 0;
      for (CachedBitmap cachedBitmap : cache.values()) {
        if (cachedBitmap.refCount > 0) {
          count++;
        }
      }
      return count;
    }
  }

  /**
   * Releases a bitmap so it may be recycled.
   *
   * @param cachedBitmap to release
   * @param readyListener listener to unregister from the bitmap, so it is not notified after release
   */
  public void releaseBitmap(CachedBitmap cachedBitmap, ReadyListener readyListener) {
    synchronized (cache) {
      // Releasing more times than acquired throws IllegalStateException.
      Preconditions.checkState(cachedBitmap.refCount > 0);
      if (readyListener != null) {
        cachedBitmap.clearReadyListener(readyListener);
      }
      cachedBitmap.refCount--;
      // Sweep only when the last holder lets go, since referenced entries cannot be evicted.
      if (cachedBitmap.refCount == 0) {
        sweepCache(cacheSizeLimit);
      }
    }

  }
}
