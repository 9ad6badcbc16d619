package com.google.apps.dots.android.dotslib.http;

import android.content.Context;

import com.google.android.gsf.Gservices;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * AndroidIdRequestInterceptor adds the device's AndroidID to each outgoing
 * request as an X-AndroidId header.
 */
public class AndroidIdRequestInterceptor implements HttpRequestInterceptor {
  /**
   * The header is only added when a nonzero ID was read; a zero ID counts as no ID.
   */
  public static final String ANDROID_ID_HEADER_KEY = "X-AndroidId";
  private String androidHexId;

  public AndroidIdRequestInterceptor(Context context) {
    long androidId = 0;
    try {
      androidId = Gservices.getLong(context.getContentResolver(), "android_id", 0);
    } catch (SecurityException e) {
      // Without access to the ID no header is sent.
    }

    // Zero is both the lookup default and the value left after a SecurityException, so either way
    // androidHexId stays null and no header is sent.
    if (androidId != 0) {
      // For example, an ID of 255 is sent as "ff".
      androidHexId = Long.toHexString(androidId);
    }
  }

  @Override
  public void process(HttpRequest request, HttpContext context) {
    if (androidHexId != null) {
      request.addHeader(ANDROID_ID_HEADER_KEY, androidHexId);
    }
  }
}
