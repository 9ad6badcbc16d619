package com.google.apps.dots.android.dotslib.util;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Compatibility utilities for Uri class.
 */
public class UriUtil {

  /**
   * Searches Uri for a float query parameter with the given key.
   *
   * @return A float value if parsable, or null.
   */
  public static Float getFloatQueryParameterQuietly(Uri uri, String key) {
    String value = getStringQueryParameterQuietly(uri, key);
    if (value == null) {
      return null;
    }
    try {
      return Float.parseFloat(value);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Searches Uri for an integer query parameter with the given key.
   *
   * @return An integer value if parsable, or null.
   */
  public static Integer getIntQueryParameterQuietly(Uri uri, String key) {
    String value = getStringQueryParameterQuietly(uri, key);
    if (value == null) {
      return null;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Pre-API11-compatible equivalent of Uri.getQueryParameterNames.
   */
  @SuppressLint("NewApi")
  public static Set<String> getQueryParameterNames(Uri uri) {
    // From API 11 the platform method is used directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      return uri.getQueryParameterNames();
    }
    if (uri.isOpaque()) {
      throw new UnsupportedOperationException("This isn't a hierarchical URI.");
    }
    String query = uri.getEncodedQuery();
    if (query == null) {
      return Collections.emptySet();
    }
    // Keeps first-seen order and drops duplicate names.
    Set<String> names = new LinkedHashSet<String>();
    int start = 0;
    do {
      int ampIndex = query.indexOf('&', start);
      int end = ampIndex == -1 ? query.length() : ampIndex;
      // An '=' beyond the next '&' belongs to a later parameter, so the name runs to the '&'. For
      // example, "a&b=1" yields a and b.
      int next = query.indexOf('=', start);
      if (next > end || next == -1) {
        next = end;
      }
      names.add(Uri.decode(query.substring(start, next)));
      // Skips past the '&'. A trailing "&" ends the loop without adding an empty name.
      start = end + 1;
    } while (start < query.length());

    return Collections.unmodifiableSet(names);
  }

  /**
   * Returns the query parameter with the given key, or null for a null or non-hierarchical uri.
   *
   * Before API 16, "+"s in the query are replaced with "%20" before parsing.
   */
  public static String getStringQueryParameterQuietly(Uri uri,
      String key) {
    if (uri == null || key == null || !uri.isHierarchical()) {
      return null;
    }

    // From API 16 the platform already decodes '+' as a space.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      return uri.getQueryParameter(key);
    }
    String currentQueryString = uri.getEncodedQuery();
    if (Strings.isNullOrEmpty(currentQueryString)) {
      return uri.getQueryParameter(key);
    }
    // Lets older decoders yield spaces: "a+b" becomes "a%20b", which decodes to "a b".
    String newQueryString = currentQueryString.replace("+", "%20");
    return uri.buildUpon().encodedQuery(newQueryString).build().getQueryParameter(key);
  }

  private static final String VALUE_TRUE = "1";

  /**
   * Is param true (value '1').
   */
  public static boolean isParamTrue(Uri uri, String paramName) {
    // Only the exact value "1" counts as true; "true" or "yes" do not. uri must be non-null.
    String value = uri.getQueryParameter(paramName);
    return VALUE_TRUE.equals(value);
  }

  public static Uri markParam(Uri uri, String paramName, String value) {
    return uri.buildUpon().appendQueryParameter(paramName, value).build();
  }

  public static Uri markParamTrue(Uri uri, String paramName) {
    return markParam(uri, paramName, VALUE_TRUE);
  }

  public static Uri stripParams(Uri uri) {
    // Removes every query parameter at once.
    return uri.buildUpon().query(null).build();
  }

}
