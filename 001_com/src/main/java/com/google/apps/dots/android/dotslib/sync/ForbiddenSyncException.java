/*
 * Marks a sync that was refused as forbidden. Because it extends FatalSyncException, it is caught
 * anywhere fatal or general sync failures are caught.
 */
package com.google.apps.dots.android.dotslib.sync;

/**
 * Thrown when a Sync is forbidden.
 */
public class ForbiddenSyncException extends FatalSyncException {
  public ForbiddenSyncException() {
  }

  public ForbiddenSyncException(String message) {
    super(message);
  }

  public ForbiddenSyncException(String message, Throwable cause) {
    super(message, cause);
  }

  public ForbiddenSyncException(Throwable cause) {
    super(cause);
  }

}
