/*
 * Maps each named font to a Typeface, built lazily into one shared static map on first use.
 * applyTo reads the font name from a view's attributes, converts it with valueOf, and sets the
 * matching typeface together with the view's text style. Newer platforms use system font families;
 * older ones load TTF files from the app's assets.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.common.collect.Maps;

import java.util.EnumMap;

/**
 * Enumeration of typefaces known to the application.
 */
public enum DotsFont {
  LIGHT_SANS, REGULAR_SANS, CONDENSED_SANS, BOLD_CONDENSED_SANS, BOLD_SANS;
  
  /**
   * Null until ensureLoaded first runs; after that it holds all five constants, filled in a single
   * pass.
   */
  private static EnumMap<DotsFont, Typeface> typefaces = null;
  
  /**
   * Applies the correct style to the given TextView based on the attributes from the AttributeSet
   */
  public static void applyTo(TextView textView, AttributeSet attrs, int defStyle, int defStyleRes) {
    final String fontString = 
        DotsDepend.getStyledStringAttribute(attrs, defStyle, defStyleRes, new int[] { R.attr.font }, 0);
    // No font attribute leaves the view's typeface unchanged; a name matching no constant makes
    // valueOf throw IllegalArgumentException.
    if (fontString != null) {
      final DotsFont font = DotsFont.valueOf(fontString);
      // Keep the requested text style when changing the typeface.
      final int style = DotsDepend.getStyledIntAttribute(attrs, defStyle, defStyleRes,
          new int[] { android.R.attr.textStyle }, 0, Typeface.NORMAL);
      textView.setTypeface(font.getTypeface(textView.getContext()), style);
    }
  }

  private static void ensureLoaded(Context context) {
    if (typefaces == null) {
      typefaces = Maps.newEnumMap(DotsFont.class);
      // JELLY_BEAN and later use system family names; earlier versions load bundled files, for
      // example LIGHT_SANS from fonts/Roboto-Light.ttf.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        typefaces.put(LIGHT_SANS, Typeface.create("sans-serif-light", Typeface.NORMAL));
        typefaces.put(REGULAR_SANS, Typeface.create("sans-serif", Typeface.NORMAL));
        typefaces.put(BOLD_SANS, Typeface.create("sans-serif", Typeface.BOLD));
        typefaces.put(CONDENSED_SANS, Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        typefaces.put(BOLD_CONDENSED_SANS, Typeface.create("sans-serif-condensed", Typeface.BOLD));
      } else {
        typefaces.put(LIGHT_SANS, loadTtf(context, "Roboto-Light"));
        typefaces.put(REGULAR_SANS, loadTtf(context, "Roboto-Regular"));
        typefaces.put(BOLD_SANS, loadTtf(context, "Roboto-Bold"));
        typefaces.put(CONDENSED_SANS, loadTtf(context, "Roboto-Condensed"));
        typefaces.put(BOLD_CONDENSED_SANS, loadTtf(context, "Roboto-BoldCondensed"));
      }
    }
  }

  private static Typeface loadTtf(Context context, String name) {
    return Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
  }

  public Typeface getTypeface(Context context) {
    ensureLoaded(context);
    Typeface result = typefaces.get(this);
    // Both branches of ensureLoaded register every constant, so this throw is reached only if the
    // map lacks an entry for this font.
    if (result == null) {
      throw new IllegalArgumentException("No typeface registered for style: " + name());
    }
    return result;
  }
}
