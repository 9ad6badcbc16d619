/*
 * Turns Dots API operations into HTTP commands and runs them on the network queue. Each public
 * async method builds a private command subclass. That subclass's constructor fills in its request
 * from DotsUris, and the method then passes the command to submit, which queues it. Every command
 * shares the one HttpClient, and the base ResponseHandler runs the request. Each subclass supplies
 * the handleOk hook for a response entity and the handleNoContent hook for an empty response, and
 * these decide its result type. getAttachment is the one synchronous path: it runs its command on
 * the calling thread.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallableAndCallback;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.sync.ParsingSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncException;
import com.google.apps.dots.android.dotslib.sync.SyncProtoData;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.ApplicationSummaryResults;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummaryResults;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * A high level abstraction that depends on Dots-specific logic so that clients can actually (rather
 * easily) fetch data from the Dots API.
 */
public class DotsClient {

  private static final Logd LOGD = Logd.get(DotsClient.class);

  private final DotsUris dotsUris;
  private final HttpClient client;

  public DotsClient(DotsUris uris, HttpClient client) {
    this.dotsUris = uris;
    this.client = client;
  }

  private DotsUris getUris() {
    return dotsUris;
  }

  /**
   * With no callback, the command is queued as it is; otherwise DotsCallableAndCallback pairs it
   * with the callback. A null asyncHelper sends the work straight to the static NETWORK_API queue.
   * A non-null helper submits it to that same queue through itself.
   */
  private <T> Future<T> submit(Callable<T> command, AsyncHelper asyncHelper,
      DotsCallback<T> callback) {
    Callable<T> submitted = (callback == null) ? command : new DotsCallableAndCallback<T>(command,
        callback);
    return (asyncHelper == null) ? DotsAsyncTask.Queue.NETWORK_API.submit(submitted) : asyncHelper
        .submit(DotsAsyncTask.Queue.NETWORK_API, submitted);
  }

  /**
   * The summary URI is built on the calling thread when the command is constructed. The request
   * itself runs later on the network queue.
   */
  public Future<ApplicationSummaryResults> asyncGetAppSummary(String appFamilyId,
      AsyncHelper asyncHelper, DotsCallback<ApplicationSummaryResults> callback) {
    return submit(new GetAppSummaryCommand(client, appFamilyId), asyncHelper, callback);
  }

  /** Fetch a Dots post */
  public Future<PostResult> asyncGetPost(String postId, AsyncHelper asyncHelper,
      DotsCallback<PostResult> callback) {
    // This overload always fetches as a non-backend request.
    return asyncGetPost(postId, false /* backendRequest */, asyncHelper, callback);
  }

  public Future<PostResult> asyncGetPost(String postId, boolean backendRequest,
      AsyncHelper asyncHelper, DotsCallback<PostResult> callback) {
    return submit(new GetPostCommand(client, postId, backendRequest), asyncHelper, callback);
  }

  /** Fetch a Dots post as a SyncProtoData */
  public Future<SyncProtoData<PostResult>> asyncGetPostSyncProtoData(String postId,
      AsyncHelper asyncHelper, DotsCallback<SyncProtoData<PostResult>> callback) {
    // Like the plain post fetch, this overload always uses the non-backend URI.
    return asyncGetPostSyncProtoData(postId, false /* backendRequest */, asyncHelper, callback);
  }

  public Future<SyncProtoData<PostResult>> asyncGetPostSyncProtoData(String postId,
      boolean backendRequest, AsyncHelper asyncHelper,
      DotsCallback<SyncProtoData<PostResult>> callback) {
    return submit(new GetPostSyncProtoDataCommand(client, postId, backendRequest), asyncHelper,
        callback);
  }

  /** Fetch a Dots resource */
  public Future<InputStream> asyncGetResource(String resourceId, boolean backendRequest,
      AsyncHelper asyncHelper, DotsCallback<InputStream> callback) {
    // resourceId is used directly as the request URI and is not resolved through DotsUris, so
    // callers pass a complete URI.
    return submit(new GetResourceCommand(client, resourceId, backendRequest), asyncHelper, callback);
  }

