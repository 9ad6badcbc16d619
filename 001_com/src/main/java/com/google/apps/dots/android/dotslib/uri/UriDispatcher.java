/*
 * Decides how to open a URI string. It first offers an ACTION_VIEW intent to a non-browser
 * activity, if the navigator reports one. Failing that, it shows http or https URIs externally
 * through the navigator. Each method returns whether the URI was handled.
 */
package com.google.apps.dots.android.dotslib.uri;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;

import java.util.regex.Pattern;

public class UriDispatcher {

  private static final Pattern HTTP = Pattern.compile("https?://.+", Pattern.CASE_INSENSITIVE);

  public static boolean isHttp(String uri) {
    return HTTP.matcher(uri).matches();
  }

  /**
   * The non-browser handler is tried first, so a matching app takes the URI before the external
   * browser path. Returns false when neither step handles it.
   */
  public static boolean showUriExternallyOrInBrowserActivity(Context context, String uri) {
    if (startNonBrowserActivityIfAvailable(context, uri)) {
      return true;
    } else if (showUriIfHttp(context, uri)) {
      return true;
    }
    return false;
  }

  /**
   * @return True if the provided {@code uri} was http and was shown externally.
   */
  public static boolean showUriIfHttp(Context context, String uri) {
    if (isHttp(uri)) {
      DotsDepend.navigator().showUrlExternal(context, uri);
      return true;
    }
    return false;
  }

  public static boolean startNonBrowserActivityIfAvailable(Context context, String uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    // Only starts the intent when the navigator reports a non-browser handler, so a browser-only
    // URI falls through to the http check.
    if (DotsDepend.navigator().isNonBrowserIntentAvailable(context, intent)) {
      context.startActivity(intent);
      return true;
    }
    return false;
  }
}
