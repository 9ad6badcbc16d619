package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.provider.LowSpaceLeftSyncException;
import com.google.apps.dots.android.dotslib.provider.NoSpaceLeftException;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.PriorityQueue;

/**
 * A queue for {@link SyncNodeProcessor}s. Processors are tried in round robin fashion based on
 * priority. Higher priority processors are tried first.
 */
public class SyncProcessorQueue {

  private static final Logd LOGD = Logd.get(SyncProcessorQueue.class);

  /**
   * Synchronizes access to the fields below.
   */
  private final Object lock = new Object();
  /**
   * With no comparator, the queue orders processors by their natural ordering, which sets which
   * one runs first.
   */
  private final PriorityQueue<SyncNodeProcessor> queue = new PriorityQueue<SyncNodeProcessor>();
  /**
   * True while a polled processor runs outside the lock. It keeps isFinished from reporting done
   * while the queue is briefly empty.
   */
  private boolean active = false;
  /** Incremented on each cancel; processors holding an older cookie are stale. */
  private int freshnessCookie = 0;
  /**
   * When processing of the current node started, or 0 if no node is being processed.
   */
  private long currentNodeStartedNs;
  /**
   * If true, cancel stale jobs.
   */
  private boolean checkCancelled = false;
  private boolean isShutdown;

  public SyncProcessorQueue(Context context) {}

  /**
   * Cancels and removes all currently enqueued processors. If the given processor is not null, then
   * it will be added to the queue.
   */
  private void cancelAndDrainProcessors(int processorResult, SyncNodeProcessor processor,
      boolean staleOnly) {
    synchronized (lock) {
      if (processor != null) {
        queue.add(processor);
      }
      // Cancelled processors are collected first and removed after the loop, because removing
      // while iterating the queue would invalidate the iterator.
      List<SyncNodeProcessor> cancelled = Lists.newArrayList();
      for (SyncNodeProcessor proc : queue) {
        boolean wasCancelled = true;
        if (staleOnly) {
          // Only processors that report themselves cancelled are finished and removed; fresh ones
          // stay queued.
          wasCancelled = proc.cancelIfStale(freshnessCookie, processorResult);
        } else {
          proc.cancel(processorResult);
        }
        if (wasCancelled) {
          // Called with the lock held.
          onProcessorFinished(proc);
          cancelled.add(proc);
        }
      }
      for (SyncNodeProcessor proc : cancelled) {
        queue.remove(proc);
      }
      checkCancelled = false;
    }
  }

  private void cancelStaleProcessors() {
    cancelAndDrainProcessors(DotsSyncService.RESULT_CANCELLED, null, true);
  }

  private void process() {
    SyncNodeProcessor next;
    synchronized (lock) {
      // A cancel is applied here, on the next worker step, rather than in cancel() itself. The
      // lock is reentrant, so the nested call can take it again.
      if (checkCancelled) {
        cancelStaleProcessors();
      }
      next = queue.poll();
      if (next != null) {
        // Set under the same lock as poll, so no caller sees an empty queue and an idle queue in
        // between.
        active = true;
      }
    }

    if (next != null) {
      // Runs without the lock, so enqueue, cancel and isFinished are not blocked by a slow node.
      process(next);
      synchronized (lock) {
        if (!next.isFinished()) {
          // An unfinished processor goes back after one node, so other processors get a turn
          // between its nodes.
          queue.add(next); // put it back
        }
        active = false;
      }
      if (next.isFinished()) {
        onProcessorFinished(next);
      }
      // Submit one more task, so that the number of tasks is
      // equal to the number of processors.
      DotsAsyncTask.Queue.SYNC.getExecutor().submit(new Processor());
    }
  }

