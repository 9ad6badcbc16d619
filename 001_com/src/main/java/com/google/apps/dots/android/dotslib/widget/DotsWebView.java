/*
 * Hosts paged HTML content in a WebView with a JavaScript bridge, a JSON settings object and
 * page-snapping touch handling. init() configures the WebView, fills jsonStore with defaults and
 * exposes an AppBridge to the page under "dots_bridge". The page script calls back through the
 * bridge: onScriptLoad sets scriptReady, which must happen before executeStatements, loadContent
 * or queued notifications can run, and onLayoutChange sets minZoomScale and contentWidth, which
 * all page and zoom math divides by. Touch input goes through onTouchEvent, which snaps to pages
 * with the Scroller; computeScroll then applies each scroll step through scrollTo. Detaching from
 * the window posts destroy() by default, which clears the bridge and nulls most fields, so later
 * calls are guarded by isDestroyed.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.widget.Scroller;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;
import com.google.apps.dots.android.dotslib.content.FileSynchronizer;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.MotionHelper;
import com.google.apps.dots.android.dotslib.util.MotionHelper.FlingDirection;
import com.google.apps.dots.android.dotslib.util.ReadingActivityTracker;
import com.google.apps.dots.android.dotslib.util.SoftAsserts;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Wrapper around WebView that injects some Dots-specific conventions into it.
 */
public class DotsWebView extends NoHorizontalScrollWebView implements EventSupport {
  private static final String TAG = DotsWebView.class.getSimpleName();

  /**
   * Name under which the AppBridge is exposed to page JavaScript; destroy() removes the interface
   * under the same name on API 11 and up.
   */
  private static final String DOTS_BRIDGE = "dots_bridge";

  /**
   * Keys of the JSON object that loadContent passes to dots.loadContent.
   */
  private static final String JSON_DATA_SERVER_BASE_URL = "serverBaseUrl";
  private static final String JSON_DATA_ATTACHMENT_BASE_URL = "attachmentBaseUrl";
  private static final String JSON_DATA_AD_BASE_URL = "adBaseUrl";
  private static final String JSON_DATA_IS_PHONE = "isPhone";
  private static final String JSON_DATA_CLIENT_PLATFORM = "clientPlatform";
  private static final String JSON_DATA_CLIENT_PLATFORM_VERSION = "clientPlatformVersion";
  private static final String JSON_DATA_CLIENT_PRODUCT = "clientProduct";
  private static final String JSON_DATA_CLIENT_VERSION = "clientVersion";
  private static final String JSON_DATA_LAYOUT_ENGINE_VERSION = "layoutEngineVersion";
  private static final String JSON_DATA_CONTENT = "content";

  /**
   * Static, so it is shared by every instance in the process: only the first DotsWebView built
   * sets render priority HIGH, and later ones skip it.
   */
  private static boolean didSetRenderPriority = false;

  /**
   * Also handed to the AppBridge, which posts its tasks through it; destroy() calls its destroy().
   */
  protected final AsyncHelper asyncHelper;

  protected DotsActivity activity;
  protected final String appId;
  protected boolean zoomable;
  protected final boolean useVerticalLayout;
  protected boolean isTouchDown;
  /**
   * Set once by onScriptLoad. Until then executeStatements throws, and notify queues event types
   * instead of forwarding them.
   */
  protected boolean scriptReady;
  protected AppBridge appBridge;
  protected Scroller scroller;
  /**
   * Last x passed to scrollTo, after the vertical-layout override; computeScroll compares it with
   * getScrollX() to detect drift from the snap target.
   */
  protected int lastScrollToX;
  /**
   * Page index from getCurrentPage() at ACTION_DOWN; fling snaps go one page from here, not from
   * the page at touch up.
   */
  protected int touchDownPage;
  protected final MotionHelper motionHelper;
  /**
   * Checked by destroy() so its body runs once, and by touch, focus, snapping and
   * executeStatements so they do nothing after teardown.
   */
  protected AtomicBoolean isDestroyed = new AtomicBoolean(false);

  /**
   * Event types notified before scriptReady; onScriptLoad replays them in arrival order,
   * duplicates included, and then clears the list.
   */
  protected List<String> pendingNotifications = Lists.newArrayList();

  private boolean isAttached;

  /**
   * True by default, so detaching from the window posts destroy() unless destroyOnDetach(false)
   * was called.
   */
  private boolean destroyOnDetach = true;

  /**
   * Accumulates values from putIntoJsonStore until loadContent sends them. It is null after
   * destroy(), so the put methods must not be called then.
   */
  private ObjectNode jsonStore;

  private DotsWebViewClient dotsClient;

  /**
   * Ratio of view width to one page's width, taken from the last layout change; it stays 1.0 and
   * contentWidth stays 0 until the page script reports a layout.
   */
  private float minZoomScale = 1.0f;
  private int contentWidth = 0;
  private WebViewMagic webViewMagic;
  private GestureDetector gestureDetector;
  private boolean isDoubleTapDown = false;
  private ScaleGestureDetector scaleGestureDetector;

  /**
   * asyncHelper and useVerticalLayout are assigned before init() because init builds the bridge
   * with asyncHelper and resetJsonStore writes useVerticalLayout. A null appId throws only after
   * super has already run.
   */
  public DotsWebView(DotsActivity activity, String appId, boolean useVerticalLayout) {
    super(activity);
    asyncHelper = new AsyncHelper();
    Preconditions.checkNotNull(appId);
    this.activity = activity;
    this.appId = appId;
    this.useVerticalLayout = useVerticalLayout;
    motionHelper = new MotionHelper(getContext());
    init(activity);
  }

