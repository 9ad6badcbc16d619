/*
 * Works out the device type and device ID once, at construction. For each request whose URI begins
 * with the API base URL, it adds those two values as headers, along with the current default
 * locale. Requests to any other URI pass through unchanged.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * DeviceRequestInterceptor adds headers with information about the device to each outgoing request
 * to the Dots API.
 */
public class DeviceRequestInterceptor implements HttpRequestInterceptor {
  private final String device;
  private final String deviceIdString;

  public DeviceRequestInterceptor(AndroidUtil androidUtil) {
    // Tablets report as ANDROID_PAD and every other device category reports as ANDROID. The header
    // carries the enum constant's string form.
    device = (androidUtil.getDeviceCategory().isTablet() ? DotsShared.Device.ANDROID_PAD :
        DotsShared.Device.ANDROID).toString();
    deviceIdString = androidUtil.getDeviceIdString();
  }

  @Override
  public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
    // Ignore requests not targeted to the Dots API.
    HttpUriRequest uriRequest = HttpUtil.unwrapUriRequest(request);
    if (uriRequest.getURI().toString().startsWith(DotsDepend.urlResolver().getApiUrl())) {
      request.addHeader("X-Dots-Device", device);
      request.addHeader("X-Dots-Device-ID", deviceIdString);
      // The locale is read on each request rather than cached, so a changed default shows up on
      // the next call. For example, a US English default gives en_US.
      String localeString = Locale.getDefault().toString();
      request.addHeader("Accept-Language", localeString);
    }
  }
}
