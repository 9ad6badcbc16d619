/*
 * Immutable description of how an attachment bitmap should be resized, scaled or cropped. It is
 * built with Builder or parsed from a comma-separated string, and rendered back to that form by
 * toString. The value -1 marks an unset width, height or scale. toString, and hashCode with it,
 * also depend on supportsWebp, which reads the SDK level and DotsDepend.
 */
package com.google.apps.dots.android.dotslib.store;

import android.os.Build;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.common.base.Splitter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper for a transform string that can be applied to an attachment to scale and crop a bitmap.
 */
public class Transform {

  /**
   * NULL has no size, no scale and every flag false; ORIGINAL differs only in having original set.
   */
  public static final Transform NULL = new Builder().build();
  public static final Transform ORIGINAL = new Builder().original(true).build();

  private static final String WEBP = "webp";
  private static final String ORIGINAL_TEXT = "original";
  private static final String NO_CROP = "nocrop";
  private static final String NO_UPSCALE = "noupscale";
  private static final String SCALE = "scale=";

  private static final String DELIMITER = ",";
  private static final Splitter SPLITTER = Splitter.on(',').trimResults();
  private static final Pattern PATTERN = Pattern.compile("^(\\d+)x(\\d+)$");

  /**
   * Splits on commas and trims each token. For example, "nocrop, 200x100" gives nocrop true, width
   * 200 and height 100. "original", or "webp" when supported, matched ignoring case, returns
   * ORIGINAL. A bad scale value or an oversized dimension such as "99999999999x1" raises
   * NumberFormatException, which is rethrown as DotsStoreException.
   */
  public static Transform parse(String transformString) throws DotsStoreException {
    boolean nocrop = false;
    boolean noupscale = false;
    int width = -1;
    int height = -1;
    float scale = -1;

    try {
      if ((supportsWebp() && WEBP.equalsIgnoreCase(transformString)) ||
          ORIGINAL_TEXT.equalsIgnoreCase(transformString)) {
        return ORIGINAL;
      }

      // Later tokens override earlier ones: "10x10,20x30" ends with width 20 and height 30.
      for (String value : SPLITTER.split(transformString)) {
        if (NO_CROP.equalsIgnoreCase(value)) {
          nocrop = true;
        } else if (NO_UPSCALE.equalsIgnoreCase(value)) {
          noupscale = true;
        } else if (value.startsWith(SCALE)) {
          scale = Float.parseFloat(value.substring(SCALE.length()));
        } else {
          // Process [0-9]+x[0-9]+
          Matcher m = PATTERN.matcher(value);
          if (m.matches()) {
            width = Integer.parseInt(m.group(1));
            height = Integer.parseInt(m.group(2));
          }
        }
      }
    } catch (NumberFormatException nfe) {
      throw new DotsStoreException("Exception parsing transform: " + transformString, nfe);
    }

    // A parsed transform never sets noDownQuality, original, performance or purgeable.
    return new Transform(width, height, nocrop, noupscale, false, scale, false, false, false);
  }

  public static boolean supportsWebp() {
    // True only on API level 14 or higher when isMagazines returns false.
    return Build.VERSION.SDK_INT >= 14 && !DotsDepend.isMagazines();
  }

  private final boolean noCrop;
  private final boolean noUpscale;
  private final boolean noDownQuality;
  private final boolean purgeable;
  private final boolean original;
  private final boolean performance;
  private final int width;
  private final int height;
  private final float scale;

  private Transform(int width, int height, boolean noCrop, boolean noUpscale, boolean noDownQuality,
                    float scale, boolean original, boolean performance, boolean purgeable) {
    this.noCrop = noCrop;
    this.noUpscale = noUpscale;
    this.noDownQuality = noDownQuality;
    this.width = width;
    this.height = height;
    this.scale = scale;
    this.original = original;
    this.performance = performance;
    this.purgeable = purgeable;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares width, height and scale together with the noCrop, noUpscale, original, performance
    // and purgeable flags.
    if (obj instanceof Transform) {
      Transform other = (Transform) obj;
      return width == other.width && height == other.height && noCrop == other.noCrop
          && noUpscale == other.noUpscale && scale == other.scale && original == other.original
          && performance == other.performance && purgeable == other.purgeable;
    } else {
      return false;
    }
  }

  public int getHeight() {
    return height;
  }

  public float getScale() {
    return scale;
  }

  public int getWidth() {
    return width;
  }

  public boolean getPerformance() {
    return performance;
  }

  public boolean getPurgeable() {
    return purgeable;
  }

