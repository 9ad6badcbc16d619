/*
 * Starts a saved-posts sync: syncSelf wraps a saved-posts request in a fresh request header and
 * adds a BlastSyncNode child to send it, then hands off to the base node's syncSelf.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.protos.dots.DotsSync;

public class SavedPostsSync extends BaseSyncNode {

  public SavedPostsSync(Context context) {
    this.context = context;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    DotsSync.SyncRequestHeader.Builder header = SyncNodes.makeRequestHeader();
    DotsSync.SyncRequestHeader.SavedPostsRequest request =
        SyncNodes.makeSavedPostsRequest(context);
    header.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setSavedPostsRequest(request));
    // buildPartial builds the header without the protobuf required-field check.
    addChild(new BlastSyncNode(header.buildPartial(), context));
    return super.syncSelf();
  }

  private final Context context;
}
