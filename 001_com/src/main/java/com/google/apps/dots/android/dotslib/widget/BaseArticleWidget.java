/*
 * Renders one article post in an HTML web view and connects the page's JavaScript back to the app.
 * onArticleAvailable stores the app, section, post result and form, picks a display template, sets
 * zoom, background and a fresh web view client, then loads base HTML sized to the template's
 * portrait or landscape target. When that client reports ready, handleOnWebViewClientReady pushes
 * the offline flag, store values and the encoded post into the page before loading the template
 * content. The nested bridge serves audio, media drawer and analytics calls from the page. The
 * nested client routes link taps to in-app posts, other apps or the browser, and destroy drops the
 * stored article state.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.activity.MediaDrawerActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.PostInfo;
import com.google.apps.dots.android.dotslib.provider.PostUrlMatcher;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.apps.dots.android.dotslib.store.DotsResolverAdapter;
import com.google.apps.dots.android.dotslib.uri.UriDispatcher;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.apps.dots.android.dotslib.util.AudioReceiver;
import com.google.apps.dots.android.dotslib.util.AudioUtil;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.util.JsonUtil;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ReadingActivityTracker;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

import java.util.Map;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Base widget for displaying an article.
 */
public abstract class BaseArticleWidget extends HtmlWidget {

  private static final String TAG = BaseArticleWidget.class.getSimpleName();

  /**
   * Position taken from the layout context, later written to the page's JSON store under
   * "postIndex".
   */
  private final int postIndex;
  /**
   * Offset of this page from the centre page, added to the tracker's pages-read count when
   * building ad data.
   */
  private final int pagesOffsetFromCenter;
  private final ReadingActivityTracker readingActivity = DotsDepend.readingActivityTracker();

  private DotsShared.Section section;
  private DotsShared.PostResult postResult;
  private DotsShared.Form form;
  private DotsShared.DisplayTemplate.Template template;
  /**
   * Keeps the zoom-unavailable toast to at most one showing per article; onArticleAvailable resets
   * it to false.
   */
  private boolean unzoomableMessageShown;
  /**
   * True when the section has a corresponding image section; suppresses the zoom toast in
   * onZoomAttempt.
   */
  private boolean isTextView;
  /**
   * True when the section has a corresponding text section; lets a failed zoom reveal the alt
   * format button.
   */
  private boolean isReplicaView;
  private final AudioReceiver audioReceiver;

  public BaseArticleWidget(DotsActivity activity, String title,
      PagedWidgetList.LayoutContext layoutContext, String appId) {
    super(activity, null, title, appId);
    postIndex = layoutContext.getPosition();
    pagesOffsetFromCenter = layoutContext.getCenterOffset();
    // Only error updates produce feedback; the receiver is registered on attach and unregistered
    // on detach.
    audioReceiver = new AudioReceiver() {
      @Override
      protected void onReceiveUpdate(Bundle bundle) {
        // A bundle without "status" reads as STATUS_EMPTY, so only an explicit error status shows
        // the toast.
        if (bundle.getInt("status", AudioPlayerService.STATUS_EMPTY)
            == AudioPlayerService.STATUS_ERROR) {
          Toast.makeText(getContext(), R.string.audio_error, Toast.LENGTH_SHORT).show();
        }
      }
    };
  }

  @Override
  protected DotsWebView.AppBridge makeAppBridge(DotsActivity activity) {
    // onArticleAvailable casts appBridge to ArticleWidgetAppBridge, so this override must keep
    // returning that type.
    return new ArticleWidgetAppBridge(activity, this, asyncHelper, readingActivity, appId);
  }

  /**
   * Subclass hook, run in handleOnWebViewClientReady after populateJsonStore and before the post
   * data is sent.
   */
  protected void setTemplateProperties() {}

  /**
   * Runs on every web view ready callback; subclasses can add entries and should keep the
   * "postIndex" entry.
   */
  protected void populateJsonStore() {
    putIntoJsonStore("postIndex", postIndex);
  }

  private static String getAdTemplateSelection(DotsShared.Application app) {
    return app.hasAdTemplateSelection() ? app.getAdTemplateSelection() : null;
  }

  /**
   * Converts the view's pixel height to inches with the display metrics, for scaling a display
   * target in loadBaseHtmlForTarget.
   */
  private float getHeightInInches() {
    return getHeight() / DotsDepend.util().getMetrics().xdpi;
  }

