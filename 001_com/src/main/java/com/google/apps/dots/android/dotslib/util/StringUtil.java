package com.google.apps.dots.android.dotslib.util;

import android.net.Uri;

import java.util.Locale;

/**
 * String helpers for ids, url slugs and display text.
 */
public class StringUtil {

  private StringUtil() {}

  /**
   * A 64-bit hash of the string, stable across runs, for adapter item ids. Two strings that differ
   * get different ids far more often than with String.hashCode.
   */
  public static long getLongHash(String string) {
    // 64-bit FNV-1a over the UTF-16 chars.
    long hash = 0xcbf29ce484222325L;
    for (int i = 0; i < string.length(); i++) {
      hash ^= string.charAt(i);
      hash *= 0x100000001b3L;
    }
    return hash;
  }

  /**
   * Lower-cases the string and joins its runs of letters and digits with single dashes, e.g.
   * "The World's News!" gives "the-world-s-news". Letters outside ASCII are kept.
   */
  public static String slug(String string) {
    StringBuilder slug = new StringBuilder(string.length());
    boolean dash = false;
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        if (dash && slug.length() > 0) {
          slug.append('-');
        }
        dash = false;
        slug.append(c);
      } else {
        dash = true;
      }
    }
    return slug.toString().toLowerCase(Locale.US);
  }

  /**
   * The slug, percent-encoded for use as one url path segment.
   */
  public static String slugAndEncode(String string) {
    return Uri.encode(slug(string));
  }

  /**
   * Upper-cases the first character, e.g. a language's display name for a menu.
   */
  public static String capitalize(String string) {
    if (string.isEmpty()) {
      return string;
    }
    return string.substring(0, 1).toUpperCase(Locale.getDefault()) + string.substring(1);
  }

  /**
   * Cuts the string to at most maxLength characters, the last being an ellipsis when it was cut.
   */
  public static String ellipsis(String string, int maxLength) {
    if (string == null || string.length() <= maxLength) {
      return string;
    }
    return string.substring(0, maxLength - 1).trim() + "\u2026";
  }
}
