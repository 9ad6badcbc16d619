/*
 * IOException type that carries an optional detail message and has no other state or behaviour.
 */
package com.google.apps.dots.android.dotslib.http;

import java.io.IOException;

public class NoAuthTokenException extends IOException {
  public NoAuthTokenException() {
  }

  public NoAuthTokenException(String detailMessage) {
    super(detailMessage);
  }
}
