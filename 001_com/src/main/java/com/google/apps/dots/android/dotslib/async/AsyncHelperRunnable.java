/*
 * Hands postedRun to the helper's fastPost, running it inline on the handler thread, posting it
 * from other threads, and skipping it after destroy.
 */
package com.google.apps.dots.android.dotslib.async;

public abstract class AsyncHelperRunnable implements Runnable {

  private final AsyncHelper asyncHelper;


  public AsyncHelperRunnable(AsyncHelper asyncHelper) {
    this.asyncHelper = asyncHelper;
  }

  public abstract void postedRun();

  @Override
  public void run() {
    asyncHelper.fastPost(new Runnable() {
      @Override
      public void run() {
        postedRun();
      }
    });
  }
}
