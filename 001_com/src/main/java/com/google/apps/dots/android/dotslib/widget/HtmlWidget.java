/*
 * Displays a post template inside a WebView as a paginated article, with tap zones at the left and
 * right screen edges for turning pages. Loading happens in stages. loadDelayedContents installs a
 * client and calls loadBaseHtml, which waits for a measured size, fills a viewport meta tag into a
 * shared HTML shell and hands it to the WebView. When the page reports ready, handleLoadContent
 * stores layout parameters and injects the template. Each layout callback updates the page count,
 * restores the saved page and reports load completion. ArticleState keeps the current page, page
 * count and page fraction across relayouts, such as those caused by preference changes.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.content.FileSynchronizer;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.Disposable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.shared.ArticleRenderSettings;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.common.base.Preconditions;
import com.google.common.io.CharStreams;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * WebView-based content widget to display HTML.
 */
public class HtmlWidget extends DotsWebView implements DelayedContentWidget, DotsWidget {

  private static final Logd LOGD = Logd.get(HtmlWidget.class);
  private static final String WEBVIEW_HTML_FILENAME = "webview.html";
  private static final String WEBVIEW_BASE_URL = "http://producer.googleusercontent.com";
  /**
   * Base HTML shell shared by every instance; written only under baseHtmlLock, and reset to null
   * by clearCachedFiles so the next getBaseHtml call reads the file again.
   */
  private static String baseHtml;
  private static Object baseHtmlLock = new Object();
  /**
   * US symbols keep the decimal separator a period in the viewport scale strings, whatever the
   * device locale.
   */
  private static DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
  /**
   * Delay in milliseconds before load completion is reported for magazines.
   */
  private static final int LOADED_NOTIFICATION_DELAY = 750;
  /**
   * Delay in milliseconds before the post-layout scroll on older API levels without a software
   * layer.
   */
  private static final int POST_LAYOUT_SCROLL_DELAY = 500;
  /**
   * Static, so the file update listener is registered only once across all instances.
   */
  private static boolean registeredForSyncedFileUpdates;
  /**
   * Multiplier from the initial scale to the maximum scale when the widget is zoomable.
   */
  public static final int MAX_USER_SCALE = 3;

  /**
   * Set when loadBaseHtml runs before the view has a size; onLayout consumes the flag and retries.
   */
  private boolean loadBaseHtmlAfterLayout;
  private DotsShared.DisplayTemplate.Template postTemplate;
  private String title;
  protected ColorHelper colorHelper;
  protected int currentViewportDpi;
  protected int currentViewportWidth;
  protected float currentViewportScale;
  protected boolean applyFontSizePreference = false;
  private float lastTouchDownX;
  private float lastTouchDownY;
  /**
   * When true, the next laid-out layout callback moves to the page derived from
   * articleState.pageFraction.
   */
  public boolean applyPageFractionAfterLayout;
  protected DelayedLoadState delayedLoadState = DelayedLoadState.NOT_LOADED;
  protected final ArticleState articleState;
  protected DotsWidgetStatusListener statusListener;
  private Disposable prefListenerHandle;
  private boolean navigationTouchpointsEnabled;
  /**
   * Outer margin from preferences in viewport pixels; its fraction of the viewport width sets the
   * size of the left and right tap zones.
   */
  private int outerMarginViewportPx;
  private FileSynchronizer fileSynchronizer;
  public boolean pageIsLaidOut = false;
  /**
   * Set by clearCachedFiles; getBaseHtml clears the WebView cache once and resets the flag.
   */
  private static boolean shouldClearCache;

  // Height of the default header; touches above it are not used for page navigation.
  private final int defaultHeaderHeightViewportPx = 60;

  public HtmlWidget(DotsActivity activity, Template postTemplate, String title, String appId) {
    this(activity, postTemplate, title, appId, false);
  }

