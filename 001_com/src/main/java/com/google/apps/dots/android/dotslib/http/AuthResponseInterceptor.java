package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.auth.AuthHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;

/**
 * AuthResponseInterceptor implements an {@link HttpResponseInterceptor} that inspects the status
 * code of responses to requests marked for authentication checking.
 *
 * If upon inspection it finds the request was returned with status code 401 (Unauthorized) it will
 * invalidate the auth token used when requesting the resource.
 */
public class AuthResponseInterceptor implements HttpResponseInterceptor {
  /**
   * Context attribute key set by AuthRequestInterceptor; only whether it is present is checked,
   * not its value.
   */
  static final String CHECK_HTTP_AUTH_RESPONSE_CODE = "checkHttpAuthResponseCode";

  private final AuthHelper authHelper;

  public AuthResponseInterceptor(AuthHelper authHelper) {
    this.authHelper = authHelper;
  }

  @Override
  public void process(HttpResponse response, HttpContext context) throws IOException {
    // Ignore requests that don't require authentication checking.
    if (context.getAttribute(CHECK_HTTP_AUTH_RESPONSE_CODE) == null) {
      return;
    }

    // A response with no status line is treated as not unauthorized.
    StatusLine statusLine = response.getStatusLine();
    if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
      // The token is invalidated before the throw, so this happens even though the response is
      // abandoned.
      authHelper.invalidateToken();
      // Raise an IOException to avoid further processing of the response.
      throw new DotsHttpAuthException("invalid token");
    }
  }
}
