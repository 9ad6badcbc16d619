/*
 * Loads an image off the UI thread from one of three sources: a store attachment with a Transform,
 * an external href, or a resource id. The image is shown either as the view's image or as its
 * background. Each store load creates a ViewUpdaterCallback and installs it with setViewUpdater,
 * which detaches the previous callback so its late results are dropped. The callback decodes on
 * the DECODE_BITMAP queue and posts the bitmap to the UI thread, then runs the one-shot
 * runWhenImageSet hook. Detaching cancels queued work and may drop the updater; attaching again
 * reloads the saved attachmentId.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.ErrorHandledCallback;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.FastHandler;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.RetryWithGC;
import com.google.common.base.Strings;

/**
 * A subclass of DotsImageView that adds the ability to efficiently load bitmaps in the
 * background from a {@link com.google.apps.dots.android.dotslib.store.DotsStore}. If you don't
 * need this capability, use a DotsImageView.
 * <p/>
 * Bitmaps loaded will be recycled or not recycled depending on the mode the view is in.
 * <p/>
 * Other settings that can be applied include:
 * <ul>
 * <li>useBackgroundDrawable - set as the background, rather than image ("foreground")</li>
 * </ul>
 */
public class AsyncImageView extends DotsImageView {
  private static final Logd LOGD = Logd.get(AsyncImageView.class);
  /**
   * Every background task of this view runs through this helper, so cancelAll on detach stops them
   * together.
   */
  protected final AsyncHelper asyncHelper = new AsyncHelper();

  /**
   * Kept after a detach so onAttachedToWindow can reload the same attachment with the saved
   * transform.
   */
  private String attachmentId;
  private Transform transform;
  private ViewUpdaterCallback updater;

  /**
   * When true, detaching always drops the updater and its bitmap. When false, a view that already
   * shows an image keeps it across detach and reattach.
   */
  private boolean recycleOnDetach = true;

  private boolean useBackgroundDrawable = false;
  private boolean isAttachedToWindow = false;

  private final AndroidUtil util;
  private final DotsStore store;

  private Runnable runWhenImageSet;
  private Runnable runOnLayout;
  private Runnable runOnScaleBegin;

  public AsyncImageView(Context context) {
    this(context, null);
  }

  public AsyncImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    util = DotsDepend.util();
    store = DotsDepend.dotsStore();