  public HtmlWidget(DotsActivity activity, Template postTemplate, String title, String appId,
      boolean useVerticalLayout) {
    super(activity, appId, useVerticalLayout);
    articleState = new ArticleState();
    applyPageFractionAfterLayout = true;
    navigationTouchpointsEnabled = true;
    // Must run before setBackgroundColorFromTemplate, which uses colorHelper.
    dotsDepend();
    this.postTemplate = postTemplate;
    this.title = title;

    setBackgroundColorFromTemplate(postTemplate);

    // Disable tactile feedback because it can be overwhelming when turning pages quickly.
    setHapticFeedbackEnabled(false);
  }

  /**
   * Called from the synced-file listener; the reset takes effect on the next getBaseHtml call by
   * any instance.
   */
  public static void clearCachedFiles() {
    synchronized (baseHtmlLock) {
      // set baseHtml to null so that getBaseHtml() will reload the new file version
      baseHtml = null;
      // clear the WebView cache on the next base html load
      shouldClearCache = true;
    }
  }
  /**
   * Moves the load state to LOADED and reports completion at most once per load; calls made while
   * already LOADED do nothing until the state is set back, as the preference listener does. The
   * runnable checks isDestroyed because in the magazines case it runs after a delay.
   */
  private void delayedNotifyOnLoadComplete(final Runnable onLoadCompleteAction) {
    if (delayedLoadState != DelayedLoadState.LOADED) {
      delayedLoadState = DelayedLoadState.LOADED;

      // Runs the load-complete action on the main thread, then notifies the status listener.
      Runnable onLoadCompletePlusCallback = new Runnable() {
        @Override
        public void run() {
          if (isDestroyed.get()) {
            return;
          }
          if (onLoadCompleteAction != null) {
            asyncHelper.fastPost(onLoadCompleteAction);
          }
          notifyOnLoadComplete();
        }
      };

      // The notification is delayed a little bit for magazines.
      if (DotsDepend.isMagazines()) {
        asyncHelper.postDelayed(onLoadCompletePlusCallback, LOADED_NOTIFICATION_DELAY);
      } else {
        onLoadCompletePlusCallback.run();
      }
    }
  }

  private void dotsDepend() {
    fileSynchronizer = DotsDepend.fileSynchronizer();
    colorHelper = DotsDepend.colorHelper();
  }

  /**
   * Both sides are fractions of a width, so a screen Y coordinate can be compared with a header
   * height given in viewport pixels. Example: a header of 60 in a viewport 600 wide gives 0.1, so
   * on a 1080-pixel-wide screen the touch must be below raw Y 108.
   */
  private boolean isBelowDefaultHeader(MotionEvent event) {
    return event.getRawY() / DotsDepend.util().getMetrics().widthPixels >
        (float) defaultHeaderHeightViewportPx / currentViewportWidth;
  }

  private boolean useSoftwareLayer() {
    // A software layer is used on API levels 11 to 15, except for magazines.
    return Build.VERSION.SDK_INT >= 11 &&
        Build.VERSION.SDK_INT < 16 &&
        !DotsDepend.isMagazines();
  }

  /**
   * Maps the stored page fraction to a page index within the current page count.
   */
  protected int computePageFromPageFraction() {
    // Example: fraction 0.5 with 4 pages gives floor(2.0) = 2; fraction 1.0 gives 4, which is
    // clamped to the last index, 3.
    return Math.min(Math.max(0, (int) Math.floor(articleState.pageFraction * articleState.pageCount)),
        articleState.pageCount - 1);
  }

  /**
   * Scales density-independent pixels to a viewport of the given dpi; e.g. 48 dip at viewport dpi
   * 240 is round(48 / 160 * 240) = 72.
   */
  public int convertDipToViewportPx(float dip, int viewportDpi) {
    return Math.round((dip / DisplayMetrics.DENSITY_DEFAULT) * viewportDpi);
  }

  /**
   * Divides by the screen density first to get dip; e.g. 96 px at density 2 is 48 dip.
   */
  public int convertPxToViewportPx(float px, int viewportDpi) {
    return convertDipToViewportPx((px / DotsDepend.util().getMetrics().density), viewportDpi);
  }

