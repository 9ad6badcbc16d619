package com.google.apps.dots.android.dotslib.async;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.apps.dots.android.dotslib.util.Logd;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An AsyncTask that runs doInBackground on one of the app's named queues instead of a shared pool,
 * and delivers onPostExecute or onCancelled on the main thread. If an asyncHelper is given, the
 * task registers with it and unregisters once its result is delivered.
 */
public abstract class DotsAsyncTask<Params, Progress, Result> {

  private static final Logd LOGD = Logd.get(DotsAsyncTask.class);

  /** How long pauseQueuesTemporarily() holds the pausable queues. */
  private static final long DEFAULT_PAUSE_MS = 300;

  /** Uptime until which the pausable queues start no new work. */
  private static volatile long pausedUntilMs;

  private static final Handler mainHandler = new InternalHandler();

  /**
   * Each queue owns a thread group and an executor whose waiting tasks are ordered by priority
   * (QueueTask.priority, otherwise the uptime at submission), then by submission order. The
   * pausable queues hold background work that is cheap to delay while the UI scrolls or animates.
   */
  public enum Queue {
    DISK(2, true),
    DATABASE_READ(2, false),
    DATABASE_WRITE(1, false),
    NETWORK_API(3, false),
    NETWORK_IMAGES(3, true),
    CACHE_WARMUP(1, true),
    DECODE_BITMAP(1, true),
    CPU(1, true),
    SYNC(1, false);

    final int threadCount;
    final boolean pausable;
    private final ThreadGroup threadGroup;
    private volatile QueueExecutor executor;

    Queue(int threadCount, boolean pausable) {
      this.threadCount = threadCount;
      this.pausable = pausable;
      this.threadGroup = new ThreadGroup("DotsAsyncTask." + name());
    }

    public ExecutorService getExecutor() {
      return executor;
    }

    public ThreadGroup threadGroup() {
      return threadGroup;
    }

    public <T> Future<T> submit(Callable<T> callable) {
      return executor.submit(callable);
    }

    public void execute(QueueTask task) {
      executor.execute(new PrioritizedRunnable(task, task.priority));
    }

    /**
     * Removes the task if it has not started yet; a running task finishes.
     */
    public void cancel(QueueTask task) {
      for (Runnable queued : executor.getQueue()) {
        if (((PrioritizedRunnable) queued).runnable == task) {
          executor.remove(queued);
          return;
        }
      }
    }

    /**
     * Interrupts the running tasks, drops the waiting ones and starts a fresh executor, so the
     * queue stays usable afterwards.
     */
    public synchronized void shutdownAndResetExecutorNow() {
      QueueExecutor old = executor;
      executor = new QueueExecutor(this);
      if (old != null) {
        old.shutdownNow();
      }
    }
  }

  private static final AtomicLong sequence = new AtomicLong();

  private static class PrioritizedRunnable implements Runnable, Comparable<PrioritizedRunnable> {
    final Runnable runnable;
    final long priority;
    final long order = sequence.getAndIncrement();

    PrioritizedRunnable(Runnable runnable, long priority) {
      this.runnable = runnable;
      this.priority = priority;
    }

    @Override
    public void run() {
      runnable.run();
    }

    @Override
    public int compareTo(PrioritizedRunnable other) {
      if (priority != other.priority) {
        return priority < other.priority ? -1 : 1;
      }
      return order < other.order ? -1 : (order == other.order ? 0 : 1);
    }
  }

  private static class QueueExecutor extends ThreadPoolExecutor {
    private final Queue queue;

