package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;
import android.net.Uri;

import com.google.protos.dots.DotsSync;

/**
 * Syncs the library and the edition snapshot for the app id in the given uri.
 */
public class TranslationSync extends BaseSyncNode {

  public TranslationSync(Context context, Uri uri) {
    // Status updates are reported under this app id.
    String appId = DotsSyncUris.getAppId(uri);
    // Report status updates at the level of this appId.
    enableStatusUpdates(null, null, false, appId);

    DotsSync.SyncRequestHeader.Builder req = SyncNodes.makeRequestHeader();
    DotsSync.SyncRequestHeader.EditionSnapshotRequest importantRequest =
        SyncNodes.makeEditionSnapshotRequest(context, appId);
    // The header carries a single edition snapshot request for appId.
    req.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setEditionSnapshotRequest(importantRequest));
    addChild(new LibrarySync(context));
    addChild(new BlastSyncNode(req.build(), context));
  }
}
