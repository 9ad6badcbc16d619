package com.google.apps.dots.android.dotslib.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.uri.UriDispatcher;
import com.google.apps.dots.android.dotslib.util.DotsAnimationListener;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Stopwatch;
import com.google.protos.dots.DotsShared;

import java.util.concurrent.TimeUnit;

/**
 * Container encapsulating browser chrome and functionality.
 */
public class DotsBrowserWebView extends FrameLayout {
  private static final Logd LOGD = Logd.get(DotsBrowserWebView.class);
  // Once a page has started loading, the loading view is faded out early if it has been
  // showing for longer than this.
  private static final int LOADING_FADE_TIMEOUT_SECONDS = 5;

  private final FrameLayout loadingView;
  private final AsyncImageView loadingViewBackground;
  private BrowserWebView webView;
  private String url;
  // hideLaunchInBrowser when we're showing loaded content.
  private boolean hideLaunchInBrowser;
  /**
   * This makes the fade run at most once. setContent sets it up front so preset content never
   * fades.
   */
  private boolean fadedOut;
  private boolean isAttachedToWindow;
  private boolean destroyOnDetach;

  public DotsBrowserWebView(Context context) {
    this(context, null);
  }

  public DotsBrowserWebView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DotsBrowserWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater.from(context).inflate(R.layout.browser, this, true /* attachToRoot */);
    webView = (BrowserWebView) findViewById(R.id.browserWebView);
    loadingView = (FrameLayout) findViewById(R.id.loadingView);
    loadingViewBackground = (AsyncImageView) findViewById(R.id.loadingViewBackground);
    initWebView();
  }

  private void fadeOut(Animation fadeOut) {
    if (!fadedOut) {
      fadedOut = true;
      loadingView.startAnimation(fadeOut);
    }
  }

  private void initWebView() {
    final Context context = getContext();
    final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
    fadeOut.setAnimationListener(new DotsAnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        loadingView.setVisibility(GONE);
        webView.requestFocus();
      }
    });
    // The timeout counts from when the view is built, not from when a page starts loading.
    final Stopwatch stopwatch = new Stopwatch().start();
    webView.setWebChromeClient(new DotsWebChromeClient((DotsActivity) context) {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        String url = view.getOriginalUrl();
        LOGD.d("onProgressChanged(%s, %s)", url, newProgress);
        // Wait until we've loaded at least some content before bailing.
        if (url != null && newProgress > 0 && !fadedOut
            && stopwatch.elapsedTime(TimeUnit.SECONDS) > LOADING_FADE_TIMEOUT_SECONDS) {
          LOGD.d("timeout elasped - fading out early...");
          fadeOut(fadeOut);
        }
      }
    });
    webView.setWebViewClient(new DotsWebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        LOGD.d("onPageFinished(%s,%s)", url, view.getUrl());
        fadeOut(fadeOut);
      }

      @Override
      @SuppressLint("NewApi")
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse intercept = null;
        // Intercept all 'file:' URIs and answer them with an empty response.
        if ((url != null) && ("file".equalsIgnoreCase(Uri.parse(url).getScheme()))) {
          intercept = new WebResourceResponse(null, null, null);
        } else {
          intercept = super.shouldInterceptRequest(view, url);
        }

        return intercept;
      }
      
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean dispatched = false;
        // Non-http urls are handed to a matching non-browser activity when one is available.
        if (!UriDispatcher.isHttp(url)) {
          dispatched = UriDispatcher.startNonBrowserActivityIfAvailable(view.getContext(), url);
        } 
        return dispatched;
      } // Returning false means to load.
    });

    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
          String mimetype, long contentLength) {
        // Downloads are handed to whatever handles ACTION_VIEW. If the download is the page this
        // view was asked to load, the activity is also finished.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ((Activity) getContext()).startActivity(i);
        // Finish the activity if we are downloading the file.
        if (url.equals(DotsBrowserWebView.this.url)) {
          ((Activity) getContext()).finish();
        }
      }
    });
  }

  /**
   * post() runs the destroy after the detach in progress has completed.
   */
  private void postDestroy() {
    // Defer destroying the WebView until after it has been detached.
    post(new Runnable() {
      @Override
      public void run() {
        webView.destroy();
        webView = null;
      }
    });
  }

  /**
   * While the view is attached, destruction waits for onDetachedFromWindow. Afterwards webView is
   * null, so no other method here may be called.
   */
  public void destroy() {
    webView.stopLoading();
    if (isAttachedToWindow) {
      destroyOnDetach = true;
    } else {
      webView.destroy();
      webView = null;
    }
  }

  public String getTitle() {
    return webView.getTitle();
  }

  public String getUrl() {
    return url;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    isAttachedToWindow = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    isAttachedToWindow = false;
    if (destroyOnDetach) {
      postDestroy();
    }
  }

  @SuppressLint("NewApi")
  public void onPause() {
    // WebView.onPause and onResume exist only from Honeycomb. On older releases these calls do
    // nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webView.onPause();
    }
  }

  @SuppressLint("NewApi")
  public void onResume() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      webView.onResume();
    }
  }

  /**
   * setContent is called to preset the data contained in the webview. This is used instead of a url
   * when the content should already be in a string format. ie: When the content is from a different
   * domain than where the webview is set to go.
   */
  public void setContent(String data, String mimeType) {
    hideLaunchInBrowser = true;
    fadedOut = true;
    loadingView.setVisibility(GONE);
    // Null data loads an empty page, and a null type is treated as text/html.
    data = data == null ? "" : data;
    mimeType = mimeType == null ? "text/html" : mimeType;
    LOGD.d("Loading content with size: %s", data.length());
    webView.loadDataWithBaseURL(null, data, mimeType, "utf-8", null);
  }

  public void setLoadingBackground(DotsShared.Item.Value.Image image) {
    loadingViewBackground.setAttachmentId(image.getOriginalUri(), Transform.ORIGINAL);
  }

  public void setUrl(String url) {
    this.url = url;
    webView.setUseWideViewport();
    // Hide the launch button if we're loading a native application url.
    hideLaunchInBrowser = !url.toLowerCase().startsWith("http");
    LOGD.d("Loading url: %s", url);
    webView.loadUrl(url);
  }

  public boolean shouldHideLaunchInBrowser() {
    return hideLaunchInBrowser;
  }
}
