/*
 * Keeps one hold on a cached bitmap for code that draws it into other views. It invalidates each
 * registered view when the cache reports the bitmap ready, so those views redraw and can read
 * getBitmap. acquire and release are paired through the acquired flag, so a second call of either
 * in a row does nothing. Views join and leave the redraw set through addView and removeView.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.graphics.Bitmap;
import android.view.View;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCache.CachedBitmap;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCache.ReadyListener;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager.CacheName;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Holds a single cached bitmap and invalidates the registered views once it is ready.
 */
public class CachedBitmapHolder implements ReadyListener {

  private final String attachmentId;
  private final CacheName cacheName;
  private final Transform transform;
  private CachedBitmap cachedBitmap;
  /**
   * Guards against taking or releasing the cache hold twice.
   */
  private boolean acquired = false;
  private final Set<View> views;

  public CachedBitmapHolder(String attachmentId, CacheName cacheName, Transform transform) {
    this.attachmentId = attachmentId;
    this.cacheName = cacheName;
    // A null transform is replaced by the default, so the cache is always asked with a transform.
    if (transform == null) {
      transform = DotsDepend.util().getDefaultTransform();
    }
    this.transform = transform;
    this.views = Sets.newHashSet();
  }

  public void acquire() {
    if (!acquired) {
      // With a null or empty id the holder still counts as acquired, but getBitmap returns null.
      if (!Strings.isNullOrEmpty(attachmentId)) {
        cachedBitmap = AttachmentViewCacheManager.getBitmap(cacheName, attachmentId,
            transform, this);
      }
      acquired = true;
    }
  }

  public void addView(View view) {
    views.add(view);
  }

  public String getAttachmentId() {
    return attachmentId;
  }

  public Bitmap getBitmap() {
    return acquired && cachedBitmap != null ? cachedBitmap.bitmap() : null;
  }

  public boolean isAcquired() {
    return acquired;
  }

  @Override
  public void onCachedBitmapMissing() {}

  @Override
  public void onCachedBitmapReady(CachedBitmap bitmap) {
    // Only invalidates. Each view picks up the bitmap through getBitmap on its next draw.
    for (View view : views) {
      view.invalidate();
    }
  }

  public void release() {
    if (acquired) {
      // Returns the bitmap with this holder as listener, matching the getBitmap call in acquire.
      AttachmentViewCacheManager.releaseBitmap(cacheName, cachedBitmap, this);
      cachedBitmap = null;
      acquired = false;
    }
  }

  public void removeView(View view) {
    views.remove(view);
  }
}