  /**
   * Yields null when there are no interstitial settings or the ad system is NONE; otherwise the
   * phone or tablet template.
   */
  private static String getInterstitialAdTemplate(DotsShared.Application app,
      boolean isPhone) {
    String template = null;
    boolean hasInterstitialAd =
        app.hasInterstitialAdSettings()
            && app.getInterstitialAdSettings().getAdSystem() != DotsShared.Application.AdSystem.NONE;
    if (hasInterstitialAd) {
      template =
          isPhone ? app.getInterstitialAdSettings().getPhoneTemplate() : app
              .getInterstitialAdSettings().getTabletTemplate();
    }
    return template;
  }

  /**
   * Null templates are left out of the object instead of being written as JSON nulls. The
   * pages-read value adds this page's offset from centre and subtracts one, so 3 pages read at
   * offset 0 gives 2.
   */
  protected ObjectNode getAdBlockData(DotsShared.Application app, DotsShared.Section section,
      DotsShared.PostSummary postSummary) {
    ObjectNode dataObj = JsonNodeFactory.instance.objectNode();
    boolean isPhone = DotsDepend.util().getDeviceCategory() == DeviceCategory.PHONE;
    String interstitialAdTemplate = getInterstitialAdTemplate(app, isPhone);
    String leaderboardAdTemplate = getLeaderboardAdTemplate(app, isPhone);
    String adTemplateSelection = getAdTemplateSelection(app);
    putIfExists(dataObj, "interstitialAdTemplate", interstitialAdTemplate);
    putIfExists(dataObj, "leaderboardAdTemplate", leaderboardAdTemplate);
    putIfExists(dataObj, "adTemplateSelection", adTemplateSelection);
    dataObj.put("postId", postSummary.getPostId());
    dataObj.put("appId", postSummary.getAppId());
    // The clamp keeps the value non-negative: 0 pages read at offset 0 gives -1, which is stored
    // as 0.
    dataObj.put("pagesRead",
        Math.max(0, readingActivity.getPagesRead() + pagesOffsetFromCenter - 1));

    return dataObj;
  }

  /**
   * Same rule as the interstitial case: null unless leaderboard settings exist with an ad system
   * other than NONE.
   */
  private static String getLeaderboardAdTemplate(DotsShared.Application app,
      boolean isPhone) {
    String template = null;
    boolean hasLeaderboardAd =
        app.hasLeaderboardAdSettings()
            && app.getLeaderboardAdSettings().getAdSystem() != DotsShared.Application.AdSystem.NONE;
    if (hasLeaderboardAd) {
      template =
          isPhone ? app.getLeaderboardAdSettings().getPhoneTemplate() : app
              .getLeaderboardAdSettings().getTabletTemplate();
    }
    return template;
  }

  /**
   * Reports at least one page, so a page count of 0 or less, as before layout has reported one,
   * still gives 1.
   */
  public int getEstimatedPages() {
    return Math.max(1, articleState.pageCount);
  }

  /**
   * Null until onArticleAvailable stores a post result, and null again after destroy clears it.
   */
  protected String getPostId() {
    return postResult != null && postResult.getPost() != null ? postResult.getPost().getPostId()
        : null;
  }

  protected DotsShared.PostResult getPostResult() {
    return postResult;
  }

  /**
   * Copies the role ids, in list order, into a JSON string array; an empty role list gives an
   * empty array.
   */
  protected ArrayNode getRolesBlockData(DotsShared.RoleList roles) {
    ArrayNode entries = JsonNodeFactory.instance.arrayNode();
    for (String role : roles.getRoleIdList()) {
      entries.add(role);
    }
    return entries;
  }

  private float getWidthInInches() {
    return getWidth() / DotsDepend.util().getMetrics().xdpi;
  }

  /**
   * Runs when the article's web view client reports ready. The offline flag and store values come
   * first, then template properties, then the post. A null template sends the data but never loads
   * content.
   */
  public void handleOnWebViewClientReady() {
    if (isDestroyed.get()) return;
    fixNavigatorOnline();
    populateJsonStore();
    setTemplateProperties();
    loadPostData();

    // After the data was set, load the content.
    if (template != null) {
      handleLoadContent(template);
    }
  }