  /**
   * Posts to the hidePurchasedApp endpoint. Both result hooks of the command return true, so the
   * future's value carries no failure information.
   */
  public Future<Boolean> asyncRemoveIssueFromLibrary(String appId, AsyncHelper asyncHelper,
      DotsCallback<Boolean> callback) {
    return submit(new RemoveIssueFromLibraryCommand(client, appId), asyncHelper, callback);
  }

  /**
   * appFamilyId is optional; when it is null, only the q parameter is sent.
   */
  public Future<PostSummaryResults> asyncSearchPosts(String query, String appFamilyId,
      AsyncHelper asyncHelper, DotsCallback<PostSummaryResults> callback) {
    return submit(new SearchPostsCommand(client, query, appFamilyId), asyncHelper, callback);
  }

  /**
   * Unlike the async methods, this runs on the calling thread and always as a backend request. A
   * SyncException is logged as a warning and becomes a null return, and an empty response also
   * gives null, so callers must check for null. A non-null stream stays open and belongs to the
   * caller.
   */
  public InputStream getAttachment(String attachmentId, Transform transform) {
    String uri = dotsUris.getAttachmentUri(attachmentId, transform);
    GetResourceCommand command = new GetResourceCommand(client, uri, true /* backendRequest */);
    try {
      return command.call();
    } catch (SyncException e) {
      LOGD.w("Failed to download attachment: %s", e.getMessage());
    }
    return null;
  }

  private class GetAppSummaryCommand extends DotsClientCommand<ApplicationSummaryResults> {

    public GetAppSummaryCommand(HttpClient client, String applicationId) {
      super(client);
      // The translation is derived from the content ID itself and passed with the ID when the
      // summary URI is built.
      Translation translation = Translation.fromContentId(applicationId);
      setRequest(new HttpGet(getUris().getApplicationSummaryUri(applicationId, translation)));
    }

    /**
     * Return the parsed application summary.
     */
    @Override
    protected ApplicationSummaryResults handleOk(HttpEntity entity) throws SyncException {
      ApplicationSummaryResults result;
      try {
        // buildPartial skips the required-field check, so a message with missing fields is still
        // returned. Only the IOException from reading or parsing the stream becomes a
        // ParsingSyncException.
        result = ApplicationSummaryResults.newBuilder().mergeFrom(entity.getContent())
            .buildPartial();
      } catch (IOException e) {
        throw new ParsingSyncException(e);
      }
      return result;
    }

    @Override
    protected ApplicationSummaryResults handleNoContent() throws SyncException {
      // An empty response gives an empty summary rather than null, so callers can read it without
      // a null check.
      return ApplicationSummaryResults.newBuilder().buildPartial();
    }
  }

  private class GetPostCommand extends DotsClientCommand<PostResult> {

    public GetPostCommand(HttpClient client, String postId, boolean backendRequest) {
      super(client);
      Translation translation = Translation.fromContentId(postId);
      setRequest(new HttpGet(getUris().getPostUri(postId, translation, backendRequest)));
    }

    /**
     * Return the parsed post; a post without a postId is rejected.
     */
    @Override
    protected PostResult handleOk(HttpEntity entity) throws SyncException {
      PostResult result;
      try {
        result = PostResult.newBuilder().mergeFrom(entity.getContent()).buildPartial();
        // A partial build can leave the post or its postId unset. An empty postId is therefore
        // rejected as a parsing failure instead of returning a post that cannot be identified.
        if (Strings.isNullOrEmpty(result.getPost().getPostId())) {
          throw new ParsingSyncException("Received post with empty postId");
        }
      } catch (IOException e) {
        throw new ParsingSyncException(e);
      }
      return result;
    }

