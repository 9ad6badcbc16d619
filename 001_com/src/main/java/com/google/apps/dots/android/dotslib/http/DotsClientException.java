package com.google.apps.dots.android.dotslib.http;

/**
 * DotsClientException is an exception for errors in the communication with Dots backend
 * services.
 */
public class DotsClientException extends Exception {

  /**
   * Checked exception; every constructor only forwards to Exception.
   */
  public DotsClientException() {
    super();
  }

  public DotsClientException(String message) {
    super(message);
  }

  public DotsClientException(String message, Throwable cause) {
    super(message, cause);
  }

  public DotsClientException(Throwable cause) {
    super(cause);
  }

}