  @Override
  public int hashCode() {
    // Hashes the rendered string, so equal fields give equal strings under the same supportsWebp
    // result.
    return toString().hashCode();
  }

  public boolean isNoCrop() {
    return noCrop;
  }

  public boolean isNoDownQuality() {
    return noDownQuality;
  }

  public boolean isNoUpscale() {
    return noUpscale;
  }

  public boolean isNullTransform() {
    // True when neither both dimensions nor a scale is set; width 200 with height -1 still counts
    // as null.
    return !isResizeTransform() && !isScaleTransform();
  }

  public boolean isResizeTransform() {
    return width != -1 && height != -1;
  }

  public boolean isScaleTransform() {
    return scale != -1;
  }

  /**
   * An original transform short-circuits to "webp" or "original". Otherwise tokens are emitted in
   * the fixed order nocrop, noupscale, scale, WxH, webp. For example, noCrop with 200x100 gives
   * "nocrop,200x100,webp" with webp support and "nocrop,200x100" without; a scale of 2 renders as
   * "scale=2.0".
   */
  public String toString() {
    StringBuilder s = new StringBuilder();

    if (original) {
      return supportsWebp() ? WEBP : ORIGINAL_TEXT;
    }

    if (noCrop) {
      s.append(NO_CROP).append(DELIMITER);
    }
    if (noUpscale) {
      s.append(NO_UPSCALE).append(DELIMITER);
    }
    if (scale != -1) {
      s.append(SCALE).append(scale).append(DELIMITER);
    }
    if (width != -1 && height != -1) {
      s.append(width).append('x').append(height).append(DELIMITER);
    }
    if (supportsWebp()) {
      s.append(WEBP).append(DELIMITER);
    }

    // With nothing set and no webp, the builder is empty, and the trailing-comma trim below would
    // get a negative end index.
    if (s.length() == 0) {
      return "";
    }
    // Remove the last comma.
    return s.substring(0, s.length() - DELIMITER.length());
  }

  /**
   * The defaults match NULL. The copy constructor copies every field, so a transform can be
   * changed field by field and rebuilt.
   */
  public static class Builder {
    private boolean noCrop;
    private boolean noUpscale;
    private boolean noDownQuality;
    private int width = -1;
    private int height = -1;
    private float scale = -1;
    private boolean original;
    private boolean performance;
    private boolean purgeable;

    public Builder() {}

    public Builder(Transform transform) {
      noCrop = transform.noCrop;
      noUpscale = transform.noUpscale;
      noDownQuality = transform.noDownQuality;
      width = transform.width;
      height = transform.height;
      scale = transform.scale;
      original = transform.original;
      performance = transform.performance;
      purgeable = transform.purgeable;
    }

    public Transform build() {
      return new Transform(width, height, noCrop, noUpscale, noDownQuality, scale, original,
          performance, purgeable);
    }

    /**
     * Sets the desired width and height for the transform.
     */
    public Builder dimensions(int width, int height) {
      this.width = width;
      this.height = height;
      return this;
    }

    /**
     * Sets the desired dimensions for the transform.
     */
    public Builder dimensions(Dimensions dimensions) {
      return dimensions(dimensions.width, dimensions.height);
    }

    /**
     * Sets the nocrop flag which means the original aspect ratio of the bitmap will be maintained.
     */
    public Builder noCrop(boolean noCrop) {
      this.noCrop = noCrop;
      return this;
    }

    /**
     * Sets the nodownquality flag.
     */
    public Builder noDownQuality(boolean noDownQuality) {
      this.noDownQuality = noDownQuality;
      return this;
    }

    /**
     * Sets the noupscale flag which means the bitmap will never be scaled up.
     */
    public Builder noUpscale(boolean noUpscale) {
      this.noUpscale = noUpscale;
      return this;
    }

    /**
     * Sets the flag indicating this attachment has no server-side transform and should be downloaded
     * in its original form.
     */
    public Builder original(boolean original) {
      this.original = original;
      return this;
    }

    /**
     * Sets the flag indicating this attachment should be made optimal for performance.
     */
    public Builder performance(boolean performance) {
      this.performance = performance;
      return this;
    }

    /**
     * Sets the purgeable flag indicating this attachment is eligible for purging.
     */
    public Builder purgeable(boolean purgeable) {
      this.purgeable = purgeable;
      return this;
    }

    /**
     * Sets the scale specification for the transform.
     */
    public Builder scale(float scale) {
      this.scale = scale;
      return this;
    }
  }
}
