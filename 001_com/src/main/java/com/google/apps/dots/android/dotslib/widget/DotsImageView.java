package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;

/**
 * An ImageView that can fade its images in as they arrive, and that lets the user pinch-zoom and
 * pan an image once {@link #centerInside()} has placed it.
 */
public class DotsImageView extends ImageView {
  private static final int DEFAULT_FADE_IN_DURATION_MS = 300;
  private static final int DEFAULT_FADE_IN_SLOW_LOAD_THRESHOLD_MS = 100;
  /**
   * How far past the centered fit an image may be zoomed.
   */
  private static final float MAX_ZOOM = 4f;

  /**
   * When an image set on the view fades in.
   */
  public enum FadeInType {
    NEVER,
    ALWAYS,
    /**
     * Only when it arrives later than the slow-load threshold after markLoadStart, so images that
     * come from memory show at once.
     */
    IF_SLOW_LOAD
  }

  private FadeInType fadeIn = FadeInType.NEVER;
  private int fadeInDuration = DEFAULT_FADE_IN_DURATION_MS;
  private int fadeInSlowLoadThreshold = DEFAULT_FADE_IN_SLOW_LOAD_THRESHOLD_MS;
  private long loadStartTime;

  /**
   * Set by centerInside; until then touches are left to ImageView.
   */
  private boolean zoomEnabled;
  /**
   * The scale of the centered fit, which is as far as the image zooms out.
   */
  private float minScale;
  private final Matrix matrix = new Matrix();
  private final float[] matrixValues = new float[9];
  private final RectF tempRect = new RectF();
  private ScaleGestureDetector scaleDetector;
  private float lastTouchX;
  private float lastTouchY;
  private int lastPointerCount;

  public DotsImageView(Context context) {
    super(context);
  }

  public DotsImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DotsImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Keeps the image covering the view on each axis where it is larger than the view, and centered
   * on each axis where it is smaller.
   */
  private void clampMatrix() {
    if (!mapDrawableBounds(matrix, tempRect)) {
      return;
    }
    float dx;
    float dy;
    if (tempRect.width() <= getWidth()) {
      dx = (getWidth() - tempRect.width()) / 2 - tempRect.left;
    } else {
      dx = DotsMathUtil.clamp(0, getWidth() - tempRect.right, -tempRect.left);
    }
    if (tempRect.height() <= getHeight()) {
      dy = (getHeight() - tempRect.height()) / 2 - tempRect.top;
    } else {
      dy = DotsMathUtil.clamp(0, getHeight() - tempRect.bottom, -tempRect.top);
    }
    matrix.postTranslate(dx, dy);
  }

  /**
   * Waits for both an image and a size.
   */
  private void fitImage() {
    Drawable drawable = getDrawable();
    if (drawable == null || getWidth() == 0 || getHeight() == 0) {
      return;
    }
    minScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
        (float) getHeight() / drawable.getIntrinsicHeight());
    matrix.setScale(minScale, minScale);
    clampMatrix();
    setScaleType(ScaleType.MATRIX);
    setImageMatrix(matrix);
  }

  private float getScale() {
    matrix.getValues(matrixValues);
    return matrixValues[Matrix.MSCALE_X];
  }

  /**
   * Maps the drawable's bounds through the given matrix; returns false without a drawable.
   */
  private boolean mapDrawableBounds(Matrix drawMatrix, RectF rect) {
    Drawable drawable = getDrawable();
    if (drawable == null) {
      return false;
    }
    rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    drawMatrix.mapRect(rect);
    return true;
  }

  /**
   * Shows the whole image, centered, at the largest scale that fits the view. From there the user
   * may zoom in up to four times and pan. The fit is made again whenever the view changes size.
   */
  public void centerInside() {
    if (scaleDetector == null) {
      scaleDetector = new ScaleGestureDetector(getContext(),
          new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
              float scale = getScale();
              float factor = DotsMathUtil.clamp(scale * detector.getScaleFactor(), minScale,
                  minScale * MAX_ZOOM) / scale;
              matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
              clampMatrix();
              setImageMatrix(matrix);
              return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
              DotsImageView.this.onScaleBegin();
              return true;
            }
          });
    }
    zoomEnabled = true;
    fitImage();
  }

  /**
   * Returns the size of the image as drawn, including any zoom, or null without an image.
   */
  public Dimensions getScaledDimensions() {
    return mapDrawableBounds(getImageMatrix(), tempRect) ? Dimensions.fromRect(tempRect) : null;
  }

  /**
   * Call when an image starts loading, so IF_SLOW_LOAD can tell how long it took.
   */
  protected void markLoadStart() {
    loadStartTime = SystemClock.uptimeMillis();
  }

  /**
   * Called when a pinch starts. Keeps the containers from taking the gesture away, for example to
   * page.
   */
  protected void onScaleBegin() {
    ViewParent parent = getParent();
    if (parent != null) {
      parent.requestDisallowInterceptTouchEvent(true);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (zoomEnabled) {
      fitImage();
    }
  }

  /**
   * While zoom is on, the view keeps every gesture it starts but reports a move as handled only
   * while zooming or panning an enlarged image. A move it cannot follow returns false, so a
   * container such as PagedWidgetList may page instead.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // minScale stays 0 until an image has been fitted.
    if (!zoomEnabled || minScale == 0) {
      return super.onTouchEvent(event);
    }
    scaleDetector.onTouchEvent(event);
    boolean handled = true;
    // A pan needs one finger on this event and the last, since the finger left after a pinch may
    // not be the one whose position was kept.
    if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()
        && event.getPointerCount() == 1 && lastPointerCount == 1) {
      matrix.getValues(matrixValues);
      float oldX = matrixValues[Matrix.MTRANS_X];
      float oldY = matrixValues[Matrix.MTRANS_Y];
      matrix.postTranslate(event.getX() - lastTouchX, event.getY() - lastTouchY);
      clampMatrix();
      setImageMatrix(matrix);
      matrix.getValues(matrixValues);
      // A move of less than a pixel is the clamp's rounding, not a pan.
      handled = Math.abs(oldX - matrixValues[Matrix.MTRANS_X]) >= 1
          || Math.abs(oldY - matrixValues[Matrix.MTRANS_Y]) >= 1;
    }
    lastTouchX = event.getX();
    lastTouchY = event.getY();
    lastPointerCount = event.getPointerCount();
    return handled;
  }

  public void setFadeIn(FadeInType fadeIn) {
    this.fadeIn = fadeIn;
  }

  public void setFadeInDuration(int fadeInDuration) {
    this.fadeInDuration = fadeInDuration;
  }

  public void setFadeInSlowLoadThreshold(int fadeInSlowLoadThreshold) {
    this.fadeInSlowLoadThreshold = fadeInSlowLoadThreshold;
  }

  /**
   * Every image change passes through here, including setImageBitmap. Clearing the image never
   * fades.
   */
  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    // zoomEnabled is still false while ImageView's constructor runs.
    if (zoomEnabled) {
      fitImage();
    }
    // ImageView's constructor may set an image before the fields of this class are assigned.
    if (drawable == null || fadeIn == null) {
      return;
    }
    boolean slow = SystemClock.uptimeMillis() - loadStartTime > fadeInSlowLoadThreshold;
    if (fadeIn == FadeInType.ALWAYS || (fadeIn == FadeInType.IF_SLOW_LOAD && slow)) {
      AnimationUtil.fadeIn(this, fadeInDuration, null);
    }
  }
}
