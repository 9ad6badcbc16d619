/*
 * Acts as a global latch, set once any response carries the upgrade header with the value true,
 * ignoring case. After that, every throwIfUpgradeRequired call throws.
 */
package com.google.apps.dots.android.dotslib.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public class UpgradeRequiredResponseInterceptor implements HttpResponseInterceptor {

  public static final String UPGRADE_REQUIRED_HEADER_NAME = "X-Dots-Upgrade-Required";
  /**
   * Static, so one response flips the flag for all instances and callers; no shown code clears it.
   */
  private static boolean upgradeRequired;

  public static void throwIfUpgradeRequired() throws UpgradeRequiredException {
    if (upgradeRequired) {
      throw new UpgradeRequiredException("Upgrade required");
    }
  }

  @Override
  public void process(HttpResponse response, HttpContext httpContext) throws IOException {
    String upgradeHeader = HttpUtil.getFirstHeaderValue(response, UPGRADE_REQUIRED_HEADER_NAME);
    if ("true".equalsIgnoreCase(upgradeHeader)) {
      upgradeRequired = true;
      throwIfUpgradeRequired();
    }
  }
}
