/*
 * A general-purpose WebView that reports its lifecycle to the shared web view tracker: started on
 * construction, entered on attach, exited on detach. It enables JavaScript and DOM storage, blocks
 * file access and multiple windows, and loads plugins on demand. The back key steps through page
 * history.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * WebView for browsing web pages.
 */
public class BrowserWebView extends WebView {
  private static final Logd LOGD = Logd.get(BrowserWebView.class);

  public BrowserWebView(Context context) {
    this(context, null);
  }

  public BrowserWebView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BrowserWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Every constructor chains to the three-argument one, so the settings and tracker start run
    // once per instance.
    init();
  }

  private void init() {
    DotsDepend.webViewTracker().startWebView();
    WebSettings webSettings = getSettings();
    webSettings.setAllowFileAccess(false);
    webSettings.setPluginState(PluginState.ON_DEMAND);
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setSupportMultipleWindows(false);
    LOGD.d("userAgent: %s", webSettings.getUserAgentString());
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    DotsDepend.webViewTracker().enterWebView();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    DotsDepend.webViewTracker().exitWebView();
  }

  /**
   * Allow back navigation.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key is consumed only when there is history; otherwise it gets default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
      goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Use a wide viewport and load pages zoomed out to fit.
   */
  public void setUseWideViewport() {
    // Opt-in, not applied by init: pages start zoomed out to fit and honour a wide viewport.
    WebSettings webSettings = getSettings();
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
  }

}
