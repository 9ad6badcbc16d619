/*
 * A bitmap stretched over a region in content coordinates, with a z-depth used for sorting. draw
 * maps the whole bitmap onto the region. getCanvas applies the inverse mapping, so drawing in
 * region coordinates lands in the bitmap. Both methods rebuild the same matrix before use.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.apps.dots.android.dotslib.util.BitmapPool;
import com.google.common.base.Objects;

/**
 * A bitmap that covers a region, ordered by its z-depth.
 */
class Tile implements Comparable<Tile> {
  
  private final Bitmap bitmap;
  private final RectF region;
  private final RectF srcRect;
  private final Matrix matrix = new Matrix();
  
  private float zDepth;
  
  public Tile(RectF region, Bitmap bitmap) {
    // The region is copied, so later changes to the caller's rect do not move the tile. getRegion
    // still exposes this internal copy.
    this.region = new RectF(region);
    this.bitmap = bitmap;
    this.srcRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
  }

  @Override
  public int compareTo(Tile other) {
    // Sorting puts lower z-depths first.
    return Float.compare(zDepth, other.zDepth);
  }
  
  public void draw(Canvas canvas, Paint paint) {
    matrix.setRectToRect(srcRect, region, ScaleToFit.FILL);
    canvas.drawBitmap(bitmap, matrix, paint);
  }
  
  public Bitmap getBitmap() {
    return bitmap;
  }
  
  /**
   * Allows clients that support it a means of drawing directly into the Tile's backing Bitmap.
   */
  public Canvas getCanvas() {
    Canvas bitmapCanvas = new Canvas(bitmap);
    bitmapCanvas.clipRect(srcRect);
    // The inverse of draw's mapping: a 512x512 bitmap over a 1024x1024 region scales drawing by
    // 0.5.
    matrix.setRectToRect(region, srcRect, ScaleToFit.FILL);
    bitmapCanvas.concat(matrix);
    return bitmapCanvas;
  }
  
  public float getDensity() {
    // Bitmap pixels per region unit on the less dense axis. For example, 512x256 over 1024x1024
    // gives min(0.5, 0.25) = 0.25.
    return Math.min(srcRect.width() / region.width(), srcRect.height() / region.height());
  }
  
  public RectF getRegion() {
    return region;
  }
  
  public float getZDepth() {
    return zDepth;
  }
  
  /**
   * Prepares this tile to be destroyed.
   */
  public void release(BitmapPool bitmapPool) {
    // The bitmap is handed back to the pool, but this tile still holds a reference to it.
    bitmapPool.releaseBitmap(bitmap);
  }
  
  public void setRegion(RectF region) {
    this.region.set(region);
  }
  
  public void setZDepth(float zDepth) {
    this.zDepth = zDepth;
  }
  
  @Override
  public String toString() {
    return Objects.toStringHelper(this)
      .add("bitmap", bitmap)
      .add("region", region)
      .add("zDepth", zDepth)
      .add("srcRect", srcRect)
      .toString();
  }
}
