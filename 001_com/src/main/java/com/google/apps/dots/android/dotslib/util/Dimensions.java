package com.google.apps.dots.android.dotslib.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared;

/**
 * Immutable width/height pair of integers
 */
public class Dimensions {

  public final int width;
  public final int height;

  /**
   * Supports differing arg types for convenience when calling code.
   */
  public Dimensions(float width, float height) {
    // Casts truncate toward zero: 2.9f becomes 2, and -0.5f becomes 0, which passes the checks.
    this((int) width, (int) height);
  }

  /**
   * Supports differing arg types for convenience when calling code.
   */
  public Dimensions(float width, int height) {
    this((int) width, height);
  }

  /**
   * Supports differing arg types for convenience when calling code
   */
  public Dimensions(int width, float height) {
    this(width, (int) height);
  }

  public Dimensions(int width, int height) {
    // Negative sizes throw IllegalArgumentException; tryParse returns null instead.
    Preconditions.checkArgument(width >= 0, "width cannot be negative");
    Preconditions.checkArgument(height >= 0, "height cannot be negative");
    this.width = width;
    this.height = height;
  }

  /**
   * No checks needed, since target already passed them.
   */
  public Dimensions(Dimensions target) {
    this.width = target.width;
    this.height = target.height;
  }

  public static Dimensions fromBitmap(Bitmap bitmap) {
    return bitmap == null ? null : new Dimensions(bitmap.getWidth(), bitmap.getHeight());
  }

  public static Dimensions fromBitmapDrawable(ImageView imageView) {
    // Null view, drawable or bitmap gives null; a drawable that is not a BitmapDrawable throws
    // ClassCastException.
    BitmapDrawable bitmapDrawable = imageView == null ? null : (BitmapDrawable) imageView.getDrawable();
    Bitmap bitmap = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
    return fromBitmap(bitmap);
  }

  public static Dimensions fromImage(DotsShared.Item.Value.Image image) {
    return new Dimensions(image.getWidth(), image.getHeight());
  }

  public static Dimensions fromRect(Rect rect) {
    return new Dimensions(rect.width(), rect.height());
  }

  public static Dimensions fromRect(RectF rectf) {
    return new Dimensions(rectf.width(), rectf.height());
  }

  public static Dimensions fromView(View view) {
    return new Dimensions(view.getWidth(), view.getHeight());
  }

  public static Dimensions fromViewMeasured(View view) {
    return new Dimensions(view.getMeasuredWidth(), view.getMeasuredHeight());
  }

  public static boolean isNullOrEmpty(Dimensions dim) {
    return dim == null || dim.isEmpty();
  }

  public static Dimensions tryParse(int width, int height) {
    return width < 0 || height < 0 ? null :
        new Dimensions(width, height);
  }

  public int area() {
      return width * height;
  }

  public boolean contains(Dimensions dim) {
    return width >= dim.width && height >= dim.height;
  }

  public Dimensions divide(int n) {
    // Integer division truncates: 5x3 divided by 2 gives 2x1. n of zero throws
    // ArithmeticException.
    return new Dimensions(width / n, height / n);
  }

  @Override
  public boolean equals(Object object) {
      return ((object instanceof Dimensions) &&
          ((Dimensions)object).width == width &&
          ((Dimensions)object).height == height);
  }

  /**
   * Returns width/height as a float unless width is zero, in which case returns
   * zero or if the height is zero the returns maximum float value.
   */
  public float getAspectRatio() {
    // 0x0 therefore reports 0, not Float.MAX_VALUE.
    if (width == 0) {
      return 0;
    }
    if (height == 0) {
      return Float.MAX_VALUE;
    }
    return width / (float)height;
  }

  @Override
  public int hashCode() {
      // Equal sizes hash alike; distinct sizes may collide, e.g. 1x0 and 0x100000.
      return (width * 100000 + height);
  }

  /**
   * @return true if width AND height = 0.
   */
  public boolean isEmpty() {
    // A 0x10 size is not empty.
    return width == 0 && height == 0;
  }

  /**
   * Produces a new Dimensions object with a width and height perhaps reduced by
   * up to the amounts specified, but never below zero. This is useful for
   * situations wherein one might otherwise use {@link Math#max(int, int)},
   * but which also requires clamping at zero in the case when dimWidth
   * exceeds width. Do not pass negative values.
   */
  public Dimensions safeSubtract(int dimWidth, int dimHeight) {
    return new Dimensions(Math.max(0, width - dimWidth), Math.max(0, height - dimHeight));
  }

  @Override
  public String toString() {
      return String.format("[%sx%s]", width, height);
  }
}
