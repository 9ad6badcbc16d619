/*
 * Shows one cached image stretched across the whole tile rectangle. updateViews creates or removes
 * the CacheableAttachmentView depending on whether an image id is set, but the id is only passed
 * to that view in showDelayedViews, which starts the load. An updateViews pass must therefore come
 * before showDelayedViews, or there is no view to load into. During measure the image is scaled by
 * a matrix so its width matches the tile width, either at once or through a callback once the
 * drawable arrives.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsImageView;
import com.google.common.base.Strings;

/**
 * Tile view for displaying a single image.
 */
public class SplashImageTileView extends TileViewBase {
  /**
   * Image to show; null or empty means the next updateViews removes any image view.
   */
  protected String imageId;

  protected CacheableAttachmentView imageView;

  public SplashImageTileView(Context context) {
    super(context);
  }

  /**
   * Only stores the id; the image view itself is created later by updateViews.
   */
  public static SplashImageTileView makeTile(Context context, String imageId) {
    SplashImageTileView tile = new SplashImageTileView(context);
    tile.setImageId(imageId);
    return tile;
  }

  /**
   * Does nothing until both an image view and a non-empty id exist, so calling it before
   * updateViews has run loads nothing.
   */
  private void setImageIdOnImageView() {
    if (imageView != null && !Strings.isNullOrEmpty(imageId)) {
      imageView.setAttachmentIdPx(imageId, DotsDepend.util().getDefaultTransform());
    }
  }

  @Override
  protected void doLayout(int l, int t, int r, int b) {
    super.doLayout(l, t, r, b);

    if (imageView != null) {
      // Layout the image over the entire rect of the child view.
      imageView.layout(outerRect.left, outerRect.top, outerRect.right, outerRect.bottom);
    }
  }

  @Override
  protected void onDraw(Canvas c) {
    // Intentionally draws nothing; the image view covers the tile.
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (imageView != null) {
      // Scale the image to the tile width once its drawable is available.
      Runnable scaleCalc = new Runnable() {
        @Override
        public void run() {
          // Skips drawables with no positive intrinsic width (Drawable reports -1 when it has
          // none), which would give a meaningless scale.
          if (imageView.getDrawable() != null &&
              imageView.getDrawable().getIntrinsicWidth() > 0) {
            final int intrinsicWidth = imageView.getDrawable().getIntrinsicWidth();
            Matrix m = new Matrix();
            // Width alone sets the scale and it is applied to both axes, keeping the aspect ratio;
            // e.g. a 300 px tile and a 600 px image give 0.5, and any part taller than the tile
            // lies outside the view.
            float scaleFactor = tileSize.width / (float) intrinsicWidth;
            m.setScale(scaleFactor, scaleFactor);
            imageView.setImageMatrix(m);
          }
        }
      };

      // An image that is already loaded is scaled now; otherwise the scaling is deferred until the
      // image is set, so a later load still fits the width.
      if (imageView.getDrawable() != null) {
        scaleCalc.run();
      } else {
        imageView.setRunWhenImageSet(scaleCalc);
      }
      // The image view is always measured exactly to tileSize, whatever spec this tile itself
      // received.
      imageView.measure(
          MeasureSpec.makeMeasureSpec(tileSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(tileSize.height, MeasureSpec.EXACTLY));
    }
  }

  /**
   * Has no visible effect until updateViews and showDelayedViews run again.
   */
  public void setImageId(String imageId) {
    this.imageId = imageId;
  }

  @Override
  public void setLoadImagesEvenIfDetached(boolean loadImagesEvenIfDetached) {
    super.setLoadImagesEvenIfDetached(loadImagesEvenIfDetached);
    if (imageView != null) {
      imageView.setLoadEvenIfDetached(loadImagesEvenIfDetached);
    }
  }

  @Override
  public void showDelayedViews() {
    // Now's a good time to set the imageId and cause a load.
    setImageIdOnImageView();
  }

  @Override
  protected void updateViews() {
    super.updateViews();
    if (Strings.isNullOrEmpty(imageId)) {
      // No image: drop the image view.
      if (imageView != null) {
        removeView(imageView);
        imageView = null;
      }
    } else {
      if (imageView == null) {
        imageView = new CacheableAttachmentView(getContext(),
            AttachmentViewCacheManager.CacheName.POST_TILE);
        imageView.setFadeIn(DotsImageView.FadeInType.IF_SLOW_LOAD);
        // A new view copies the current flag, because setLoadImagesEvenIfDetached only reaches a
        // view that already exists.
        imageView.setLoadEvenIfDetached(loadImagesEvenIfDetached);
        addView(imageView);
      }
      // MATRIX scale type is what makes the matrix set in onMeasure take effect; it is reapplied
      // on every pass.
      imageView.setScaleType(ImageView.ScaleType.MATRIX);
    }
  }
}