  /**
   * A square view counts as landscape.
   */
  private boolean landscape() {
    return getWidth() >= getHeight();
  }

  /**
   * Hidden targets and targets without a positive width and height fall back to the default base
   * HTML. Each requirement is the target size over the view size in inches: a target width of 8 on
   * a view 4 inches wide gives 2.
   */
  private void loadBaseHtmlForTarget(DotsShared.DisplayTarget target) {
    if (!target.getShouldDisplay() || target.getWidth() <= 0 || target.getHeight() <= 0) {
      // Load a default target.
      super.loadBaseHtml();
      return;
    }
    float widthRequirement = target.getWidth() / getWidthInInches();
    float heightRequirement = target.getHeight() / getHeightInInches();
    switch (target.getScaling()) {
      case NONE:
        super.loadBaseHtml();
        break;
      // Takes the larger ratio, so width 2 and height 1.5 give 2.
      case FIT_BEST:
        loadBaseHtml(Math.max(widthRequirement, heightRequirement), false);
        break;
      case FIT_WIDTH:
        loadBaseHtml(widthRequirement, false);
        break;
      case FIT_HEIGHT:
        loadBaseHtml(heightRequirement, false);
        break;
      default:
        super.loadBaseHtml();
    }
  }

  /**
   * Needs postResult set by onArticleAvailable. If the serializer returns null, setupPost is never
   * called and the page gets no post.
   */
  private void loadPostData() {
    String postJsonString =
        DotsDepend.itemJsonSerializer().getEncodedPostData(postResult.getPost(), form);
    if (postJsonString != null) {
      // The serialized post is inserted into the script as the argument of dots.store.setupPost.
      executeStatements(String.format("dots.store.setupPost(%s);", postJsonString));
    }
  }

  @Override
  public void loadBaseHtml() {
    // Reads the template field into a local that shadows it.
    DotsShared.DisplayTemplate.Template template = this.template;
    DotsShared.DisplayTarget portraitTarget = null;
    DotsShared.DisplayTarget landscapeTarget = null;
    // Without a template both targets stay null, so the full-width fallback below is used.
    if (template != null) {
      portraitTarget = template.getPortraitDisplay();
      landscapeTarget = template.getLandscapeDisplay();
    }
    // Check if we should load into a landscape or portrait frame.
    if (landscape() && landscapeTarget != null) {
      loadBaseHtmlForTarget(landscapeTarget);
    } else if (!landscape() && portraitTarget != null) {
      loadBaseHtmlForTarget(portraitTarget);
    } else {
      // Fallback is a full-width view.
      super.loadBaseHtml();
    }
  }

