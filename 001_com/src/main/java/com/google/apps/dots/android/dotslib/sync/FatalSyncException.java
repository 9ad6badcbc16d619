package com.google.apps.dots.android.dotslib.sync;

/**
 * Exception thrown when a Sync fails in a way that there is no recourse for the user.
 */
public class FatalSyncException extends SyncException {
  /**
   * A `SyncException` subtype, so handlers of generic sync failures also catch it.
   */
  public FatalSyncException() {
  }

  public FatalSyncException(String message) {
    super(message);
  }

  public FatalSyncException(String message, Throwable cause) {
    super(message, cause);
  }

  public FatalSyncException(Throwable cause) {
    super(cause);
  }
}
