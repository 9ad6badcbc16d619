/*
 * Sync step that aborts the connection of the response handler given at construction, then
 * finishes through the base node; it adds no children of its own.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;

/**
 * A {@link SyncNode} which closes a {@link SyncResponseHandler}.
 */
public class CloseHandlerNode extends BaseSyncNode {

  private final SyncResponseHandler handler;

  public CloseHandlerNode(SyncResponseHandler handler) {
    this.handler = handler;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    handler.abortConnection();
    return super.syncSelf();
  }
}
