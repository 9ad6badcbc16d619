/*
 * Draws a sync-status badge in a box whose width the caller sets and whose height comes from the
 * icon size. It paints a dark corner gradient, then, for some archive modes, a stripe with a
 * download label and an optional divider, then an icon chosen by archive mode and progress.
 * Decoded bitmaps and dimensions live in SyncStatusResources, shared across helpers through a
 * static soft reference until the garbage collector clears it. Callers set the width, archive
 * mode, progress and pressed state, then call draw; overIcon hit-tests the icon with extra room
 * around it.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.ArchiveMode;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;

import java.lang.ref.SoftReference;

/**
 * Helper to draw autosync status.
 */
class SyncStatusDrawHelper {
  public SyncStatusDrawHelper(Context context) {
    // Reuses the shared resources while the soft reference still holds them; once cleared, they
    // are decoded again and the cache is pointed at the new set.
    res = RESOURCE_CACHE.get();
    if (res == null) {
      res = new SyncStatusResources(context);
      RESOURCE_CACHE = new SoftReference<SyncStatusResources>(res);
    }
    // The label is looked up for each helper and is not part of the shared cache.
    downloadString = context.getResources().getString(R.string.magazines_home_download);
  }

  /**
   * Starts empty so that the first constructor does the loading; the soft reference lets memory
   * pressure drop the decoded bitmaps.
   */
  private static SoftReference<SyncStatusResources> RESOURCE_CACHE = new SoftReference<SyncStatusResources>(
      null);

  private final String downloadString;
  private SyncStatusResources res;
  private ArchiveMode archiveMode;
  /**
   * Progress in thousandths; at 1000 or more the DOWNLOAD and PINNED modes show their static
   * finished icon instead of an animation frame.
   */
  private int syncProgressPermille;
  private final Rect rect = new Rect();
  private int width;
  private boolean pressed;
  private final Matrix matrix = new Matrix();
  /**
   * These scratch objects are reused on every draw so that drawing does not allocate.
   */
  private final Matrix inverse = new Matrix();
  private final float[] points = new float[4];
  private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

  /**
   * The strip bitmap holds equal frames, each one icon wide, side by side. Example: strip 400 px,
   * icon 40 px gives 10 frames; progress 500 gives frame 500*9/1000 = 4 (integer division), so the
   * offset is 400*4/10 = 160.
   */
  private float bitmapOffsetForProgress(Bitmap bitmap) {
    int numFrames = Math.round((float) bitmap.getWidth() / res.getIconWidth());
    int frame = syncProgressPermille * (numFrames - 1) / 1000;
    return (float) bitmap.getWidth() * frame / numFrames;
  }

  private void drawProgress(Canvas canvas, Paint paint, boolean pinning) {
    Bitmap bitmap = pinning ? res.animationPinning : res.animationCaching;
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    float offset = bitmapOffsetForProgress(bitmap);
    // Shifting left by the offset while using the same source and destination rect puts the chosen
    // frame at the origin, which the caller has already moved to the icon position.
    canvas.translate(-offset, 0);
    rect.set((int) offset, 0, res.getIconWidth() + (int) offset, res.getIconHeight());
    canvas.drawBitmap(bitmap, rect, rect, paint);
    canvas.restore();
  }

