package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.sync.ResponseHandler;
import com.google.apps.dots.android.dotslib.sync.SyncException;

import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;

/**
 * DotsClientCommand is the abstract superclass to all commands that implement an API call for
 * Dots. It executes its request with the given HTTP client when called.
 *
 * @param <T> The concrete return type of the command
 */
public abstract class DotsClientCommand<T>
    extends ResponseHandler<T> implements Callable<T>{

  /**
   * Subclasses must call setRequest in their constructor before call() runs.
   */
  private final HttpClient client;

  public DotsClientCommand(HttpClient client) {
    super();
    this.client = client;
  }

  /**
   * This is the implementation of the {@link Callable} interface.
   */
  @Override
  public T call() throws SyncException {
    // Executes synchronously on the calling thread; failures surface as SyncException.
    return execute(client);
  }

  /**
   * Both handlers are redeclared abstract so every command must define what success and no content
   * return.
   */
  @Override
  protected abstract T handleNoContent() throws SyncException;

  @Override
  protected abstract T handleOk(HttpEntity entity) throws SyncException;

}
