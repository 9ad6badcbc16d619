package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;

/**
 * Injects the nbBridge: an interface to allow contained WebView pages (widgets and bodies) to
 * communicate with app-native code despite being loaded in a {@link WebView}.
 * Also lazy loads nbInterface.js into the page.
 */
public class JavascriptInterfaceInjector {

  public static final String DOTS_NBBRIDGE = "dots_nbbridge";
  private static final String DOTS_NBBRIDGE_JS_URI =  DotsContentUris.contentUri() + "/synced/nbInterface.js";
  /**
   * The script tag for nbInterface.js is added only when no script with that src exists, so
   * repeated injectInto calls do not load it twice.
   */
  private static final String DOTS_NBBRIDGE_JS_LOADER =
      "javascript:(function(s)"
        + "{"
        + "if(!document.querySelectorAll('script[src=\"'+s+'\"]').length){"
        + "var e=document.createElement('script');"
        + "e.src=s;"
        + "document.lastChild.appendChild(e)}"
        + "})('" + DOTS_NBBRIDGE_JS_URI + "')";

  private final Bridge bridge;

  public JavascriptInterfaceInjector(final DotsActivity context, WebView webView) {
    bridge = new Bridge(context, webView);
    // The page reaches this object as window.dots_nbbridge.
    webView.addJavascriptInterface(bridge, DOTS_NBBRIDGE);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void detachFrom(WebView webView) {
    // removeJavascriptInterface exists only from Honeycomb. Below that the bridge stays attached.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webView.removeJavascriptInterface(DOTS_NBBRIDGE);
    }
  }

  public void injectInto(WebView webView) {
    webView.loadUrl(DOTS_NBBRIDGE_JS_LOADER);
  }

  /**
   * Java side of the nbBridge. Forwards unhandled clicks to the containing
   * {@link NativeWidgetParent}, or toggles the activity chrome otherwise.
   */
  public static class Bridge {
    private final Runnable unhandledClickRunnable;
    private final Handler handler = new Handler();

    private Bridge(final DotsActivity context, final WebView webView) {
      unhandledClickRunnable = new Runnable() {
        public void run() {
          // The parent is looked up when the click is handled, not when the bridge is built.
          ViewParent parent = webView.getParent();
          if (parent instanceof NativeWidgetParent) {
            ((NativeWidgetParent) parent).onUnhandledClick();
          } else {
            context.toggleChromeVisibility();
          }
        }
      };
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onUnhandledClick() {
      // JavaScript calls arrive on a WebView thread. Posting moves the view work to the thread
      // that created this Bridge.
      handler.post(unhandledClickRunnable);
    }
  }
}