  /**
   * Reads the paint's alpha once and applies it to every colour. The caller's paint is left with
   * the colour, flags, typeface, text size and stroke settings made here; only the shader is
   * cleared.
   */
  public void draw(Canvas canvas, Paint paint) {
    if (!isVisible()) {
      return;
    }
    int alpha = paint.getAlpha();
    // background protection gradient, anchored at the bottom right corner
    paint.setShader(res.backgroundProtection);
    int saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
    // The gradient is built from the origin toward negative x and y, so moving the origin to the
    // bottom-right corner anchors it there; the rect covers the right half of the width and the
    // full height.
    canvas.translate(getWidth(), getHeight());
    canvas.drawRect(-getWidth() / 2, -getHeight(), 0, 0, paint);
    canvas.restoreToCount(saveCount);
    // Cleared so that the stripe and the icon are not painted through the gradient.
    paint.setShader(null);
    // The stripe and its label are drawn only for DONT_DOWNLOAD and ARCHIVED.
    if (archiveMode == ArchiveMode.DONT_DOWNLOAD || archiveMode == ArchiveMode.ARCHIVED) {
      paint.setColor(ColorHelper.applyAlpha(res.downloadStripeColor, alpha));
      paint.setStrokeWidth(2);
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      canvas.drawRect(0, getHeight() - res.downloadStripeHeight(), getWidth(), getHeight(), paint);
      float dividerX = getIconX() - res.iconMarginRight - res.dividerStripeMarginRight;
      // Centres the divider vertically within the stripe, which spans the bottom half of the box.
      float dividerY = getHeight() - (res.downloadStripeHeight() + res.dividerStripeHeight) / 2;
      paint.setColor(ColorHelper.applyAlpha(res.dividerStripeColor, alpha));
      paint.setTextSize(res.downloadStringTextSize);
      paint.setFlags(Paint.DEV_KERN_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
      paint.setAntiAlias(true);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.getFontMetrics(fontMetrics);
      paint.setStrokeWidth(0);
      float downloadStringWidth = paint.measureText(downloadString);
      // The divider is kept only if the label is narrower than 80% of the space left of it. For
      // example, with dividerX at 200 the label must be under 160 px; otherwise the label is
      // centred in all the space left of the icon.
      boolean showDivider = (downloadStringWidth < 0.8f * dividerX);
      float downloadStringXRight = showDivider ? dividerX : getIconX();
      float downloadStringX = (downloadStringXRight - downloadStringWidth) / 2;
      // Ascent is negative, so this places the baseline so that the text's ascent-to-descent box
      // is centred in the stripe.
      float downloadStringY = getHeight() - (res.downloadStripeHeight() + fontMetrics.descent + fontMetrics.ascent) / 2;
      canvas.drawText(downloadString, downloadStringX, downloadStringY, paint);
      if (showDivider) {
        paint.setStrokeWidth(1);
        // Goes through drawLine so the 1-pixel stroke is not scaled by the canvas transform.
        drawLine(canvas, dividerX, dividerY, dividerX, dividerY + res.dividerStripeHeight, paint);
      }
    }
    // draw the download symbol
    saveCount = canvas.save(Canvas.MATRIX_SAVE_FLAG);
    // Restores the original alpha, which the setColor calls above replaced.
    paint.setAlpha(alpha);
    paint.setFilterBitmap(true);
    canvas.translate(getIconX(), getIconY());
    // isVisible has already ruled out a null mode, so the switch cannot be reached with null.
    switch (archiveMode) {
      case DONT_DOWNLOAD:
        canvas.drawBitmap(res.downloadStream, 0, 0, paint);
        break;
      case ARCHIVED:
        canvas.drawBitmap(res.downloadStream, 0, 0, paint);
        break;
      case DOWNLOAD:
        if (syncProgressPermille < 1000) {
          drawProgress(canvas, paint, false);
        } else {
          canvas.drawBitmap(res.downloadCached, 0, 0, paint);
        }
        break;
      case PINNED:
        if (syncProgressPermille < 1000) {
          drawProgress(canvas, paint, true);
        } else {
          canvas.drawBitmap(res.downloadPinned, 0, 0, paint);
        }
        break;
    }
    // The pressed overlay covers only the icon area, in the icon's translated coordinates, and
    // takes the restored alpha.
    if (pressed) {
      paint.setColor(ColorHelper.applyAlpha(res.pressedColor, paint.getAlpha()));
      canvas.drawRect(0, 0, res.getIconWidth(), res.getIconHeight(), paint);
    }
    canvas.restoreToCount(saveCount);
  }

  /**
   * Draws untransformed lines.
   */
  public void drawLine(Canvas canvas, float startX, float startY, float stopX, float stopY,
      Paint paint) {
    // Undoes the canvas matrix and maps the endpoints through it by hand. Positions therefore
    // follow the transform, but stroke width is applied in screen pixels.
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    canvas.getMatrix(matrix);
    matrix.invert(inverse);
    canvas.concat(inverse);
    points[0] = startX;
    points[1] = startY;
    points[2] = stopX;
    points[3] = stopY;
    matrix.mapPoints(points);
    canvas.drawLines(points, paint);
    canvas.restore();
  }

  public int getHeight() {
    // Twice the icon height plus four bottom margins, truncated to int. Example: icon 40, margin 5
    // gives 2*(40+10) = 100, and the 50-pixel stripe fills the bottom half.
    return 2 * (int) (res.getIconHeight() + 2 * res.iconMarginBottom);
  }

  public float getIconX() {
    // Left edge of the icon, inset from the right by the margin.
    return getWidth() - res.iconMarginRight - res.getIconWidth();
  }

  public float getIconY() {
    return getHeight() - res.iconMarginBottom - res.getIconHeight();
  }

  public boolean getPressed() {
    return pressed;
  }

  public int getWidth() {
    return width;
  }

  public boolean isVisible() {
    // A null archive mode hides the badge; draw returns early and overIcon returns false.
    return archiveMode != null;
  }

  public boolean overIcon(float x, float y) {
    // The slop equals the icon width and is used on all four sides. Example: a 40-px icon at x=200
    // accepts x from 160 to 280.
    float iconSlop = res.getIconWidth(); // add this many pixels of room around the actual icon
    float iconX = getIconX();
    float iconY = getIconY();
    return isVisible()
        && DotsMathUtil.inRange(x, iconX - iconSlop, iconX + res.getIconWidth() + iconSlop)
        && DotsMathUtil.inRange(y, iconY - iconSlop, iconY + res.getIconHeight() + iconSlop);
  }

  public void setArchiveMode(ArchiveMode archiveMode) {
    this.archiveMode = archiveMode;
  }

  public void setPressed(boolean pressed) {
    this.pressed = pressed;
  }

  public void setSyncProgressPermille(int syncProgressPermille) {
    this.syncProgressPermille = syncProgressPermille;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  /**
   * Decoded once per cache fill and shared by all helpers while the soft reference holds it.
   */
  static class SyncStatusResources {
    private final float iconMarginRight;
    private final float iconMarginBottom;
    private final int downloadStripeColor;
    private final int dividerStripeColor;
    private final float dividerStripeMarginRight;
    private final float dividerStripeHeight;
    private final Bitmap animationCaching;
    private final Bitmap animationPinning;
    private final Bitmap downloadCached;
    private final Bitmap downloadPinned;
    private final Bitmap downloadStream;
    private final int downloadStringTextSize;
    private final Shader backgroundProtection;
    private final int pressedColor;

    SyncStatusResources(Context context) {
      Resources res = context.getResources();
      iconMarginRight = res.getDimension(R.dimen.magazines_home_sync_status_icon_margin_right);
      iconMarginBottom = res.getDimension(R.dimen.magazines_home_sync_status_icon_margin_bottom);
      downloadStripeColor = res.getColor(R.color.magazines_home_sync_status_download_stripe);
      dividerStripeColor = res.getColor(R.color.magazines_home_sync_status_divider_stripe);
      dividerStripeMarginRight = res
          .getDimension(R.dimen.magazines_home_sync_status_divider_stripe_margin_right);
      dividerStripeHeight = res
          .getDimension(R.dimen.magazines_home_sync_status_divider_stripe_height);
      animationCaching = BitmapFactory.decodeResource(res, R.drawable.btn_animation_caching);
      animationPinning = BitmapFactory.decodeResource(res, R.drawable.btn_animation_pinning);
      downloadCached = BitmapFactory.decodeResource(res, R.drawable.btn_download_cached);
      downloadPinned = BitmapFactory.decodeResource(res, R.drawable.btn_download_pinned);
      downloadStream = BitmapFactory.decodeResource(res, R.drawable.btn_download_stream);
      downloadStringTextSize = res.getDimensionPixelSize(R.dimen.magazines_home_sync_status_download_text_size);
      // The gradient runs diagonally for 90% of the stripe height on each axis, from mostly opaque
      // black to transparent; CLAMP keeps the end colours beyond that length.
      int length = (int) (0.9f * downloadStripeHeight());
      backgroundProtection = new LinearGradient(0, 0, -length, -length, 0xdd000000, 0,
          Shader.TileMode.CLAMP);
      pressedColor = res.getColor(R.color.magazines_home_pressed);
    }

    public float downloadStripeHeight() {
      // Icon height plus a bottom margin above and below it; this is half of getHeight before
      // truncation.
      return 2 * iconMarginBottom + getIconHeight();
    }

    public int getIconHeight() {
      // All icon geometry, including animation frame size, is taken from the cached-icon bitmap.
      return downloadCached.getHeight();
    }

    public int getIconWidth() {
      return downloadCached.getWidth();
    }
  }
}
