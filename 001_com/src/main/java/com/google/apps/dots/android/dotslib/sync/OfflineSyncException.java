/*
 * A FatalSyncException subtype that adds no state; its four constructors pass message and cause
 * straight to the superclass.
 */
package com.google.apps.dots.android.dotslib.sync;

public class OfflineSyncException extends FatalSyncException {

  public OfflineSyncException() {}

  public OfflineSyncException(String message) {
    super(message);
  }

  public OfflineSyncException(String message, Throwable cause) {
    super(message, cause);
  }

  public OfflineSyncException(Throwable cause) {
    super(cause);
  }
}