    QueueExecutor(final Queue queue) {
      super(queue.threadCount, queue.threadCount, 0, TimeUnit.MILLISECONDS,
          new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
              Thread thread = new Thread(queue.threadGroup, new SetBackgroundPriorityRunnable(r),
                  queue.name() + "-" + count.incrementAndGet());
              // Idle workers never keep the process alive.
              thread.setDaemon(true);
              return thread;
            }
          });
      this.queue = queue;
    }

    @Override
    public void execute(Runnable command) {
      // Plain runnables and the futures made by submit get the uptime as their priority.
      super.execute(command instanceof PrioritizedRunnable ? command
          : new PrioritizedRunnable(command, SystemClock.uptimeMillis()));
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
      if (queue.pausable) {
        long waitMs;
        while ((waitMs = pausedUntilMs - SystemClock.uptimeMillis()) > 0) {
          try {
            Thread.sleep(waitMs);
          } catch (InterruptedException e) {
            t.interrupt();
            break;
          }
        }
      }
      super.beforeExecute(t, r);
    }
  }

  /**
   * Posts to the main thread. AsyncHelper uses one per helper, so its messages can be dropped
   * without touching other helpers.
   */
  public static class InternalHandler extends Handler {
    public InternalHandler() {
      super(Looper.getMainLooper());
    }
  }

  /**
   * Starts the executors of all queues. Runs once at setup, before any task is queued.
   */
  public static void init() {
    for (Queue queue : Queue.values()) {
      if (queue.executor == null) {
        queue.shutdownAndResetExecutorNow();
      }
    }
  }

  public static void pauseQueuesTemporarily() {
    pauseQueuesTemporarily(DEFAULT_PAUSE_MS);
  }

  /**
   * Keeps the pausable queues from starting new tasks for the given time. Tasks already running
   * go on. A later call extends the pause, a shorter one never cuts it.
   */
  public static void pauseQueuesTemporarily(long durationMs) {
    pausedUntilMs = Math.max(pausedUntilMs, SystemClock.uptimeMillis() + durationMs);
  }

  /** Threads that may hold an HTTP connection at once. */
  public static int networkThreadCount() {
    return Queue.NETWORK_API.threadCount + Queue.NETWORK_IMAGES.threadCount;
  }

  /** Threads that may write to the file stores at once. */
  public static int writeThreadCount() {
    return Queue.DISK.threadCount + Queue.NETWORK_IMAGES.threadCount + Queue.SYNC.threadCount;
  }

  private final Queue queue;
  private volatile boolean cancelled;
  private Future<?> future;
  private AsyncHelper asyncHelper;

  public DotsAsyncTask(Queue queue) {
    this.queue = queue;
  }

  protected abstract Result doInBackground(Params... params);

  protected void onPreExecute() {
  }

  protected void onPostExecute(Result result) {
  }

  protected void onCancelled() {
  }

  public final boolean isCancelled() {
    return cancelled;
  }

  /**
   * A cancelled task gets onCancelled instead of onPostExecute. Returns false if it was already
   * cancelled.
   */
  public boolean cancel(boolean mayInterruptIfRunning) {
    if (cancelled) {
      return false;
    }
    cancelled = true;
    if (future != null) {
      future.cancel(mayInterruptIfRunning);
    }
    return true;
  }

  public final void execute(Params... params) {
    execute(null, params);
  }

  /**
   * Must be called on the main thread. onPreExecute runs before the task is queued. A helper that
   * is already destroyed cancels the task at registration, and then nothing runs. A task cancelled
   * before it starts delivers nothing; one cancelled while running gets onCancelled.
   */
  public final void execute(AsyncHelper asyncHelper, final Params... params) {
    this.asyncHelper = asyncHelper;
    if (asyncHelper != null) {
      asyncHelper.registerInternal(this);
    }
    if (cancelled) {
      return;
    }
    onPreExecute();
    future = queue.submit(new Callable<Void>() {
      @Override
      public Void call() {
        Result result = null;
        try {
          if (!cancelled) {
            result = doInBackground(params);
          }
        } catch (RuntimeException e) {
          LOGD.e(e, "Error in %s", DotsAsyncTask.this);
          throw e;
        } finally {
          finish(result);
        }
        return null;
      }
    });
  }

  private void finish(final Result result) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (asyncHelper != null) {
          asyncHelper.unregisterInternal(DotsAsyncTask.this);
        }
        if (cancelled) {
          onCancelled();
        } else {
          onPostExecute(result);
        }
      }
    });
  }
}
