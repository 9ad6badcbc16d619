package com.google.apps.dots.android.dotslib.async;

import android.os.Handler;
import android.os.SystemClock;

/**
 * A simpler alternative to DotsAsyncTask that runs on a DotsAsyncTask.Queue.
 * Eliminates needless generics. If an asyncHelper is present, registers the task with it and
 * unregisters it when finished.
 */
public abstract class QueueTask extends CancellableTask {

  public final DotsAsyncTask.Queue queue;
  protected AsyncHelper asyncHelper;
  private Handler onPostExecuteHandler;
  /**
   * Defaults to uptime at construction, so a task made earlier gets a smaller value.
   */
  final long priority;

  public QueueTask(DotsAsyncTask.Queue queue) {
    this(queue, SystemClock.uptimeMillis());
  }


  public QueueTask(DotsAsyncTask.Queue queue, long priority) {
    this.queue = queue;
    this.priority = priority;
  }

  /**
   * The task unregisters from the helper first, then sets the cancelled flag and removes itself
   * from the queue.
   */
  @Override
  public void cancel() {
    if (asyncHelper != null) {
      asyncHelper.unregisterInternal(this);
    }
    super.cancel();
    queue.cancel(this);
  }

  public static QueueTask make(DotsAsyncTask.Queue queue, final Runnable runnable){
    return new QueueTask(queue) {
      @Override
      protected void doInBackground() {
        runnable.run();
      }
    };
  }
  // Override doInBackground, then maybe onPreExecute and onPostExecute.
  // Then call run() or execute(). These are mutually exclusive.


  protected void onPreExecute() {
  }

  protected void onPostExecute() {
  }

  /**
   * Convenience method. Enqueues the QueueTask on its queue without an AsyncHelper or an
   * onPostExecute handler.
   */
  public void execute() {
    execute(null, null);
  }

  public void execute(AsyncHelper asyncHelper) {
    execute(asyncHelper, null);
  }

  /**
   * @param onPostExecuteHandler The handler that onPostExecute will be run on after completing. If not provided, will not run at all.
   */
  public void execute(AsyncHelper asyncHelper, Handler onPostExecuteHandler) {
    this.asyncHelper = asyncHelper;
    this.onPostExecuteHandler = onPostExecuteHandler;

    // onPreExecute runs synchronously on the caller's thread before the task is queued.
    onPreExecute();
    // Registered before it is queued, so a task that ends at once does not stay registered.
    if (asyncHelper!= null) {
      asyncHelper.registerInternal(this);
    }
    queue.execute(this);
  }

  /**
   * This overrides CancellableTask.run, so the cancelled flag is not checked here. Unregistering
   * and posting onPostExecute happen even if doInBackground throws.
   */
  @Override
  public void run() {
    try {
      doInBackground();
    } finally {
      if (asyncHelper != null) {
        asyncHelper.unregisterInternal(this);
      }
      // Without a handler, onPostExecute never runs.
      if (onPostExecuteHandler != null) {
        onPostExecuteHandler.post(new Runnable() {
          @Override
          public void run() {
            onPostExecute();
          }
        });
      }
    }
  }
}
