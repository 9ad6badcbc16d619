/*
 * Hosts an HTML part inside a native body as a WebView that loads either a remote URL or a
 * content-provider URL built from the app, section, post and field ids. The constructor works out
 * the base and main URIs, sets up page snapping when asked, and installs the settings and clients;
 * the first layout then posts the actual load, so nothing is fetched before the view is laid out.
 * The WebViewClient filters each navigation: the main resource loads normally, local URLs load in
 * place or open a separate activity, navto links become page-navigation events, and links loaded
 * shortly after a touch go to other activities or the navigator. Touch handling records that
 * recent interaction, swallows the rest of a double-tap gesture, snaps to pages on release, and
 * disallows parent interception unless the last overscroll ran past an edge. Detaching releases
 * the JavaScript interface, posts destroy and reports the view to the native body context.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.magazines.WebPartActivity;
import com.google.apps.dots.android.dotslib.provider.WebDataContentProvider;
import com.google.apps.dots.android.dotslib.uri.UriDispatcher;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.MotionHelper;
import com.google.apps.dots.android.dotslib.widget.DotsWebChromeClient;
import com.google.apps.dots.android.dotslib.widget.EventSupport;
import com.google.apps.dots.android.dotslib.widget.WebViewMagic;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;
import com.google.protos.dots.DotsShared;

/**
 * NativeWidget for HTML parts.
 */
@SuppressWarnings("deprecation")
public class WebPartView extends WebView implements EventSupport, NativeWidget {
  /**
   * Scheme of part links that request a page navigation instead of a load.
   */
  private static final String NAV_TO_SCHEME = "navto";
  /**
   * How long after a touch event a link load still counts as user-initiated; each touch event
   * reposts the timer.
   */
  private static final long INTERACTION_TIMEOUT_MILLIS = 500;

  /**
   * Supplies the letterbox scale, event dispatcher and async helper, and is told when this view is
   * detached.
   */
  private final NativeBodyContext nbContext;
  private final NativeWidgetHelper nativeWidgetHelper = new NativeWidgetHelper(this);
  private final String appId;
  private final String sectionId;
  private final String postId;
  private final String fieldId;
  /**
   * Passed to loadUrl after the first layout and string-compared in shouldOverrideUrlLoading so
   * the initial load goes ahead; null when qualifying a relative main resource throws, in which
   * case loadBaseHtml loads nothing.
   */
  private final Uri qualifiedMainResourceUri;
  /**
   * Content-provider prefix for locally hosted parts; null for remote parts, which turns off the
   * local-URL branch of shouldOverrideUrlLoading.
   */
  private final Uri localBaseUri;
  /**
   * When true, local links load inside this view; when false, each one opens WebPartActivity.
   */
  private final boolean handleLocalUrls;
  /**
   * Letterbox scale, turned into the initial zoom percentage, e.g. 0.75 becomes 75.
   */
  private final float scale;
  private final EventDispatcher eventDispatcher;

  /**
   * Set by the double-tap listener and cleared on ACTION_DOWN; while set, onTouchEvent ignores the
   * rest of the gesture.
   */
  private boolean wasDoubleTap;

  // Paging support
  private MotionHelper motionHelper;
  /**
   * This and motionHelper are created only for SNAP_TO_PAGES parts and cleared in destroy, so null
   * means ordinary WebView scrolling.
   */
  private Scroller scroller;

  // Detects double taps so the rest of the gesture can be swallowed.
  private final GestureDetector doubleTapDetector;

  // Set on touch and cleared shortly after; links loaded meanwhile are treated as user-initiated.
  private boolean recentInteraction;

  /**
   * Clears recentInteraction from the async helper's handler; onTouchEvent posts it again on every
   * event.
   */
  private final DelayedRunnable interactionTimer;

  // Whether the last touch overscroll ran past an edge along its main direction; if so the
  // parent is allowed to intercept touch events.
  private boolean didLastOverScrollClamp;

  /**
   * Bound to the constructing thread's looper; used to post destroy so it runs after
   * onDetachedFromWindow has returned.
   */
  private final Handler handler;

  /**
   * Bridge injected on page start, progress and finish; set to null on detach so injections still
   * queued are skipped.
   */
  private JavascriptInterfaceInjector javascriptInterfaceInjector;

  /**
   * Static, so only the first WebPartView built in the process asks for high render priority.
   */
  private static boolean didSetRenderPriority;

