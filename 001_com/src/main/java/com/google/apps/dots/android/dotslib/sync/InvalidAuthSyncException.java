/*
 * A fatal sync failure raised for invalid authentication. Each constructor passes its message
 * and/or cause straight to FatalSyncException.
 */
package com.google.apps.dots.android.dotslib.sync;

/**
 * A fatal sync error caused by invalid authentication.
 */
public class InvalidAuthSyncException extends FatalSyncException {
  public InvalidAuthSyncException() {
    super();
  }

  public InvalidAuthSyncException(String msg) {
    super(msg);
  }

  public InvalidAuthSyncException(String msg, Throwable e) {
    super(msg, e);
  }

  public InvalidAuthSyncException(Throwable e) {
    super(e);
  }
}
