package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.http.DotsHttpAuthException;
import com.google.apps.dots.android.dotslib.http.NoAuthTokenException;
import com.google.apps.dots.android.dotslib.http.UpgradeRequiredException;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Class that abstracts away all the logic around executing an HTTP request. Subclasses implement
 * handleOk() and handleNoContent() and may override the other handle*() methods, which are called
 * upon specific return codes from the HTTP request. You should call execute() on this object to
 * run the call.
 * 
 * @param <T> the return type of the call.
 */
public abstract class ResponseHandler<T> {

  /**
   * When false, a 200 entity is left open after handleOk so the subclass can keep reading its
   * stream; closing it is then up to the subclass.
   */
  protected boolean autoCloseEntityStream = true;

  /** Abort ongoing HTTP connection. */
  protected void abortConnection() {
    // The reference is dropped even when the abort fails, so a second call does nothing.
    if (managedEntity != null) {
      try {
        managedEntity.abortConnection();
      } catch (IOException ex) {
        LOGD.w(ex, "Failed to abort connection");
      }
      managedEntity = null;
    }
  }

  /**
   * @param client The httpclient to execute this request.
   * 
   * @return @see handleOk @see handleNoContent @see handleOffline @see handleForbidden @see
   *         handleBadStatusCode
   * 
   * @throws SyncException
   */
  public T execute(HttpClient client) throws SyncException {
    // setRequest must have been called before execute.
    Preconditions.checkNotNull(request);

    boolean isOffline = false;

    T returnValue = null;

    HttpResponse httpResponse = null;

    long sendRequestTime = System.currentTimeMillis();
    try {
      LOGD.d("SyncHttpClient: [%s]", request.getRequestLine().toString());
      httpResponse = client.execute(request);
    } catch (UnknownHostException | NoRouteToHostException | ConnectException ex) {
      isOffline = true;
    } catch (SocketException ex) {
      isOffline = true;
    } catch (UpgradeRequiredException e) {
      // The default handleUpgradeRequired throws, so isOffline is set only when an override
      // returns normally.
      handleUpgradeRequired();
      isOffline = true;
    } catch (NoAuthTokenException e) {
      return handleNoAuthToken();
    } catch (DotsHttpAuthException e) {
      // Auth failures may call execute again; the recursion is bounded by MAX_AUTH_RETRY.
      return handleHttpAuthException(e, client);
    } catch (IOException ex) {
      // Any other IO failure goes to handleHttpException, which throws by default.
      return handleHttpException(new HttpSyncException(ex, null));
    }

    if (isOffline) {
      returnValue = handleOffline();
    } else if (httpResponse == null) {
      returnValue = handleHttpException(new HttpSyncException("Response was null", null));
    } else {
      StatusLine statusLine = httpResponse.getStatusLine();

      // ServerPerf: Logging the round-trip time
      int statusCode = httpResponse.getStatusLine().getStatusCode();
      long sendResponseTime = System.currentTimeMillis();
      LOGD.d("SyncHttpClient: [%s], [%,d] msecs (ServerPerf)", request.getURI(),
          sendResponseTime - sendRequestTime);

      HttpEntity httpEntity = httpResponse.getEntity();
      // Only a BasicManagedEntity is kept for abortConnection; other entity types are not tracked.
      if (httpResponse.getEntity() instanceof BasicManagedEntity) {
        managedEntity = (BasicManagedEntity) httpResponse.getEntity();
      }

      // A missing entity is an error except with 204, which carries no body.
      if (!(httpEntity != null || 204 == statusCode)) {
        returnValue = handleHttpException(new HttpSyncException("Entity was null", statusCode));
      } else {
        boolean closeEntity = true;
        try {
          // For backend requests, a 200, 204 or 302 without the X-Producer header is handled as
          // offline.
          if (backendRequest && (200 == statusCode || 204 == statusCode || 302 == statusCode)
              && httpResponse.getFirstHeader(HEADER) == null) {
            return handleOffline();
          }
          if (200 == statusCode) {
            // HTTP_STATUS_OK response (200)
            // Create a wrapper to override the content length with the proto length if it's
            // included as a header in the response.
            Header protoLengthHeader = httpResponse.getLastHeader(PROTO_LENGTH_HEADER);
            if (protoLengthHeader != null) {
              // A non-numeric header value throws NumberFormatException out of execute.
              final int contentLength = Integer.valueOf(protoLengthHeader.getValue());
              // Only getContentLength is overridden; the stream and other properties come from the
              // wrapped entity.
              httpEntity = new HttpEntityWrapper(httpEntity) {
                @Override
                public long getContentLength() {
                  return contentLength;
                }
              };
            }

            returnValue = handleOk(httpEntity);
            closeEntity = autoCloseEntityStream;
          } else if (204 == statusCode) {
            // HTTP_STATUS_NO_CONTENT (204)
            returnValue = handleNoContent();
          } else if (403 == statusCode) {
            // HTTP_STATUS_FORBIDDEN (403)
            returnValue = handleForbidden();
          } else {
            // some status code that we don't handle

            returnValue = handleBadStatusCode(statusCode, httpResponse);
          }

        } catch (SyncException syncException) {
          // If an exception is thrown, close the entity before rethrowing.
          if (httpEntity != null) {
            try {
              httpEntity.consumeContent();
            } catch (IOException ex) {
              LOGD.w(ex, "Error executing consumeContent()");
            }
          }
          throw syncException;
        }
        if (closeEntity && httpEntity != null) {
          try {
            httpEntity.consumeContent();
          } catch (IOException ex) {
            LOGD.w(ex, "Error executing consumeContent()");
          }
        }
      }
    }
    return returnValue;
  }

