package com.google.apps.dots.android.dotslib.widget;

import android.webkit.WebViewClient;

/**
 * A {@link WebViewClient} that also hears the page script of a {@link DotsWebView}: when the
 * script is ready and when it has laid out the content. Both hooks do nothing by default.
 */
public class DotsWebViewClient extends WebViewClient {

  /**
   * Called with the page count, whether the layout is done, and the width and height of one page
   * in content pixels.
   */
  public void onLayoutChange(int pageCount, boolean isDone, int pageWidth, int pageHeight) {
  }

  /**
   * Called once the page script has loaded, so its functions can be called.
   */
  public void onReady() {
  }
}
