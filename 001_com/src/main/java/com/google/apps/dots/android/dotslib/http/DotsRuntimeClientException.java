package com.google.apps.dots.android.dotslib.http;

/**
 * DotsRuntimeClientException is an unchecked exception for errors in the communication with Dots
 * backend services.
 */
public class DotsRuntimeClientException extends RuntimeException {

  /**
   * Unchecked counterpart of DotsClientException, for paths that cannot declare checked
   * exceptions.
   */
  public DotsRuntimeClientException() {
    super();
  }

  public DotsRuntimeClientException(String message) {
    super(message);
  }

  public DotsRuntimeClientException(String message, Throwable cause) {
    super(message, cause);
  }

  public DotsRuntimeClientException(Throwable cause) {
    super(cause);
  }

}
