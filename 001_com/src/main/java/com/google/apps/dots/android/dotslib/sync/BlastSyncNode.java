/*
 * Sends one prepared sync request and processes its response as child nodes. The first child
 * executes the request through a shared SyncResponseHandler. The second child, weighted by the
 * kinds of requests in the header, then queues one response node per request, followed by nodes
 * that finish up and close the handler. Cancelling aborts the handler's connection.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.protos.dots.DotsSync;

public class BlastSyncNode extends BaseSyncNode {

  private final DotsSync.SyncRequestHeader requestHeader;
  private final Context context;
  /**
   * Created in syncSelf and shared with the inner nodes. Those nodes are children, so they only
   * run after it has been set; onCancel sets it to null.
   */
  private SyncResponseHandler handler;

  public BlastSyncNode(DotsSync.SyncRequestHeader requestHeader, Context context) {
    this.requestHeader = requestHeader;
    // Only the application context is kept.
    this.context = context.getApplicationContext();
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    this.handler = new SyncResponseHandler(requestHeader);

    addChild(new ExecuteRequestNode());
    addChild(guessProcessNodeWeight(), new ProcessResponseNode());

    return super.syncSelf();
  }

  // Returns a rather arbitrary weighting for the ProcessResponseNode based
  // on perceived complexity.
  private float guessProcessNodeWeight() {
    // Starts at 1 and adds 1 for most request kinds, 2 for analytics, and 4 for an edition
    // snapshot with id 0 or 1 for other snapshots. Example: handshake, analytics and a snapshot
    // with id 0 give 1 + 1 + 2 + 4 = 8. Requests of any other kind add nothing.
    float ret = 1;
    for (DotsSync.SyncRequestHeader.ApiRequest apiRequest : requestHeader.getApiRequestList()) {
      if (apiRequest.hasHandshakeRequest()) {
        ret += 1;
      } else if (apiRequest.hasAnalyticsRequest()) {
        ret += 2;
      } else if (apiRequest.hasLibraryRequest()) {
        ret += 1;
      } else if (apiRequest.hasAttachmentRequest()) {
        ret += 1;
      } else if (apiRequest.hasEditionSnapshotRequest()) {
        ret += (apiRequest.getEditionSnapshotRequest().getSnapshotId() == 0) ? 4 : 1;
      } else if (apiRequest.hasReadingPositionRequest()) {
        ret += 1;
      } else if (apiRequest.hasSavedPostsRequest()) {
        ret += 1;
      } else if (apiRequest.hasPreferredSectionRequest()) {
        ret += 1;
      } else if (apiRequest.hasPostReadStateRequest()) {
        ret += 1;
      }
    }
    return ret;
  }

  @Override
  protected void onCancel() {
    if (handler != null) {
      handler.abortConnection();
      handler = null;
    }
  }

  private class ExecuteRequestNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      handler.execute(DotsDepend.httpClient());
      return this;
    }
  }

  private class ProcessResponseNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      if (!handler.isReady()) {
        // When the response is not ready, no children are added, so this node finishes without
        // processing anything.
        return this;
      }

      // Respond to each request in the header independently.
      // The Responders will pull out their respective contributions from the
      // responseHeader.
      for (DotsSync.SyncRequestHeader.ApiRequest request : requestHeader.getApiRequestList()) {
        if (request.hasHandshakeRequest()) {
          addChild(new HandshakeSyncResponseNode(context, handler, request.getHandshakeRequest()
              .getContext()));
        } else if (request.hasLibraryRequest()) {
          addChild(new LibrarySyncResponseNode(context, handler, request.getLibraryRequest()
              .getContext()));
        } else if (request.hasEditionSnapshotRequest()) {
          addChild(new EditionSyncResponseNode(context, handler, request.getEditionSnapshotRequest()
              .getContext()));
        } else if (request.hasAttachmentRequest()) {
          addChild(new AttachmentSyncResponseNode(handler, request.getAttachmentRequest()
              .getContext()));
        } else if (request.hasReadingPositionRequest()) {
          addChild(new ReadingPositionSyncResponseNode(context, handler, request
              .getReadingPositionRequest().getContext()));
        } else if (request.hasAnalyticsRequest()) {
          addChild(new AnalyticsSyncResponseNode(context, handler, request.getAnalyticsRequest()
              .getContext()));
        } else if (request.hasSavedPostsRequest()) {
          addChild(new SavedPostsSyncResponseNode(context, handler, request.getSavedPostsRequest()
              .getContext()));
        } else if (request.hasPreferredSectionRequest()) {
          addChild(new PreferredSectionSyncResponseNode(context, handler, request
              .getPreferredSectionRequest().getContext()));
        } else if (request.hasPostReadStateRequest()) {
          addChild(new PostReadStateSyncResponseNode(context, handler, request
              .getPostReadStateRequest()));
        }
      }
      // Added after the per-request responders, so finishing and closing the handler run only once
      // every responder has finished.
      addChild(new DoneSyncResponseNode(handler));
      addChild(new CloseHandlerNode(handler));
      return super.syncSelf();
    }
  }
}
