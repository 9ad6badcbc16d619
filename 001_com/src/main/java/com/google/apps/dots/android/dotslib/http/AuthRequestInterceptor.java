package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.auth.AuthHelper;
import com.google.apps.dots.android.dotslib.auth.AuthTokenRetrievalException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * AuthRequestInterceptor adds the authentication header to requests sent to the Dots API.
 */
public class AuthRequestInterceptor implements HttpRequestInterceptor {
  public static final String AUTHORIZATION_HEADER_KEY = "Authorization";

  private final AuthHelper authHelper;

  public AuthRequestInterceptor(AuthHelper authHelper) {
    this.authHelper = authHelper;
  }

  @Override
  public void process(HttpRequest request, HttpContext context)
      throws AuthTokenRetrievalException, NoAuthTokenException {
    // Only requests to the Dots API get the auth header.
    HttpUriRequest uriRequest = HttpUtil.unwrapUriRequest(request);
    // This is a plain string prefix match of the full request URI against the API URL, so other
    // hosts never receive the token.
    if (uriRequest.getURI().toString().startsWith(DotsDepend.urlResolver().getApiUrl())) {
      // By setting this attribute we inform the response interceptor that this request requires
      // authentication checking in the response.
      context.setAttribute(AuthResponseInterceptor.CHECK_HTTP_AUTH_RESPONSE_CODE, true);
      // The flag above is set before the token is fetched, so it is already in the context even
      // when the exception below aborts the request.
      String authToken = authHelper.getAuthToken();
      // A missing token stops the request instead of sending it without authentication.
      if (authToken == null) {
        throw new NoAuthTokenException();
      }
      request.addHeader(AUTHORIZATION_HEADER_KEY, "GoogleLogin auth=" + authToken);
    }
  }
}
