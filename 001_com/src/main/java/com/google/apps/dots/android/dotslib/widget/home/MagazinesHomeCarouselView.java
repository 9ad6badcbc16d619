package com.google.apps.dots.android.dotslib.widget.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.MagazinesHomeActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.MatrixUtil;
import com.google.apps.dots.android.dotslib.util.RetryWithGC;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.CachedBitmapHolder;
import com.google.apps.dots.android.dotslib.widget.Restorable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MagazinesHomeCarouselView extends View implements Restorable {

  static final String CAROUSEL_INDEX_KEY = "carouselIndex";

  static final int CAROUSEL_INDEX_RESTORE_TIMEOUT = 500;

  // The carousel index, which represents the central cover.
  //
  // Fractional values for the carousel index indicate a tween between two
  // consecutive covers. Only covers with valid indices are drawn.
  private float carouselIndex;

  // The last restored carousel index that's used on the next update().
  private float restoredCarouselIndex;

  // Which app ID to scroll to on the next update().
  private String scrollToAppId;

  // The product information for the various issues we may display. Issues may
  // or may not be downloaded on the device.
  private List<MagazinesHomeAppList.Entry> appEntries;

  // The cached normal-sized thumbnails for the various issues. These may be
  // empty bitmaps if the thumbnail hasn't been acquired.
  private List<CachedBitmapHolder> appThumbs;

  // The cached small-sized thumbnails for the various issues. These may be
  // empty bitmaps if the thumbnail hasn't been acquired.
  //
  // Small-sized thumbnails are drawn when the carousel scrolls fast.
  private List<CachedBitmapHolder> appSmallThumbs;

  // Transforms used to produce the small and normal-sized thumbnails.
  private final Transform smallThumbTransform;
  private final Transform thumbTransform;

  // Acquires the normal-sized thumbnails near the carousel index.
  NearbyAcquirer nearbyAcquirer;

  /**
   * A NearbyAcquirer acquires at most one thumbnail every ACQUISITION_DELAY
   * milliseconds.
   *
   *  - If at the time of acquisition there are other thumbnails near the
   *    carousel index that need acquisition, then the NearbyAcquirer runs
   *    again after ACQUISITION_DELAY + 1 ms.
   *
   *  - On the other hand, if there's no other thumbnail that needs acquisition,
   *    then the NearbyAcquirer stops running.
   *
   *  - If it runs too early or while the carousel is scrolling fast, it
   *    reschedules itself for later.
   */
  class NearbyAcquirer implements Runnable {
    public boolean isScheduled = false;
    public long lastRunTime = Long.MIN_VALUE;

    private void reschedule(long delayTime) {
      isScheduled = true;
      Handler handler = getHandler();
      if (handler != null) handler.postDelayed(this, delayTime);
    }

    // True if the carousel is scrolling fast.
    @SuppressLint("NewApi")
    public boolean isScrollingFast() {
      // Below API 14, getCurrVelocity is not available, so any unfinished scroll counts as fast.
      // Otherwise, more than one cover per second counts as fast.
      return (!scroller.isFinished() &&
              (Build.VERSION.SDK_INT < 14 ||
               Math.abs(scroller.getCurrVelocity()) / getCarouselScale() > 1
              ));
    }

    @Override
    public void run() {
      long thisTime = SystemClock.uptimeMillis();
      // lastRunTime starts at Long.MIN_VALUE, so the first run always passes. Adding 250 to it
      // cannot overflow.
      if (thisTime < lastRunTime + ACQUISITION_DELAY) {
        // The extra millisecond puts the next run strictly past the delay, so this check cannot
        // fail again on it.
        reschedule(1 + (lastRunTime + ACQUISITION_DELAY - thisTime));
        return;
      }

      if (isScrollingFast()) {
        reschedule(25);
        return;
      }

      // isScheduled is cleared only when the run goes ahead, so schedule() does not start a second
      // chain while a reschedule is pending.
      lastRunTime = thisTime;
      isScheduled = false;

      // Perform the appropriate acquisition.

      int acquireIndex = -1;
      float closestDistance = Float.MAX_VALUE;
      int numUnacquired = 0;

      // Only unacquired covers within 1.5 of the index qualify. At index 3.2 these are covers 2, 3
      // and 4, and cover 3 is taken first.
      for (int index = 0; index < appThumbs.size(); index++) {
        float distance = Math.abs(index - carouselIndex);

        if (!appThumbs.get(index).isAcquired() &&
            distance < ACQUIRE_DISTANCE_THRESHOLD) {

          // Determine the cover with the nearest distance.
          if (distance < closestDistance) {
            acquireIndex = index;
            closestDistance = distance;
          }

          numUnacquired++;
        }
      }

      // More than one candidate means others remain after this acquisition, so another run is
      // queued.
      if (acquireIndex != -1) appThumbs.get(acquireIndex).acquire();

      // Repeat this acquisition method after ACQUISITION_DELAY if there are
      // more cover thumbnails around.
      if (numUnacquired > 1) reschedule(1 + ACQUISITION_DELAY);
    }

    public void schedule() {
      if (!isScheduled) run();
    }

  }

  static final float ACQUIRE_DISTANCE_THRESHOLD = 1.50f;

  static final int ACQUISITION_DELAY = 250;


  // Each time the bitmaps are acquired, the normal-sized bitmaps close to the
  // center are handed to the nearby acquirer and the small bitmaps are
  // acquired if they're within SMALL_THUMB_DISTANCE_THRESHOLD of the center.
  //
  // While the view is visible, a normal-sized bitmap is only released if it's
  // too far from the center.

  private void acquireBitmaps() {
    // Normal thumbnails are acquired within 1.5 covers but released only past 2.5. Covers in
    // between keep whatever they hold, so small back-and-forth scrolling does not reload them.
    if (WidgetUtil.isVisible(this)) {
      nearbyAcquirer.schedule();
      for (int index = 0; index < appThumbs.size(); index++) {
        float distance = Math.abs(index - carouselIndex);

        if (distance < SMALL_THUMB_DISTANCE_THRESHOLD) {
          appSmallThumbs.get(index).acquire();
        } else {
          appSmallThumbs.get(index).release();
        }

        if (distance > RELEASE_DISTANCE_THRESHOLD)
          appThumbs.get(index).release();
      }
    } else {
      MagazinesHomeAppList.releaseAll(appThumbs);
      MagazinesHomeAppList.releaseAll(appSmallThumbs);
    }
  }

  static final float SMALL_THUMB_DISTANCE_THRESHOLD = 10.0f;

  static final float RELEASE_DISTANCE_THRESHOLD = 2.50f;

  // The draw state of each app, keyed by app ID.
  private final Map<String, AppDrawState> appDrawStates;

  // The reference size of a cover thumbnail.
  private float referenceWidth;
  private float referenceHeight;

  private final float margin;
  private float leftMargin;
  private float topMargin;
  private float bottomMargin;

  // Heights.
  private float scrollBarAreaHeight;

  // The height of the text.
  private final float issueTextSize;

  private final int issueTextPaddingRight;

  private final int issueTextPaddingTop;

  private final int issueTextPaddingBottom;

  private final int newTextColor;

  private final String newText;

  private final int archivedTextColor;

  private final String archivedText;

  private final int pressedColor;

  private final Paint paint;

  private final Rect scratchRect;

  // In portrait, this is the width of the reference thumbnail as a fraction of
  // the view's width.
  static final float REFERENCE_IMG_SCALE = 0.80f;

  static final float OVERSCROLL_MAX = 0.50f;

  private final Scroller scroller;

  private int lastScrollX;

  private final ScrollBar scrollBar;

  private final Drawable frameRezzingNinePatch;

  static final float SHADE_FACTOR_SCALE = 0.5f;

  static final float SHADE_FACTOR_BASE = 0.0f;

  public static LightingColorFilter[] lightingFilters = new LightingColorFilter[256];

  static {
    // Filter i scales each RGB channel by i / 255 and adds nothing, so index 255 leaves colors
    // unchanged and lower indices darken.
    for (int i = 0; i < 256; i++) {
      lightingFilters[i] =
          new LightingColorFilter(Color.argb(255, i, i, i), 0);
    }
  }

  // The parameters needed to draw a cover.
  private static class DrawParam {
    Matrix transformation;
    ColorFilter colorFilter;
    Bitmap thumb;
    int index;
    float thumbScale;
    float thumbScaledWidth;
    float thumbScaledHeight;
    float thumbX;
    float thumbY;
    int syncStatusWidth;
    float syncStatusX;
    float syncStatusY;
    int thumbAlpha;
    int textAlpha;

    DrawParam() {
      transformation = new Matrix();
    }
  }

  // The number of covers drawn at once.
  static final int PARAMS_MAX = 7;

  // The draw parameters of the covers to be drawn. The index field determines
  // which cover these parameters correspond to. The draw parameters are sorted
  // in z-index order.
  private final ArrayList<DrawParam> drawParams;

  // Scratch matrix used for hit testing.
  private final Matrix scratchMatrix;

  // Duration in milliseconds of the thumbnail fade-in.
  static final int THUMB_FADE_IN_TIME = 500;

  // Tracks when a wire frame was last drawn for an app.
  private static class AppDrawState {
    boolean everDrewWireFrame = false;
    long lastWireFrameDrawTime;

    public void didDrawWireFrame() {
      lastWireFrameDrawTime = SystemClock.uptimeMillis();
      everDrewWireFrame = true;
    }

    public long timeSinceLastWireFrameMillis() {
      return SystemClock.uptimeMillis() - lastWireFrameDrawTime;
    }

  }


  // A temporary array used to store the transformed coordinates.
  private final float[] transformedTouchCoords;

  // The GL-style matrices used to compute the cover transformations.
  private final float[] glTransformationMatrix;
  private final float[] glCameraMatrix;
  private final float[] xyzw;

  // Whether the last draw was hardware accelerated.
  private boolean isHardwareAccelerated = false;

  private final ViewConfiguration viewConfig;
  private float touchLastX, touchLastY;
  private float touchStartX, touchStartY;
  long touchStartTime;
  int touchStartCover;
  private VelocityTracker velocityTracker;

  private final SyncStatusDrawHelper syncStatusDrawHelper;
  private boolean touchOnSyncStatus = false;

  private boolean isConstructed = false;

  // Whether the scroller scrolled in the previous frame. This is used to track
  // when the end of a scroll period has occurred.
  private boolean lastFrameScrolled = false;

  // The fling velocity of the carousel is clamped to within this range.
  static final float MIN_ABS_FLING_VELOCITY = 0.1f;
  static final float MAX_ABS_FLING_VELOCITY = 15.0f;

  // When the reference thumbnail's height is divided by its width, the result
  // is this.
  static final float REFERENCE_HEIGHT_WIDTH_RATIO = 1.3f;

  static final int TAP_ABORT = 1;

  static final int TAP_DEFAULT = 0;

  static final int TAP_PREPRESSED = 2;

  static final int TAP_PRESSED = 3;

  static final int TAP_LONG_PRESSED = 4;

  static final int TAP_CLICKED = 5;

  private MagazinesHomeAppList appList;

  // The state of tapping.
  int tapState;
  DelayedRunnable tapDelayedRunnable;

  // The long press entry, set on a long press.
  MagazinesHomeAppList.Entry longPressEntry;

  // The Google Play background drawn past the last cover in landscape.
  private Bitmap googlePlayBackground;

  public MagazinesHomeCarouselView(Context context) {
    this(context, null, 0);
  }

  public MagazinesHomeCarouselView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesHomeCarouselView(
          Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    appEntries = Lists.newArrayList();
    appThumbs = Lists.newArrayList();
    appSmallThumbs = Lists.newArrayList();
    nearbyAcquirer = new NearbyAcquirer();
    appDrawStates = Maps.newHashMap();
    referenceWidth = 1;
    referenceHeight = 1;
    scrollBarAreaHeight = 40;
    carouselIndex = 0;
    restoredCarouselIndex = -1;
    scrollToAppId = null;
    paint = new Paint();
    scratchMatrix = new Matrix();
    scratchRect = new Rect();
    transformedTouchCoords = new float[2];
    glTransformationMatrix = new float[16];
    glCameraMatrix = new float[16];
    xyzw = new float[4];
    isHardwareAccelerated = false;
    touchOnSyncStatus = false;
    lastFrameScrolled = false;
    tapState = TAP_DEFAULT;
    drawParams = Lists.newArrayList();

    // Makes sure onDraw is called for this view.
    setWillNotDraw(false);

    for (int i = 0; i < PARAMS_MAX; i++) {
      drawParams.add(new DrawParam());
    }

    viewConfig = ViewConfiguration.get(context);
    scroller = new Scroller(context);
    scrollBar = new ScrollBar(context);

    // Resources
    final Resources res = getResources();
    newTextColor = res.getColor(R.color.magazines_home_new_color);
    newText = res.getString(R.string.magazines_home_new);
    archivedTextColor = res.getColor(R.color.magazines_home_archived_color);
    archivedText = res.getString(R.string.magazines_home_archived);
    pressedColor = res.getColor(R.color.magazines_home_pressed);

    syncStatusDrawHelper = new SyncStatusDrawHelper(context);

    margin = res.getDimensionPixelSize(R.dimen.magazines_home_carousel_margin);
    scrollBarAreaHeight = res.getDimension(
            R.dimen.magazines_home_carousel_progress_area_height);
    issueTextSize = res.getDimensionPixelSize(
            R.dimen.magazines_home_carousel_issue_text_size);
    issueTextPaddingRight = res.getDimensionPixelSize(
            R.dimen.magazines_home_carousel_issue_text_padding_right);
    issueTextPaddingTop = res.getDimensionPixelSize(
            R.dimen.magazines_home_carousel_issue_text_padding);
    issueTextPaddingBottom = res.getDimensionPixelSize(
            R.dimen.magazines_home_carousel_issue_text_padding);

    frameRezzingNinePatch = res.getDrawable(R.drawable.magazines_frame_rezzing);

    smallThumbTransform = MagazinesHomeWidget.getSmallThumbTransform();
    thumbTransform = MagazinesHomeWidget.getThumbTransform();

    // Load the Google Play background on the disk queue.
    new QueueTask(DotsAsyncTask.Queue.DISK) {
      @Override protected void doInBackground() {
        googlePlayBackground = new RetryWithGC<Bitmap>() {
          @Override protected Bitmap work() {
            return BitmapFactory.decodeResource(res, R.drawable.google_play);
          }
        }.run();
        // The decode runs off the UI thread, hence postInvalidate. onDraw skips the bitmap while
        // it is still null.
        postInvalidate();
      }
    }.execute();

    initTouchHandlers();
    isConstructed = true;
  }

  /////////
  // Formulas to place thumbnails.
  //

  private static float inv(float x, float m, float b) {
    x = x < b ? b : x;
    return 1 / (1 + m * (x - b));
  }

  private static int calcShade(float cover) {
    // Gives 255 / (1 + 0.5 |cover|): 255 at the center, 170 at one cover, 127 at two, 63 at six.
    // inv never exceeds 1 here, so the result always indexes lightingFilters.
    return (int) (255 * inv(Math.abs(cover), SHADE_FACTOR_SCALE, SHADE_FACTOR_BASE));
  }

  private float dot(float ax, float ay, float bx, float by) {
    return ax * bx + ay * by;
  }

  // Computes the x, y, z offsets and the extra rotation angle of a cover at
  // the given distance from the center.
  private void calcParams(float cover, float[] xyzw) {
    final float scaleW = referenceWidth;
    final float z = isLandscape() ? 15f : 10f;
    // Covers are spaced 15 degrees apart in landscape and 10 in portrait. At distance 0, c - 1 and
    // s are both 0, so the center cover gets no offset.
    final float c = (float) Math.cos(((float) Math.PI * (z * cover)) / 180f);
    final float s = (float) Math.sin(((float) Math.PI * (z * cover)) / 180f);

    if (isLandscape()) {
      final float v = 5.2f;

      // The effective angle.
      final float angle = 3.95f;

      // Math.cos and Math.sin take this angle in radians.
      final float scaleU = scaleW * (float) Math.cos(angle);
      final float scaleV = scaleW * (float) Math.sin(angle);
      xyzw[0] = dot(scaleU, -scaleV * v, c - 1, s - 0);
      xyzw[1] = 0;
      xyzw[2] = dot(scaleV, scaleU * v, c - 1, s - 0);
      xyzw[3] = 0;
    } else {
      final float v = 2.5f;

      // The effective angle.
      final float angle = 0.60f;

      final float scaleU = 1.2f * scaleW * (float) Math.cos(angle);
      final float scaleV = 1.2f * scaleW * (float) Math.sin(angle);
      xyzw[0] = dot(scaleU, +scaleV * v, c - 1, s - 0);
      xyzw[1] = 0;
      xyzw[2] = dot(scaleV, -scaleU * v, c - 1, s - 0);
      // In portrait, covers at or behind the center also turn 10 degrees per unit of distance,
      // e.g. -5 degrees at -0.5. Landscape never adds this extra rotation.
      xyzw[3] = cover > 0 ? 0 : z * cover;
    }
  }

  private void computeDrawParams() {
    // cover -> z-order
    // 0 -> nDrawParams - 1
    // nDrawParams - 1 -> 0
    //
    // The last draw param holds the cover nearest to the carousel index, so it
    // is drawn on top.
    final int firstCoverIndex = (int) (0.1f + carouselIndex);
    // Cover firstCoverIndex + i goes into slot size - 1 - i, so slot 0 holds the farthest cover
    // (firstCoverIndex + 6) and the last slot holds the nearest. Drawing slots in order paints far
    // covers first and near covers on top. Covers below firstCoverIndex are never drawn.
    for (int i = 0; i < drawParams.size(); i++) {
      drawParams.get(drawParams.size() - 1 - i).index = firstCoverIndex + i;
    }

    final float cover = getClampedCarouselIndex();
    // theta is non-zero only in overscroll, up to ±0.5 past either end. It tilts every cover by
    // -30 degrees per unit, so 0.5 of overscroll gives -15 degrees.
    final float theta = carouselIndex - cover;

    // Screen transformation setup.
    final float f = isLandscape() ? (.70f) : (-1.50f);
    final float b = referenceHeight + getTextAreaHeight();
    final float e = isLandscape() ? 5 * referenceWidth : 7 * referenceWidth;

    // Set the camera transformation.
    for (int i = 0; i < 16; i++) glCameraMatrix[i] = 0;

    glCameraMatrix[0] = e;
    glCameraMatrix[5] = e;
    glCameraMatrix[10] = 1;
    glCameraMatrix[11] = -1;
    // android.opengl.Matrix is column-major, so element 11 puts -z into w. After the -e
    // translation, a point maps with scale e / (e - z). z = 0 keeps its size, and z = -e halves
    // it.
    android.opengl.Matrix.translateM(glCameraMatrix, 0, 0, 0, -e);

    // Calculate the transformation for every thumbnail.
    for (int i = 0; i < drawParams.size(); i++) {
      DrawParam drawParam = drawParams.get(i);
      final int coverIndex = drawParam.index;

      if (!isValidCoverIndex(coverIndex)) continue;

      final float k = coverIndex - cover;

      android.opengl.Matrix.setIdentityM(glTransformationMatrix, 0);

      // Translate to the cover's position.
      calcParams(k, xyzw);
      // Offsetting y by -f * b before projection sets where perspective pulls covers vertically:
      // 0.7b above the cover top in landscape, 1.5b below it in portrait.
      android.opengl.Matrix.translateM(
              glTransformationMatrix, 0,
              xyzw[0],
              xyzw[1] - f * b,
              xyzw[2]);

      // Tilt around an axis a third of the way across the cover.
      android.opengl.Matrix.translateM(glTransformationMatrix, 0, referenceWidth / 3, .0f, .0f);
      android.opengl.Matrix.rotateM(glTransformationMatrix, 0,
              -30f * theta + xyzw[3],
              0, 1, 0);
      android.opengl.Matrix.translateM(glTransformationMatrix, 0, -referenceWidth / 3, .0f, .0f);

      MatrixUtil.leftMul(glTransformationMatrix, glCameraMatrix);
      MatrixUtil.toSkiaMatrix(drawParam.transformation, glTransformationMatrix);
      // For the center cover all offsets are zero, so this translation and the -f * b one cancel.
      // Its top lands b (cover plus text) above the bottom of the carousel area. f only moves the
      // line toward which farther covers shrink.
      drawParam.transformation.postTranslate(
              leftMargin,
              getCarouselAreaHeight() - b + f * b);

      // Darken covers the further they are from the center.
      final int shade = calcShade(k);
      drawParam.colorFilter = lightingFilters[shade];

      // Make thumbnails fade out the further away they are from the center.
      final float maxCarouselIndexF =
              (!isLandscape() ? (isHardwareAccelerated ? 3.25f : 2.25f) : 10);
      // Alpha is full for k from -0.25 up to maxCarouselIndexF and falls by 500 per cover outside
      // that range. With hardware acceleration in portrait, k = 3.5 gives 130 and k = 3.76 gives
      // 0. Landscape's limit of 10 lies beyond the seven drawn covers.
      drawParam.thumbAlpha = DotsMathUtil.clamp(
              (int) Math.min(
                      0xff + THUMB_FADE_IN_TIME * (k + 0.25f),
                      0xff + -THUMB_FADE_IN_TIME * (k - maxCarouselIndexF)),
              0, 0xff
      );

      // Only covers near the center show text: k = 0 gives 255, k = 0.5 gives 105, and k = 0.85 or
      // more gives 0. The result is further scaled by thumbAlpha.
      drawParam.textAlpha = ((int) (DotsMathUtil.clamp(0xff - 300 * k, 0, 0xff))) * drawParam.thumbAlpha / 0xff;

      // If the cover's regular-sized thumb has been acquired and the carousel
      // isn't scrolling fast, use it. Otherwise use the small-sized thumb.
      drawParam.thumb = (appThumbs.get(coverIndex).getBitmap() != null &&
                        !nearbyAcquirer.isScrollingFast()) ?
                        appThumbs.get(coverIndex).getBitmap() :
                        appSmallThumbs.get(coverIndex).getBitmap();

      // Apply the scale to the image and calculate the relevant parameters.
      if (MagazinesHomeTitleWidget.isBitmapDegenerate(drawParam.thumb)) {
        // A degenerate bitmap is dropped so that onDraw draws the wire frame at the reference size
        // instead.
        drawParam.thumbScale = 1.0f;
        drawParam.thumbScaledWidth = referenceWidth;
        drawParam.thumbScaledHeight = referenceHeight;
        drawParam.thumb = null;
      } else {
        drawParam.thumbScale = MagazinesHomeTitleWidget.computeScale(
                                      drawParam.thumb, referenceWidth, referenceHeight);
        drawParam.thumbScaledWidth = drawParam.thumbScale * drawParam.thumb.getWidth();
        drawParam.thumbScaledHeight = drawParam.thumbScale * drawParam.thumb.getHeight();
      }

      // In landscape, align the thumbnail to the bottom of the reference area.
      drawParam.thumbX = 0;
      // Portrait covers are top-aligned and landscape covers bottom-aligned, so covers of
      // different aspect sit on a common line.
      drawParam.thumbY = isLandscape() ? referenceHeight - drawParam.thumbScaledHeight : 0;

      // Synchronization parameters.
      drawParam.syncStatusWidth = (int) (2 + drawParam.thumbScaledWidth);
      // The sync status bar is two pixels wider than the thumbnail and starts one pixel left,
      // overhanging each side by one pixel. It sits inside the thumbnail's bottom edge.
      drawParam.syncStatusX = -1;
      drawParam.syncStatusY = drawParam.thumbScaledHeight -
                              syncStatusDrawHelper.getHeight();
    }
  }

  private void drawNinePatch(Canvas canvas, Drawable ninePatch,
                             int width, int height, Paint paint) {
    // Correctly align the nine patch's bounds.
    ninePatch.getPadding(scratchRect);
    // Bounds grow by the drawable's padding so its content area matches the thumbnail rectangle.
    // Alpha and color filter are copied from the paint because a Drawable is not drawn with one.
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    ninePatch.setAlpha(paint.getAlpha());
    ninePatch.setColorFilter(paint.getColorFilter());
    ninePatch.setBounds(
            -scratchRect.left, -scratchRect.top,
            width + scratchRect.right, height + scratchRect.bottom);
    ninePatch.draw(canvas);
    canvas.restore();
  }

  /**
   * The velocity is in covers per second. Its magnitude is clamped to [0.1, 15] with the sign
   * kept. A zero velocity stays zero because signum(0) is 0.
   */
  private void flingCarousel(float velocityX) {
    // Clamp the velocity.
    velocityX = Math.signum(velocityX) * DotsMathUtil.clamp(Math.abs(velocityX),
            MIN_ABS_FLING_VELOCITY, MAX_ABS_FLING_VELOCITY);

    // See how far we can fling the carousel.
    final float carouselScale = getCarouselScale();
    final int start = (int) (carouselScale * carouselIndex);
    final int vx = (int) (velocityX * carouselScale);
    final int xmin = (int) (carouselScale * (-maxCarouselIndex() * 2f));
    final int xmax = -xmin;

    // 2.0 exceeds the largest possible distance to an integer (0.5), so the first trial always
    // becomes the candidate.
    float closestDistance = 2.0f;
    int closestVx = 0;
    // Tries 11 velocities from 85% to 115% in 3% steps. It keeps the one whose natural stopping
    // point lies nearest a whole cover, so the final snap below barely changes the motion.
    for (int i = -15; i <= 15; i += 3) {
      final int newVx = (vx * (100 + i)) / 100;
      scroller.forceFinished(true);
      scroller.fling(start, 0, newVx, 0, xmin, xmax, 0, 1);
      final float stoppingPoint = scroller.getFinalX() / getCarouselScale();
      final float distanceFromClosestInteger = Math.abs(Math.round(stoppingPoint) - stoppingPoint);
      if (distanceFromClosestInteger < closestDistance) {
        closestDistance = distanceFromClosestInteger;
        closestVx = newVx;
      }
    }
    // Scroller positions are pixels equal to carouselScale times the index. Rounding the final x
    // to a multiple of the scale makes the fling end on a cover.
    scroller.forceFinished(true);
    scroller.fling(start, 0, closestVx, 0, xmin, xmax, 0, 1);

    // Set the final position to be divisible by the carousel scale.
    scroller.setFinalX((int) (getCarouselScale() * Math.round(scroller.getFinalX() / getCarouselScale())));
    invalidate();
  }

  /**
   * Gets an instance of AppDrawState associated with the given appId.
   */
  private AppDrawState getAppDrawState(String appId) {
    AppDrawState appState;
    if (appDrawStates.containsKey(appId)) {
      appState = appDrawStates.get(appId);
    } else {
      appState = new AppDrawState();
      appDrawStates.put(appId, appState);
    }
    return appState;
  }

  private float getCarouselAreaHeight() {
    return getHeight() - getScrollBarAreaHeight() - bottomMargin;
  }

  private float getCarouselDisplacement(float displacementX, float displacementY) {
    // The y-displacement is ignored.
    return displacementX / getCarouselScale();
  }

  private float getCarouselScale() {
    // Pixels per cover, used to convert between touch or scroller pixels and index units. For
    // example, a portrait reference width of 384 gives 134.4.
    if (isLandscape()) return referenceWidth * 0.7f;
    else return referenceWidth * 0.35f;
  }

  /**
   * Returns the carousel index clamped to the range of cover indices.
   */
  private float getClampedCarouselIndex() {
    return DotsMathUtil.clamp(carouselIndex, 0f, appEntries.size() - 1);
  }

  /**
   * Returns the draw parameters for a cover underneath a set of view
   * coordinates.
   *
   * @param viewX the x view coordinate
   * @param viewY the y view coordinate
   * @param viewCoords a temporary array used to store the transformed coordinate values
   * @return the draw parameter describing the cover at the given coordinates,
   *         null if the coordinates do not correspond to any cover.
   */
  private DrawParam getCoverUnderViewCoordinates(
          float viewX, float viewY, float[] viewCoords) {
    Matrix invertedMatrix = scratchMatrix;

    // Check the covers from the topmost down; the first one containing the
    // transformed point is returned.
    for (int i = drawParams.size() - 1; i >= 0; i--) {
      final DrawParam drawParam = drawParams.get(i);
      final int coverIndex = drawParam.index;
      if (!isValidCoverIndex(drawParam.index)) continue;

      viewCoords[0] = viewX;
      viewCoords[1] = viewY;

      drawParams.get(i).transformation.invert(invertedMatrix);

      invertedMatrix.mapPoints(viewCoords);

      viewCoords[0] -= drawParam.thumbX;
      viewCoords[1] -= drawParam.thumbY;

      if (DotsMathUtil.inRange(viewCoords[0], 0, drawParam.thumbScaledWidth) &&
          DotsMathUtil.inRange(viewCoords[1], 0, drawParam.thumbScaledHeight))
        return drawParam;
    }

    return null;
  }

  /**
   * Returns the index of the cover nearest to the carousel index, clamped to
   * the valid cover indices.
   */
  private int getNearestCover() {
    return DotsMathUtil.clamp(Math.round(carouselIndex), 0, appEntries.size() - 1);
  }

  private float getScrollBarAreaHeight() {
    return scrollBarAreaHeight;
  }

  private float getTextAreaHeight() {
    return issueTextPaddingTop + issueTextSize + issueTextPaddingBottom;
  }

  // Sets up the delayed tap state transitions and the click handling.
  private void initTouchHandlers() {
    tapDelayedRunnable = new DelayedRunnable(new Handler(), new Runnable() {
      @Override public void run() {
        // Tap progression: PREPRESSED becomes PRESSED after the tap timeout, and PRESSED becomes
        // LONG_PRESSED after the long press timeout. CLICKED keeps the pressed highlight for the
        // pressed-state duration, then returns to DEFAULT.
        if (tapState == TAP_PREPRESSED) {
          setTapState(TAP_PRESSED);
        } else if (tapState == TAP_PRESSED) {
          setTapState(TAP_LONG_PRESSED);
          if (isValidCoverIndex(touchStartCover)) {
            longPressEntry = appEntries.get(touchStartCover);
            performLongClick();
          }
        } else if (tapState == TAP_CLICKED) {
          setTapState(TAP_DEFAULT);
        }
      }
    });
    setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        if (isValidCoverIndex(touchStartCover)) {
          final MagazinesHomeAppList.Entry entry = appEntries.get(touchStartCover);
          if (touchStartCover == Math.round(carouselIndex)) {
            if (!touchOnSyncStatus)
              MagazinesHomeActivity.onEntryClick(getContext(), entry);
            else
              MagazinesHomeActivity.onEntrySyncStatusClick(getContext(), entry);
          } else if (entry.getLatestProgressPermille() == 1000) {
            // A fully synced off-center cover opens directly. Its ID is stored so the next
            // update() centers the carousel on it.
            scrollToAppId = entry.id;
            MagazinesHomeActivity.onEntryClick(getContext(), entry);
          } else {
            scrollCarousel(touchStartCover);
          }
        }
      }
    });
  }

  private boolean isValidCoverIndex(int index) {
    return index >= 0 && index < appEntries.size();
  }

  /**
   * Returns the max carousel index, half a cover past the last cover.
   */
  private float maxCarouselIndex() {
    // The index may overscroll half a cover past either end. With no entries the range is [-0.5,
    // 0.5].
    return 0.5f + Math.max(appEntries.size() - 1, 0);
  }

  /**
   * Returns the minimum carousel index, half a cover before the first cover.
   */
  private float minCarouselIndex() {
    return -0.5f;
  }

  /**
   * Moves the carousel index by a relative delta.
   */
  private void moveCarouselIndex(float delta) {
    // Every index change re-evaluates which thumbnails are held, then redraws.
    carouselIndex = DotsMathUtil.clamp(delta + carouselIndex, minCarouselIndex(), maxCarouselIndex());
    acquireBitmaps();
    invalidate();
  }

  private boolean moveCarouselToApp(String appId, float appOffset) {
    // Linear search through the app IDs.
    if (appId == null) return false;

    for (int i = 0; i < appEntries.size(); i++) {
      if (Objects.equal(appEntries.get(i).id, appId)) {
        moveCarouselIndex(appOffset + i - carouselIndex);
        return true;
      }
    }

    return false;
  }

  /**
   * Scrolls the carousel to the given cover index.
   */
  private void scrollCarousel(float index) {
    final float carouselScale = getCarouselScale();
    final int start = (int) (carouselScale * carouselIndex);
    final int end = (int) (index * carouselScale);
    scroller.forceFinished(true);
    // Scroller's default duration is 250 ms. extendDuration sets the total to the elapsed time
    // plus 500, so this scroll lasts about 500 ms.
    scroller.startScroll(start, 0, end - start, 0);
    scroller.extendDuration(500);
    invalidate();
  }

  private void setTapState(int state) {
    // Repeating the current state does nothing, so a pending transition is not restarted. Any
    // state without a timed follow-up cancels the pending transition and clears the sync status
    // press.
    if (tapState != state) {
      tapState = state;
      invalidate();
      if (tapState == TAP_PREPRESSED)
        tapDelayedRunnable.postDelayed(
                ViewConfiguration.getTapTimeout(), 3);
      else if (tapState == TAP_PRESSED)
        tapDelayedRunnable.postDelayed(
                ViewConfiguration.getLongPressTimeout(), 3);
      else if (tapState == TAP_CLICKED)
        tapDelayedRunnable.postDelayed(
                ViewConfiguration.getPressedStateDuration(), 3);
      else {
        tapDelayedRunnable.cancel();
        setTouchOnSyncStatus(false);
      }
    }
  }

  private void setTouchOnSyncStatus(boolean newValue) {
    if (touchOnSyncStatus != newValue) {
      touchOnSyncStatus = newValue;
      invalidate();
    }
  }

  /**
   * Updates the values in appThumbs and appSmallThumbs with the thumbnails for
   * the current entries.
   */
  private void updateCachedBitmaps() {
    appThumbs = MagazinesHomeAppList.getAppThumbs(appThumbs, appEntries, thumbTransform, AttachmentViewCacheManager.CacheName.MAGAZINES_HOME_THUMBS);
    appSmallThumbs = MagazinesHomeAppList.getAppThumbs(appSmallThumbs, appEntries, smallThumbTransform, AttachmentViewCacheManager.CacheName.MAGAZINES_HOME_THUMBS);

    // Notify the thumbnails that this view is interested in them.
    for (CachedBitmapHolder bitmapHolder : Iterables.concat(appThumbs, appSmallThumbs)) {
      bitmapHolder.addView(this);
    }
    acquireBitmaps();
  }

  //////
  // Super functions
  //

  @Override public void computeScroll() {
    final boolean isStillScrolling = scroller.computeScrollOffset();
    if (lastFrameScrolled || isStillScrolling) {
      // On the first frame of a scroll, lastScrollX still belongs to the previous scroll, so the
      // delta is measured from the start x. The branch also runs one frame after the scroller
      // finishes, so the last increment is applied.
      final int dx = lastFrameScrolled ? (scroller.getCurrX() - lastScrollX) : (scroller.getCurrX() - scroller.getStartX());
      final float oldIndex = carouselIndex;
      if (Math.abs(dx) > (0.02f * getCarouselScale())) {
        scrollBar.ping();
      }
      moveCarouselIndex(dx / getCarouselScale());
      if (dx != 0) {
        final float dIndex = carouselIndex - oldIndex;
        // If clamping in moveCarouselIndex absorbed over 90% of the movement, the carousel has hit
        // an end, so the scroll stops. For example, at 100 px per cover, dx = 10 should move 0.1;
        // any move below 0.01 stops it.
        if ((dIndex / dx) < (0.1f / getCarouselScale())) {
          scroller.forceFinished(true);
        }
      }
      lastScrollX = scroller.getCurrX();
    }

    // When the scroller stops, snap the carousel index to the nearest cover,
    // scrolling there unless it's already within an epsilon of it.
    final boolean oldLastFrameScrolled = lastFrameScrolled;
    lastFrameScrolled = isStillScrolling;

    if (oldLastFrameScrolled && !isStillScrolling) {
      final int snapIndex0 = getNearestCover();

      // A snap scroll itself ends here again within the epsilon, where the index is set exactly,
      // so snapping converges on a whole cover.
      if (Math.abs(snapIndex0 - carouselIndex) > 0.01f) {
        scrollCarousel(snapIndex0);
      } else {
        moveCarouselIndex(snapIndex0 - carouselIndex);
      }
    }
  }

  @Override
  public ContextMenu.ContextMenuInfo getContextMenuInfo() {
    return new MagazinesHomeActivity.MagazinesContextMenuInfo(longPressEntry);
  }

  public boolean isLandscape() {
    return getWidth() > getHeight();
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    acquireBitmaps();
  }

  @Override protected void onDraw(Canvas canvas) {
    isHardwareAccelerated = AnimationUtil.isHardwareAccelerated(canvas);

    computeDrawParams();

    float cover = getClampedCarouselIndex();

    if (appEntries.size() >= 2) {
      float ratio = cover / (appEntries.size() - 1);
    }

    // In landscape, the Google Play bitmap slides in from the right when the
    // index is past n-2.
    if (googlePlayBackground != null && isLandscape() &&
        cover > appEntries.size() - 2) {
      WidgetUtil.clearPaint(paint);

      final float wcenter = getWidth() * 0.5f + leftMargin;
      final float wSkewRight = getWidth() * 1.0f;
      final float wSkewLeft = getWidth() * 0.333f;
      final float s = wSkewLeft / googlePlayBackground.getWidth();
      final float hAnchor = getCarouselAreaHeight();
      final float hScaledBitmap = s * googlePlayBackground.getHeight();
      final float hCenter = (hAnchor - hScaledBitmap) * 0.5f;
      // t runs from 0 to 1 as the clamped index goes from n - 2 to n - 1. The bitmap slides from
      // the right edge (t = 0) to the view center plus leftMargin (t = 1). It is scaled to a third
      // of the view width and vertically centered in the carousel area.
      final float t = cover - (appEntries.size() - 2);

      canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.translate(wcenter * t + wSkewRight * (1 - t), hCenter);
      canvas.scale(s, s);
      canvas.drawBitmap(googlePlayBackground, 0, 0, paint);
      canvas.restore();
    }

    // Draw the issues.
    for (int i = 0; i < drawParams.size(); i++) {
      final DrawParam drawParam = drawParams.get(i);
      final int coverIndex = drawParam.index;

      // Skip drawing if out of bounds.
      if (coverIndex < 0 || coverIndex >= appEntries.size()) continue;

      // Distance of this cover from the carousel index.
      final float k = coverIndex - carouselIndex;

      MagazinesHomeAppList.Entry entry = appEntries.get(coverIndex);
      AppDrawState appDrawState = getAppDrawState(entry.id);

      int save = canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.concat(drawParam.transformation);

      // Draw the text below the image if the text alpha isn't zero.
      if (drawParam.textAlpha > 0) {
        // Pick the Y-coordinate that is at the bottom of the reference image and under it some.
        final float ytxt = referenceHeight + issueTextPaddingTop;
        final int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(0, ytxt);

        WidgetUtil.clearPaint(paint);
        paint.setFlags(
                Paint.ANTI_ALIAS_FLAG |
                Paint.SUBPIXEL_TEXT_FLAG |
                Paint.DEV_KERN_TEXT_FLAG);
        paint.setARGB(drawParam.textAlpha, 255, 255, 255);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(issueTextSize);

        // Write out the text. The Y-coordinates are in terms of the thumbnail
        // so coordinate (0, referenceHeight) lies at the thumbnail's bottom-left
        // corner
        canvas.drawText(entry.name, 0, issueTextSize, paint);

        // The archived or new label is written to the right of the issue's name.
        if (entry.archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED) {
          paint.setColor(ColorHelper.applyAlpha(archivedTextColor, drawParam.textAlpha));
          // The name was measured with the same bold typeface and size, so the label starts just
          // after it.
          canvas.drawText(
                  archivedText,
                  0 + paint.measureText(entry.name) + issueTextPaddingRight,
                  issueTextSize,
                  paint);
        } else if (entry.isNew()) {
          paint.setColor(ColorHelper.applyAlpha(newTextColor, drawParam.textAlpha));
          canvas.drawText(
                  newText,
                  0 + paint.measureText(entry.name) + issueTextPaddingRight,
                  issueTextSize,
                  paint);
        }
        canvas.restoreToCount(saveCount);
      }

      canvas.translate(drawParam.thumbX, drawParam.thumbY);

      // Draw the thumbnail, with the fade in effect.
      WidgetUtil.clearPaint(paint);
      if (isHardwareAccelerated) {
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
      }

      paint.setColorFilter(drawParam.colorFilter);

      if (drawParam.thumb != null) {
        // Initialize the parameters for the wireframe fader and the thumbnail
        // fader. Once a wire frame was drawn, thumbFadeValue is equal to
        //
        //   drawParam.thumbAlpha - wireFrameFadeValue
        //
        int thumbFadeValue = drawParam.thumbAlpha;
        int wireFrameFadeValue = 0;

        if (appDrawState.everDrewWireFrame) {

          // Calculate the frame fader and the rest of the parameters.
          wireFrameFadeValue = (int) DotsMathUtil.clamp(appDrawState.timeSinceLastWireFrameMillis(), 0, THUMB_FADE_IN_TIME);

          // Keeps redrawing until 500 ms have passed since the last wire frame.
          if (wireFrameFadeValue < THUMB_FADE_IN_TIME) {
            // The thumbnail is still fading in, so keep redrawing.
            postInvalidate();
          }

          // The thumbnail crossfades with the wire frame. For example, 200 ms after the wire frame
          // with thumbAlpha 255, the thumbnail is 102 and the frame 153. A thumbnail available
          // before any wire frame was drawn appears at full alpha at once.
          thumbFadeValue = drawParam.thumbAlpha * wireFrameFadeValue / THUMB_FADE_IN_TIME;
          wireFrameFadeValue = drawParam.thumbAlpha - thumbFadeValue;
        }


        // Fade in the thumbnail.
        if (thumbFadeValue > 0) {
          paint.setAlpha(thumbFadeValue);
          canvas.save(Canvas.MATRIX_SAVE_FLAG);
          canvas.scale(drawParam.thumbScale, drawParam.thumbScale);
          canvas.drawBitmap(drawParam.thumb, 0, 0, paint);
          canvas.restore();
        }

        // Fade out the frame rezzing.
        if (wireFrameFadeValue > 0 && isHardwareAccelerated) {
          // The outgoing wire frame is drawn over the thumbnail only with hardware acceleration.
          // Otherwise the thumbnail fades in alone.
          paint.setAlpha(wireFrameFadeValue);
          drawNinePatch(canvas, frameRezzingNinePatch,
                        (int) drawParam.thumbScaledWidth,
                        (int) drawParam.thumbScaledHeight, paint);
        }
      } else {
        // No thumbnail yet: draw the wire frame and remember when.
        appDrawState.didDrawWireFrame();
        paint.setAlpha(drawParam.thumbAlpha);
        drawNinePatch(canvas, frameRezzingNinePatch,
                      (int) drawParam.thumbScaledWidth,
                      (int) drawParam.thumbScaledHeight, paint);
      }

      // Draw the sync status icon if the thumbnail isn't completely translucent.
      if (drawParam.thumbAlpha > 0) {
        syncStatusDrawHelper.setWidth(drawParam.syncStatusWidth);
        syncStatusDrawHelper.setArchiveMode(entry.archiveMode);
        syncStatusDrawHelper.setSyncProgressPermille(entry.getLatestProgressPermille());
        syncStatusDrawHelper.setPressed(
                touchStartCover == coverIndex && touchOnSyncStatus);

        final int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(drawParam.syncStatusX, drawParam.syncStatusY);
        paint.setAlpha(drawParam.thumbAlpha);
        syncStatusDrawHelper.draw(canvas, paint);


        canvas.restoreToCount(saveCount);
      }

      // Draw the pressed state if appropriate.
      if ((tapState == TAP_PRESSED || tapState == TAP_CLICKED) &&
          touchStartCover == coverIndex && !touchOnSyncStatus) {
        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setColor(pressedColor);
        canvas.drawRect(0, 0,
                        drawParam.thumbScaledWidth, drawParam.thumbScaledHeight,
                        paint);
      }

      canvas.restoreToCount(save);
    }

    scrollBar.draw(canvas);
  }

  // Computes the margins and the reference cover size for the current
  // orientation.
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Calculate margins.
    if (isLandscape()) {
      // Landscape fits the cover to the available height, width = height / 1.3. Portrait uses 80%
      // of the width, e.g. 480 px gives 384 by 499.2. A square view counts as portrait.
      leftMargin = margin;
      topMargin = margin;
      bottomMargin = 0;
      referenceHeight = getHeight() - getScrollBarAreaHeight() - topMargin -
                        bottomMargin -
                        getTextAreaHeight();
      referenceWidth = referenceHeight / REFERENCE_HEIGHT_WIDTH_RATIO;
    } else {
      // Portrait screens do not have a top margin.
      leftMargin = margin;
      topMargin = 0;
      bottomMargin = margin;
      // The reference width is a fraction of the view's width.
      referenceWidth = getWidth() * REFERENCE_IMG_SCALE;
      referenceHeight = referenceWidth * REFERENCE_HEIGHT_WIDTH_RATIO;
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                         MeasureSpec.getSize(heightMeasureSpec));
  }

  // Handles taps, long presses, drags and flings on the carousel.
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The hit test uses the draw parameters from the last onDraw.
    final DrawParam drawParam = getCoverUnderViewCoordinates(event.getX(), event.getY(), transformedTouchCoords);
    final int tcover = drawParam == null ? -1 : drawParam.index;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touchStartTime = SystemClock.uptimeMillis();
        touchStartCover = tcover;
        touchStartX = event.getX();
        touchStartY = event.getY();
        if (drawParam != null) {
          syncStatusDrawHelper.setWidth(drawParam.syncStatusWidth);
          setTouchOnSyncStatus(syncStatusDrawHelper.overIcon(
                  transformedTouchCoords[0] - drawParam.syncStatusX,
                  transformedTouchCoords[1] - drawParam.syncStatusY));
        } else {
          setTouchOnSyncStatus(false);
        }

        // UP, CANCEL and MOVE use this tracker, so they rely on an earlier ACTION_DOWN.
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        if (!isValidCoverIndex(touchStartCover)) {
          setTapState(TAP_ABORT);
        } else if (!scroller.isFinished()) {
          // A touch that stops a moving carousel only stops it. It never becomes a click.
          scroller.forceFinished(true);
          setTapState(TAP_ABORT);
        } else {
          setTapState(TAP_PREPRESSED);
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        scrollBar.setLock(false);

        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(1000);

        float v = getCarouselDisplacement(velocityTracker.getXVelocity(),
                                          velocityTracker.getYVelocity());
        boolean preventLongClick = false;

        // v is in covers per second. Multiplying by the scale compares pixels per second against
        // the system minimum fling velocity.
        if (tapState == TAP_LONG_PRESSED) {
          // After a long press, snap back to the nearest cover.
          scrollCarousel(getNearestCover());
        } else if (Math.abs(v * getCarouselScale()) >
                   viewConfig.getScaledMinimumFlingVelocity()) {
          // Dragging left raises the index, so the fling runs opposite to the finger's velocity.
          flingCarousel(-v);
        } else if (event.getAction() == MotionEvent.ACTION_UP &&
                   (tapState == TAP_PRESSED || tapState == TAP_PREPRESSED)) {
          // CLICKED keeps the pressed highlight briefly after the click.
          preventLongClick = true;
          performClick();
        } else {
          scrollCarousel(getNearestCover());
        }

        setTapState(preventLongClick ? TAP_CLICKED : TAP_DEFAULT);
        velocityTracker.recycle();
        velocityTracker = null;
        touchStartTime = 0;
        break;

      case MotionEvent.ACTION_MOVE:
        velocityTracker.addMovement(event);
        scroller.forceFinished(true);
        moveCarouselIndex(getCarouselDisplacement(
                touchLastX - event.getX(),
                touchLastY - event.getY()));

        // Once movement passes the touch slop, the scroll bar is held fully opaque until the
        // finger lifts.
        if ((float) Math.hypot(touchStartX - event.getX(),
                               touchStartY - event.getY()) > viewConfig.getScaledTouchSlop()) {
          scrollBar.setLock(true);
          setTapState(TAP_ABORT);
        }
        if (tcover != touchStartCover) {
          setTapState(TAP_ABORT);
        }

        break;
    }

    touchLastX = event.getX();
    touchLastY = event.getY();
    return true;
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // May be called before the constructor has created the thumbnail lists and the acquirer, so
    // acquisition waits until construction finishes.
    if (isConstructed) acquireBitmaps();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (visibility == View.VISIBLE) scrollBar.ping();
    acquireBitmaps();
  }

  @Override
  public void restoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null &&
        savedInstanceState.containsKey(CAROUSEL_INDEX_KEY)) {
      // Takes effect on the next update(), not immediately.
      restoredCarouselIndex = savedInstanceState.getFloat(CAROUSEL_INDEX_KEY);
    }
  }

  @Override
  public void saveInstanceState(Bundle outState) {
    // Only the nearest whole cover is saved, so the restored position is always on a cover.
    outState.putFloat(CAROUSEL_INDEX_KEY, getNearestCover());
  }

  public void scrollToAppIdOnLoad(String appId) {
    // If the app is not in the list yet, the ID is kept for the next update().
    if (!moveCarouselToApp(appId, 0.0f)) scrollToAppId = appId;
  }

  public void scrollToFront() {
    scrollCarousel(0.0f);
  }

  public void setAppList(MagazinesHomeAppList appList) {
    // Only one list may be set. A second call throws IllegalStateException.
    Preconditions.checkState(this.appList == null);
    this.appList = appList;
    appList.addListener(new MagazinesHomeAppList.AppListListener() {
      @Override
      public void onChange() {
        update();
      }
    });

    update();
  }

  public void update() {
    // With no list set yet this does nothing. Any pending scroll target or restored index waits
    // for the first call after setAppList.
    if (appList == null) return;

    // Attempt to persist the carousel's position by remembering the nearest
    // entry and the offset from it.
    String oldLastClickedAppId = null;
    float lastShownAppOffset = 0;

    // Remember the nearest app and the offset if the app list isn't empty.
    if (appEntries.size() > 0) {
      final int oldLastClickedAppIndex = getNearestCover();
      lastShownAppOffset = carouselIndex - oldLastClickedAppIndex;
      oldLastClickedAppId = appEntries.get(oldLastClickedAppIndex).id;
    }

    // Grab the revised app list.
    appEntries = appList.getEntriesSortedByLastUserVisitedTime();

    // Update the bitmaps.
    updateCachedBitmaps();

    //  1. If there's a scrollToAppId, scroll to that app.
    //  2. If there's a restored carousel index, then scroll to that index.
    //  3. Scroll to the last known app with its offset.
    //  4. Otherwise, if the index is past the end, snap to the nearest cover.

    if (moveCarouselToApp(scrollToAppId, 0.0f)) {
      scrollToAppId = null;
    } else if (restoredCarouselIndex >= 0 &&
               restoredCarouselIndex < appEntries.size()) {
      // A restored index is used only if it names an existing cover, then the -1 sentinel marks it
      // used.
      moveCarouselIndex(restoredCarouselIndex - carouselIndex);
      restoredCarouselIndex = -1;
    } else if (!moveCarouselToApp(oldLastClickedAppId, lastShownAppOffset) &&
               carouselIndex > maxCarouselIndex()) {
      // Reached when the previously nearest app is gone and the index lies past the end, e.g.
      // after entries were removed.
      moveCarouselIndex(getNearestCover() - carouselIndex);
    }
  }

  private class ScrollBar {
    private final int fadeDuration;
    private final int delayBeforeFade;
    private final int bgColor;
    private final int fgColor;

    private long pingTime = 0;
    private boolean lock = false;

    public ScrollBar(Context context) {
      final Resources res = context.getResources();
      fadeDuration = ViewConfiguration.getScrollBarFadeDuration();
      delayBeforeFade = 1500;
      bgColor = 0xFF333333;
      fgColor = res.getColor(R.color.magazines_home_new_color);
    }

    private int getAlpha() {
      // Alpha stays at 255 for 1500 ms after a ping, then falls linearly to 0 over the system fade
      // duration. Earlier values exceed 255 and are clamped.
      return lock ? 255 :
             ((int) DotsMathUtil.clamp(255 - 255 *
                                       (SystemClock.uptimeMillis() - pingTime - delayBeforeFade) / fadeDuration, 0, 255));
    }

    public void draw(Canvas canvas) {
      final int a = getAlpha();
      // The bar appears only with more than three entries.
      if (appEntries.size() > 3 && a > 0) {
        WidgetUtil.clearPaint(paint);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(2.5f);

        paint.setColor(ColorHelper.applyAlpha(bgColor, a));
        final float ypos = getHeight() - getScrollBarAreaHeight() * 0.5f - bottomMargin;
        final float totalWidth = getWidth() - 2 * leftMargin;
        canvas.drawLine(leftMargin, ypos, leftMargin + totalWidth, ypos, paint);

        paint.setColor(ColorHelper.applyAlpha(fgColor, a));
        final float cover = getClampedCarouselIndex();
        // The thumb spans three cover widths out of n = size + 2. For 10 entries, cover 0 spans 0
        // to 0.25 of the track and cover 9 spans 0.75 to 1.
        final float n = 3 + (appEntries.size() - 1);
        final float left = cover / n;
        final float right = (cover + 3) / n;
        canvas.drawLine(leftMargin + left * totalWidth, ypos,
                        leftMargin + right * totalWidth, ypos, paint);
        // Redraws each frame while the bar is visible, so the fade animates.
        postInvalidate();
      }
    }

    public void ping() {
      pingTime = SystemClock.uptimeMillis();
      invalidate();
    }

    public void setLock(boolean newValue) {
      if (lock != newValue) {
        lock = newValue;
        ping();
      }
    }
  }
}
