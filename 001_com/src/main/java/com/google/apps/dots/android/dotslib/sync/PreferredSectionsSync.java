/*
 * Starts a preferred-section sync: syncSelf wraps a preferred-section request in a fresh request
 * header and adds a BlastSyncNode child to send it, then hands off to the base node's syncSelf.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.protos.dots.DotsSync;

public class PreferredSectionsSync extends BaseSyncNode {

  public PreferredSectionsSync(Context context) {
    this.context = context;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    DotsSync.SyncRequestHeader.Builder header = SyncNodes.makeRequestHeader();
    DotsSync.SyncRequestHeader.PreferredSectionRequest request =
        SyncNodes.makePreferredSectionRequest(context);
    header.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
        .setPreferredSectionRequest(request));
    // buildPartial builds the header without the protobuf required-field check.
    addChild(new BlastSyncNode(header.buildPartial(), context));
    return super.syncSelf();
  }

  private final Context context;
}
