package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;

/**
 * Queues a database checkpoint on the database write executor when this node is synced.
 */
public class CheckpointNode extends BaseSyncNode {

  private final Context context;

  public CheckpointNode(Context context) {
    this.context = context;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // The checkpoint is only queued here. This node finishes without waiting for it to run.
    DotsAsyncTask.Queue.DATABASE_WRITE.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        DotsContentProvider.checkpoint(context);
      }
    });

    return super.syncSelf();
  }
}
