/*
 * A view that shows one attachment image from a named bitmap cache and ties its hold on that
 * bitmap to whether it sits in a window. Setting an attachment id switches the view into
 * attachment mode and calls reloadBitmap. reloadBitmap releases any held bitmap, clears the image,
 * and asks AttachmentViewCacheManager for the new one, with this view as listener. The ready and
 * missing callbacks set the image and run an optional runnable. Attach and detach, including
 * temporary detach, update isAttached and then fetch or release the bitmap, unless
 * loadEvenIfDetached keeps it held.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCache.CachedBitmap;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCache.ReadyListener;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager.CacheName;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * A view meant to display one attachment. Does not affect the ref count of the
 * image bitmap while not in view (see setLoadEvenIfDetached(boolean)).
 */
public class CacheableAttachmentView extends DotsImageView implements ReadyListener {

  /**
   * In NORMAL the view acts as a plain image view and reloadBitmap does nothing. setAttachmentIdPx
   * switches to ATTACHMENT, and nothing here switches it back.
   */
  private enum ImageViewMode {
    NORMAL, ATTACHMENT
  }

  /**
   * Fixed at construction and used for every get and release, so a bitmap always goes back to the
   * cache it came from.
   */
  private final CacheName cacheName;
  /**
   * Non-null only while this view holds a bitmap from the cache. It must be handed back through
   * the manager before it is replaced or dropped.
   */
  private CachedBitmap cachedBitmap;
  private String attachmentId;
  private Transform transform;
  private boolean isAttached = false;
  private boolean loadEvenIfDetached;
  private ImageViewMode mode = ImageViewMode.NORMAL;
  private Runnable runWhenImageSet;

  public CacheableAttachmentView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    String cacheNameString = DotsDepend.getStyledStringAttribute(attrs, defStyle, 0,
        R.styleable.CacheableAttachmentView, 1);
    // The styled attribute is required, so construction fails without it. valueOf also throws if
    // the string names no CacheName constant.
    Preconditions.checkState(cacheNameString != null);
    cacheName = CacheName.valueOf(cacheNameString);
  }

  public CacheableAttachmentView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CacheableAttachmentView(Context context, CacheName cacheName) {
    super(context);
    this.cacheName = cacheName;
  }

  private void releaseBitmap() {
    if (cachedBitmap != null) {
      // Passes this view as the listener, matching the getBitmap call in reloadBitmap.
      AttachmentViewCacheManager.releaseBitmap(cacheName, cachedBitmap, this);
      cachedBitmap = null;
    }
  }

  private void reloadBitmap() {
    // Throws IllegalStateException unless called on the main thread.
    Preconditions.checkState(Thread.currentThread() == getContext().getMainLooper().getThread());
    if (mode != ImageViewMode.NORMAL) {
      // Clears the image before releasing, so the view never keeps drawing a bitmap it has given
      // back.
      setImageDrawable(null);
      if (cachedBitmap != null) {
        AttachmentViewCacheManager.releaseBitmap(cacheName, cachedBitmap, this);
        cachedBitmap = null;
      }
      markLoadStart();
      boolean shouldLoad = loadEvenIfDetached || isAttached;
      // With a null or empty id, or a detached view without loadEvenIfDetached, cachedBitmap stays
      // null. onAttachedToWindow then reloads later.
      if (!Strings.isNullOrEmpty(attachmentId) && shouldLoad) {
        // The returned handle is stored so it can be released later. The image itself is set only
        // in onCachedBitmapReady.
        cachedBitmap = AttachmentViewCacheManager.getBitmap(
            cacheName, attachmentId, transform, this);
      }
    }
  }

  public String getAttachmentId() {
    return attachmentId;
  }

  @Override
  public boolean isOpaque() {
    // Reports opaque only while a bitmap is held that has no alpha channel.
    return cachedBitmap != null && !cachedBitmap.hasAlpha();
  }

  @Override
  protected void onAttachedToWindow() {
    // Set before reloading because reloadBitmap reads isAttached to decide whether to fetch.
    isAttached = true;
    super.onAttachedToWindow();
    if (cachedBitmap == null) {
      reloadBitmap();
    }
  }

  @Override
  public void onCachedBitmapMissing() {
    // Also runs on a missing bitmap, so the caller learns the load ended even without an image.
    if (runWhenImageSet != null) {
      runWhenImageSet.run();
    }
  }

  @Override
  public void onCachedBitmapReady(CachedBitmap cachedBitmap) {
    this.cachedBitmap = cachedBitmap;
    setImageBitmap(cachedBitmap.bitmap());
    if (runWhenImageSet != null) {
      runWhenImageSet.run();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    isAttached = false;
    super.onDetachedFromWindow();
    // With loadEvenIfDetached set, the bitmap stays held while the view is out of the window.
    if (!loadEvenIfDetached) {
      releaseBitmap();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Android throws when asked to draw a recycled bitmap. In this case reloadBitmap runs before
    // drawing, and anything it held is released right after the pass.
    if (!isAttached && !loadEvenIfDetached) {
      Drawable drawable = getDrawable();
      if (drawable instanceof BitmapDrawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap != null && bitmap.isRecycled()) {
          reloadBitmap();
          super.onDraw(canvas);
          releaseBitmap();
          return;
        }
      }
    }
    super.onDraw(canvas);
  }

  @Override
  public void onFinishTemporaryDetach() {
    // Ending a temporary detach is handled like a full attach.
    isAttached = true;
    super.onFinishTemporaryDetach();
    if (cachedBitmap == null) {
      reloadBitmap();
    }
  }

  @Override
  public void onStartTemporaryDetach() {
    // Starting a temporary detach is handled like a full detach.
    isAttached = false;
    super.onStartTemporaryDetach();
    if (!loadEvenIfDetached) {
      releaseBitmap();
    }
  }

  public void setAttachmentIdPx(String attachmentId, int width, int height, boolean performance) {
    // The width and height become the transform's dimensions, together with the performance flag.
    setAttachmentIdPx(attachmentId,
        new Transform.Builder().dimensions(width, height).performance(performance).build());
  }

  public void setAttachmentIdPx(String attachmentId, Transform transform) {
    // Switches to attachment mode even when the id is unchanged.
    this.mode = ImageViewMode.ATTACHMENT;
    // An equal non-null id is ignored even if the transform differs. A null id always reloads,
    // which clears the image and releases the bitmap.
    if (attachmentId == null || !attachmentId.equals(this.attachmentId)) {
      this.attachmentId = attachmentId;
      this.transform = transform;
      reloadBitmap();
    }
  }

  /**
   * By default, this value is false. setLoadEvenIfDetached(false) will ensure
   * that when the View is not bound to a Window it won't keep any cached
   * bitmap. When the view is subsequently attached to a Window, it will
   * re-fetch its attachment.
   */
  public void setLoadEvenIfDetached(boolean keepLivingEvenIfDetached) {
    if (keepLivingEvenIfDetached != loadEvenIfDetached) {
      loadEvenIfDetached = keepLivingEvenIfDetached;
      // Turning the flag on with no bitmap fetches at once, even while detached. Turning it off
      // while detached and holding a bitmap reloads. That releases the bitmap and loads nothing,
      // because shouldLoad is now false.
      if (keepLivingEvenIfDetached && cachedBitmap == null) {
        reloadBitmap();
      } else if (!keepLivingEvenIfDetached && cachedBitmap != null && !isAttached) {
        reloadBitmap();
      }
    }
  }

  public void setRunWhenImageSet(Runnable runWhenImageSet) {
    // Runs after every ready or missing callback, not just the first.
    this.runWhenImageSet = runWhenImageSet;
  }
}