    TypedArray a = context.obtainStyledAttributes(
        attrs, R.styleable.AsyncImageView, defStyle, 0);
    if (a != null) {
      // Index 0 is the first attribute of the AsyncImageView styleable, read as
      // useBackgroundDrawable.
      useBackgroundDrawable = a.getBoolean(0, false);
      a.recycle();
    }
  }

  /**
   * The hook is cleared even if it throws, so it runs at most once per registration.
   */
  private void callRunImageWhenSet() {
    if (runWhenImageSet != null) {
      try {
        runWhenImageSet.run();
      } finally {
        runWhenImageSet = null;
      }
    }
  }

  private void clearDrawable() {
    // Works on whichever drawable slot the view uses, so a later switch of useBackgroundDrawable
    // would leave the other slot untouched.
    Drawable drawable = useBackgroundDrawable ? getBackground() : getDrawable();
    // Recycle the bitmap only if not wrapped by a nine-patch.
    if (drawable instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
      if (bitmap != null) {
        bitmap.recycle();
      }
    }
    if (useBackgroundDrawable) {
      setBackgroundResource(0);
    } else {
      setImageDrawable(null);
    }
  }

  /**
   * Called back on attachment load and when the view is detached. On detach, just recycle the
   * bitmap.
   */
  private static abstract class ViewUpdaterCallback extends ErrorHandledCallback<TransformAttachment> {
    protected final AsyncImageView view;
    /**
     * Used only for logging.
     */
    private final String tag;
    private final DotsCallback<Void> nextCallback;
    /**
     * Set by detach; posted updates check it on the UI thread and skip applying a bitmap once it
     * is set.
     */
    protected boolean stayDetached;
    /**
     * The last attachment handed to a decode, so repeated success calls with the same object
     * decode only once.
     */
    private TransformAttachment savedAttachment;

    public ViewUpdaterCallback(AsyncImageView view, String tag, DotsCallback<Void> nextCallback) {
      this.view = view;
      this.tag = tag;
      this.nextCallback = nextCallback;
    }

    public abstract void updateBitmap(Bitmap bitmap);

    /**
     * Called when another updater replaces this one; it also clears the view's current drawable.
     */
    public void detach() {
      LOGD.d("Detach %s", tag);
      stayDetached = true;
      view.clearDrawable();
    }

    @Override
    public void onException(Throwable t) {
      super.onException(t);
      if (nextCallback != null) {
        nextCallback.onException(t);
      }
    }

    @Override
    public void onSuccess(final TransformAttachment attach) {
      if (attach == null) {
        // A null attachment still goes through updateBitmap, which then only runs the
        // runWhenImageSet hook.
        updateBitmap(null);
      } else if (attach != savedAttachment && !stayDetached) {
        savedAttachment = attach;
        new QueueTask(DotsAsyncTask.Queue.DECODE_BITMAP) {
          @Override
          public void doInBackground() {
            // Decoding can take a while, so it runs off the UI thread.
            TransformAttachment.TransformedBitmap transformedBitmap = attach.getBitmap();
            // updateBitmap runs here on the decode thread, so nextCallback can fire before the
            // posted UI update has applied the bitmap.
            updateBitmap(transformedBitmap == null ? null : transformedBitmap.bitmap);
            if (nextCallback != null) {
              nextCallback.onSuccess(null);
            }
          }
        }.execute(view.asyncHelper);
      }
    }
  }

  private ViewUpdaterCallback createUpdateViewCallback(String tag, final DotsCallback<Void> nextCallback) {
      final FastHandler handler = new FastHandler();
      // The view's tag becomes the attachment id or external resource tag being loaded.
      setTag(tag);
      final ViewUpdaterCallback viewUpdater = new ViewUpdaterCallback(this, tag, nextCallback) {
        @Override
        public void updateBitmap(final Bitmap bitmap) {
          // updateBitmap is called from a background thread, so every branch posts its view change
          // through the handler to the UI thread.
          if (bitmap == null) {
            handler.fastPost(new Runnable() {
              @Override
              public void run() {
                callRunImageWhenSet();
              }
            });
          } else if (useBackgroundDrawable) {
            // The drawable is built before posting; setTargetDensity makes the bitmap draw at the
            // device density instead of the default.
            final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setGravity(Gravity.CENTER);
            drawable.setTargetDensity(util.getDensityDpi());
            handler.fastPost(new Runnable() {
              @Override
              public void run() {
                if (!stayDetached) {
                  view.setBackgroundDrawable(drawable);
                  callRunImageWhenSet();
                }
              }
            });
          } else {
            handler.fastPost(new Runnable() {
              @Override
              public void run() {
                if (!stayDetached) {
                  view.setImageBitmap(bitmap);
                  callRunImageWhenSet();
                }
              }
            });
          }
        }
      };
      return viewUpdater;
  }

  private void setHref(final DotsActivity activity, final String tag, final String href,
                       final DotsCallback<Void> nextCallback) {
    // Clears the old image first, so the view stays empty until the new resource arrives.
    clearDrawable();
    setViewUpdater(createUpdateViewCallback(tag, nextCallback));
    store.getExternalResource(tag, href, asyncHelper, updater);
  }

  private void setViewUpdater(ViewUpdaterCallback viewUpdater) {
    // Detaching the old updater blocks its pending posts and clears the drawable before the new
    // load is marked as started.
    if (updater != null) {
      updater.detach();
    }
    markLoadStart();
    this.updater = viewUpdater;
  }

  public String getAttachmentId() {
    return attachmentId;
  }

  public boolean getRecycleOnDetach() {
    return recycleOnDetach;
  }

  @Override
  protected void onAttachedToWindow() {
    isAttachedToWindow = true;
    super.onAttachedToWindow();
    // An updater dropped on detach leaves attachmentId set, so the image is requested again here.
    if (this.updater == null && this.attachmentId != null) {
      setAttachmentId(this.attachmentId, this.transform);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    isAttachedToWindow = false;
    runWhenImageSet = null;
    runOnLayout = null;
    runOnScaleBegin = null;
    super.onDetachedFromWindow();
    // A load that has not set an image yet is dropped too, so that reattaching loads it again.
    if (updater != null && (recycleOnDetach
        || (useBackgroundDrawable ? getBackground() : getDrawable()) == null)) {
      setViewUpdater(null);
    }
    // Queued decode and disk tasks are cancelled even when the updater and bitmap are kept.
    asyncHelper.cancelAll();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (runOnLayout != null) {
      runOnLayout.run();
    }
  }

  @Override
  protected void onScaleBegin() {
    super.onScaleBegin();
    // Unlike runOnLayout, which runs on every layout, this hook runs only once.
    if (runOnScaleBegin != null) {
      runOnScaleBegin.run();
      runOnScaleBegin = null;
    }
  }

  public void runWhenImageSet(Runnable run) {
    this.runWhenImageSet = run;
  }

  public void setAttachmentId(String attachmentId, int width, int height) {
    // The width and height are in dips and are converted to pixels. The (int) cast truncates, so a
    // converted width of 150.7 becomes 150.
    Transform transform = new Transform.Builder().dimensions((int) util.getPixelsFromDips(width), (int) util.getPixelsFromDips(height)).build();
    setAttachmentId(attachmentId, transform);
  }

  public void setAttachmentId(String attachmentId, Transform transform) {
    setAttachmentId(attachmentId, transform, null);
  }

  public void setAttachmentId(final String attachmentId,
                              Transform transform,
                              final DotsCallback<Void> nextCallback) {
    // The same non-empty id with an updater already present is loading or has loaded. No new
    // request is made, and nextCallback succeeds at once.
    if (attachmentId != null && attachmentId.equals(this.attachmentId) && updater != null) {
      if (nextCallback != null) {
        nextCallback.onSuccess(null);
      }
      return;
    }
    this.attachmentId = attachmentId;
    this.transform = transform;

    clearDrawable();
    // A null or empty id leaves the view blank and runs runWhenImageSet straight away.
    if (Strings.isNullOrEmpty(attachmentId)) {
      setViewUpdater(null);
      callRunImageWhenSet();
    } else {
      setViewUpdater(createUpdateViewCallback(attachmentId, nextCallback));
      store.getAttachment(attachmentId, transform, asyncHelper, updater);
    }
  }

  public void setHref(DotsActivity activity, String extUrl, String href) {
    setHref(activity, extUrl, href, null);
  }

  @Override
  public void setImageResource(final int resId) {
    attachmentId = null;
    clearDrawable();
    setViewUpdater(null);
    // A resource image bypasses the updater. Decoding runs on the DISK queue, and inScaled=false
    // keeps the bitmap at its stored pixel size rather than scaling it to screen density.
    new QueueTask(DotsAsyncTask.Queue.DISK) {
      @Override
      protected void doInBackground() {
        new RetryWithGC<Void>() {
          @Override
          protected Void work() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
            if (bitmap != null) {
              // getHandler() returns null when the view is not attached, so the bitmap is recycled
              // instead of being posted.
              if (getHandler() == null) {
                // This view has been detached in the meantime
                bitmap.recycle();
              } else {

                asyncHelper.post(new Runnable() {
                  @Override
                  public void run() {
                    // Also discarded when recycling is on and the view was detached before the
                    // post ran.
                    if ((recycleOnDetach && !isAttachedToWindow) || updater != null) {
                      // Here, an updater has been applied, and the bitmap loaded
                      // during that time must be recycled.
                      bitmap.recycle();
                    } else {
                      setImageBitmap(bitmap);
                    }
                  }
                });
              }
            }
            return null;
          }

          @Override
          protected void onOom(OutOfMemoryError e, boolean postGc) {
            LOGD.w("OutOfMemoryError (postGC: %b) setting image resource resId: %s", postGc, resId);
          }
        }.run();
      }
    }.execute(asyncHelper);
  }

  public void setRecycleOnDetach(boolean recycleOnDetach) {
    // Re-setting the same value does nothing, so a detached view's updater is dropped only when
    // recycling is first turned on.
    if (this.recycleOnDetach == recycleOnDetach) {
      // no change
      return;
    }
    this.recycleOnDetach = recycleOnDetach;
    // A view already detached with recycling off keeps its updater. Turning recycling on then
    // drops it, just as a detach with recycling on would.
    if (recycleOnDetach && !isAttachedToWindow && updater != null) {
      setViewUpdater(null);
    }
  }

  public void setRunOnLayout(Runnable runOnLayout) {
    this.runOnLayout = runOnLayout;
  }

  public void setRunOnScaleBegin(Runnable runOnScaleBegin) {
    this.runOnScaleBegin = runOnScaleBegin;
  }

  public void setUseBackgroundDrawable(boolean useBackgroundDrawable) {
    this.useBackgroundDrawable = useBackgroundDrawable;
  }
}
