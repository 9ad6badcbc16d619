/*
 * Builds one batched sync request for the launcher library and queues the nodes that run it.
 * syncSelf first adds a blobstore space check. Next comes a BlastSyncNode whose header holds a
 * handshake request, a library request, a preferred-section request unless the app is magazines,
 * and a reading-position request when that preference is on. Last, a node clears the "needsSync"
 * preference; all children are added in that order.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobstoreCapacity;
import com.google.protos.dots.DotsSync;

/**
 * Does syncs needed to get the launcher Library.
 */
public class LibrarySync extends BaseSyncNode {
  /**
   * Capacity handed to CheckBlobstoreSpaceNode ahead of the library request; the meaning of its
   * two arguments is set by BlobstoreCapacity.
   */
  public static final BlobstoreCapacity LIBRARY_BLOBSTORE_CAPACITY =
      new BlobstoreCapacity(20, 5);

  private final Context context;

  public LibrarySync(Context context) {
    this.context = context;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    addChild(new CheckBlobstoreSpaceNode(context, LIBRARY_BLOBSTORE_CAPACITY, true));
    DotsSync.SyncRequestHeader.Builder headerBuilder = SyncNodes.makeRequestHeader();

    DotsSync.SyncRequestHeader.HandshakeRequest handshakeRequest =
        SyncNodes.makeHandshakeRequest(context);
    DotsSync.SyncRequestHeader.ApiRequest.Builder handshakeApiRequest =
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setHandshakeRequest(handshakeRequest);
    headerBuilder.addApiRequest(handshakeApiRequest);

    DotsSync.SyncRequestHeader.LibraryRequest libraryRequest =
        SyncNodes.makeLibraryRequest(context);
    DotsSync.SyncRequestHeader.ApiRequest.Builder libraryApiRequest =
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setLibraryRequest(libraryRequest);
    headerBuilder.addApiRequest(libraryApiRequest);

    // Magazines send only the handshake, library and optional reading-position requests.
    if (!DotsDepend.isMagazines()) {
      // The preferredSectionRequest is not sent for magazines.
      DotsSync.SyncRequestHeader.PreferredSectionRequest preferredSectionRequest =
          SyncNodes.makePreferredSectionRequest(context);
      DotsSync.SyncRequestHeader.ApiRequest.Builder preferredSectionApiRequest =
          DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
          .setPreferredSectionRequest(preferredSectionRequest);
      headerBuilder.addApiRequest(preferredSectionApiRequest);
    }

    if (DotsDepend.prefs().useReadingPositionSync()) {
      DotsSync.SyncRequestHeader.ReadingPositionRequest readingPositionRequest =
          SyncNodes.makeReadingPositionRequest(context);
      DotsSync.SyncRequestHeader.ApiRequest.Builder readingPositionApiRequest =
          DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
            .setReadingPositionRequest(readingPositionRequest);
      headerBuilder.addApiRequest(readingPositionApiRequest);
    }

    // buildPartial builds the header without the required-field check that build() performs.
    addChild(new BlastSyncNode(headerBuilder.buildPartial(), context));

    addChild(new UpdateNeedsSyncNode());
    return super.syncSelf();
  }

  /**
   * SyncNode appended to the end of a chain that sets the needsSync
   * boolean to false in the prefs.
   */
  private class UpdateNeedsSyncNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Clearing "needsSync" is the last child step, queued after the blast node.
      DotsDepend.prefs().setBoolean("needsSync", false);
      return super.syncSelf();
    }
  }
}
