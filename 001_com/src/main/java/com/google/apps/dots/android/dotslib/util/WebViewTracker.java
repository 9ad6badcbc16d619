package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.google.apps.dots.android.dotslib.DotsDepend;

/**
 * Used for tracking active WebViews and Activities across the App so that WebView data
 * (form data, credentials, cookies and web storage) can be cleared when no longer in use.
 */
public class WebViewTracker {

  private static final Logd LOGD = Logd.get(WebViewTracker.class);

  private final Context appContext;
  /**
   * Counts rely on every enter or start being paired with an exit.
   */
  private int webViewCount;
  private int activityCount;
  private boolean hadWebViews;

  public WebViewTracker(Context context) {
    // Keep the application context rather than the given one.
    appContext = context.getApplicationContext();
    activityCount = 0;
    webViewCount = 0;
    hadWebViews = false;
  }

  public void enterActivity() {
    ++activityCount;
  }

  public void enterWebView() {
    ++webViewCount;
  }

  public void exitActivity() {
    // Clears only when the last activity leaves, no WebView is open, and a WebView was started at
    // some point.
    if (--activityCount == 0) {
      if (webViewCount == 0 && hadWebViews) {
        clearWebViewData();
      }
    }
  }

  public void exitWebView() {
    // The last WebView closing clears data only if no activity is still active.
    if (--webViewCount == 0) {
      if (activityCount == 0) {
        clearWebViewData();
      }
    }
  }

  public void startWebView() {
    // The first start clears leftovers before any WebView loads content.
    if (!hadWebViews) {
      clearWebViewData();
    }
    // startWebView also counts, so it must be paired with exitWebView just like enterWebView.
    ++webViewCount;
    hadWebViews = true;
  }

  private void clearWebViewData() {
    // Does nothing unless DotsDepend.isMagazines() is true.
    if (DotsDepend.isMagazines()) {
      LOGD.i("Clearing WebView data");
      WebViewDatabase db = WebViewDatabase.getInstance(appContext);
      db.clearFormData();
      db.clearHttpAuthUsernamePassword();
      db.clearUsernamePassword();
      // CookieSyncManager is created before CookieManager is used, as older platforms require.
      CookieSyncManager.createInstance(appContext);
      CookieManager.getInstance().removeAllCookie();
      WebStorage.getInstance().deleteAllData();
    }
  }

}
