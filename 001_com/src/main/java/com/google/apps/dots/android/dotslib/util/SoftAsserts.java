package com.google.apps.dots.android.dotslib.util;

/**
 * Assertions that log a failure under the caller's tag instead of throwing, for states the code
 * can recover from.
 */
public class SoftAsserts {

  private SoftAsserts() {}

  public static void assertNotNull(Object object, Class<?> caller, String message,
      Object... args) {
    if (object == null) {
      Logd.get(caller).e(message, args);
    }
  }
}
