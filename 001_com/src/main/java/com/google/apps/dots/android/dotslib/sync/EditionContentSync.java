/*
 * Runs a sync of one edition's content. It first adds a blobstore space check sized for a single
 * edition, then one blast request whose header always bundles a handshake and an edition snapshot
 * request. Depending on a preference and the app mode, it also adds reading position and post read
 * state requests. When required images are requested, an attachment sync for the same edition is
 * added with priority value 999, against 1.0 for the content.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobstoreCapacity;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsSync;

/** Handles sync request to fetch contents of an edition */
public class EditionContentSync extends BaseSyncNode {
  private final Context context;
  private final String appId;
  private final boolean syncRequiredImages;

  public EditionContentSync(Context context, String appId, boolean syncRequiredImages) {
    this.context = context;
    this.appId = appId;
    this.syncRequiredImages = syncRequiredImages;
    // Status updates are enabled for every non-magazines sync, and for magazines only when
    // required images are synced as well.
    if (syncRequiredImages || !DotsDepend.isMagazines()) {
      enableStatusUpdates(null, null, false, appId);
    }
  }

  /**
   * Magazines allow 100 MB per edition on a phone and 300 MB on other device categories, and every
   * other build uses 50 MB. The first BlobstoreCapacity argument is 10 in all cases.
   */
  public static BlobstoreCapacity getBlobstoreCapacity(Context context) {
    boolean isMag = DotsDepend.isMagazines();
    boolean smartphone = (AndroidUtil.getDeviceCategory(context) == DeviceCategory.PHONE);
    int editionSizeMB;
    if (isMag) {
      editionSizeMB = smartphone ? 100 : 300;
    } else {
      editionSizeMB = 50;
    }
    return new BlobstoreCapacity(10, editionSizeMB);
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // The space check is added first among this node's children, ahead of the blast and attachment
    // nodes.
    addChild(new CheckBlobstoreSpaceNode(context, getBlobstoreCapacity(context), true));

    DotsSync.SyncRequestHeader.Builder headerBuilder = SyncNodes.makeRequestHeader();
    headerBuilder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
        .setHandshakeRequest(SyncNodes.makeHandshakeRequest(context)));
    headerBuilder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
        .setEditionSnapshotRequest(SyncNodes.makeEditionSnapshotRequest(context, appId)));
    // The reading position request is included only when the preference enables it.
    if (DotsDepend.prefs().useReadingPositionSync()) {
      headerBuilder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setReadingPositionRequest(SyncNodes.makeReadingPositionRequest(context)));
    }
    // Non-magazines builds add two post read state requests: one scoped to this appId and one
    // built for upsert.
    if (!DotsDepend.isMagazines()) {
      headerBuilder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setPostReadStateRequest(SyncNodes.makePostReadStateRequestForApp(appId)));
      headerBuilder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setPostReadStateRequest(SyncNodes.makePostReadStateRequestForUpsert()));
    }
    // buildPartial skips protobuf's required-field check, so a header with an unset required field
    // is still built rather than throwing.
    DotsSync.SyncRequestHeader header = headerBuilder.buildPartial();
    float contentPriority = 1.0f;
    addChild(contentPriority, new BlastSyncNode(header, context));
    if (syncRequiredImages) {
      float highestPriority = 999.0f;
      addChild(highestPriority, new BlastAttachmentSync(
          context, ImmutableList.of(appId), false /* skipCheckBlobstoreNode */));
    }
    return super.syncSelf();
  }
}