  @Override
  @SuppressLint("NewApi")
  public void notify(String notification, Object... params) {
    // A pageview arriving before the script is ready is not forwarded to the page; it falls
    // through to super.notify. The page's triggerPageView is called only if it is defined.
    if (scriptReady && "pageview".equals(notification)) {
      int page = (Integer) params[0];
      executeStatements(String.format("dots.layout.triggerPageView && dots.layout.triggerPageView(%s);", page));
    } else if ("pause".equals(notification)) {
      // WebView's onPause and onResume exist only from Honeycomb (API 11) on, so older devices
      // drop these notifications.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        onPause();
      }
    } else if ("resume".equals(notification)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        onResume();
      }
    } else {
      super.notify(notification, params);
    }
  }

  /**
   * Stores the article data, sets up the web view client and loads the base HTML.
   */
  protected void onArticleAvailable(DotsShared.Application app, DotsShared.Section section,
      DotsShared.PostResult postResult, DotsShared.Form form, final Runnable loadedAction) {
    // Does nothing once destroyed. Fields are stored before updateEditionActivity and
    // setZoomableFromTemplate, which read them.
    if (isDestroyed.get()) return;
    // Hand the post data to the app bridge.
    ((ArticleWidgetAppBridge) appBridge).setData(app, section, postResult.getPost());

    this.section = section;
    this.postResult = postResult;
    this.form = form;
    // The template picked from the form and post drives zoom, background colour, display options
    // and the size of the base HTML.
    this.template = DotsDepend.util().getCorrectTemplate(form, postResult.getPost());
    updateEditionActivity();
    setZoomableFromTemplate();
    setBackgroundColorFromTemplate(template);
    // Each article gets its own client, which carries loadedAction into layout-change handling and
    // calls back on ready.
    setDotsWebViewClient(new ArticleDotsWebViewClient(getContext(), loadedAction));
    // The per-article flags are reset here, then recomputed from the section when one is present.
    unzoomableMessageShown = false;
    isTextView = false;
    isReplicaView = false;
    if (section != null) {
      // Navigation touchpoints are turned off for sections flagged INTERACTIVE and on for all
      // others.
      setNavigationTouchpointsEnabled(!section.getFeaturesList().contains(
          DotsShared.FeatureFlag.INTERACTIVE));
      isTextView = section.hasCorrespondingImageSectionId();
      isReplicaView = section.hasCorrespondingTextSectionId();
    }

    // Finish loading HTML
    loadBaseHtml();
  }

  @Override
  @SuppressLint("NewApi")
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Paired with the unregister in onDetachedFromWindow, so audio errors are only reported while
    // the widget is attached.
    audioReceiver.register(getContext());
  }

  @Override
  protected void onDetachedFromWindow() {
    audioReceiver.unregister(getContext());
    super.onDetachedFromWindow();
  }

  @Override
  public void destroy() {
    // Returns early on repeat calls once the widget is flagged destroyed. Otherwise it clears the
    // article fields before the superclass tears down.
    if (isDestroyed.get()) return;

    section = null;
    postResult = null;
    form = null;
    template = null;
    super.destroy();
  }

  /**
   * Skips null values so that absent ad settings leave no key in the ad data.
   */
  private static void putIfExists(ObjectNode object, String name, String value) {
    if (value != null) {
      object.put(name, value);
    }
  }

  /**
   * The page flag is the negation of the activity's online state, so it is true when the device is
   * offline.
   */
  protected void fixNavigatorOnline() {
    // Tell the page whether the device is offline.
    executeStatements(String.format("dots.androidOffline = %s;", !activity.isDeviceOnline()));
  }

  @Override
  protected void onZoomAttempt() {
    // The toast appears only in Magazines builds, but the flag is set in every build, so the check
    // passes once per article.
    if (!zoomable && !isTextView && !unzoomableMessageShown) {
      if (DotsDepend.isMagazines()) {
        Toast.makeText(getContext(), R.string.zooming_is_unavailable, Toast.LENGTH_SHORT).show();
      }
      unzoomableMessageShown = true;
    }
    // For replica shares, show the alt format button after zoom has failed.
    if (isReplicaView && activity instanceof EditionActivity) {
      ((EditionActivity) activity).maybeShowAltFormatButton();
    }
  }

  /**
   * Only ever enables zoom; when the template says no, the current zoom setting is left unchanged.
   */
  private void setZoomableFromTemplate() {
    if (isZoomableFromTemplate()) {
      setZoomable(true);
    }
  }

  /**
   * Without a template the article is not zoomable by template.
   */
  public boolean isZoomableFromTemplate() {
    return template == null ? false : template.getZoomable();
  }

  /**
   * Only applies inside an EditionActivity and only when both a post result and a section are set.
   * The options are keyed by the post's id.
   */
  private void updateEditionActivity() {
    if (!(activity instanceof EditionActivity)) return;
    if (postResult == null) return;
    if (section == null) return;
    EditionActivity editionActivity = (EditionActivity) activity;
    EditionActivity.PostDisplayOptions options =
        new EditionActivity.PostDisplayOptions(activity);
    // A null template leaves the text size controls visible even for a section that has a text
    // counterpart.
    options.suppressTextSizeControls =
        template != null
            && (template.getSuppressTextSizeControls()
                || (section != null && section.hasCorrespondingTextSectionId()));
    // Alternate formats come from the post's "altFormat" item.
    options.altFormats = ItemUtil.getAltFormats(ItemUtil.getItem(postResult.getPost(), "altFormat"));
    // Without a template both orientations are allowed; with one, each follows its display
    // target's shouldDisplay flag.
    options.hasPortrait = template == null || template.getPortraitDisplay().getShouldDisplay();
    options.hasLandscape = template == null || template.getLandscapeDisplay().getShouldDisplay();
    editionActivity.setPostDisplayOptions(postResult.getPost().getPostId(), options);
  }

  /**
   * Holds the app, section and post from setData until clearReferences nulls them. Its page-facing
   * methods check for missing data before acting.
   */
  public static class ArticleWidgetAppBridge extends DotsWebView.AppBridge {

    protected DotsShared.Application app;
    protected DotsShared.Section section;
    protected DotsShared.Post post;

    public ArticleWidgetAppBridge(DotsActivity activity, BaseArticleWidget coreWidget,
        AsyncHelper asyncHelper, ReadingActivityTracker readingActivity, String appId) {
      super(activity, coreWidget, asyncHelper, readingActivity, appId);
    }

    /**
     * Private, but callable from the enclosing widget, which uses it in onArticleAvailable.
     */
    private void setData(DotsShared.Application app, DotsShared.Section section,
        DotsShared.Post post) {
      this.app = app;
      this.section = section;
      this.post = post;
    }

    @Override
    public void clearReferences() {
      super.clearReferences();
      app = null;
      section = null;
      post = null;
    }

    @Override
    @JavascriptInterface
    public void openAudio(String dataSrc) {
      // Empty sources are ignored, as are calls made before setData or after clearReferences.
      final DotsActivity activity = this.activity;
      final DotsShared.Post post = this.post;
      if (!Strings.isNullOrEmpty(dataSrc) && activity != null && post != null) {
        String appId = activity.getCurrentAppId();
        AudioItem item = new AudioItem(dataSrc, post.getPostId(), post.getSectionId(), appId);
        AudioUtil.startAudio(activity, item);
      }
    }

    @Override
    @JavascriptInterface
    public void openDrawer(String fieldId, int offset, boolean restrictToSingleField) {
      if (activity == null || post == null) {
        return;
      }

      if (Strings.isNullOrEmpty(fieldId)) {
        Log.w(TAG, "openDrawer - unspecified fieldId: " + fieldId);
        return;
      }

      if (offset < 0) {
        Log.w(TAG, "openDrawer - invalid offset: " + offset);
        return;
      }

      Intent intent = new Intent(activity, MediaDrawerActivity.class);
      intent.putExtra("fieldId", fieldId);
      intent.putExtra("offset", offset);
      intent.putExtra("post", post.toByteArray());
      intent.putExtra("appName", app.getName());
      intent.putExtra("appIconId", app.getIconAttachmentId());
      intent.putExtra("restrictToSingleField", restrictToSingleField);
      // The drawer's result returns to the activity under PICK_MEDIA_OFFSET_REQUEST.
      activity.startActivityForResult(intent, Navigator.PICK_MEDIA_OFFSET_REQUEST);
    }

    @Override
    @JavascriptInterface
    public void trackEvent(final String action, final String postId, final int pageIndex,
        final String additionalData) {
      // The superclass handling runs for every event; the article-specific event is sent only when
      // the id matches the bridged post.
      super.trackEvent(action, postId, pageIndex, additionalData);
      if (post == null || !post.getPostId().equals(postId)) {
        return;
      }

      // Snapshots taken for the deferred provider, since clearReferences may null the fields
      // before get runs.
      final DotsShared.Post thisPost = post;
      final DotsShared.Section thisSection = section;
      final DotsShared.Application thisApp = app;

      DotsActivity.track(app.getAppFamilyId(), new AnalyticsEventBuilder.AnalyticsEventProvider() {
        @Override
        public DotsShared.AnalyticsEvent get() {
          // The additional data is parsed as a string map. "category" and "label" are removed to
          // fill the event fields, and the remaining pairs are attached as name/value data.
          Map<String, String> additionalDataMap = JsonUtil.jsonToStringMap(additionalData);
          String category = additionalDataMap.remove("category");
          String label = additionalDataMap.remove("label");

          DotsShared.AnalyticsEvent.Builder eventBuilder =
              AnalyticsEventBuilder.newEvent(category, action, label,
                  thisApp,
                  thisSection == null ? null : thisSection.getSectionId(),
                  thisSection == null ? null : thisSection.getName(),
                  thisPost == null ? null : thisPost.getSummary(),
                  pageIndex + 1);

          for (Map.Entry<String, String> entry : additionalDataMap.entrySet()) {
            eventBuilder.addAdditionalData(DotsShared.AnalyticsEvent.NameValuePair.newBuilder()
                .setName(entry.getKey())
                .setValue(entry.getValue()));
          }
          return eventBuilder.build();
        }
      });
    }
  }

  /**
   * Created per article in onArticleAvailable; forwards layout and ready callbacks to the widget
   * and decides where tapped links go.
   */
  private class ArticleDotsWebViewClient extends DotsWebViewClient {

    private final Runnable loadedAction;

    public ArticleDotsWebViewClient(Context context, final Runnable loadedAction) {
      this.loadedAction = loadedAction;
    }


    /**
     * Non-hierarchical URLs give null. A "currentsPostId" query parameter gives info holding only
     * that post id, with null app and section. Otherwise the post is looked up by its URL.
     */
    private PostInfo extractCurrentsPostInfo(String url) {
      PostInfo postInfo = null;
      Uri uri = Uri.parse(url);
      if (uri.isHierarchical()) {
        String postId = uri.getQueryParameter("currentsPostId");
        if (Strings.isNullOrEmpty(postId)) {
          postInfo = PostUrlMatcher.findPostIdWithUrl(activity, appId, null, url);
        } else {
          postInfo = new PostInfo(null, null, postId);
        }
      }
      return postInfo;
    }

    /**
     * Opens the browser when there is no post info, no post id, or the link is the current post.
     * Otherwise a disk-queue task picks in-app display. Always returns true, so the WebView never
     * loads the URL itself.
     */
    private boolean handleShouldOverrideUrlLoading(final WebView view,
        final String url, final PostInfo postInfo) {
      boolean overrideOnUIThread =
          postInfo == null || Strings.isNullOrEmpty(postInfo.postId)
              || postInfo.postId.equals(BaseArticleWidget.this.getPostId());
      if (overrideOnUIThread) {
        showUrlInBrowser(url);
      } else {
        final Navigator navigator = DotsDepend.navigator();
        final DotsActivity a = activity;
        // Assign to another thread and open the correct activity if necessary.
        new QueueTask(DotsAsyncTask.Queue.DISK) {

          @Override
          public void doInBackground() {
            // Looks up the linked post's section in the app design cache.
            DotsShared.Section section =
                DotsDepend.appDesignCache().getSection(postInfo.appId, postInfo.sectionId);
            // Posts in non-social sections are shown in the app. Social sections, or sections
            // whose type can't be determined, open the URL in the browser.
            if (section == null || section.getType() == DotsShared.Section.SectionType.SOCIAL) {
              // Browser opening and its toast are posted back to the view's thread instead of
              // running on the disk queue.
              view.post(new Runnable() {
                @Override
                public void run() {
                  showUrlInBrowser(url);
                }
              });
            } else {
              // A locally stored post result is shown directly; without one, a preview is opened
              // by post id and app id.
              DotsShared.PostResult postResult =
                  new DotsResolverAdapter(a.getContentResolver()).getPostResult(postInfo.appId,
                      postInfo.postId);
              if (postResult != null) {
                navigator.showPost(a, postResult.getPost());
              } else {
                navigator.showPostPreview(a, postInfo.postId, postInfo.appId, false);
              }
            }
          }
        }.execute(asyncHelper);
      }
      return true;
    }

    private void showUrlInBrowser(final String url) {
      // Open any unhandled urls in the external browser.
      if (!UriDispatcher.showUriIfHttp(getContext(), url)) {
        Toast.makeText(getContext(), R.string.nonhttp_url, Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void onLayoutChange(int pageCount, boolean isDone, int pageWidth, int pageHeight) {
      handleOnLayoutChange(pageCount, isDone, pageWidth, pageHeight, loadedAction);
    }

    @Override
    public void onReady() {
      handleOnWebViewClientReady();
    }

    /**
     * With a post id, the link goes to handleShouldOverrideUrlLoading without trying other apps.
     * Without one, a matching non-browser app is tried first. If none handles it, the link falls
     * through to the browser path; either way it returns true.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      PostInfo postInfo = extractCurrentsPostInfo(url);
      // If the postId was not specified, try looking for a intent activity with the specified URL
      if (postInfo != null && !Strings.isNullOrEmpty(postInfo.postId)
          || !UriDispatcher.startNonBrowserActivityIfAvailable(view.getContext(), url)) {
        return handleShouldOverrideUrlLoading(view, url, postInfo);
      } else {
        return true;
      }
    }
  }

}