    @Override
    protected PostResult handleNoContent() throws SyncException {
      // Unlike the summary and search commands, no content gives null here, so the future's value
      // can be null.
      return null;
    }
  }

  /**
   * Requests the same post URI as GetPostCommand but hands the raw stream to
   * SyncProtoData.readSingle. It does not perform the empty-postId check.
   */
  private class GetPostSyncProtoDataCommand extends DotsClientCommand<SyncProtoData<PostResult>> {

    public GetPostSyncProtoDataCommand(HttpClient client, String postId, boolean backendRequest) {
      super(client);
      Translation translation = Translation.fromContentId(postId);
      setRequest(new HttpGet(getUris().getPostUri(postId, translation, backendRequest)));
    }

    /**
     * Return the post wrapped in a SyncProtoData.
     */
    @Override
    protected SyncProtoData<PostResult> handleOk(HttpEntity entity) throws SyncException {
      try {
        return SyncProtoData.readSingle(entity.getContent(), PostResult.newBuilder());
      } catch (IOException e) {
        throw new ParsingSyncException(e);
      }
    }

    @Override
    protected SyncProtoData<PostResult> handleNoContent() throws SyncException {
      return null;
    }
  }

  private class GetResourceCommand extends DotsClientCommand<InputStream> {

    public GetResourceCommand(HttpClient client, String resourceUri, boolean backendRequest) {
      super(client);
      HttpGet request = new HttpGet(resourceUri);
      setRequest(request);
      // The backend flag is recorded on the base handler here. The post commands instead fold
      // their flag into the URI through getPostUri.
      setBackendRequest(backendRequest);
      // The entity stream itself is the result, so auto-closing is turned off to keep it readable
      // after handleOk returns. The caller then owns the stream and has to close it.
      autoCloseEntityStream = false;
    }

    /**
     * Return an input stream serving the resource content.
     */
    @Override
    protected InputStream handleOk(HttpEntity entity) throws SyncException {
      try {
        return entity.getContent();
      } catch (IOException e) {
        throw new SyncException(e);
      }
    }

    @Override
    protected InputStream handleNoContent() throws SyncException {
      return null;
    }
  }

  private class RemoveIssueFromLibraryCommand extends DotsClientCommand<Boolean> {

    public RemoveIssueFromLibraryCommand(HttpClient client, String appId) {
      super(client);
      // The appId travels as a parameter of the API URI, and the POST has no body. The X-App-XSRF
      // header is added by this command itself; none of the shown interceptors adds it.
      HttpPost request = new HttpPost(getUris().getApiUri("hidePurchasedApp", "appId", appId));
      request.addHeader("X-App-XSRF", "true");
      setRequest(request);
    }

    @Override
    protected Boolean handleOk(HttpEntity entity) throws SyncException {
      // The response body is ignored; reaching this hook is taken as success.
      return true;
    }

    @Override
    protected Boolean handleNoContent() throws SyncException {
      return true;
    }

  }

  private class SearchPostsCommand extends DotsClientCommand<PostSummaryResults> {

    public SearchPostsCommand(HttpClient client, String query, String appFamilyId) {
      super(client);
      // getApiUri takes name and value pairs after the path, so the appFamilyId pair is appended
      // only when an ID is given.
      String url = appFamilyId != null ? getUris().getApiUri("posts", "q", query, "appFamilyId",
          appFamilyId) : getUris().getApiUri("posts", "q", query);
      setRequest(new HttpGet(url));
    }

    /**
     * Return the parsed search results.
     */
    @Override
    protected PostSummaryResults handleOk(HttpEntity entity) throws SyncException {
      try {
        return PostSummaryResults.newBuilder().mergeFrom(entity.getContent()).buildPartial();
      } catch (IOException e) {
        throw new ParsingSyncException(e);
      }
    }

    @Override
    protected PostSummaryResults handleNoContent() throws SyncException {
      // An empty response gives an empty result set rather than null.
      return PostSummaryResults.newBuilder().buildPartial();
    }
  }
}
