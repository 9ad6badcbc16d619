/*
 * Batches several API requests into one sync request header, runs it on the network queue and
 * hands each response to its callback. Each add... call appends a request together with its
 * callback and expected response type, and the two lists are kept in step. Responses must arrive
 * in that same order. execute may be called once, after at least one add, and it freezes the
 * batch. On any failure the connection is aborted, and the pending callback and all remaining ones
 * get the exception.
 */
package com.google.apps.dots.android.dotslib.http;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsSync;

import java.util.List;

public class SyncResponseHandlerExecutor extends QueueTask {
  private final DotsSync.SyncRequestHeader.Builder requestHeader;
  private final List<DotsSync.SyncResponseHeader.ResponseType> responseTypes;
  private final List<DotsCallback<SyncResponseData>> callbacks;
  /**
   * Response type expected for the callback most recently taken from the queue.
   */
  private DotsSync.SyncResponseHeader.ResponseType currentRequestType;
  private boolean isExecuted;
  private Runnable finishedRunnable;

  public SyncResponseHandlerExecutor(DotsSync.SyncRequestHeader.Builder requestHeader) {
    super(DotsAsyncTask.Queue.NETWORK_API);
    this.requestHeader = requestHeader;
    responseTypes = Lists.newArrayList();
    callbacks = Lists.newArrayList();
  }

  private boolean checkCanceled(SyncResponseHandler syncResponseHandler) {
    if (isCancelled()) {
      syncResponseHandler.abortConnection();
      return true;
    }
    return false;
  }

  /**
   * Removes the head of both lists together, keeping them aligned; throws if the lists are empty.
   */
  private DotsCallback<SyncResponseData> getNextCallback() {
    currentRequestType = responseTypes.remove(0);
    return callbacks.remove(0);
  }

  public void addBlacklistRequest(DotsSync.SyncRequestHeader.BlacklistRequest blacklistRequest,
      DotsCallback<SyncResponseData> callback) {
    checkNotNull(blacklistRequest);
    checkNotNull(callback);
    // Adding after execute is refused, since the batch is fixed by then.
    checkState(!isExecuted);
    requestHeader.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setBlacklistRequest(blacklistRequest).build());
    callbacks.add(callback);
    responseTypes.add(DotsSync.SyncResponseHeader.ResponseType.BLACKLIST);
  }

  public void addEditionSearchRequest(DotsSync.SyncRequestHeader.EditionSearchRequest editionSearchRequest,
      DotsCallback<SyncResponseData> callback) {
    checkNotNull(editionSearchRequest);
    checkNotNull(callback);
    checkState(!isExecuted);
    requestHeader.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setEditionSearchRequest(editionSearchRequest).build());
    callbacks.add(callback);
    responseTypes.add(DotsSync.SyncResponseHeader.ResponseType.EDITION_SEARCH);
  }

  public void addLiveContentRequest(DotsSync.SyncRequestHeader.LiveContentRequest liveContentRequest,
      DotsCallback<SyncResponseData> callback) {
    checkNotNull(liveContentRequest);
    checkNotNull(callback);
    checkState(!isExecuted);
    requestHeader.addApiRequest(
        DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setLiveContentRequest(liveContentRequest).build());
    callbacks.add(callback);
    responseTypes.add(DotsSync.SyncResponseHeader.ResponseType.LIVE_CONTENT);
  }

  @Override
  protected void doInBackground() {
    SyncResponseHandler syncResponseHandler = new SyncResponseHandler(requestHeader.build());
    DotsCallback<SyncResponseData> callback = getNextCallback();
    try {
      syncResponseHandler.execute(DotsDepend.httpClient());
      // Polls every 10 ms until the handler holds a stream, aborting if the task is canceled;
      // returning on cancel skips the finished runnable.
      while (!syncResponseHandler.isReady()) {
        if (checkCanceled(syncResponseHandler)) {
          return;
        }
        Thread.sleep(10);
      }
      SyncResponseData response = syncResponseHandler.nextResponse();
      while (response != null) {
        if (checkCanceled(syncResponseHandler)) {
          return;
        }
        // A response type that differs from the expected one throws, and the catch turns that into
        // exceptions for this callback and every later one.
        Preconditions.checkState(currentRequestType == response.getResponseType());
        DotsCallback<SyncResponseData> current = callback;
        // Cleared before the call so that a callback which throws is not notified again in the
        // catch.
        callback = null;
        if (response.getResult() == DotsSync.SyncResponseHeader.Result.OK) {
          current.onSuccess(response);
        } else {
          current.onException(new BlastApiException(response));
        }
        response = syncResponseHandler.nextResponse();
        if (response != null) {
          callback = getNextCallback();
        }
      }
    } catch (Exception e) {
      syncResponseHandler.abortConnection();
      // Example with three requests: reading the second response fails after the first callback
      // ran. callback is then null, so the second callback is taken here, and the loop below sends
      // the exception to it and then to the third.
      if (callback == null && !callbacks.isEmpty()) {
        callback = getNextCallback();
      }
      while (callback != null) {
        callback.onException(e);
        callback = callbacks.isEmpty() ? null : getNextCallback();
      }
    }
    if (finishedRunnable != null) {
      finishedRunnable.run();
    }
  }

  @Override
  public void execute(AsyncHelper sync) {
    // At least one request is required, because doInBackground takes the first callback before
    // sending anything.
    checkState(!callbacks.isEmpty());
    checkState(!isExecuted);
    isExecuted = true;
    super.execute(sync);
  }

  public void setFinishedRunnable(Runnable finishedRunnable) {
    this.finishedRunnable = finishedRunnable;
  }
}
