/*
 * A sync exception that carries the HTTP status code, which is null when no response or status
 * line was available. The request/response constructors build a verbose message from the request
 * line, the response status and the headers of both messages, leaving out the Authorization
 * header. They take the status from the response.
 */
package com.google.apps.dots.android.dotslib.sync;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Sync Exceptions that store an associated HTTP response status code.
 */
public class HttpSyncException extends SyncException {
  /**
   * Null means the status is unknown, as when the response or its status line was null.
   */
  private final Integer responseStatus;
  public HttpSyncException(String msg, Integer responseStatus) {
    super(msg);
    this.responseStatus = responseStatus;
  }

  public HttpSyncException(String msg, Throwable e, Integer responseStatus) {
    super(msg, e);
    this.responseStatus = responseStatus;
  }

  /**
   * The message becomes msg, a space, then the request/response dump. For example, a 404 reply
   * gives responseStatus 404.
   */
  public HttpSyncException(String msg, HttpUriRequest request, HttpResponse response) {
    this(msg + " " + toVerboseString(request, response), getStatusCode(response));
  }

  public HttpSyncException(String msg, HttpUriRequest request, HttpResponse response,
      Throwable e) {
    this(msg + " " + toVerboseString(request, response),  e, getStatusCode(response));
  }

  public HttpSyncException(Throwable e, Integer responseStatus) {
    super(e);
    this.responseStatus = responseStatus;
  }

  /**
   * Each header becomes one "Name: value" line ending in a newline, and a null message gives an
   * empty string. Only a header whose name equals exactly "Authorization" (case-sensitive) is
   * dropped.
   */
  private static String getHeaders(HttpMessage message) {
    StringBuilder sb = new StringBuilder();
    if (message != null) {
      for (Header header : message.getAllHeaders()) {
        String name = header.getName();
        // Don't log sensitive information
        if (!"Authorization".equals(name)) {
          sb.append(name).append(": ").append(header.getValue()).append("\n");
        }
      }
    }
    return sb.toString();
  }

  private static Integer getStatusCode(HttpResponse response) {
    return (response != null && response.getStatusLine() != null)
        ? response.getStatusLine().getStatusCode() : null;
  }

  private static String toVerboseString(HttpResponse response) {
    StringBuilder sb = new StringBuilder();
    sb.append("Status Code: ");
    Integer statusCode = getStatusCode(response);
    // A missing status prints "unknown" instead of a number.
    sb.append((statusCode == null ? "unknown" : Integer.toString(statusCode)) + "\n");
    sb.append(getHeaders(response));
    return sb.toString();
  }

  private static String toVerboseString(HttpUriRequest request) {
    // The request line is followed by the request's own headers, one per line.
    return request.getRequestLine().toString() + "\n" + getHeaders(request);
  }

  private static String toVerboseString(HttpUriRequest request, HttpResponse response) {
    return "Request:\n" + toVerboseString(request) + "\n" +
        "Response\n" + toVerboseString(response);
  }

  public Integer getResponseStatus() {
    return responseStatus;
  }
}
