/*
 * Checks ResultAsyncTask on the single-thread DATABASE_WRITE queue. drain() waits for the queue,
 * then idles the main looper so posted results run. events is appended from both the worker and
 * the main thread, and where() tags each entry. The first test shows that all three tasks run in
 * the background before any result, and that results arrive on main in order. The second shows
 * that destroying the helper while a task is blocked interrupts it, delivers onCancelled on main
 * and drops its result.
 */
package com.google.apps.dots.android.dotslib.async;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DotsAsyncTaskTest {
  /**
   * Captured while the runner constructs the test on the thread that also runs the main looper.
   */
  private final Thread mainThread = Thread.currentThread();
  /**
   * Synchronized because the worker and the main thread both append.
   */
  private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

  /** Waits until the single-thread queue has run everything queued before. */
  private static void drain(Queue queue) throws Exception {
    // On a single thread this no-op finishes only after everything queued before it; get bounds
    // the wait to 5 s. idle() then runs the callbacks those tasks posted.
    queue.submit(() -> null).get(5, SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String where() {
    return Thread.currentThread() == mainThread ? "main" : "bg";
  }

  @Test
  public void queueRunsTasksOffMainThreadAndDeliversResultsOnItInOrder() throws Exception {
    AsyncHelper asyncHelper = new AsyncHelper();
    for (int i = 0; i < 3; i++) {
      // A copy of i, since the anonymous class can capture only an effectively final local.
      final int n = i;
      new ResultAsyncTask<Integer>(Queue.DATABASE_WRITE) {
        @Override
        protected Integer doInBackground() {
          events.add("run" + n + "@" + where());
          return n;
        }

        @Override
        protected void onPostExecute(Integer result) {
          events.add("result" + result + "@" + where());
        }
      }.execute(asyncHelper);
    }
    drain(Queue.DATABASE_WRITE);
    // No result appears between runs because the main looper runs nothing until drain idles it;
    // results then follow in posting order 0, 1, 2.
    assertEquals(Arrays.asList("run0@bg", "run1@bg", "run2@bg",
        "result0@main", "result1@main", "result2@main"), events);
  }

  @Test
  public void destroyedHelperCancelsRunningTaskAndDeliversNoResult() throws Exception {
    AsyncHelper asyncHelper = new AsyncHelper();
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    // A one-element array carries the worker thread out of the anonymous class, whose captured
    // locals must be effectively final.
    final Thread[] worker = new Thread[1];
    new ResultAsyncTask<String>(Queue.DATABASE_WRITE) {
      @Override
      protected String doInBackground() {
        worker[0] = Thread.currentThread();
        started.countDown();
        try {
          release.await(5, SECONDS);
        } catch (InterruptedException e) {
          events.add("interrupted");
        }
        return "late";
      }

      @Override
      protected void onPostExecute(String result) {
        events.add(result);
      }

      @Override
      protected void onCancelled() {
        events.add("cancelled@" + where());
      }
    }.execute(asyncHelper);
    assertTrue(started.await(5, SECONDS));
    // The task is parked on release before the helper is destroyed, on a loaded machine too.
    while (worker[0].getState() != Thread.State.TIMED_WAITING) {
      Thread.sleep(10);
    }
    // The expected events require destroy to interrupt the worker, which then records
    // "interrupted" and still returns.
    asyncHelper.destroy();
    // The worker has already left await through the interrupt; this only unblocks a task that was
    // not interrupted.
    release.countDown();
    drain(Queue.DATABASE_WRITE);
    // "late" is absent, so onPostExecute never ran for the cancelled task.
    assertEquals(Arrays.asList("interrupted", "cancelled@main"), events);
  }
}