  @SuppressLint("NewApi")
  @Override
  public void destroy() {
    // Repeated calls return early once the view is destroyed.
    if (isDestroyed.get()) {
      return;
    }
    // Drops the software layer that onAttachedToWindow sets under the same condition.
    if (useSoftwareLayer()) {
      setLayerType(View.LAYER_TYPE_NONE, null);
    }

    // Clearing the status listener and disposing the preference registration stops callbacks into
    // a destroyed view.
    statusListener = null;
    if (prefListenerHandle != null) {
      prefListenerHandle.dispose();
      prefListenerHandle = null;
    }
    postTemplate = null;
    title = null;
    super.destroy();
  }

  /**
   * Reads the shared shell with an unlocked null check, then loads it inside the lock on a miss.
   * The file's copy of the package name is replaced with this app's package name. A WebView cache
   * clear requested by clearCachedFiles happens here, on the first reload after the request. An
   * unreadable file throws IllegalStateException instead of returning null.
   */
  protected String getBaseHtml() {
    String html = baseHtml;
    if (html == null) {
      synchronized (baseHtmlLock) {
        if (!registeredForSyncedFileUpdates) {
          registeredForSyncedFileUpdates = true;
          fileSynchronizer.registerUpdateListener(new SyncedFileUpdateListener());
        }
        try {
          InputStream is = fileSynchronizer.getInputStream(WEBVIEW_HTML_FILENAME);
          baseHtml = CharStreams.toString(new InputStreamReader(is));
          is.close();
        } catch (IOException e) {
          String message = "Error loading base html: " + e.getMessage();
          LOGD.e(message);
          throw new IllegalStateException(message, e);
        }
        baseHtml = baseHtml.replace("com.google.android.apps.currents", getContext().getPackageName());
        html = baseHtml;
        if (shouldClearCache) {
          clearCache(false);
          shouldClearCache = false;
        }
      }
    }
    return html;
  }

  @Override
  public int getCurrentPage() {
    return articleState.currPage;
  }

  /**
   * Returns the viewport DPI for the device category and the font size in use.
   */
  public float getDefaultViewportDpi() {
    Map<ArticleRenderSettings.FontSize, Integer> fontDpiMap = DotsDepend.util().getDeviceCategory() == DeviceCategory.PHONE
        ? ArticleRenderSettings.FONT_DPI_MAP_PHONE
        : ArticleRenderSettings.FONT_DPI_MAP_TABLET;
    final ArticleRenderSettings.FontSize fontSize = DotsDepend.prefs().getEntryFontSize();
    // Without applyFontSizePreference the MEDIUM entry is used, whatever the user's setting.
    return fontDpiMap.get(applyFontSizePreference ? fontSize : ArticleRenderSettings.FontSize.MEDIUM);
  }

  @Override
  public DelayedLoadState getDelayedLoadingState() {
    return delayedLoadState;
  }

  public boolean getNavigationTouchpointsEnabled() {
    return navigationTouchpointsEnabled;
  }

  @Override
  public int getPageCount() {
    // Reports at least one page even if a layout callback set the count to zero.
    return Math.max(1, articleState.pageCount);
  }

  /**
   * Runs after the WebView signals ready. Layout values go into the JSON store before loadContent
   * is called, and the template is prefixed with a style that paints the body in the template's
   * background color.
   */
  protected void handleLoadContent(Template postTemplate) {
    if (!postTemplate.getUsesColumns()) {
      putIntoJsonStore("skipColumnLayout", "true");
    }
    storeLayoutParameters();
    String style = "<style>body{background-color:" + postTemplate.getBackgroundColor() + "}</style>";
    setContent(style + postTemplate.getTemplate());
    loadContent();
  }

