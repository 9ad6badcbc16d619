/*
 * A sync node that, when run, pushes its pending sync, if one was set, into the global sync state,
 * then finishes as a plain base node.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.SyncManager;

/**
 * Updates the global sync state with the pending sync, if one is set.
 */
public class UpdateSyncState extends BaseSyncNode {

  private SyncManager.PendingSync pendingSync;

  /**
   * Returns this so the setter can be chained right after construction.
   */
  public UpdateSyncState setPendingSync(SyncManager.PendingSync pendingSync) {
    this.pendingSync = pendingSync;
    return this;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // A null pending sync leaves the global state untouched.
    if (pendingSync != null) {
      DotsDepend.syncManager().updateGlobalSyncState(
          new SyncManager.GlobalSyncStateUpdate().setPendingSync(pendingSync));
    }
    return super.syncSelf();
  }

}