  /**
   * Called by the execute() method after it has received an unhandled status code.
   * 
   * @param statusCode
   * @param httpResponse
   * @return will rethrow a HttpSyncException
   * @throws SyncException
   */
  protected T handleBadStatusCode(int statusCode, HttpResponse httpResponse) throws SyncException {
    // For example, status 500 gives "Unexpected status code [500] for uri ...". The %,d grouping
    // only shows for codes of 1,000 or more.
    String errorString = String.format(Locale.US, "Unexpected status code [%,d] for uri %s",
        statusCode, request.getURI().toString());
    LOGD.w(errorString);
    return handleHttpException(new HttpSyncException(errorString, statusCode));
  }

  /**
   * Default behavior for handling a forbidden response. Throw a ForbiddenSyncException to the
   * caller so they know the call failed.
   */
  protected T handleForbidden() throws ForbiddenSyncException {
    LOGD.w("status code 403 for uri %s", request.getURI().toString());
    throw new ForbiddenSyncException();
  }

  /**
   * Default behaviour for handling HttpAuthorizationExceptions. Invalidates the auth token and
   * retries backend requests up to MAX_AUTH_RETRY times, otherwise throws a SyncException to the
   * caller so they know their call failed.
   * 
   * @throws SyncException
   */
  protected T handleHttpAuthException(DotsHttpAuthException e, HttpClient client)
      throws SyncException {
    DotsDepend.authHelper().invalidateToken();
    authRetry++;
    // With MAX_AUTH_RETRY at 1, a backend request is retried once: the first failure sets
    // authRetry to 1 and re-executes, and the second sets it to 2 and throws. authRetry is never
    // reset, so the limit covers this handler's whole lifetime.
    if (backendRequest && authRetry <= MAX_AUTH_RETRY) {
      return execute(client);
    }
    throw new InvalidAuthSyncException(e);
  }

  /**
   * Default behavior for handling an unhandled Http exception. Throw a HttpSyncException to the
   * caller so they know their call failed.
   * 
   * @throws HttpSyncException
   */
  protected T handleHttpException(HttpSyncException ex) throws HttpSyncException {
    throw ex;
  }

  /**
   * Notifies the user of an account problem and throws an InvalidAuthSyncException.
   */
  protected T handleNoAuthToken() throws FatalSyncException {
    DotsActivity.notifyUserOfAccountProblem();
    throw new InvalidAuthSyncException();
  }

  /** Called when the request returns 204 No Content. */
  protected abstract T handleNoContent() throws SyncException;

  /** The user is offline. Throw a OfflineSyncException. */
  protected T handleOffline() throws OfflineSyncException {
    throw new OfflineSyncException();
  }

  /**
   * Called when the request returns 200 OK.
   */
  protected abstract T handleOk(HttpEntity httpEntity) throws SyncException;

  /**
   * Notifies the user that an upgrade is required and throws an UpgradeRequiredSyncException.
   */
  protected void handleUpgradeRequired() throws FatalSyncException {
    DotsActivity.notifyUserOfRequiredUpgrade();
    throw new UpgradeRequiredSyncException();
  }

  /**
   * Requests marked non-backend skip the X-Producer check and are never retried on auth failure.
   */
  protected void setBackendRequest(boolean backendRequest) {
    this.backendRequest = backendRequest;
  }

  /** The request that will be used for the execute(). */
  protected void setRequest(HttpUriRequest request) {
    this.request = request;
  }

  /** The number of times we tried to authenticate and failed. */
  private int authRetry = 0;

  /**
   * If this is for a backend rather than a third party. Backend requests check for the producer
   * header and retry authentication.
   */
  private boolean backendRequest = true;

  /** The exact HttpRequest that this Executor is managing. */
  private HttpUriRequest request;

  private static final String HEADER = "X-Producer";

  private static final int MAX_AUTH_RETRY = 1;

  /**
   * The producer may provide length of proto in this header, allowing the client to treat the
   * response as if a different content length was returned.
   */
  private static final String PROTO_LENGTH_HEADER = "X-Dots-Proto-Length";

  /**
   * Kept so that an ongoing HTTP connection can be aborted.
   */
  private BasicManagedEntity managedEntity;

  private static final Logd LOGD = Logd.get(ResponseHandler.class);
}
