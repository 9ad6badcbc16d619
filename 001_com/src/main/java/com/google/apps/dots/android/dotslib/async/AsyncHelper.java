/*
 * Tracks queue tasks, async tasks and futures in three sets guarded by the helper's own monitor,
 * so that cancelAll can cancel everything still registered and clear pending handler work. Work
 * adds itself through registerInternal and removes itself through unregisterInternal when it ends.
 * Registering after destroy cancels the item at once instead of storing it. destroy runs cancelAll
 * and then sets a flag that makes cancelAll a no-op, makes post and postDelayed return false, and
 * makes submit return an already-finished future.
 */
package com.google.apps.dots.android.dotslib.async;

import android.os.Handler;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * AsyncHelper keeps track of submitted AsyncTasks, Runnables, and Futures so that they can be
 * cancelled if an Activity or Fragment that spawns them becomes inactive. It also provides posting
 * and scheduling semantics for a Handler, and can be destroyed, cancelling all outstanding
 * operations and refusing new ones.
 */
public class AsyncHelper {

  private static final Logd LOGD = Logd.get(AsyncHelper.class);
  private final Set<QueueTask> queueTasks = Sets.newHashSet();
  private final Set<DotsAsyncTask<?, ?, ?>> dotsAsyncTasks = Sets.newHashSet();
  private final Set<Future<?>> futures = Sets.newHashSet();

  public final Handler handler;
  /**
   * Set only by destroy and never cleared; most methods read it under the lock, but fastPost reads
   * it without one.
   */
  private boolean destroyed;

  public AsyncHelper() {
    handler = new DotsAsyncTask.InternalHandler();
  }

  public void cancelAll() {
    List<QueueTask> queueTaskCopy;
    List<DotsAsyncTask<?, ?, ?>> dotsAsyncTasksCopy;
    List<Future<?>> futuresCopy;
    // Snapshots and clears the sets under the lock, so each item is cancelled once and anything
    // registered afterwards stays registered.
    synchronized (this) {
      if (destroyed){
        return;
      }
      // A null token removes every pending callback and message on this handler, including work
      // queued by post and postDelayed.
      handler.removeCallbacksAndMessages(null);
      queueTaskCopy = Lists.newArrayList(queueTasks);
      queueTasks.clear();

      dotsAsyncTasksCopy = Lists.newArrayList(dotsAsyncTasks);
      dotsAsyncTasks.clear();

      futuresCopy = Lists.newArrayList(futures);
      futures.clear();
    }

    // When cancelAll is called directly, these cancels run after the lock is released; a cancel
    // that calls back into unregisterInternal finds the item already removed.
    for (QueueTask queueTask : queueTaskCopy) {
      LOGD.i("CANCEL QueueTask: %s", queueTask);
      queueTask.cancel();
    }

    for (DotsAsyncTask<?, ?, ?> asyncTask : dotsAsyncTasksCopy) {
      LOGD.i("CANCEL DotsAsyncTask: %s", asyncTask);
      asyncTask.cancel(true);
    }

    for (Future<?> future : futuresCopy) {
      LOGD.i("CANCEL Future: %s", future);
      future.cancel(true);
    }
  }

  public void destroy() {
    synchronized (this){
      // Both steps happen in one lock hold, with cancelAll re-entering the same monitor, so no
      // registration can land between the final cancel and the flag being set.
      cancelAll();
      destroyed = true;
    }
  }

  public void dumpState(boolean fullDump) {
    synchronized (this) {
      if (fullDump) {
        LOGD.i("QueueTasks: %d", queueTasks.size());
        for (QueueTask queueTask : queueTasks) {
          LOGD.i("  %s", queueTask.getClass().getSimpleName());
        }
        LOGD.i("DotsAsyncTask: %d", dotsAsyncTasks.size());
        for (DotsAsyncTask dotsAsyncTask : dotsAsyncTasks) {
          LOGD.i("  %s", dotsAsyncTask.getClass().getSimpleName());
        }
        LOGD.i("Futures: %d", futures.size());
        for (Future future : futures) {
          LOGD.i("  %s", future.getClass().getSimpleName());
        }
      } else {
        LOGD.i("QueueTasks: %d, DotsAsyncTask: %d, Futures: %d", queueTasks.size(),
            dotsAsyncTasks.size(), futures.size());
      }
    }
  }


  public boolean post(Runnable r) {
    synchronized (this) {
      if (destroyed) {
        return false;
      }
      return handler.post(r);
    }
  }

  /**
   * post without sync block, suitable for runnables that are expected to be run immediately (not
   * to be posted)
   */
  public boolean fastPost(Runnable runnable) {
    if (destroyed) {
      return false;
    }
    // On the handler's own thread the runnable runs synchronously before fastPost returns; from
    // any other thread it is queued as post would queue it.
    if (handler.getLooper().getThread().equals(Thread.currentThread())) {
      runnable.run();
      return true;
    }
    return handler.post(runnable);
  }


