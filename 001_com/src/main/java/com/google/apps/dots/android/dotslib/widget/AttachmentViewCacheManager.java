/*
 * Holds one AttachmentViewCache per CacheName in a static array indexed by the enum's ordinal,
 * filled by initCaches, which must run before getBitmap or releaseBitmap because both use the slot
 * without a null check. Those two calls forward to the named cache, so each getBitmap needs a
 * matching releaseBitmap with the same CacheName. clearCaches and logMemoryUsage walk every slot
 * and pass over empty ones.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;

import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.shared.DeviceCategory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Static manager for named caches. Each cache is of the {@link AttachmentViewCache} class.
 *
 */
public class AttachmentViewCacheManager {
  private static boolean ENABLE_LOG_TIMER;

  // Logs cache utilization every 10 seconds once set up.
  private static Timer statsTimer;

  private static final Logd LOGD = Logd.get(AttachmentViewCacheManager.class);

  public static enum CacheName {
    POST_TILE, GOTO_MENU, ICONS, MAGAZINES_HOME_THUMBS, SCRUBBER
  }

  /**
   * Sized from CacheName.values(), so adding an enum constant adds a slot, but that slot stays
   * null until an addCache call fills it.
   */
  public static AttachmentViewCache[] caches = new AttachmentViewCache[CacheName.values().length];

  private static void addCache(Context context, CacheName name, int cacheSizeKb) {
    // A pool size of 0 means no bitmap pool, because AttachmentViewCache creates one only for a
    // positive size, so evicted bitmaps are recycled instead.
    addCache(context, name, cacheSizeKb, 0 /* poolSizeKb */);
  }

  private static void addCache(Context context, CacheName name, int cacheSizeKb, int poolSizeKb) {
    LOGD.i("Creating cache: %s, cache size: %d, pool size: %d", name, cacheSizeKb, poolSizeKb);
    caches[name.ordinal()] = new AttachmentViewCache(context, cacheSizeKb, poolSizeKb);
  }

  public static void clearCaches() {
    for (int i = 0; i < AttachmentViewCacheManager.caches.length; i++) {
      AttachmentViewCache cache = caches[i];
      if (cache != null) {
        cache.clearCache();
      }
    }
  }

  public static AttachmentViewCache.CachedBitmap getBitmap(CacheName cacheName, String attachmentId,
      Transform transform, AttachmentViewCache.ReadyListener readyListener) {
    // Throws NullPointerException if initCaches has not filled this slot.
    return caches[cacheName.ordinal()].getBitmap(attachmentId, transform, readyListener);
  }

  /**
   * Early initialization call.
   */
  public static void initCaches(Context context, AndroidUtil androidUtil) {
    if (androidUtil.getDeviceCategory() == DeviceCategory.PHONE) {}
    addCache(context, CacheName.POST_TILE, androidUtil.scaleForMemoryClass(2000, 5));
    addCache(context, CacheName.GOTO_MENU, androidUtil.scaleForMemoryClass(500, 3));
    addCache(context, CacheName.ICONS, androidUtil.scaleForMemoryClass(1000, 3));
    addCache(context, CacheName.MAGAZINES_HOME_THUMBS, androidUtil.scaleForMemoryClass(5000, 10));
    addCache(context, CacheName.SCRUBBER, androidUtil.scaleForMemoryClass(1000, 15));
  }

  public static void logMemoryUsage() {
    int totalMemoryUsed = 0;
    for (CacheName cacheName : CacheName.values()) {
      AttachmentViewCache cache = caches[cacheName.ordinal()];
      // An empty slot counts as 0 bytes, 0 bitmaps and 0 referenced, so the total only sums the
      // caches that exist.
      int memoryUsage = cache == null ? 0 : cache.getMemoryUsage();
      totalMemoryUsed += memoryUsage;
      LOGD.ii("Cache %s is using %d bytes (%d bitmaps, %d still referenced).",
          cacheName, memoryUsage,
          cache == null ? 0 : cache.getBitmapCount(),
          cache == null ? 0 : cache.getReferencedBitmapCount());
    }
    LOGD.ii("Total memory used: %d bytes.", totalMemoryUsed);
  }

  public static void releaseBitmap(CacheName cacheName, AttachmentViewCache.CachedBitmap cachedBitmap,
      AttachmentViewCache.ReadyListener readyListener) {
    // A null cachedBitmap is ignored, so callers can release without checking what getBitmap
    // returned.
    if (cachedBitmap != null) {
      caches[cacheName.ordinal()].releaseBitmap(cachedBitmap, readyListener);
    }
  }

  private static void setupStatsTimerIfNeeded() {
    if (statsTimer == null) {
      statsTimer = new Timer("AttachmentViewCacheManager");
      // The first run comes after 10000 ms and then every 10000 ms on the Timer's own thread, and
      // the cache getters lock the same map that getBitmap and releaseBitmap lock.
      statsTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          logMemoryUsage();
        }
      }, 10000, 10000);
    }
  }

}
