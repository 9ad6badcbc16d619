package com.google.apps.dots.android.dotslib.async;

/**
 * Simple AsyncTask base class for when you don't want to use generics.
 */
public abstract class ResultAsyncTask<Result> extends DotsAsyncTask<Void, Void, Result> {
  public ResultAsyncTask(Queue queue) {
    super(queue);
  }

  /**
   * Subclasses implement this no-arg form, and the varargs override forwards to it.
   */
  protected abstract Result doInBackground();

  @Override
  protected Result doInBackground(Void... v) {
    return doInBackground();
  }
}
