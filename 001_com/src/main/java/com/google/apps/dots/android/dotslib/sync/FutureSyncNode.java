package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.util.Logd;

import java.util.concurrent.Future;

/**
 * A {@link SyncNode} that waits for a {@link Future} to finish, polling it every 100 ms.
 * <p/>
 * Cancelling the node cancels the future.
 */
public class FutureSyncNode extends BaseSyncNode {

  private static final Logd LOGD = Logd.get(FutureSyncNode.class);
  private long started;
  private final Future<?> future;

  public FutureSyncNode(Future<?> future) {
    super();
    this.future = future;
    addChild(new SleepAndRetryNode());
  }

  @Override
  public void onCancel() {
    LOGD.i("Cancelled!");
    future.cancel(true);
  }

  private class SleepAndRetryNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Set on the first poll only; it is shared by the whole retry chain, so the logged time is
      // the total wait.
      if (started == 0) {
        started = System.currentTimeMillis();
      }
      try {
        // Each poll that finds the future unfinished sleeps 100 ms and appends another retry node.
        // Waiting is therefore a growing chain of children.
        if (!future.isDone()) {
          Thread.sleep(100L);
          LOGD.i("Been napping for %d ms", System.currentTimeMillis() - started);
          addChild(new SleepAndRetryNode());
        }
      } catch (InterruptedException e) {
        // Keep the interrupt status so the sync thread can stop; the wait ends here.
        Thread.currentThread().interrupt();
      }
      return super.syncSelf();
    }
  }
}
