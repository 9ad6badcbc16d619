/*
 * Holds fixed lookup tables that give a DPI value for each article font size, with one table for
 * phones and one for tablets.
 */
package com.google.apps.dots.shared;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ArticleRenderSettings {
  
  public enum FontSize { SMALL, MEDIUM, LARGE };
  
  /**
   * The map is read-only, so put on it throws UnsupportedOperationException; a smaller font size
   * gets a higher DPI (240, 200, 150).
   */
  public static final Map<FontSize, Integer> FONT_DPI_MAP_PHONE = 
      Collections.unmodifiableMap(new HashMap<FontSize,Integer>() { {
    put(FontSize.SMALL, 240);
    put(FontSize.MEDIUM, 200);
    put(FontSize.LARGE, 150);
  }});
  
  /**
   * Each tablet value is four fifths of the phone value for the same size, e.g. 240 becomes 192.
   */
  public static final Map<FontSize, Integer> FONT_DPI_MAP_TABLET = 
      Collections.unmodifiableMap(new HashMap<FontSize,Integer>() { {
    put(FontSize.SMALL, 192);
    put(FontSize.MEDIUM, 160);
    put(FontSize.LARGE, 120);
  }});
}
