/*
 * Checked exception thrown by sync steps; each constructor only passes its message and cause on to
 * Exception.
 */
package com.google.apps.dots.android.dotslib.sync;

public class SyncException extends Exception {

  public SyncException() {
    super();
  }

  public SyncException(String detailMessage) {
    super(detailMessage);
  }

  public SyncException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public SyncException(Throwable throwable) {
    super(throwable);
  }


}
