package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobstoreCapacity;
import com.google.apps.dots.android.dotslib.provider.LowSpaceLeftSyncException;
import com.google.apps.dots.android.dotslib.util.SyncManager;

/**
 * A {@link SyncNode} which simply checks that sufficient space is available to make a sync
 * request.
 */
public class CheckBlobstoreSpaceNode extends BaseSyncNode {

  private final Context context;
  private final BlobstoreCapacity blobstoreCapacity;
  private final boolean tryCleanupIfLow;

  /**
   * @param tryCleanupIfLow If true, will try to clean up the blob store if sufficient space is not
   *        available. Otherwise, will throw a {@link LowSpaceLeftSyncException}.
   */
  public CheckBlobstoreSpaceNode(Context context, BlobstoreCapacity blobstoreCapacity,
      boolean tryCleanupIfLow) {
    this.context = context;
    this.blobstoreCapacity = blobstoreCapacity;
    this.tryCleanupIfLow = tryCleanupIfLow;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // When cleanup is allowed, a cleanup pass runs and is followed by a fresh check with cleanup
    // off. So there is at most one cleanup before LowSpaceLeftSyncException is thrown.
    if (!DotsDepend.blobStore().hasCapacity(blobstoreCapacity)) {
      if (tryCleanupIfLow) {
        addChild(new CleanUpSync(context, blobstoreCapacity));
        addChild(new CheckBlobstoreSpaceNode(context, blobstoreCapacity, false));
      } else {
        // The pending sync is reset to NONE before the exception stops this sync.
        DotsDepend.syncManager().updateGlobalSyncState(
            new SyncManager.GlobalSyncStateUpdate().setPendingSync(SyncManager.PendingSync.NONE));
        throw new LowSpaceLeftSyncException();
      }
    }
    return super.syncSelf();
  }
}