  /**
   * Called for each layout report from the page. A stored fraction of 0 means no page needs
   * restoring, so completion is reported even before layout finishes; otherwise it waits for
   * pageIsLaidOut. With a laid-out page and a restore pending, the page from pageFraction is
   * applied and scrolled to; otherwise, with fraction 0, only the page count is refreshed for the
   * listener.
   */
  protected void handleOnLayoutChange(final int maxPage, boolean pageIsLaidOut, int totalWidth, int contentWidth,
      final Runnable onLoadCompleteAction) {
    if (isDestroyed.get()) {
      return;
    }
    articleState.pageCount = maxPage;
    this.pageIsLaidOut = pageIsLaidOut;
    boolean ensureLoadCompletionCallback = articleState.pageFraction == 0.0f;
    if (ensureLoadCompletionCallback || pageIsLaidOut) {
      delayedNotifyOnLoadComplete(onLoadCompleteAction);
    }
    if (pageIsLaidOut && applyPageFractionAfterLayout) {
      int currentPage = computePageFromPageFraction();
      setCurrentPage(currentPage, maxPage);
      if (currentPage > 0 && !useSoftwareLayer()
          && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // Without a software layer on older versions, the scroll is applied after a short delay.
        asyncHelper.postDelayed(new Runnable() {
          @Override
          public void run() {
            // The view may be destroyed during the delay.
            if (isDestroyed.get()) {
              return;
            }
            scrollToCurrentPage();
          }
        }, POST_LAYOUT_SCROLL_DELAY);
      } else {
        scrollToCurrentPage();
      }
    } else if (ensureLoadCompletionCallback) {
      setCurrentPage(articleState.currPage, maxPage);
    }
  }

  /**
   * Non-zoomable content uses the font-size viewport dpi and fits the device width; zoomable
   * content uses the screen's physical dpi as it is.
   */
  protected void loadBaseHtml() {
    // The view has not been measured yet.
    if (getMeasuredWidth() == 0 || getMeasuredHeight() == 0) {
      // Record that the base html has to be loaded once the layout is done.
      loadBaseHtmlAfterLayout = true;
      return;
    }
    if (zoomable) {
      loadBaseHtml(DotsDepend.util().getMetrics().xdpi, false);
    } else {
      loadBaseHtml(getDefaultViewportDpi(), true);
    }
  }

  /**
   * Viewport width is the screen's physical width in inches times the viewport dpi, and scale maps
   * viewport pixels to device-independent pixels. Example: 900 px wide at xdpi 300, density 2 and
   * viewport dpi 160 gives width 480 and scale 0.9375; rounding gives 0.94, and the width becomes
   * ceil(0.9375 * 480 / 0.94) = 479, keeping width times scale near 450.
   */
  protected void loadBaseHtml(float viewportDpi, boolean fitWidthToDevice) {
    DisplayMetrics metrics = DotsDepend.util().getMetrics();
    int viewportWidthPx = Math.round(viewportDpi * (float) (metrics.widthPixels / metrics.xdpi));
    float scale = (metrics.xdpi / viewportDpi) / metrics.density;
    if (fitWidthToDevice) {
      // Round scale up to 2 digits to avoid sub-pixel column issues.
      float roundedScale = (float) Math.ceil(scale * 100) / 100;
      // Widen the viewport to make up for the rounding, so content isn't clipped.
      int compensatingDeviceWidth = (int) Math.ceil(scale * viewportWidthPx / roundedScale);
      loadBaseHtml(compensatingDeviceWidth, Math.round(viewportDpi), roundedScale);
    } else {
      loadBaseHtml(viewportWidthPx, Math.round(viewportDpi), scale);
    }
  }

