/*
 * A SyncException subtype with no extra state, offering constructors with and without a message.
 */
package com.google.apps.dots.android.dotslib.provider;

import com.google.apps.dots.android.dotslib.sync.SyncException;

public class LowSpaceLeftSyncException extends SyncException {

  public LowSpaceLeftSyncException() {
    super();
  }
  
  public LowSpaceLeftSyncException(String message) {
    super(message);
  }
}