  /**
   * With key "k1" and an empty array this gives "dots.store.processCallback('k1', []);". The
   * trailing semicolon lets it pass the executeStatements check.
   */
  private static String buildCallbackJavaScript(String callbackKey, Object resultData) {
    return String.format("dots.store.processCallback('%s', %s);", callbackKey,
        resultData.toString());
  }

  /**
   * For an 800 x 1200 view this gives "dots.loadContent(800, 1200, {...});" with the whole JSON
   * store inlined.
   */
  private static String buildLoadContentJavaScript(int w, int h, ObjectNode content) {
    return String.format("dots.loadContent(%s, %s, %s);", w, h, content.toString());
  }

  /**
   * Uses the horizontal center of the visible area, in scrolled on-screen coordinates, as the
   * point whose page is wanted.
   */
  private int calculateClosestPage() {
    float centerX = getWidth() * 0.5f + getScrollX();
    return calculateClosestPage(centerX);
  }

  /**
   * Scales the content width to screen pixels, takes the fraction of it left of centerX,
   * multiplies by the page count and truncates. Example: contentWidth 8000, scale 0.5 gives 4000;
   * centerX 1000 is 0.25 of that, and times 5 pages gives 1.25, so page 1. This is float math, so
   * a zero contentWidth gives infinity or NaN instead of an exception.
   */
  private int calculateClosestPage(float centerX) {
    float realTotalWidth = getScale() * getContentWidth();
    float pageFraction = centerX / realTotalWidth;
    float floatPage = pageFraction * getPageCountFromScroll();
    return (int) floatPage;
  }

  private void ensureScriptReady() {
    if (!scriptReady) {
      throw new IllegalStateException("Method depends on inline script being fully loaded");
    }
  }

  private float getMinZoomScale() {
    return minZoomScale;
  }

  /**
   * Toggles between two zooms. Above 1.5 times the minimum scale it fits the tapped page back into
   * view; otherwise it zooms to about 1.95 times the minimum around the tap. Both rectangles are
   * in unscaled content pixels, where one page is getWidth()/minScale wide. Example: view 800,
   * minScale 0.5 gives a page 1600 wide, so page 1 spans 1600 to 3200.
   */
  private boolean handleDoubleTap(int x, int y) {
    activity.hideChromeBar();
    int centerX =  x + getScrollX();
    int page = calculateClosestPage(centerX);
    float minScale = getMinZoomScale();
    float absoluteWidth = getWidth() / minScale;
    float absoluteHeight = getHeight() / minScale;
    int pageScaleLeft = (int) (absoluteWidth * page);
    int pageScaleRight = (int) (absoluteWidth * (page + 1));
    // Anything more than 1.5 times the minimum scale counts as zoomed in, so a second double tap
    // zooms back out.
    if (getScale() > minScale * 1.5f) {
      // Center fit.
      Rect visRect = new Rect(pageScaleLeft, 0, pageScaleRight, (int) absoluteHeight);
      webViewMagic.tryCenterFitRect(visRect);
      return true;
    } else {
      //  Zoom into spot that they tapped.
      float scale = minZoomScale * 1.95f;
      // Converts the tap from scrolled screen pixels to unscaled content pixels. Example: scrollX
      // 800, x 400, scale 0.5 gives tapX 2400; at target scale 0.975, halfWidth is about 410, so
      // the rectangle runs from about 1989 to 2810.
      float tapX = (x + getScrollX()) / getScale();
      float tapY = (y + getScrollY()) /  getScale();
      float halfWidth = (0.5f * getWidth() / scale);
      float halfHeight = (0.5f * getHeight() / scale);
      // Each edge is truncated to an int before being stored as a float, so the rectangle lands on
      // whole pixels.
      float top = (int) (tapY - halfHeight);
      float bottom = (int) (tapY + halfHeight);
      float left = (int) (tapX - halfWidth);
      float right = (int) (tapX + halfWidth);
      Rect visRect = new Rect((int) left, (int) top, (int) right, (int) bottom);
      // The two shifts keep the zoom rectangle inside the tapped page. It is about a page width
      // divided by 1.95 wide, so it fits after a shift.
      if (visRect.left < pageScaleLeft) {
        // Shift right.
        visRect.offset(pageScaleLeft + 1 - visRect.left, 0);
      }
      if (visRect.right > pageScaleRight) {
        // Shift left.
        visRect.offset(pageScaleRight - visRect.right, 0);
      }
      webViewMagic.tryCenterFitRect(visRect);
      return true;
    }
  }

  /**
   * Returning false without calling super means trackball events are never consumed and never
   * reach the WebView.
   */
  private boolean ignoreEvent() {
    return false;
  }

