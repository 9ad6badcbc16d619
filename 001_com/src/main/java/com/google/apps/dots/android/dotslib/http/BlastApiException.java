/*
 * Wraps a failed sync response in a checked exception whose message lists the response's result
 * and request context.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.common.base.Objects;

public class BlastApiException extends Exception {

  public BlastApiException(SyncResponseData responseData) {
    super(Objects.toStringHelper(BlastApiException.class)
        .add("Result", responseData.getResult())
        .add("Context", responseData.getRequestContext())
        .toString());
  }
}