  protected void loadBaseHtml(int viewportWidthPx, int viewportDpi, float scale) {
    // Start again from the first page.
    scrollTo(0, 0);

    // Scales are written with two decimals, e.g. 0.94. When zoomable, the maximum is three times
    // the initial scale; otherwise the minimum, initial and maximum are equal, so the page cannot
    // be zoomed.
    DecimalFormat twoDForm = new DecimalFormat("0.00", dfs);
    String scaleStr = twoDForm.format(scale);
    String maxScaleStr = zoomable ? twoDForm.format(scale * MAX_USER_SCALE) : scaleStr;
    String viewportMetaTag =
        String.format(Locale.US, "<meta name=\"viewport\" content=\"width=%1$d," +
            "target-densitydpi=%2$d,initial-scale=%3$s,minimum-scale=%4$s,maximum-scale=%5$s," +
            "user-scalable=yes\"/>", viewportWidthPx,
            viewportDpi, scaleStr, scaleStr, maxScaleStr);

    String baseHtml = getBaseHtml();
    // Only the first viewport meta tag is swapped, and the result goes into a local variable, so
    // the shared cached shell is left unchanged.
    baseHtml = Pattern.compile("<meta name=\"viewport\".*/>").matcher(baseHtml)
        .replaceFirst(viewportMetaTag);
    // These values are read later by storeLayoutParameters, isBelowDefaultHeader and onTouchEvent.
    currentViewportDpi = viewportDpi;
    currentViewportWidth = viewportWidthPx;
    currentViewportScale = scale;
    loadDataWithBaseURL(WEBVIEW_BASE_URL, baseHtml, "text/html", "utf-8", "");
  }

  @Override
  public void loadDelayedContents(final Runnable onLoadCompleteAction) {
    // Throws unless this is the first load, so each widget loads its delayed contents once; later
    // reloads go through the preference listener instead.
    Preconditions.checkState(delayedLoadState == DelayedLoadState.NOT_LOADED);
    delayedLoadState = DelayedLoadState.LOADING;

    // The client routes the page's ready and layout callbacks back into this widget, and
    // onLoadCompleteAction is kept for every later layout report.
    setDotsWebViewClient(new DotsWebViewClient() {
      @Override
      public void onLayoutChange(final int maxPage, boolean pageIsLaidOut, int totalWidth, int contentWidth) {
        handleOnLayoutChange(maxPage, pageIsLaidOut, totalWidth, contentWidth, onLoadCompleteAction);
      }

      @Override
      public void onReady() {
        // Skip if the widget was destroyed before the WebView became ready.
        if (isDestroyed.get()) {
          return;
        }
        handleLoadContent(postTemplate);
      }
    });
    // May defer itself until the first layout if the view has no size yet.
    loadBaseHtml();
  }

  protected void notifyNavigateBackward() {
    if (statusListener != null) {
      statusListener.navigateBackward();
    }
  }

  protected void notifyNavigateForward() {
    if (statusListener != null) {
      statusListener.navigateForward();
    }
  }

  protected void notifyOnLoadComplete() {
    if (statusListener != null) {
      statusListener.onLoadComplete();
    }
  }

  protected void notifyOnLoadStart() {
    if (statusListener != null) {
      // Only magazines pass the title along.
      if (DotsDepend.isMagazines()) {
        statusListener.onLoadStart(title);
      } else {
        statusListener.onLoadStart(null);
      }
    }
  }