  public boolean postDelayed(Runnable r, long delay) {
    synchronized (this) {
      if (destroyed) {
        return false;
      }
      return handler.postDelayed(r, delay);
    }
  }

  public void removeCallbacks(Runnable r) {
    synchronized (this) {
      if (destroyed) {
        return;
      }
      handler.removeCallbacks(r);
    }
  }

  public void registerInternal(QueueTask queueTask) {
    synchronized (this) {
      if (destroyed) {
        queueTask.cancel();
      } else {
        queueTasks.add(queueTask);
        LOGD.i("REGISTER QueueTask (%d): %s", queueTasks.size(), queueTask);
      }
    }
  }


  public void unregisterInternal(QueueTask queueTask) {
    synchronized (this) {
      // Unregistering still works after destroy, and removing an item that is not present changes
      // nothing.
      queueTasks.remove(queueTask);
      LOGD.i("UNREGISTER QueueTask (%d): %s", queueTasks.size(), queueTask);
    }
  }

  public void registerInternal(DotsAsyncTask<?, ?, ?> asyncTask) {
    synchronized (this) {
    if (destroyed) {
      asyncTask.cancel(true);
    } else {
      dotsAsyncTasks.add(asyncTask);
      LOGD.i("REGISTER DotsAsyncTask (%d): %s", dotsAsyncTasks.size(), asyncTask);
    }
  }
  }

  public void unregisterInternal(DotsAsyncTask<?, ?, ?> asyncTask) {
    synchronized (this) {
      dotsAsyncTasks.remove(asyncTask);
      LOGD.i("UNREGISTER DotsAsyncTask (%d): %s", dotsAsyncTasks.size(), asyncTask);
    }
  }

  public void registerInternal(Future<?> future) {
    synchronized (this) {
      if (destroyed) {
        future.cancel(true);
      } else {
        futures.add(future);
        LOGD.i("REGISTER Future (%d): %s", futures.size(), future);
      }
    }
  }

  public void unregisterInternal(Future<?> future) {
    synchronized (this) {
      futures.remove(future);
      LOGD.i("UNREGISTER Future (%d): %s", futures.size(), future);
    }
  }

  /**
   * Unregisters the returned future when the callable ends, whether it returns or throws. The
   * called flag and the future field, both guarded by the wrapper's monitor, settle the race with
   * setFuture: if the callable finishes first, setFuture skips registration; otherwise the finally
   * block unregisters it.
   */
  private class WrappedCallable<T> implements Callable<T> {
    final Callable<T> callable;
    private Future<T> future;
    private boolean called;

    WrappedCallable(Callable<T> callable) {
      this.callable = callable;
    }

    @Override
    public T call() throws Exception {
      try {
        return callable.call();
      } finally {
        synchronized (this) {
          called = true;
          if (future != null) {
            unregisterInternal(future);
          }
        }
      }
    }

    void setFuture(Future<T> future) {
      synchronized (this) {
        if (!called) {
          this.future = future;
          // Called while holding the wrapper's monitor, so the lock order here is wrapper first,
          // then helper.
          registerInternal(future);
        }
      }
    }
  }

  /**
   * Submit a callable to be run on a DotsAsyncTask.Queue. The Future returned will be unregistered
   * from AsyncHelper when it's done or cancelled, or the AsyncHelper is cancelled.
   */
  public <T> Future<T> submit(DotsAsyncTask.Queue queue, Callable<T> callable) {
    final WrappedCallable<T> wrapper = new WrappedCallable<>(callable);
    final Future<T> future;
    synchronized (this) {
      if (destroyed) {
        // After destroy the callable never runs, and callers get a finished future whose get
        // returns null at once.
        return Futures.immediateFuture(null);
      }
      // Submitting inside the lock keeps destroy from running between the destroyed check and the
      // submit.
      future = queue.getExecutor().submit(wrapper);
    }

    // This proxy is the object registered, so cancelling it, whether through cancelAll or by a
    // caller, both unregisters it and cancels the executor's future.
    Future<T> newFuture = new Future<T>() {

      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {
        unregisterInternal(this);
        return future.cancel(mayInterruptIfRunning);
      }

      @Override
      public boolean isCancelled() {
        return future.isCancelled();
      }

      @Override
      public boolean isDone() {
        return future.isDone();
      }

      @Override
      public T get() throws InterruptedException, ExecutionException {
        return future.get();
      }

      @Override
      public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
          TimeoutException {
        return future.get(timeout, unit);
      }
    };

    // If destroy ran after the submit, registerInternal cancels the proxy straight away.
    wrapper.setFuture(newFuture);
    return newFuture;
  }
}
