/*
 * Lets Apache HttpClient exchanges use gzip. The Request interceptor asks for gzip, and the
 * Response interceptor swaps a gzip-encoded response entity for a wrapper that unzips the body as
 * it is read. Both keep no state of their own.
 */
package com.google.apps.dots.android.dotslib.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

/**
 * Lets the server gzip its responses: the request side asks for gzip, and the response side
 * unzips a gzipped body as it is read.
 */
public class GzipInterceptors {

  private static final String ACCEPT_ENCODING = "Accept-Encoding";
  private static final String GZIP = "gzip";

  private GzipInterceptors() {}

  public static class Request implements HttpRequestInterceptor {
    @Override
    public void process(HttpRequest request, HttpContext context) {
      // A header the caller already set, whatever its value, is left as it is.
      if (!request.containsHeader(ACCEPT_ENCODING)) {
        request.addHeader(ACCEPT_ENCODING, GZIP);
      }
    }
  }

  public static class Response implements HttpResponseInterceptor {
    @Override
    public void process(HttpResponse response, HttpContext context) {
      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return;
      }
      Header encoding = entity.getContentEncoding();
      if (encoding == null) {
        return;
      }
      // Content-Encoding may list several codings, e.g. "gzip, deflate"; any element named gzip,
      // in any case, triggers unzipping.
      for (HeaderElement element : encoding.getElements()) {
        if (GZIP.equalsIgnoreCase(element.getName())) {
          response.setEntity(new GunzippingEntity(entity));
          return;
        }
      }
    }
  }

  /**
   * The unzipped length is unknown until the body is read, so it reports -1.
   */
  private static class GunzippingEntity extends HttpEntityWrapper {
    GunzippingEntity(HttpEntity entity) {
      super(entity);
    }

    @Override
    public InputStream getContent() throws IOException {
      // GZIPInputStream reads the gzip header when it is built, so a body that is not gzip fails
      // here with an IOException.
      return new GZIPInputStream(wrappedEntity.getContent());
    }

    @Override
    public long getContentLength() {
      return -1;
    }

    @Override
    public Header getContentEncoding() {
      // Hiding the encoding keeps a later pass of the response interceptor from unzipping the body
      // twice.
      return null;
    }
  }
}