  /**
   * Makes onLayout post the base HTML load just once, on the first layout.
   */
  private boolean isLoadStarted;

  /**
   * Set in onPageFinished and returned by isLoadComplete.
   */
  private boolean isLoadComplete;

  public WebPartView(final Context context, final NativeBodyContext nbContext, final String appId,
      final String sectionId, final String postId, final String fieldId,
      final DotsNativeBody.WebDetails webDetails,
      final DotsShared.Item.Value.InlineFrame inlineFrame, boolean handleLocalUrls) {
    super(context);
    handler = new Handler();
    this.nbContext = nbContext;
    this.appId = appId;
    this.sectionId = sectionId;
    this.postId = postId;
    this.fieldId = fieldId;
    this.handleLocalUrls = handleLocalUrls;
    scale = nbContext.getLetterboxScale();
    eventDispatcher = nbContext.getEventDispatcher();
    // Both this and the chrome client cast the context, so it has to be a DotsActivity.
    javascriptInterfaceInjector = new JavascriptInterfaceInjector((DotsActivity) context, this);
    // An empty external URI means the part's files are served by WebDataContentProvider under a
    // path built from the ids.
    if (Strings.isNullOrEmpty(inlineFrame.getExternalResourceUri())) {
      // We'll have to host this part ourselves.
      String baseLocalUrl;
      // With a post id the path has five segments, e.g. internal/a1/s1/p1/field%20x/ for field id
      // "field x"; only the field id is encoded.
      if (!Strings.isNullOrEmpty(postId)) {
        // Internal visibility.
        baseLocalUrl = String.format("%s/%s/%s/%s/%s/",
            "internal", appId, sectionId,
            postId, Uri.encode(fieldId));
      } else {
        // Without a post id only the app and section ids are used, e.g. external/a1/s1/.
        baseLocalUrl = String.format("%s/%s/%s/",
            "external", appId, sectionId);
      }
      // shouldOverrideUrlLoading also matches links against this prefix to decide what counts as
      // local.
      localBaseUri = WebDataContentProvider.contentUri().buildUpon()
          .appendEncodedPath(baseLocalUrl).build();
      // Has to run after localBaseUri is assigned, because relative main resources are built on
      // top of it.
      qualifiedMainResourceUri = qualifyWithAuthority(inlineFrame.getMainResourceUri());
    } else {
      // This part will be loaded from a remote server
      localBaseUri = null;
      qualifiedMainResourceUri = Uri.parse(inlineFrame.getExternalResourceUri());
    }
    // Snapping objects are created only for this scroll type; other types leave them null.
    if (webDetails.getScrollType() == DotsNativeBody.WebDetails.ScrollType.SNAP_TO_PAGES) {
      motionHelper = new MotionHelper(context);
      scroller = new Scroller(context);
    }
    // Returning true from onDoubleTap only marks the gesture, and onTouchEvent then cancels it.
    doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        wasDoubleTap = true;
        return true;
      }
    });
    interactionTimer = new DelayedRunnable(nbContext.getAsyncHelper().handler, new Runnable() {
      @Override
      public void run() {
        recentInteraction = false;
      }
    });
    // Settings are applied before the clients are set; no URL is loaded until the first layout.
    initWebSettings();
    initWebViewClient();
    initWebChromeClient();
  }

  private void initWebChromeClient() {
    // Re-injects the bridge on every progress update, as well as on page start and finish.
    setWebChromeClient(new DotsWebChromeClient((DotsActivity) getContext()) {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        injectJavascriptInterface(view);
      }
    });
  }

  private void initWebViewClient() {
    setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        injectJavascriptInterface(view);
        // The flag is set first, and the helper is notified through a post to the async helper.
        isLoadComplete = true;
        nbContext.getAsyncHelper().post(new Runnable() {
          @Override
          public void run() {
            nativeWidgetHelper.onLoadComplete();
          }
        });
      }
      
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        injectJavascriptInterface(view);
      }

      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse result;
        // Comparing the scheme without case catches FILE: as well; every other scheme gets the
        // default handling.
        if (url != null && "file".equalsIgnoreCase(Uri.parse(url).getScheme())) {
          // Block file access for security reasons.
          result = new WebResourceResponse(null, null, null);
        } else {
          result = super.shouldInterceptRequest(view, url);
        }
        return result;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result;
        // Branches are tried in order: main resource, local prefix, navto, recent interaction,
        // http, and anything else is swallowed.
        if (qualifiedMainResourceUri.toString().equals(url)) {
          // We're just loading the initial webview data.
          result = false;
        } else {
          final Uri uri = Uri.parse(url);
          // A plain string prefix match, so any URL under this part's base counts as local.
          if (localBaseUri != null && url.startsWith(localBaseUri.toString())) {
            // This is a local URL
            if (handleLocalUrls) {
              // We are opted into handling local URLs ourselves
              result = false;
            } else {
              // Launch a new WebPart vewer activity.
              final Intent intent = new Intent(getContext(), WebPartActivity.class);
              // The new activity gets the same ids plus the clicked URL.
              intent.putExtra("appId", appId);
              intent.putExtra("sectionId", sectionId);
              intent.putExtra("postId", postId);
              intent.putExtra("fieldId", fieldId);
              intent.putExtra("localUrl", url);
              getContext().startActivity(intent);
              result = true;
            }
          } else if (NAV_TO_SCHEME.equals(uri.getScheme())) {
            // Parts can trigger a page navigation by navigating to a URL of the form
            // navto://postId#pageId.
            final Uri.Builder builder = new Uri.Builder().encodedPath(EventCode.SYSTEM_DO_NAV_TO_PAGE
                .forPart()).appendQueryParameter("post",
                    Strings.nullToEmpty(uri.getAuthority()) + Strings.nullToEmpty(uri.getPath()))
                .appendQueryParameter("page", Strings.nullToEmpty(uri
                    .getEncodedFragment()));
            // The navigation is dispatched as an event and the WebView itself loads nothing.
            eventDispatcher.dispatch(builder.build().toString());
            result = true;
          } else if (recentInteraction) {
            // This link was loaded recently after a user interaction. Let's try to handle it.
            if (!UriDispatcher.startNonBrowserActivityIfAvailable(getContext(), url)) {
              DotsDepend.navigator().showUrl(getContext(), url);
            }
            result = true;
          } else if (UriDispatcher.isHttp(url)) {
            // Let the WebView load http content itself.
            result = false;
          } else {
            // Swallow other non-interactive navigations.
            result = true;
          }
        }
        return result;
      }
    });
  }

  private void injectJavascriptInterface(final WebView view) {
    // Injection is posted to the async helper, so it can run after detach; the null check skips it
    // in that case.
    nbContext.getAsyncHelper().post(new Runnable() {
      @Override
      public void run() {
        if (javascriptInterfaceInjector != null) {
          javascriptInterfaceInjector.injectInto(view);
        }
      }

    });
  }

  private void loadBaseHtml() {
    if (qualifiedMainResourceUri != null) {
      loadUrl(qualifiedMainResourceUri.toString());
    }
  }

  /**
   * Given a mainResourceUri which may be relative, return a fully qualified Uri.
   */
  private Uri qualifyWithAuthority(String mainResourceUriString) {
    // Absolute URIs come back as parsed; any exception while parsing or building gives null.
    Uri mainResourceUri = null;
    try {
      mainResourceUri = Uri.parse(mainResourceUriString);
      if (mainResourceUri.isRelative()) {
        // A relative value such as "index.html?x=1#top" is appended to localBaseUri with its
        // encoded query and fragment kept.
        mainResourceUri = localBaseUri.buildUpon()
            .appendEncodedPath(mainResourceUri.getEncodedPath())
            .encodedQuery(mainResourceUri.getEncodedQuery())
            .encodedFragment(mainResourceUri.getEncodedFragment())
            .build();
      }
    } catch (Exception e) {
      mainResourceUri = null;
    }
    return mainResourceUri;
  }

  /**
   * Cached across instances: built once from the first WebView's default user agent plus a suffix
   * holding the app version name.
   */
  private static String userAgent;

  private void setUserAgent(WebSettings settings) {
    if (userAgent == null) {
      final String baseUa = settings.getUserAgentString();
      final String versionName = AndroidUtil.getVersionName(getContext());
      userAgent = baseUa + " GooglePlayMagazines/" + versionName;
    }
    settings.setUserAgentString(userAgent);
  }

  private void snapToPageInDirection(MotionHelper.FlingDirection flingDirection) {
    int contentWidth = computeHorizontalScrollRange();
    int contentHeight = computeVerticalScrollRange();
    int pageWidth = computeHorizontalScrollExtent();
    int pageHeight = computeVerticalScrollExtent();
    int currentOffsetX = getScrollX();
    int currentOffsetY = getScrollY();
    // Rounds to the nearest page: with pageWidth 400 and scrollX 550, (550 + 200) / 400 * 400 =
    // 400.
    int startPageOffsetX = (currentOffsetX + pageWidth / 2) / pageWidth * pageWidth;
    int startPageOffsetY = (currentOffsetY + pageHeight / 2) / pageHeight * pageHeight;
    int targetPageOffsetX = startPageOffsetX;
    int targetPageOffsetY = startPageOffsetY;
    // LEFT moves to a larger offset and RIGHT to a smaller one, UP and DOWN do the same
    // vertically, and any other direction stays on the nearest page.
    switch (flingDirection) {
      case LEFT:
        targetPageOffsetX += pageWidth;
        break;

      case RIGHT:
        targetPageOffsetX -= pageWidth;
        break;

      case UP:
        targetPageOffsetY += pageHeight;
        break;

      case DOWN:
        targetPageOffsetY -= pageHeight;
        break;
    }

    // Keeps the target within content, e.g. start 400 with LEFT gives 800, and with contentWidth
    // 1200 the maximum is 1200 - 400 = 800, so the scroll covers dx 250 from 550.
    targetPageOffsetX = DotsMathUtil.clamp(targetPageOffsetX, 0, contentWidth - pageWidth);
    targetPageOffsetY = DotsMathUtil.clamp(targetPageOffsetY, 0, contentHeight - pageHeight);
    scroller.startScroll(currentOffsetX, currentOffsetY, targetPageOffsetX - currentOffsetX,
        targetPageOffsetY - currentOffsetY);
    // Invalidating triggers computeScroll, which moves the view along the scroller's path frame by
    // frame.
    invalidate();
  }

  @Override
  public void computeScroll() {
    // Without a scroller the WebView keeps its own scrolling; with one, each frame scrolls to the
    // animated position until the animation ends.
    if (scroller == null) {
      super.computeScroll();
    } else if (scroller.computeScrollOffset()) {
      scrollTo(scroller.getCurrX(), scroller.getCurrY());
    }
  }

  @Override
  public void destroy() {
    // Clearing these sends later touch and scroll handling down the non-snapping paths.
    motionHelper = null;
    scroller = null;
    super.destroy();
  }

  @SuppressLint("SetJavaScriptEnabled")
  public void initWebSettings() {
    // Paired with enterWebView and exitWebView on attach and detach.
    DotsDepend.webViewTracker().startWebView();
    WebSettings webSettings = getSettings();
    webSettings.setDomStorageEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    // File access is turned off here and is also blocked per request in shouldInterceptRequest.
    webSettings.setAllowFileAccess(false);
    webSettings.setGeolocationEnabled(false);
    setUserAgent(webSettings);
    // Zoom is given as a whole percentage, so any fraction below one percent is truncated.
    setInitialScale((int) (scale * 100));
    webSettings.setUseWideViewPort(true);
    if (!didSetRenderPriority) {
      didSetRenderPriority = true;
      // Only the first WebView raises its render priority.
      webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }
    // The property is set through WebViewMagic, and only on API 15 or higher.
    if ((android.os.Build.VERSION.SDK_INT >= 15)) {
      WebViewMagic.setWebSettingsProperty(webSettings, "use_minimal_memory", "false");
    }
  }

  @Override
  public boolean isLoadComplete() {
    return isLoadComplete;
  }

  /**
   * By default {@link WebView}s have an opaque white background. This will make the
   * background transparent, using software rendering where available, which may increase
   * rendering times.
   */
  @SuppressLint("NewApi")
  public void makeBackgroundTransparent() {
    // The software layer is only set where the layer API exists (API 11+); the transparent color
    // is set on every version.
    if (android.os.Build.VERSION.SDK_INT >= 11) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
    }
    setBackgroundColor(Color.TRANSPARENT); 
  }

  @SuppressLint("NewApi") // onPause/onResume is only valid > API 11.
  @Override
  public void notify(String event, Object... args) {
    // Only "pause" and "resume" have an effect, and only on API 11+, where WebView has
    // onPause/onResume.
    if ("pause".equals(event)) {
      if (Build.VERSION.SDK_INT >= 11) {
        onPause();
      }
    } else if ("resume".equals(event)) {
      if (Build.VERSION.SDK_INT >= 11) {
        onResume();
      }
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    DotsDepend.webViewTracker().enterWebView();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Detaching the bridge and nulling it makes any injection still queued do nothing.
    if (javascriptInterfaceInjector != null) {
      javascriptInterfaceInjector.detachFrom(this);
      javascriptInterfaceInjector = null;
    }
    // Destroy the WebView once it has been detached.
    handler.post(new Runnable() {
      @Override
      public void run() {
        destroy();
      }
    });
    DotsDepend.webViewTracker().exitWebView();
    // Lets the native body context drop this widget.
    nbContext.onDestroyed(this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;
    // Back walks back through the WebView's history first, and only falls through when there is
    // none.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) {
      goBack();
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The load is posted on the first layout so the page starts with the view already sized.
    if (!isLoadStarted) {
      nbContext.getAsyncHelper().post(new Runnable() {
        @Override
        public void run() {
          loadBaseHtml();
        }
      });
      isLoadStarted = true;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = true;
    // Every touch event marks the interaction as recent and restarts the timeout.
    recentInteraction = true;
    interactionTimer.postDelayed(INTERACTION_TIMEOUT_MILLIS, true);
    // Per-gesture state is reset on each new touch down.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // Clear touch state.
      didLastOverScrollClamp = false;
      wasDoubleTap = false;
    }
    if (!wasDoubleTap) {
      doubleTapDetector.onTouchEvent(event);
      // Once a double tap is detected, a copy of the event is turned into ACTION_CANCEL and used
      // for the rest of this pass, so the snapping and the WebView see a cancelled gesture.
      if (wasDoubleTap) {
        // Turn this event into a cancel event if we detected a double tap.
        event = MotionEvent.obtain(event);
        event.setAction(MotionEvent.ACTION_CANCEL);
        doubleTapDetector.onTouchEvent(event);
      }
      if (motionHelper != null) {
        motionHelper.onStartTouchEvent(event);
      }
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (scroller != null) {
            scroller.forceFinished(true);
          }
          break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          if (scroller != null) {
            scroller.forceFinished(true);
          }
          if (motionHelper != null) {
            // Releasing or cancelling snaps to the page the fling direction points to, counted
            // from the nearest page.
            snapToPageInDirection(motionHelper.getFlingDirection());
          }
          break;
      }
      if (motionHelper != null) {
        motionHelper.onEndTouchEvent(event);
      }
      result = super.onTouchEvent(event);
      ViewParent parent = getParent();
      if (parent != null) {
        // didLastOverScrollClamp is set during super.onTouchEvent through overScrollBy, so this
        // reads the value for the current event.
        parent.requestDisallowInterceptTouchEvent(!didLastOverScrollClamp);
      }
    }
    return result;
  }

  @Override
  public void onTransformChanged() {
    // Do nothing.
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  @Override
  protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, 
      int scrollRangeX,  int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
      boolean isTouchEvent) {
    // Cleared on every call, so only a touch-driven overscroll can set it.
    didLastOverScrollClamp = false;
    if (isTouchEvent) {
      final float rawScrollX = scrollX + deltaX;
      final float rawScrollY = scrollY + deltaY;
      // Figure out which directions we're attempting to scroll in.
      final boolean scrollingOutsideX = rawScrollX < 0 || rawScrollX >= scrollRangeX;
      final boolean scrollingOutsideY = rawScrollY < 0 || rawScrollY >= scrollRangeY;

      // Figure out which directions we're scrolling primarily in.
      final boolean scrollingHorizontally = Math.abs(deltaX) > 2 * Math.abs(deltaY);
      final boolean scrollingVertically = Math.abs(deltaY) > 2 * Math.abs(deltaX);
      didLastOverScrollClamp =
          (scrollingHorizontally && scrollingOutsideX) || (scrollingVertically && scrollingOutsideY);
    }
    return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, 
        scrollRangeX,  scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
  }

  @Override
  public void setContentArea(float x, float y, float width, float height) {
    // Layout of the content area is left entirely to the shared helper.
    nativeWidgetHelper.setContentArea(x, y, width, height);
  }
}