  /**
   * Configures the WebView before any page loads: no file access, no app cache or HTTP cache, no
   * database, DOM storage and JavaScript on, plugins off, a single window, and zoom support with a
   * wide viewport.
   */
  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(9)
  private void init(final DotsActivity activity) {
    webViewMagic = new WebViewMagic(this);
    scroller = new Scroller(getContext());
    DotsDepend.webViewTracker().startWebView();
    final WebSettings settings = getSettings();
    settings.setAllowFileAccess(false);
    settings.setAppCacheEnabled(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setDatabaseEnabled(false);
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptEnabled(true);
    settings.setPluginState(PluginState.OFF);
    settings.setSupportMultipleWindows(false);
    settings.setSupportZoom(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);

    // On API 15 and up, sets the "use_minimal_memory" property to "false" through WebViewMagic.
    if (VERSION.SDK_INT >= 15) {
      // Disable minimal memory mode.
      WebViewMagic.setWebSettingsProperty(settings, "use_minimal_memory", "false");
    }

    // Consume long presses so they have no effect.
    setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return true;
      }
    });
    // The static flag is set before the call, so render priority is requested once per process.
    if (!didSetRenderPriority) {
      didSetRenderPriority = true;
      settings.setRenderPriority(RenderPriority.HIGH);
    }
    // Default JSON values must exist before the page script can ask for content.
    resetJsonStore();
    setWebChromeClient(new DotsWebChromeClient(activity));
    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
    if (VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD) {
      setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
    // makeAppBridge runs during the constructor, so an override must not rely on subclass fields,
    // which are not yet initialized.
    appBridge = makeAppBridge(activity);
    addJavascriptInterface(appBridge, DOTS_BRIDGE);

    // Don't allow the webview to take focus.
    setFocusable(false);

    // Only double taps are listened for. The handler runs inside onTouchEvent, before that method
    // reads isDoubleTapDown, so the same event is then rewritten to a cancel.
    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        boolean result = false;
        // Set even when not zoomable, so the rest of the double-tap gesture is always hidden from
        // the WebView until the next up or cancel.
        isDoubleTapDown = true;
        onZoomAttempt();
        if (zoomable) {
          result = handleDoubleTap((int) e.getX(), (int) e.getY());
        }
        return result;
      }
    });

    // Only reports pinch attempts to onZoomAttempt; the actual zooming is left to the WebView
    // through super.onTouchEvent.
    scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        boolean result = false;
        // Factors within 1 percent of 1.0 count as jitter, not a zoom attempt.
        if (scaleFactor < .99f || scaleFactor > 1.01f) {
          onZoomAttempt();
          result = true;
        }
        return result;
      }
    });
  }

  /**
   * Example: scale 0.54 with minimum 0.5 gives a ratio of 1.08, below 1.1, so page snapping stays
   * active.
   */
  private boolean isAlmostZoomedOut() {
    return getScale() / getMinZoomScale() < 1.1f;
  }

  /**
   * One page fills the view width at minimum zoom. Example: view 800 px, uncubedW 1600,
   * pageCount 5 gives minZoomScale 0.5 and contentWidth 8000. The page math divides by these, so
   * uncubedW must be above 0; the bridge rejects only negative values.
   */
  private void onLayoutChange(int pageCount, boolean isDone, int uncubedW, int uncubedH) {
    // Page width in content pixels is uncubedW, so contentWidth spans all pages laid side by side.
    minZoomScale = (float) getWidth() / (float) uncubedW;
    contentWidth = uncubedW * pageCount;
    if (dotsClient != null) {
      dotsClient.onLayoutChange(pageCount, isDone, uncubedW, uncubedH);
    }
  }

  /**
   * Called from the bridge's safePost task. The flag is set first so that dotsClient.onReady() and
   * the replayed notifications can call executeStatements without throwing.
   */
  private void onScriptLoad() {
    scriptReady = true;
    if (dotsClient != null) {
      dotsClient.onReady();
    }
    if (appBridge != null) {
      // If the bridge is already gone, queued notifications are dropped, since the list is cleared
      // either way.
      for (String type : pendingNotifications) {
        appBridge.notify(type);
      }
    }
    pendingNotifications.clear();
  }

  private void snapToClosestPage() {
    snapToPage(calculateClosestPage());
  }

  /**
   * Reports no zoom steps to callers of these WebView methods, whatever zoomable is set to.
   */
  @Override
  public boolean canZoomIn() {
    return false;
  }

  @Override
  public boolean canZoomOut() {
    return false;
  }

  /**
   * Drives the snap animation started by snapToPage, using the Scroller's current position each
   * frame.
   */
  @Override
  public void computeScroll() {
    super.computeScroll();

    if (scroller != null) {
      // && binds tighter than ||, so the second branch applies only when not zoomable, not
      // touching, and the scroll has drifted from lastScrollToX; it re-applies the Scroller's
      // final position. Zoomed-in views never scroll here.
      if ((!zoomable || isAlmostZoomedOut()) &&
        (scroller.computeScrollOffset()
          || !isTouchDown && lastScrollToX != getScrollX() && !zoomable)) {  // Make sure we snap to the target page.
        scrollTo(scroller.getCurrX(), scroller.getCurrY());
      }
    }
  }

  /**
   * The early return makes repeated or posted calls harmless. On API levels below 11, the page and
   * memory are cleared first.
   */
  @Override
  @TargetApi(11)
  public void destroy() {

    if (isDestroyed.get()) {
      return;
    }

    if (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB) {
      // Clear the content and free memory before destroying.
      clearCache(true);
      stopLoading();
      freeMemory();
      clearHistory();
      clearView();
      pauseTimers();
      System.gc();
    }

    // Set before fields are nulled so that touch, snap and executeStatements paths see the flag
    // instead of reaching null fields.
    isDestroyed.set(true);

    if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
      removeJavascriptInterface(DOTS_BRIDGE);
    }

    // clearReferences empties the bridge's handlers and views, so queued bridge tasks and late
    // page callbacks become no-ops.
    asyncHelper.destroy();
    appBridge.clearReferences();
    appBridge = null;
    setDotsWebViewClient(null);
    stopLoading();  // Cancels loading, so no more content is loaded.
    activity = null;
    jsonStore = null;
    scroller = null;
    gestureDetector = null;
    scaleGestureDetector = null;
    webViewMagic = null;
    // IllegalArgumentException from the underlying WebView's destroy is swallowed; other
    // exceptions still propagate.
    try {
      super.destroy();
    } catch (IllegalArgumentException e) {
      // Suppress errors from destroying the underlying WebView.
    }
  }

  /**
   * true while detached posts destroy() at once. false keeps the view alive across detaches, and
   * the caller must then call destroy() itself.
   */
  public void destroyOnDetach(boolean destroy) {
    destroyOnDetach = destroy;
    if (destroy && !isAttached) {
      postDestroy();
    }
  }

  /**
   * Does nothing after destroy. It throws before the script is ready, and also throws on a null
   * statement or one without a trailing ";". All statements are checked before anything loads and
   * are sent in one javascript: URL: ("a();", "b();") loads "javascript:a();b();", and an empty
   * call loads nothing.
   */
  public void executeStatements(String... statements) {
    if (!isDestroyed.get()) {
      ensureScriptReady();
      if (statements.length != 0) {
        StringBuilder builder = new StringBuilder("javascript:");
        for (String statement : statements) {
          if (statement == null) {
            throw new NullPointerException("Statement is null");
          }
          if (!statement.endsWith(";")) {
            throw new IllegalArgumentException("Missing semicolon: " + statement);
          }
          builder.append(statement);
        }
        // Every statement is validated before this single load, so one bad statement stops the
        // whole batch.
        loadUrl(builder.toString());
      }
    }
  }

  public int getContentWidth() {
    return contentWidth;
  }


  /**
   * One page in scroll units is the scroll extent times scale over the minimum scale. Example:
   * extent 800 at scale 0.5 and minimum 0.5 is 800, so a range of 4000 rounds to 5 pages.
   */
  public int getPageCountFromScroll() {
    float pageWidth = (computeHorizontalScrollExtent() * getScale()) / getMinZoomScale();
    return Math.round(computeHorizontalScrollRange() / pageWidth);
  }

  /**
   * Requires scriptReady, because it goes through executeStatements.
   */
  public void loadContent() {
    String js = buildLoadContentJavaScript(getWidth(), getHeight(), jsonStore);
    executeStatements(js);
    // The replacement is empty, not the defaults, so a second loadContent sends no base URLs
    // unless resetJsonStore runs first.
    jsonStore = JsonNodeFactory.instance.objectNode();
  }

  /**
   * Base values: with a page count of 1, snapToPage accepts only page 0 unless these are
   * overridden.
   */
  protected int getCurrentPage() {
    return 0;
  }

  protected int getPageCount() {
    return 1;
  }

  /**
   * Unscaled page width times current scale times page index. Example: 800/0.5 = 1600, times 0.5,
   * times 3, gives 2400.
   */
  protected int getScrollOffset(int page) {
    float pageWidth = getWidth() / getMinZoomScale();
    return Math.round(pageWidth * getScale() * page);
  }

  /**
   * Passes a null ReadingActivityTracker, so this bridge's resetReadingActivity does nothing.
   */
  protected AppBridge makeAppBridge(DotsActivity activity) {
    return new AppBridge(activity, this, asyncHelper, null, appId);
  }

  /**
   * Focus and blur are applied to the view at once, even before the script is ready; only the type
   * is forwarded, and args are ignored.
   */
  @Override
  public void notify(String type, Object... args) {
    if ("focus".equals(type)) {
      onFocus();
    } else if ("blur".equals(type)) {
      onBlur();
    }
    // Events that come before the script is ready wait in pendingNotifications, in order, until
    // onScriptLoad replays them.
    if (scriptReady) {
      if (appBridge != null) {
        appBridge.notify(type);
      }
    } else {
      pendingNotifications.add(type);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    DotsDepend.webViewTracker().enterWebView();
    isAttached = true;
  }

  protected void onBlur() {
    setFocusable(false);
  }

  /**
   * isAttached is cleared before the check, so a later destroyOnDetach(true) while detached also
   * posts a destroy.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    isAttached = false;
    // Posted rather than called inline, so teardown runs after the detach has finished.
    if (destroyOnDetach) {
      postDestroy();
    }
    DotsDepend.webViewTracker().exitWebView();
  }

  /**
   * The view is made focusable first, because init set it to non-focusable and requestFocus would
   * otherwise fail.
   */
  protected void onFocus() {
    setFocusable(true);
    requestFocus();
  }

  /**
   * Overridden to ignore over-scrolling unless touching or zoomable.
   */
  @Override
  protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    // Ignore the Android-provided positions, which might not match the page position we want.
    // (e.g. if the user touches down at page 5, but then starts dragging left, the system
    // will think the new position is at page 4).
    if (isTouchDown || zoomable) {
      super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
  }

  protected void onZoomAttempt() {
    // Hook for subclasses, called when the user attempts to zoom.
  }

  /**
   * Overridden to suppress the default scroll change handling.
   */
  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
  }

  /**
   * Returns false without touching fields once destroyed, because destroy() nulls the detectors,
   * Scroller and activity.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (isDestroyed.get()) {
      return false;
    }
    // The detectors run first, since onDoubleTap may set isDoubleTapDown for this same event.
    // motionHelper also sees the event before it is rewritten.
    gestureDetector.onTouchEvent(ev);
    scaleGestureDetector.onTouchEvent(ev);
    motionHelper.onStartTouchEvent(ev);
    // The value is captured before the up or cancel branch resets the flag, so the final event of
    // a double tap still skips page snapping.
    boolean isDoubleTap = isDoubleTapDown;
    if (isDoubleTapDown) {
      ev.setAction(MotionEvent.ACTION_CANCEL);
    }
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        isTouchDown = true;
        touchDownPage = getCurrentPage();
        if (!scroller.isFinished()) {
          scroller.abortAnimation();
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        isTouchDown = false;
        isDoubleTapDown = false;
        if (!scroller.isFinished()) {
          scroller.abortAnimation();
        }
        // Snapping applies only to horizontal layouts that are not double tapping and not zoomed
        // in, where "nearly zoomed out" counts as not zoomed.
        if ((!zoomable || isAlmostZoomedOut()) && !isDoubleTap && !useVerticalLayout) {
          FlingDirection flingDirection = motionHelper.getFlingDirection();
          // A right fling goes to the previous page and a left fling to the next. If that page is
          // out of range, nothing snaps and the event is not cancelled.
          if (FlingDirection.RIGHT == flingDirection) {
            if (snapToPage(touchDownPage - 1)) {
              // Cancel the event so that WebView doesn't compete with us
              ev.setAction(MotionEvent.ACTION_CANCEL);
            }
          } else if (FlingDirection.LEFT == flingDirection) {
            if (snapToPage(touchDownPage + 1)) {
              // Cancel the event so that WebView doesn't compete with us
              ev.setAction(MotionEvent.ACTION_CANCEL);
            }
          } else {
            snapToClosestPage();
          }
        }
        // Hidden only for gestures that actually scrolled, so a plain tap leaves the chrome bar
        // alone.
        if (motionHelper.getDidScrollX(ev) || motionHelper.getDidScrollY(ev)) {
          activity.hideChromeBar();
        }
        break;
    }
    motionHelper.onEndTouchEvent(ev);

    // Keep trying to zoom out until it works once.
    webViewMagic.trySetZoomOverviewWidth(getContentWidth() / getPageCount());
    // Example: contentWidth 8000 with the base page count of 1 asks for an overview width of 8000;
    // with 5 pages, 1600.
    boolean handledTouch = false;
    // Any exception from the WebView's own handling is logged and reported as an unhandled touch.
    try {
      handledTouch = super.onTouchEvent(ev);
    } catch (Exception e) {
      Log.w(TAG, "Suppressing exception from WebView onTouchEvent: " + e.toString());
    }

    // Potentially dismiss the zoom.
    webViewMagic.tryDismissZoomController();
    return handledTouch;
  }

  /**
   * Trackball input is always reported as unhandled and never reaches the WebView.
   */
  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    return ignoreEvent();
  }

  /**
   * Runs destroy() later on the view's message queue; posting more than once is harmless because
   * of the isDestroyed guard.
   */
  public void postDestroy() {
    post(new Runnable() {
      @Override
      public void run() {
        destroy();
      }
    });
  }

  /**
   * Every overload rejects a null key with NullPointerException and overwrites any earlier value
   * under the same key.
   */
  public void putIntoJsonStore(String key, int value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  public void putIntoJsonStore(String key, String value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  public void putIntoJsonStore(String key, ArrayNode value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  public void putIntoJsonStore(String key, ObjectNode value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  public void putIntoJsonStore(String key, boolean value) {
    Preconditions.checkNotNull(key);
    jsonStore.put(key, value);
  }

  @Override

  public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
    // Don't request focus if already destroyed.
    return !isDestroyed.get() && super.requestFocus(direction, previouslyFocusedRect);
  }

  /**
   * Starts a fresh object holding the client settings the page script reads. content starts as an
   * empty string until setContent replaces it.
   */
  protected void resetJsonStore() {
    final DotsUris dotsUris = DotsDepend.dotsUris();
    jsonStore = JsonNodeFactory.instance.objectNode();
    putIntoJsonStore(JSON_DATA_SERVER_BASE_URL, dotsUris.getApiBaseUri());
    putIntoJsonStore(JSON_DATA_ATTACHMENT_BASE_URL,
        DatabaseConstants.Attachments.exportedContentUri().toString());
    putIntoJsonStore(JSON_DATA_AD_BASE_URL, dotsUris.getAdBaseUri());
    putIntoJsonStore(JSON_DATA_IS_PHONE, !DotsDepend.util().getDeviceCategory().isTablet());
    putIntoJsonStore(JSON_DATA_CLIENT_PLATFORM, "android");
    putIntoJsonStore(JSON_DATA_CLIENT_PLATFORM_VERSION, VERSION.SDK_INT);
    putIntoJsonStore(JSON_DATA_CLIENT_PRODUCT, DotsDepend.isMagazines() ? "magazines" : "currents");
    putIntoJsonStore(JSON_DATA_CLIENT_VERSION,
        AndroidUtil.getVersionName(getContext()));
    putIntoJsonStore(JSON_DATA_LAYOUT_ENGINE_VERSION, FileSynchronizer.LAYOUT_ENGINE_VERSION);
    // Kept as a placeholder key so the object always has a content entry.
    putIntoJsonStore(JSON_DATA_CONTENT, "");
    putIntoJsonStore("useVerticalLayout", useVerticalLayout);
  }

  /**
   * Every scroll, including each Scroller step from computeScroll, comes through here. Vertical
   * layout pins x to 0.
   */
  @Override
  public void scrollTo(int x, int y) {
    if (useVerticalLayout) {
      x = 0;
    }
    lastScrollToX = x;
    // When not zoomable, y is pinned to 0, so pages move only sideways; lastScrollToX equals x
    // here.
    super.scrollTo(zoomable ? x : lastScrollToX, zoomable ? y : 0);
  }

  /**
   * Must be called before loadContent, which sends the store and then empties it.
   */
  public void setContent(String content) {
    putIntoJsonStore(JSON_DATA_CONTENT, content);
  }

  protected void setCurrentPage(int page, int pageCount) {
  }

  /**
   * Also installs the client as the plain WebViewClient, so passing null clears both.
   */
  public void setDotsWebViewClient(DotsWebViewClient client) {
    super.setWebViewClient(client);
    dotsClient = client;
    // If the script has already loaded, a client set late still gets onReady at once.
    if (scriptReady && dotsClient != null) {
      dotsClient.onReady();
    }
  }

  /**
   * Built-in zoom follows zoomable. On API 11 and up, smooth transitions follow it too, and the
   * on-screen zoom buttons stay hidden.
   */
  @TargetApi(11)
  public void setZoomable(boolean zoomable) {
    this.zoomable = zoomable;
    WebSettings settings = getSettings();
    settings.setBuiltInZoomControls(zoomable);
    if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
      settings.setEnableSmoothTransition(zoomable);
      settings.setDisplayZoomControls(false);
    }
    // WebViewMagic must be non-null here, so this cannot be called after destroy().
    webViewMagic.setEnabled(zoomable);
  }

  /**
   * Returns false after destroy or for a page outside 0 to getPageCount()-1. Otherwise it informs
   * setCurrentPage and starts a horizontal Scroller animation that computeScroll plays out.
   */
  protected boolean snapToPage(int pageToSnap) {
    if (isDestroyed.get()) {
      return false;
    }
    int pageCount = getPageCount();
    if (pageToSnap >= 0 && pageToSnap < pageCount) {
      setCurrentPage(pageToSnap, pageCount);
      int snapX = getScrollOffset(pageToSnap);
      // Only dx is animated. Example: from scrollX 1600 to page 3 at offset 2400 gives dx 800,
      // with y left unchanged.
      scroller.startScroll(getScrollX(), getScrollY(), snapX - getScrollX(), 0);
      postInvalidate();
      return true;
    }
    return false;
  }

  public static class AppBridge {
    protected final String appId;
    protected final AsyncHelper asyncHelper;
    protected DotsActivity activity;
    protected DotsWebView dotsWebView;
    /**
     * A HashMultimap keeps one copy of a duplicate script per event and runs them in no defined
     * order. It is guarded by its own lock because bind and notify can come from different
     * threads.
     */
    private final Multimap<String, String> eventHandlers;
    protected ReadingActivityTracker readingActivity;

    public AppBridge(DotsActivity activity, DotsWebView dotsWebView, AsyncHelper asyncHelper,
        ReadingActivityTracker readingActivity, String appId) {
      this.activity = activity;
      this.dotsWebView = dotsWebView;
      eventHandlers = HashMultimap.create();
      this.asyncHelper = asyncHelper;
      this.readingActivity = readingActivity;
      this.appId = appId;
    }

    /**
     * Copies the handlers under the lock and runs them outside it. All scripts for one event go
     * out as a single batch, so one failing script means none run, and the exception is only
     * logged.
     */
    private void notify(String eventName) {
      if (Strings.isNullOrEmpty(eventName)) {
        Log.w(TAG, "notify - unspecified eventName");
      } else {
        String[] scripts = null;
        // Events with no bound handler are ignored without a log.
        synchronized (eventHandlers) {
          if (eventHandlers.containsKey(eventName)) {
            Collection<String> handlers = eventHandlers.get(eventName);
            scripts = handlers.toArray(new String[handlers.size()]);
          }
        }
        if (scripts != null) {
          // Exceptions such as script-not-ready or a missing semicolon are logged here instead of
          // reaching the caller.
          try {
            executeStatements(scripts);
          } catch (Exception e) {
            Log.w(TAG, "Exception executing javascript: " + Joiner.on("").join(scripts), e);
          }
        }
      }
    }

    /**
     * Does nothing once the view reference is cleared, and checks again when the task runs because
     * destroy() may clear it in between.
     */
    private void safePost(final Runnable task) {
      if (dotsWebView != null) {
        asyncHelper.post(new Runnable() {
          @Override
          public void run() {
            // A task that passes this check may still see a null activity if it was cleared
            // between the checks.
            if (dotsWebView != null) {
              task.run();
            }
          }
        });
      }
    }

    /**
     * Registers a script to run when the named event is notified.
     */
    @JavascriptInterface
    public void bind(String eventName, String script) {
      if (dotsWebView != null) {
        if (Strings.isNullOrEmpty(eventName)) {
          Log.w(TAG, "bind - unspecified eventName");
        } else {
          synchronized (eventHandlers) {
            // A null script is also stored; it later makes executeStatements throw for that
            // event's whole batch, which notify then logs.
            eventHandlers.put(eventName, script);
          }
        }
      }
    }

    /**
     * Called by destroy(); after this, bridge calls from the page return early or do nothing.
     */
    public void clearReferences() {
      activity = null;
      dotsWebView = null;
      synchronized (eventHandlers) {
        eventHandlers.clear();
      }
    }

    protected void executeStatements(String... statements) {
      if (dotsWebView != null) {
        dotsWebView.executeStatements(statements);
      }
    }

    /**
     * Arguments are validated first, with failures only logged and no callback. Otherwise the
     * posts are loaded on the DISK queue and sent back as an array to the callback key; max 0 or a
     * null result gives an empty array.
     */
    @JavascriptInterface
    public void getPostsForSectionAsync(final String sectionId, final int max,
        final boolean requireImages, final String callbackKey) {
      if (Strings.isNullOrEmpty(sectionId)) {
        Log.w(TAG, "getPostsForSectionAsync - unspecified sectionId");
      } else if (max < 0) {
        Log.w(TAG, "getPostsForSectionAsync - invalid max");
      } else if (Strings.isNullOrEmpty(callbackKey)) {
        Log.w(TAG, "getPostsForSectionAsync - unspecified callbackKey");
      } else {
        safePost(new Runnable() {
          @Override
          public void run() {
            final DotsStore store = activity.getStore();
            final DotsActivity context = activity;

            // The store and activity are read before the background work starts, so it does not
            // depend on the bridge's activity field.
            new ResultAsyncTask<List<DotsShared.PostSummary>>(DotsAsyncTask.Queue.DISK) {
              @Override
              protected List<DotsShared.PostSummary> doInBackground() {
                DotsShared.Section section = DotsDepend.appDesignCache().getSection(appId, sectionId);
                return store.getPostSummariesInSection(context, section);
              }

              @Override
              protected void onPostExecute(List<DotsShared.PostSummary> result) {
                if (dotsWebView != null) {
                  ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
                  if (result != null) {
                    // Stops once max entries are accepted, skips null posts and, when
                    // requireImages is set, posts without a primary image. Example: max 2 with
                    // [image, none, image, image] returns the first and third.
                    for (int i = 0; i < result.size() && arrayNode.size() < max; i++) {
                      DotsShared.PostSummary post = result.get(i);
                      SoftAsserts.assertNotNull(post, DotsWebView.class,
                          "Null post result: appId=%s, sectionId=%s", appId, sectionId);
                      if ((post != null) && (post.hasPrimaryImage() || !requireImages)) {
                        arrayNode.add(DotsDepend.itemJsonSerializer().encodePostData(post));
                      }
                    }
                  }
                  // Skipped if the view was destroyed while loading, because the outer check
                  // fails.
                  String callbackJavaScript = buildCallbackJavaScript(callbackKey, arrayNode);
                  executeStatements(callbackJavaScript);
                }
              }
            }.execute(asyncHelper);
          }
        });
      }
    }

    /**
     * Sends every section not marked hidden, in the order ApplicationDesignUtil.getOrderedSections
     * returns, with enum fields as their toString text. A missing app design still gets an empty
     * array.
     */
    @JavascriptInterface
    public void getSectionsAsync(final String callbackKey) {
      safePost(new Runnable() {
        @Override
        public void run() {
          ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
          // appId is checked for null here, though the view's constructor already rejects a null
          // id.
          DotsShared.ApplicationDesign appDesign =
              appId == null ? null : DotsDepend.appDesignCache().get(appId);
          if (appDesign != null) {
            for (DotsShared.Section section : ApplicationDesignUtil.getOrderedSections(appDesign)) {
              if (!section.getHidden()) {
                ObjectNode objectNode = JsonNodeFactory.instance.objectNode();
                objectNode.put("sectionId", section.getSectionId());
                objectNode.put("name", section.getName());
                objectNode.put("type", section.getType().toString());
                objectNode.put("displayStyle", section.getDisplayOptions().getDisplayStyle().toString());
                arrayNode.add(objectNode);
              }
            }
          }
          String callbackJavaScript = buildCallbackJavaScript(callbackKey, arrayNode);
          executeStatements(callbackJavaScript);
        }
      });
    }

    /**
     * Only negative pages are rejected here; an index past the end is refused by snapToPage, and
     * that result is not reported back.
     */
    @JavascriptInterface
    public void gotoPage(final int pageNumber) {
      if (pageNumber < 0) {
        Log.w(TAG, "gotoPage - invalid pageNumber: " + pageNumber);
      } else {
        safePost(new Runnable() {
          @Override
          public void run() {
            dotsWebView.snapToPage(pageNumber);
          }
        });
      }
    }

    /**
     * Answers directly on the calling thread; after clearReferences, activity is null, so
     * instanceof fails and it returns false.
     */
    @JavascriptInterface
    public boolean isFullScreen() {
      return activity instanceof FullScreenSupport &&
          ((FullScreenSupport) activity).isFullScreen();
    }

    /**
     * Only negative values are rejected, so zero passes through to the view's page math.
     */
    @JavascriptInterface
    public void onLayoutChange(final int pageCount, final boolean isDone, final int uncubedW,
        final int uncubedH) {
      if (pageCount < 0) {
        Log.w(TAG, "onLayoutChange - invalid pageNumber: " + pageCount);
      } else if (uncubedW < 0) {
        Log.w(TAG, "onLayoutChange - invalid pageWidth: " + uncubedW);
      } else if (uncubedH < 0) {
        Log.w(TAG, "onLayoutChange - invalid pageHeight: " + uncubedH);
      } else {
        // The view then recomputes minZoomScale and contentWidth and forwards the values to its
        // client.
        safePost(new Runnable() {
          @Override
          public void run() {
            dotsWebView.onLayoutChange(pageCount, isDone, uncubedW, uncubedH);
          }
        });
      }
    }

    @JavascriptInterface
    public void onScriptLoad() {
      safePost(new Runnable() {
        @Override
        public void run() {
          dotsWebView.onScriptLoad();
        }
      });
    }

    @JavascriptInterface
    public void openAudio(String audioUrl) {
      if (dotsWebView == null) {
        return;
      }
    }

    @JavascriptInterface
    public void openDrawer(String type, int mode, boolean keepChromeBar) {
      if (dotsWebView == null) {
        return;
      }
    }

    /**
     * Needs the activity and view at call time; a missing postId is logged and nothing is fetched.
     */
    @JavascriptInterface
    public void openOriginalUrl(String postId) {
      // Copied to a local so the success callback keeps the activity even if clearReferences runs
      // before the post arrives.
      final DotsActivity activity = this.activity;
      if (dotsWebView != null && activity != null) {
        if (Strings.isNullOrEmpty(postId)) {
          Log.w(TAG, "openOriginalUrl - unspecified postId");
        } else {
          activity.getStore().getPost(activity, postId, asyncHelper,
              new UiThreadErrorHandledCallback<DotsShared.PostResult>(activity) {
                @Override
                public void onSuccessUi(DotsShared.PostResult result) {
                  DotsDepend.navigator().showOriginalUrl(activity, result.getPost().getSummary());
                }
              });
        }
      }
    }

    /**
     * The URI goes to the navigator unchanged, after an info log.
     */
    @JavascriptInterface
    public void requestPurchase(final String uri) {
      safePost(new Runnable() {
        @Override
        public void run() {
          Log.i(TAG, "requesting purchase: " + uri);
          DotsDepend.navigator().requestPurchase(activity, uri);
        }
      });
    }

    /**
     * Runs on the caller's thread and does nothing when no tracker was given, as with the base
     * view's bridge.
     */
    @JavascriptInterface
    public void resetReadingActivity() {
      if (readingActivity != null) {
        readingActivity.resetPagesRead();
      }
    }

    @JavascriptInterface
    public void setZoomable(boolean zoomable) {
    }

    @JavascriptInterface
    public void showCreatePost(String sectionId) {
      if (dotsWebView == null) {
        return;
      }
      if (Strings.isNullOrEmpty(sectionId)) {
        Log.w(TAG, "showCreatePost - unspecified sectionId");
      } else {
        Log.w(TAG, "showCreatePost - not supported");
      }
    }

    @JavascriptInterface
    public void showEditPost(String postId) {
      if (dotsWebView != null) {
        if (Strings.isNullOrEmpty(postId)) {
          Log.w(TAG, "showEditPost - unspecified postId");
        } else {
          Log.w(TAG, "showEditPost - not supported");
        }
      }
    }

    @JavascriptInterface
    public void showGotoMenu() {
      if (dotsWebView == null) {
        return;
      }
    }

    @JavascriptInterface
    public void switchToArticle(final String postId) {
      if (dotsWebView != null) {
        if (Strings.isNullOrEmpty(postId)) {
          Log.w(TAG, "switchToArticle - unspecified postId");
        } else {
          safePost(new Runnable() {
            @Override
            public void run() {
              DotsDepend.navigator().showPost(activity, postId);
            }
          });
        }
      }
    }

    @JavascriptInterface
    public void switchToSection(final String sectionId) {
      if (dotsWebView != null) {
        if (Strings.isNullOrEmpty(sectionId)) {
          Log.w(TAG, "switchToSection - unspecified sectionId");
        } else {
          safePost(new Runnable() {
            @Override
            public void run() {
              DotsDepend.navigator().showSection(activity, appId, sectionId);
            }
          });
        }
      }
    }

    /**
     * Always passes false as the third argument to showToc.
     */
    @JavascriptInterface
    public void switchToToc() {
      safePost(new Runnable() {
        @Override
        public void run() {
          DotsDepend.navigator().showToc(activity, appId, false);
        }
      });
    }

    @JavascriptInterface
    public void toggleActionBar() {
      safePost(new Runnable() {
        @Override
        public void run() {
          activity.toggleChromeVisibility();
        }
      });
    }

    /**
     * Flips full-screen state only when the activity supports it; otherwise it is a no-op.
     */
    @JavascriptInterface
    public void toggleFullScreen() {
      safePost(new Runnable() {
        @Override
        public void run() {
          if (activity instanceof  FullScreenSupport) {
            FullScreenSupport fullScreenActivity = (FullScreenSupport) activity;
            fullScreenActivity.setFullScreen(!fullScreenActivity.isFullScreen());
          }
        }
      });
    }

    /**
     * Only writes a debug log of the four values; nothing else is recorded.
     */
    @JavascriptInterface
    public void trackEvent(String category, String action, int value, String label) {
      Log.d(TAG, String.format("trackEvent(%s,%s,%s,%s)",
          category, action, value, label));
    }
  }
}
