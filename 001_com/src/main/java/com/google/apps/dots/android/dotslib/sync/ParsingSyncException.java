/*
 * A SyncException subtype with no state of its own; PostItemGroupNode throws it when saving a post
 * result fails with an IOException.
 */
package com.google.apps.dots.android.dotslib.sync;

public class ParsingSyncException extends SyncException {

  public ParsingSyncException() {}

  public ParsingSyncException(String message) {
    super(message);
  }

  public ParsingSyncException(String message, Throwable cause) {
    super(message, cause);
  }

  public ParsingSyncException(Throwable cause) {
    super(cause);
  }
}