  private void process(SyncNodeProcessor proc) {
    // Result code 1 means success; any other code cancels and drains the queue.
    int processorResult = DotsSyncService.RESULT_ERROR;
    try {
      currentNodeStartedNs = System.nanoTime();
      proc.syncNextNode();
      processorResult = DotsSyncService.RESULT_SUCCESS;
    } catch (OfflineSyncException e) {
      processorResult = DotsSyncService.RESULT_OFFLINE;
    } catch (HttpSyncException e) {
      processorResult = DotsSyncService.RESULT_NETWORK_ERROR;
    } catch (ParsingSyncException e) {
      processorResult = DotsSyncService.RESULT_NETWORK_ERROR;
    } catch (ForbiddenSyncException e) {
      processorResult = DotsSyncService.RESULT_FORBIDDEN;
    } catch (InvalidAuthSyncException e) {
      processorResult = DotsSyncService.RESULT_AUTH_ERROR;
    } catch (UpgradeRequiredSyncException e) {
      processorResult = DotsSyncService.RESULT_UPGRADE_REQUIRED;
    } catch (LowSpaceLeftSyncException e) {
      processorResult = DotsSyncService.RESULT_LOW_SPACE;
    } catch (SyncException e) {
      LOGD.w(e, "Caught a fatal sync exception");
      boolean noSpaceLeft = e.getCause() instanceof NoSpaceLeftException;
      processorResult = (noSpaceLeft) ? DotsSyncService.RESULT_NO_SPACE
          : DotsSyncService.RESULT_ERROR;
    } catch (Throwable t) {
      LOGD.e(t, "Caught unexpected error");
      processorResult = DotsSyncService.RESULT_ERROR;
    } finally {
      currentNodeStartedNs = 0;
      if (processorResult != DotsSyncService.RESULT_SUCCESS) {
        LOGD.ii("Cancelling sync with result code " + processorResult);
        // The failing processor was already polled, so it is passed in to be cancelled and drained
        // with the rest.
        cancelAndDrainProcessors(processorResult, proc, false);
      }
    }
  }

  /**
   * Cancels all processors enqueued so far.
   */
  public void cancel() {
    synchronized (lock) {
      // A no-op when nothing is queued or running. In that case checkCancelled stays false, and
      // shutdownNow stops waiting at once.
      if (!isFinished()) {
        // Processors stamped before this increment become stale. Later enqueues get the new cookie
        // and survive the lazy cancel.
        ++freshnessCookie;
        checkCancelled = true; // lazily cancel the stale jobs.
      }
    }
  }

  public void enqueue(SyncNodeProcessor processor) {
    // After shutdownNow, processors are dropped without being queued.
    if (isShutdown) {
      return;
    }
    synchronized (lock) {
      processor.setFreshnessCookie(freshnessCookie);
      queue.add(processor);
    }
    DotsAsyncTask.Queue.SYNC.getExecutor().submit(new Processor());
  }

  private class Processor implements Runnable {

    @Override
    public void run() {
      process();
    }
  }

  public String getStackTrace() {
    final Thread[] syncThread = new Thread[1];
    // The array holds one thread, so only the first thread of the group is reported.
    int count = DotsAsyncTask.Queue.SYNC.threadGroup().enumerate(syncThread);
    return (count == 0) ? "Thread not found" : AndroidUtil.getStackTrace(syncThread[0]);
  }

  public long getStuckMs() {
    synchronized (lock) {
      // Nanoseconds to milliseconds, e.g. 2,500,000,000 ns gives 2500 ms; 0 means idle.
      return (currentNodeStartedNs == 0) ? 0 : ((System.nanoTime() - currentNodeStartedNs) / 1000000);
    }
  }

  public boolean isFinished() {
    synchronized (lock) {
      return queue.isEmpty() && !active;
    }
  }

  /**
   * Hook; may run with or without the lock held.
   */
  public void onProcessorFinished(SyncNodeProcessor processor) {}

  /**
   * Stops the current processor job as soon as possible.
   */
  public void shutdownNow(long maxWaitMs) {
    isShutdown = true;
    cancel();
    long cancellingStartMs = System.currentTimeMillis();
    // Polls every 5 ms until a worker has drained the stale processors or maxWaitMs passes.
    // Interrupts are ignored, and the executor is reset either way.
    while (System.currentTimeMillis() - cancellingStartMs < maxWaitMs) {
      try {
        synchronized (lock) {
          if (!checkCancelled) {
            break;
          }
        }
        Thread.sleep(5);
      } catch (InterruptedException e) {
      }
    }
    long totalTime = System.currentTimeMillis() - cancellingStartMs;
    LOGD.d("Stopping the queue took %d ms", totalTime);
    // Shutdown the queue.
    DotsAsyncTask.Queue.SYNC.shutdownAndResetExecutorNow();
  }
}
