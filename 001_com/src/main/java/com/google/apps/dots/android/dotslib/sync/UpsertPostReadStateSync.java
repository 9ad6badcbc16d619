/*
 * Sends the local post read state to the server by building a request header that holds one
 * post-read-state upsert request and wrapping it in a BlastSyncNode child. Unlike the analytics
 * sync, this node always adds its child, with no emptiness check.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.protos.dots.DotsSync;

/**
 * A {@link UpsertPostReadStateSync} upserts local post read state to the server.
 */
public class UpsertPostReadStateSync extends BaseSyncNode {
  private final Context context;

  public UpsertPostReadStateSync(Context context) {
    this.context = context;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    DotsSync.SyncRequestHeader.Builder syncRequestHeader = SyncNodes.makeRequestHeader();
    DotsSync.SyncRequestHeader.PostReadStateRequest postReadStateRequest =
        SyncNodes.makePostReadStateRequestForUpsert();
    syncRequestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
        .setPostReadStateRequest(postReadStateRequest));
    // The child is added before the base class's syncSelf runs.
    addChild(new BlastSyncNode(syncRequestHeader.buildPartial(), context));
    return super.syncSelf();
  }

}