  @SuppressLint("NewApi")
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (isDestroyed.get()) {
      return;
    }
    // Paired with the layer reset in destroy.
    if (useSoftwareLayer()) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    // Only announce a load start while content is still pending.
    if (delayedLoadState != DelayedLoadState.LOADED) {
      notifyOnLoadStart();
    }
    // Only widgets that apply the font-size preference reload when any article font or margin
    // preference changes.
    if (applyFontSizePreference) {
      LocalPreferences prefs = DotsDepend.prefs();
      Runnable prefListener = new Runnable() {
        @Override
        public void run() {
          if (isDestroyed.get()) {
            return;
          }
          // Reset jsonStore and store the new layout parameters
          resetJsonStore();
          storeLayoutParameters();
          // Relayout everything, and restore the reader to the current page. The state of the
          // post before preference change is stored in |articleState|.
          notifyOnLoadStart();
          delayedLoadState = DelayedLoadState.LOADING;
          applyPageFractionAfterLayout = true;
          // Saves the position as a fraction so it survives a new page count; e.g. page 2 of 5
          // gives 0.4, and after relayout into 8 pages computePageFromPageFraction returns
          // floor(3.2) = 3.
          articleState.pageFraction = (float) articleState.currPage / articleState.pageCount;
          loadBaseHtml();
        }
      };
      // Attaching again replaces the earlier registration rather than adding a second one.
      if (prefListenerHandle != null) {
        prefListenerHandle.dispose();
      }
      prefListenerHandle = prefs.registerListener(prefListener, "entryFontSize",
          "articleFontFamily", "articleFontColor",
          "articleFontSize", "articleLineHeight",
          "articleMarginInner", "articleMarginOuter",
          "articleMarginTop");
    }
  }

  @Override
  protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Load the base html now if it was deferred until the view had a size.
    if (loadBaseHtmlAfterLayout) {
      loadBaseHtmlAfterLayout = false;
      loadBaseHtml();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    // If touchpoints are disabled, ensure that the motion event is passed to the webview even
    // if it is in the touchpoint regions.
    if (navigationTouchpointsEnabled) {
      // Records where the touch started so the up event can tell a tap from a drag.
      if (e.getAction() == MotionEvent.ACTION_DOWN) {
        isTouchDown = true;
        lastTouchDownX = e.getX();
        lastTouchDownY = e.getY();
      } else if (e.getAction() == MotionEvent.ACTION_UP) {
        isTouchDown = false;
        // A tap is a move whose summed X and Y distance stays under the touch slop and that lands
        // below the header. Example: an outer margin of 40 in a viewport 400 wide gives a zone of
        // 10% of the screen width on each side. A tap in the left zone goes back a page, or to the
        // previous item when already on the first page; the right zone does the reverse.
        if (Math.abs(e.getX() - lastTouchDownX)
            + Math.abs(e.getY() - lastTouchDownY) < motionHelper.getTouchSlop()
            && isBelowDefaultHeader(e)) {
          // Action is "up" so we're breaking the convention of delegating to super
          float marginFraction = (float) outerMarginViewportPx / currentViewportWidth;
          float touchFraction = e.getRawX() / DotsDepend.util().getMetrics().widthPixels;
          if (touchFraction < marginFraction) {
            if (getCurrentPage() > 0) {
              snapToPage(getCurrentPage() - 1);
            } else {
              notifyNavigateBackward();
            }
            return true;
          } else if (touchFraction > 1 - marginFraction) {
            if (getCurrentPage() < getPageCount() - 1) {
              snapToPage(getCurrentPage() + 1);
            } else {
              notifyNavigateForward();
            }
            return true;
          }
        }
      }
    }
    // Drags, header taps, taps outside the side zones and every other action fall through to the
    // WebView.
    return super.onTouchEvent(e);
  }

  /**
   * Jumps without animation and cancels any running scroll, but only once loading has completed;
   * single-page and vertical layouts are not scrolled.
   */
  protected void scrollToCurrentPage() {
    if (delayedLoadState == DelayedLoadState.LOADED && !isDestroyed.get()) {
      if (articleState.pageCount > 1 && !useVerticalLayout) {
        if (!scroller.isFinished()) {
          scroller.abortAnimation();
        }
        int finalX = getScrollOffset(articleState.currPage);
        scrollTo(finalX, 0);
        scroller.setFinalX(finalX);
      }
    }
  }

  @Override
  public void scrollToEdge(boolean toEnd) {
    // Fraction 1.0 maps to the last page through the clamp in computePageFromPageFraction.
    scrollToPageLocation(toEnd ? PageLocation.fromFraction(1.0f) : PageLocation.fromFraction(0.0f));
  }

  @Override
  public void scrollToPageLocation(PageLocation pageLocation) {
    if (pageLocation.hasValidPageFraction()) {
      float pageFraction = pageLocation.getNonNullPageFraction();
      // A fraction outside [0, 1] throws IllegalStateException.
      Preconditions.checkState(pageFraction >= 0.0f && pageFraction <= 1.0f);
      articleState.pageFraction = pageFraction;
      setCurrentPage(computePageFromPageFraction(), articleState.pageCount);
      scrollToCurrentPage();
    }
  }

  public void setBackgroundColorFromTemplate(Template template) {
    // Keeps the current background when the helper returns no color for the template.
    Integer backgroundColor = colorHelper.getTemplateBackgroundColor(template);
    if (backgroundColor != null) {
      setBackgroundColor(backgroundColor);
    }
  }

  @Override
  public void setCurrentPage(int pageIdx, int pageCount) {
    articleState.currPage = pageIdx;
    articleState.pageCount = pageCount;
    if (pageIdx > 0 && !pageIsLaidOut) {
      applyPageFractionAfterLayout = false;
    }
    if (statusListener != null) {
      statusListener.updatePageNumber(articleState.currPage, articleState.pageCount, pageIsLaidOut);
    }
  }

  /**
   * Sets whether or not touchpoints at the left and right edges of the screen will be activated.
   */
  public void setNavigationTouchpointsEnabled(boolean enabled) {
    navigationTouchpointsEnabled = enabled;
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener listener) {
    statusListener = listener;
  }

  public void setTemplateProperties(String publicationName, String sectionId, String sectionName) {
    ObjectNode templateProperties = JsonNodeFactory.instance.objectNode();
    // Null names become empty strings; a null section id is left out of the store.
    templateProperties.put("editionName", publicationName != null ? publicationName : "");
    templateProperties.put("sectionName", sectionName != null ? sectionName : "");
    putIntoJsonStore("text", templateProperties);
    if (sectionId != null) {
      putIntoJsonStore("sectionId", sectionId);
    }
  }

  /**
   * Copies the article font and margin preferences into the JSON store, using the stored defaults
   * for any missing margin.
   */
  protected void storeLayoutParameters() {
    LocalPreferences prefs = DotsDepend.prefs();
    putIntoJsonStore(
        "fontFamily",
        prefs.getString("articleFontFamily"));
    putIntoJsonStore(
        "topMargin",
        prefs.getString("articleMarginTop",
            prefs.getDefaultArticleMarginTop()));
    putIntoJsonStore(
        "innerMargin",
        prefs.getString("articleMarginInner",
            prefs.getDefaultArticleMarginInner()));
    String outerMarginPx = prefs.getString("articleMarginOuter",
        prefs.getDefaultArticleMarginOuter());
    putIntoJsonStore(
        "outerMargin",
        outerMarginPx);
    // The bottom margin is the action bar height converted to viewport pixels.
    int bottomMarginViewportPx =
        convertPxToViewportPx(getResources().getDimensionPixelSize(R.dimen.action_bar_default_height),
            currentViewportDpi);
    putIntoJsonStore(
        "bottomMargin",
        bottomMarginViewportPx + "px");
    // The outer margin string must be an integer with an optional px suffix, e.g. "40px" gives 40;
    // any other string throws NumberFormatException.
    outerMarginViewportPx = Integer.parseInt(outerMarginPx.replace("px", ""));
  }

  /**
   * Static, so the single shared registration holds no reference to a widget; any synced file
   * update resets the shared shell.
   */
  private static class SyncedFileUpdateListener implements FileSynchronizer.UpdateListener {

    @Override
    public void syncedFileUpdated(String filename) {
      clearCachedFiles();
    }
  }
  /**
   * Kept apart from the WebView's own state so that a relayout can restore the reader's position.
   */
  protected class ArticleState {
    public int currPage;
    public int pageCount;
    public float pageFraction; // [0, 1]

    protected ArticleState() {
      pageCount = 1;  // at beginning, a post always have at least one page
      currPage = 0;
      pageFraction = 0.0f;
    }
  }
}
