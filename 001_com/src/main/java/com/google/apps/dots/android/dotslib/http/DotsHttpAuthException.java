package com.google.apps.dots.android.dotslib.http;

import java.io.IOException;

/**
 * DotsHttpAuthException is an exception thrown when we get a 401 response from the Dots
 * backend services.
 */
public class DotsHttpAuthException extends IOException {
  /**
   * Extends IOException so it can be thrown from HttpResponseInterceptor.process.
   */
  public DotsHttpAuthException(String errorMessage) {
    super(errorMessage);
  }
}
