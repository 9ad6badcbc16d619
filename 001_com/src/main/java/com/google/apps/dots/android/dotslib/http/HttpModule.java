/*
 * Builds the shared Apache HttpClient and the ordered interceptor lists that feed it.
 * provideRequestInterceptors and provideResponseInterceptors fix the order in which headers are
 * added and responses are checked. provideHttpClient then registers each list in that order on a
 * pooled, thread-safe client. That client also gets timeouts, retries, a computed user agent and a
 * redirect handler that limits target hosts. The user agent is computed once per client from the
 * package info, the locale, the build and the screen density.
 */
package com.google.apps.dots.android.dotslib.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * HttpModule configures Dots specific HTTP components.
 */
public class HttpModule {
  /**
   * The template is filled in this order: app label, versionName, Android release, language,
   * country, device category, model, build ID, density in dpi, package name and versionCode.
   */
  private static final String USER_AGENT_TEMPLATE = "%s/%s (Linux; U; Android %s; %s-%s; %s/%s"
      + " Build/%s; Density/%d; gzip) %s/%s";

  /**
   * @return the Dots userAgent to be used by Apache HTTP library
   */
  private String getUserAgent(Context context) {
    Locale locale = Locale.getDefault();
    String dotsName = context.getResources().getString(R.string.user_agent);
    PackageManager manager = context.getPackageManager();
    PackageInfo info;
    try {
      // Looks up the running app's own package. A NameNotFoundException is rethrown unchecked, so
      // building the client fails outright instead of sending a partial user agent.
      info = manager.getPackageInfo(context.getPackageName(), 0);
    } catch (NameNotFoundException e) {
      throw new RuntimeException(e);
    }
    AndroidUtil util = DotsDepend.util();
    // The device category goes into the user agent as its lowercased enum name.
    String category = util.getDeviceCategory().name().toLowerCase();
    // Language falls back to en and country to an empty string when either is null. Both are
    // lowercased, so a US English locale gives en-us.
    return String.format(USER_AGENT_TEMPLATE,
        dotsName,
        info.versionName,
        Build.VERSION.RELEASE,
        locale.getLanguage() != null ? locale.getLanguage().toLowerCase() : "en",
        locale.getCountry() != null ? locale.getCountry().toLowerCase() : "", category,
        Build.MODEL, Build.ID,
        util.getDensityDpi(),
        context.getPackageName(),
        info.versionCode);
  }

  public HttpClient provideHttpClient(Context context, List<HttpRequestInterceptor> inList,
      List<HttpResponseInterceptor> outList) {
    // Every limit below is set on this one params object, which is shared by the connection
    // manager and the client.
    HttpParams params = new BasicHttpParams();
    // Enable stale connection checking.
    HttpConnectionParams.setStaleCheckingEnabled(params, true);

    // Set the timeout in milliseconds until a connection is established.
    // The default value is zero, that means the timeout is not used.
    int timeoutConnection = 5000;
    HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
    // Set the socket timeout in milliseconds - a socket timeout is the
    // maximum period inactivity between two consecutive data packets.
    // The default value is zero, that means the timeout is not used.
    int timeoutSocket = 10000;
    HttpConnectionParams.setSoTimeout(params, timeoutSocket);


    // Socket buffer size: 8192 * 4 = 32768 bytes.
    HttpConnectionParams.setSocketBufferSize(params, 8192 * 4);
    // Disable redirects.
    HttpClientParams.setRedirecting(params, false);
    // Set the maximum number of connections per route.
    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
      @Override
      public int getMaxForRoute(HttpRoute route) {
        // The per-route connection cap follows the network thread count and is recomputed each
        // time the pool asks. This lets each network worker hold its own connection to a host
        // without waiting on the pool.
        return DotsAsyncTask.networkThreadCount();
      }
    });
    // Set the user agent name that is sent on each request to Dots.
    HttpProtocolParams.setUserAgent(params, getUserAgent(context));
    // Only two schemes are registered: http on port 80 with plain sockets, and https on port 443
    // with the default SSL socket factory.
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    // The thread-safe manager lets several threads share this single client and its connection
    // pool at the same time.
    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
    DefaultHttpClient client = new DefaultHttpClient(cm, params);

    // Interceptors run in the order they are added, so the list order from the provider methods
    // below decides the order of processing.
    for (HttpRequestInterceptor i : inList) {
      client.addRequestInterceptor(i);
    }
    for (HttpResponseInterceptor i : outList) {
      client.addResponseInterceptor(i);
    }
    // Add 3 retries before failing.
    client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
    // The base handler resolves the Location URI first, and only then are the host checks applied.
    // Requiring the leading dot in the suffix test stops a host that merely ends in the same
    // letters from passing.
    client.setRedirectHandler(new DefaultRedirectHandler() {
      @Override
      public URI getLocationURI(HttpResponse response, HttpContext context)
          throws ProtocolException {
        URI uri = super.getLocationURI(response, context);
        // Reject redirects to the rate limiting page.
        String host = uri.getHost();
        // This check has to come first because the rate limiting host ends in .google.com and
        // would otherwise pass the suffix test below.
        if ("sorry.google.com".equalsIgnoreCase(host)) {
          throw new ProtocolException("Redirected to rate limiting page");
        }
        // Only google.com and its subdomains are accepted as redirect targets.
        if (!host.equals("google.com") && !host.endsWith(".google.com")) {
          throw new ProtocolException("Redirected to unexpected host: " + host);
        }
        return uri;
      }
    });
    return client;
  }

  /**
   * Order matters here. AuthRequestInterceptor runs first and can throw NoAuthTokenException
   * before any other header is added, and the gzip request interceptor runs last.
   */
  public List<HttpRequestInterceptor> provideRequestInterceptors(AuthRequestInterceptor
      authRequestInterceptor, DeviceRequestInterceptor deviceRequestInterceptor,
      UpgradeVersionRequestInterceptor upgradeVersionRequestInterceptor,
      AndroidIdRequestInterceptor androidIdRequestInterceptor,
      CountryOverrideRequestInterceptor countryOverrideRequestInterceptor) {
    return ImmutableList.<HttpRequestInterceptor>of(
        authRequestInterceptor,
        deviceRequestInterceptor,
        upgradeVersionRequestInterceptor,
        androidIdRequestInterceptor,
        countryOverrideRequestInterceptor,
        new GzipInterceptors.Request());
  }

  public List<HttpResponseInterceptor> provideResponseInterceptors(AuthResponseInterceptor
      authResponseInterceptor, UpgradeRequiredResponseInterceptor
      upgradeRequiredResponseInterceptor) {
    // AuthResponseInterceptor comes first, so a 401 invalidates the token and throws before the
    // upgrade check and the gzip handling see the response.
    return ImmutableList.<HttpResponseInterceptor>of(
        authResponseInterceptor,
        upgradeRequiredResponseInterceptor,
        new GzipInterceptors.Response());
  }
}
