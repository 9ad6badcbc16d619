/*
 * Reads the country override from local preferences once, when the interceptor is built, and adds
 * it as a header to every request that passes through. A later change to the preference does not
 * reach an existing instance.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.common.base.Strings;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Adds the "country override" (if it exists) to each outgoing request as an
 * "X-CountryOverride" header.
 */
public class CountryOverrideRequestInterceptor implements HttpRequestInterceptor {
  public static final String COUNTRY_OVERRIDE_HEADER_KEY = "X-CountryOverride";
  private final String countryOverride;

  public CountryOverrideRequestInterceptor(LocalPreferences preferences) {
    countryOverride = preferences.getCountryOverride();
  }

  @Override
  public void process(HttpRequest request, HttpContext context) {
    // A null and an empty override both mean there is no override, so neither adds a header.
    if (!Strings.isNullOrEmpty(countryOverride)) {
      request.addHeader(COUNTRY_OVERRIDE_HEADER_KEY, countryOverride);
    }
  }
}
