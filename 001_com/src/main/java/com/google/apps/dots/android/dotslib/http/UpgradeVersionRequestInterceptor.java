/*
 * Tags each request aimed at the API base URL with the app's upgrade version, read once from a
 * string resource. Once a response has set the upgrade flag, such requests fail with
 * UpgradeRequiredException before tagging. Requests to other URLs pass untouched.
 */
package com.google.apps.dots.android.dotslib.http;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class UpgradeVersionRequestInterceptor implements HttpRequestInterceptor {

  public static final String UPGRADE_VERSION_HEADER_NAME = "X-Dots-Upgrade-Version";
  private final String upgradeVersion;

  public UpgradeVersionRequestInterceptor(Context context) {
    upgradeVersion = context.getString(R.string.upgrade_version);
  }

  @Override
  public void process(HttpRequest request, HttpContext context) throws IOException {
    // Unwrapped so that the URI checked is the one on the caller's original request.
    HttpUriRequest uriRequest = HttpUtil.unwrapUriRequest(request);
    if (uriRequest.getURI().toString().startsWith(DotsDepend.urlResolver().getApiUrl())) {
      UpgradeRequiredResponseInterceptor.throwIfUpgradeRequired();
      request.addHeader(UPGRADE_VERSION_HEADER_NAME, upgradeVersion);
    }
  }
}
