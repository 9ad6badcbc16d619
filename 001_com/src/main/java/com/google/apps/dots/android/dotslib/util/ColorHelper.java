/*
 * Static and instance helpers for colors packed as ARGB ints: scaling alpha, interpolating and
 * blending channels, judging brightness, building a desaturating tint filter, and parsing color
 * strings. The section and template lookups run through AndroidUtil.getCorrectTemplate and then
 * parseBackgroundColor, which yields null when no usable color string is present. isLight and
 * isDark share the weighted-brightness value from getBgDelta.
 */
package com.google.apps.dots.android.dotslib.util;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.google.apps.dots.android.dotslib.R;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * Utility functions for deeper color manipulations, especially concerning text contrast.
 */
public class ColorHelper {
  private final AndroidUtil util;

  public ColorHelper(AndroidUtil util) {
    this.util = util;
  }

  /**
   * Given a color and an alpha, returns the ARGB value int.
   */
  public static int applyAlpha(int color, int alpha) {
    int colorAlpha = Color.alpha(color);
    // The two alphas are multiplied rather than replaced. For example, alpha 128 on a fully opaque
    // color gives 128 * 255 / 255 = 128, and on a color whose alpha is 128 it gives 64.
    int computedAlpha = alpha * colorAlpha / 255;
    return Color.argb(computedAlpha, Color.red(color), Color.green(color), Color.blue(color));
  }

  public int addTransparency(int color, int transparency) {
    return Color.argb(transparency,
        Color.red(color), Color.green(color), Color.blue(color));
  }


  private static final int[] BACKGROUND_COLOR_ARRAY = {
    R.color.background_blue,
    R.color.background_green,
    R.color.background_red
  };

  public static int getBackgroundColorResId(int value) {
    // The absolute value keeps the index non-negative for negative inputs, so the value 7 picks
    // index 1 (green) and -7 also picks index 1.
    return BACKGROUND_COLOR_ARRAY[Math.abs(value) % BACKGROUND_COLOR_ARRAY.length];
  }

  /**
   * Interpolates between two colors. The interpolation amount should be in the range [0,1].
   */
  public static int interpolateColors(int color1, int color2, float amount) {
    final int a1 = (color1 >> 24) & 0xff;
    final int r1 = (color1 >> 16) & 0xff;
    final int g1 = (color1 >>  8) & 0xff;
    final int b1 =  color1        & 0xff;

    final int a2 = (color2 >> 24) & 0xff;
    final int r2 = (color2 >> 16) & 0xff;
    final int g2 = (color2 >>  8) & 0xff;
    final int b2 =  color2        & 0xff;

    // In each channel the difference is scaled and then truncated. For instance, red going from 0
    // to 255 at amount 0.5 gives 127. The + is evaluated before << and | in this expression.
    return    (a1 + (int) ((a2 - a1) * amount)) << 24
            | (r1 + (int) ((r2 - r1) * amount)) << 16
            | (g1 + (int) ((g2 - g1) * amount)) <<  8
            | (b1 + (int) ((b2 - b1) * amount));
  }

  public static boolean isTransparent(int color) {
    return Color.alpha(color) == 0;
  }

  public static int parseQuietly(String colorString, int defaultValue) {
    int result = defaultValue;
    try {
      // parseQuietly keeps defaultValue when parseColor throws IllegalArgumentException.
      result = Color.parseColor(colorString);
    } catch (IllegalArgumentException e) {
      // Not a color string. Nothing to do here.
    }
    return result;
  }

  /**
   * Blends two colors by weight, ignoring alpha and clamping each channel at 255.
   */
  public int multiply(int c1, float c1Weight, int c2, float c2Weight) {
    int r1 = Color.red(c1);
    int g1 = Color.green(c1);
    int b1 = Color.blue(c1);
    int r2 = Color.red(c2);
    int g2 = Color.green(c2);
    int b2 = Color.blue(c2);
    // Weights are not normalised, so channels can exceed 255 before the clamp. For example, red
    // 200 * 1.0 + red 100 * 1.0 = 300, which is clamped to 255.
    return Color.rgb(
        Math.min((int) (r1 * c1Weight + r2 * c2Weight), 255),
        Math.min((int) (g1 * c1Weight + g2 * c2Weight), 255),
        Math.min((int) (b1 * c1Weight + b2 * c2Weight), 255));
  }

  public int getLighter(int c, float a) {
    // Moves the color toward white by fraction a. For example, with a = 0.2 a channel of 100
    // becomes 255 * 0.2 + 100 * 0.8 = 131.
    return multiply(Color.WHITE, a, c, 1 - a);
  }

  public Integer getSectionBackgroundColor(DotsShared.Section section) {
    if (section != null && section.hasDisplayOptions()) {
      // The result is null when the section is null or has no display options, and otherwise it is
      // whatever the template lookup yields, which can also be null.
      return getTemplateBackgroundColor(
          util.getCorrectTemplate(section.getDisplayOptions().getDisplayTemplate()));
    }
    return null;
  }

  public Integer getTemplateBackgroundColor(DotsShared.DisplayTemplate.Template template) {
    return parseBackgroundColor(template != null && template.hasBackgroundColor()
            ? template.getBackgroundColor()
            : null);
  }

  private int getBgDelta(int color) {
    // Perceived brightness from weighted RGB channels.
    return (int) (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color));
  }

  public boolean isLight(int color) {
    // True when brightness exceeds 185, because 255 - d < 70 holds only then.
    return 255 - getBgDelta(color) < 70;
  }
  public boolean isDark(int color) {
    return getBgDelta(color) < 5;
  }


  public static ColorFilter getColorFilter(int color) {
    ColorMatrix convert = new ColorMatrix();
    // Saturation 0 first converts the input to gray.
    convert.setSaturation(0f);

    float tintRed = ((color & 0xFF0000) >> 16) / 255f;
    float tintGreen = ((color & 0xFF00) >> 8) / 255f;
    float tintBlue = (color & 0xFF) / 255f;
    // Each gray channel is scaled by the tint channel's fraction of 255, and the fifth column adds
    // an offset of 1. Alpha passes through unchanged.
    ColorMatrix tint =
        new ColorMatrix(new float[] {
            tintRed, 0, 0, 0, 1,
            0, tintGreen, 0, 0, 1,
            0, 0, tintBlue, 0, 1,
            0, 0, 0, 1, 0});

    ColorMatrix desat = new ColorMatrix();
    // setConcat(tint, convert) applies convert first and tint second.
    desat.setConcat(tint, convert);

    return new ColorMatrixColorFilter(desat);
  }

  /**
   * Parses a String into a color, returning null if it is empty or could not be parsed.
   */
  public Integer parseBackgroundColor(String colorString) {
    Integer colorInt = null;
    try {
      // Null and empty strings skip parsing and return null without an exception.
      if (!Strings.isNullOrEmpty(colorString)) {
        colorInt = Color.parseColor(colorString);
      }
    } catch (IllegalArgumentException e) {
      // do nothing, colorInt is already null
    }
    return colorInt;
  }

}
