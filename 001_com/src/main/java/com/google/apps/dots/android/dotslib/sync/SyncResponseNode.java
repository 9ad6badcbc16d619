package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.NoSpaceLeftException;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsSync;

import java.io.IOException;

/**
 * Encapsulates a {@link SyncNode} that synchronously retrieves the next response from a
 * {@link SyncResponseHandler} and processes the response.
 */
public abstract class SyncResponseNode extends BaseSyncNode {

  protected final SyncResponseHandler handler;

  /**
   * String identifying this request for debugging purposes.
   */
  protected final String requestContext;

  public SyncResponseNode(SyncResponseHandler handler, String requestContext) {
    this.handler = handler;
    this.requestContext = requestContext;
  }


  /**
   * Subclasses to override this to implement custom logic for handling the response data.
   */
  public abstract void processResponse(SyncResponseData responseData)
      throws IOException;

  @Override
  protected SyncNode syncSelf() throws SyncException {
    try {
      SyncResponseData responseData = handler.nextResponse();
      if (responseData == null) {
        if (requestContext != null) {
          logd().w("No response for context: " + requestContext);
        }
        return super.syncSelf();
      } else if (!Objects.equal(requestContext, responseData.getRequestContext())) {
        logd().w("Unmatched requestContext: %s with response context: %s", requestContext,
            responseData.getRequestContext());
        // The mismatched response is drained without being processed.
        responseData.consume();
        return super.syncSelf();

      } else if (responseData.getResult() != DotsSync.SyncResponseHeader.Result.OK) {
        logd().w("Response data error: " + responseData.getResult() + " for context: " + requestContext);
        responseData.consume();
        return super.syncSelf();

      } else {
        processResponse(responseData);
        // Consumption runs later as a child node; an IOException there surfaces as a plain
        // SyncException.
        addChild(new ConsumeResponseNode(responseData));
        return super.syncSelf();
      }
    } catch (NoSpaceLeftException e) {
      // Wrapped as the cause so the no-space-left result code can be reported.
      throw new SyncException(e);
    } catch (IOException e) {
      throw new ParsingSyncException("Failed parse sync response.", e);
    }
  }

  /**
   * Node that consumes the response data.
   */
  private class ConsumeResponseNode extends BaseSyncNode {

    private final SyncResponseData responseData;

    public ConsumeResponseNode(SyncResponseData responseData) {
      this.responseData = responseData;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      try {
        responseData.consume();
      } catch (IOException e) {
        logd().w("Error processing sync response for context: " + requestContext);
        throw new SyncException(e);
      }
      return super.syncSelf();
    }
  }
}
