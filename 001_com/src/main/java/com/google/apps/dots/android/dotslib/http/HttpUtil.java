/*
 * Static helpers for Apache HTTP messages: reading one header's value, or null when the header is
 * absent, and recovering the caller's original URI request from wrapper layers.
 */
package com.google.apps.dots.android.dotslib.http;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.RequestWrapper;

public class HttpUtil {

  private HttpUtil() {
  }

  public static String getFirstHeaderValue(HttpResponse response, String headerName) {
    Header h = response.getFirstHeader(headerName);
    return h == null ? null : h.getValue();
  }

  /**
   * Peels every nested RequestWrapper layer, then throws a RuntimeException if what remains is not
   * an HttpUriRequest.
   */
  public static HttpUriRequest unwrapUriRequest(HttpRequest request) {
    while (request instanceof RequestWrapper) {
      request = ((RequestWrapper) request).getOriginal();
    }
    if (!(request instanceof HttpUriRequest)) {
      throw new RuntimeException("Unexpected request type: " + request.toString());
    }
    return ((HttpUriRequest)request);
  }
}
