/*
 * Builds the URL strings the app uses to reach the server. Instance methods take their roots from
 * the UrlResolver (api, ad and attachment URLs), and most of them build on getApiBaseUri, which is
 * the api URL plus "/api". Static methods build Magazines reader links from a fixed root. Share
 * URLs prefer server-supplied links from summaries, read directly or from the summary cache, and
 * otherwise build a producer/editions path from the ids and slugged names.
 */
package com.google.apps.dots.android.dotslib.uri;

import android.net.Uri;

import com.google.apps.dots.android.dotslib.content.AppFamilySummaryCache;
import com.google.apps.dots.android.dotslib.http.UrlResolver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.common.base.Joiner;
import com.google.protos.dots.DotsShared;

/**
 * URI helper for the DOTS API.
 */
public class DotsUris {

  /**
   * Fixed root used only by the static Magazines methods, so those links do not depend on the
   * resolver.
   */
  private static final String MAGAZINES_URI_BASE = "http://play.google.com/magazines/reader";

  private static final String APP_ID_PARAM = "appId";
  private static final String LANG_PARAM = "lang";
  private static final String SYNC_TIME_PARAM = "sync";

  private final UrlResolver urlResolver;
  private final AppFamilySummaryCache appFamilySummaryCache;

  /**
   * A null id gives the carousel root, <root>/home/carousel. Otherwise the id becomes one more
   * path segment, so id "a1" gives <root>/home/carousel/a1.
   */
  public static String getMagazinesHomeCarouselUri(String applicationId) {
    if (applicationId == null) {
      return MAGAZINES_URI_BASE + "/home/carousel";
    } else {
      return MAGAZINES_URI_BASE + "/home/carousel/" + applicationId;
    }
  }

  public static String getMagazinesHomeIssuesUri(String applicationId) {
    return MAGAZINES_URI_BASE + "/home/issues/" + applicationId;
  }

  public static String getMagazinesHomeTitleUri() {
    return MAGAZINES_URI_BASE + "/home/titles";
  }

  public static String getMagazinesIssueUri(String appFamilyId) {
    return MAGAZINES_URI_BASE + "/issue/" + appFamilyId;
  }

  /**
   * Only the resolver and the summary cache are kept. Roots are read from the resolver on every
   * call rather than stored here.
   */
  public DotsUris(UrlResolver urlResolver, LocalPreferences preferences,
                  AppFamilySummaryCache appFamilySummaryCache) {
    this.urlResolver = urlResolver;
    this.appFamilySummaryCache = appFamilySummaryCache;
  }

  // The translation is currently not applied to the URI.
  private Uri.Builder withTranslation(Uri.Builder builder, Translation translation) {
    return builder;
  }

  public String getAdBaseUri() {
    return urlResolver.getAdUrl();
  }

  /**
   * Built by plain string joining, so each value goes in exactly as given, with no
   * percent-encoding. For example, width 300 and height 250 give <ad
   * url>/ad/?width=300&height=250&location=...&appId=...&postId=....
   */
  public String getAdUri(String appFamilyId, String postId, int width, int height, String location) {
    return getAdBaseUri() + "/ad/" + "?" + "width=" + width + "&height=" + height + "&location=" +
        location + "&appId=" + appFamilyId + "&postId=" + postId;
  }

  public String getAnalyticsEventsUri() {
    return getApiUri("logAnalyticsEvents");
  }

  /**
   * Root for almost all API URIs. For example, getApiUri("handshake") gives <api
   * url>/api/handshake.
   */
  public String getApiBaseUri() {
    return getBaseUri() + "/api";
  }

  public String getApiUri(String path) {
    return getApiBaseUri() + "/" + path;
  }

  /**
   * Creates an API URI with one query parameter.
   */
  public String getApiUri(String path, String key1, String value1) {
    // Uri.Builder percent-encodes each key and value and appends them in argument order. The
    // longer overloads below follow the same pattern.
    return Uri.parse(getApiUri(path)).buildUpon().appendQueryParameter(key1, value1).toString();
  }

  /**
   * Creates an API URI with two query parameters.
   */
  public String getApiUri(String path, String key1, String value1, String key2, String value2) {
    return Uri.parse(getApiUri(path)).buildUpon().appendQueryParameter(key1, value1)
        .appendQueryParameter(key2, value2).toString();
  }

  /**
   * Creates an API URI with three query parameters.
   */
  public String getApiUri(String path, String key1, String value1, String key2, String value2,
      String key3, String value3) {
    return Uri.parse(getApiUri(path)).buildUpon().appendQueryParameter(key1, value1)
        .appendQueryParameter(key2, value2).appendQueryParameter(key3, value3).toString();
  }

  /**
   * Creates an API URI with four query parameters.
   */
  public String getApiUri(String path, String key1, String value1, String key2, String value2,
      String key3, String value3, String key4, String value4) {
    return Uri.parse(getApiUri(path)).buildUpon().appendQueryParameter(key1, value1)
        .appendQueryParameter(key2, value2).appendQueryParameter(key3, value3)
        .appendQueryParameter(key4, value4).toString();
  }

  /**
   * Returns the URL to share an application (edition).
   * @param application The application to generate a URL for.
   * @param preferShortUrl Whether a short URL is preferred if available. False will prefer a long
   *     URL.
   */
  @Deprecated
  public String getAppShareUrl(DotsShared.Application application, boolean preferShortUrl) {
    // Takes the family id and name from the application and defers to the cache-backed overload.
    return getAppShareUrl(application.getAppFamilyId(), application.getName(), preferShortUrl);
  }

  public String getAppShareUrl(String appFamilyId, DotsShared.AppFamilySummary appFamilySummary,
      String appName, boolean preferShortUrl) {
    String url;
    // Picks the URL in this order: the short share URL when preferred and present, then the long
    // share URL, then a path built locally. A null summary goes straight to the built path, and
    // with preferShortUrl false the short URL is never used.
    if (appFamilySummary != null && preferShortUrl && appFamilySummary.hasShortShareUrl()) {
      url = appFamilySummary.getShortShareUrl();
    } else if (appFamilySummary != null && appFamilySummary.hasLongShareUrl()) {
      url = appFamilySummary.getLongShareUrl();
    } else {
      // The leading empty string makes the joined path start with a slash, giving
      // /producer/editions/<appFamilyId>/<slug of appName>. path() then replaces whatever path the
      // base URI had.
      String path = Joiner.on("/")
          .join("", "producer", "editions", appFamilyId, StringUtil.slugAndEncode(appName));
      url = Uri.parse(getBaseUri()).buildUpon().path(path).build().toString();
    }
    return url;
  }

  @Deprecated
  public String getAppShareUrl(String appFamilyId, String appName, boolean preferShortUrl) {
    // Looks up the summary by family id. A null result from the cache falls through to the locally
    // built path.
    return getAppShareUrl(
        appFamilyId,
        appFamilySummaryCache.get(appFamilyId),
        appName,
        preferShortUrl);
  }

  public String getApplicationDesignUri(String applicationId, Translation translation) {
    // appendEncodedPath adds the id without escaping, so the caller must pass a value that is
    // already valid as a path segment. appendPath, used for the summaries list, escapes its
    // segment instead.
    return withTranslation(Uri.parse(getApiBaseUri()).buildUpon(), translation)
        .appendEncodedPath("app").appendEncodedPath(applicationId).build().toString();
  }

  public String getApplicationSummariesUri() {
    return Uri.parse(getApiBaseUri()).buildUpon().appendPath("appsummary").build().toString();
  }

  public String getApplicationSummaryUri(String applicationId, Translation translation) {
    return withTranslation(Uri.parse(getApiBaseUri()).buildUpon(), translation)
        .appendEncodedPath("appsummary").appendEncodedPath(applicationId).build().toString();
  }

  public String getAttachmentUri() {
    return urlResolver.getAttachmentUrl();
  }

  /**
   * A null transform is replaced by AttachmentUtil's preferred transform for this attachment. The
   * result is <attachment url>/<attachmentId>/<transform>, with both segments added without
   * escaping.
   */
  public String getAttachmentUri(String attachmentId, Transform transform) {
    if (transform == null) {
      transform = AttachmentUtil.getPreferredTransform(attachmentId, true);
    }
    return Uri.parse(getAttachmentUri()).buildUpon().appendEncodedPath(attachmentId)
        .appendEncodedPath(transform.toString()).build().toString();
  }

  public String getBaseUri() {
    return urlResolver.getApiUrl();
  }

  public String getBlastSyncUri() {
    // Plain concatenation, giving <api url>/api/v2/sync.
    return getApiBaseUri() + "/v2/sync";
  }

  /**
   * Adds the value as the sync query parameter, so 1234 gives <api url>/api/bookmark?sync=1234.
   */
  public String getBookmarkSyncUri(long sync) {
    return Uri.parse(getBookmarkUri()).buildUpon()
        .appendQueryParameter(SYNC_TIME_PARAM, Long.toString(sync)).build().toString();
  }

  public String getBookmarkUri() {
    return Uri.parse(getApiBaseUri()).buildUpon()
        .appendEncodedPath("bookmark").build().toString();
  }

  public String getHandshakeUri() {
    return getApiUri("handshake");
  }

  /**
   * @return a URI to the Magazines library management page.
   */
  public String getMagazinesLibraryManagementUrl() {
    // Rooted at the resolver's api URL itself, not the /api sub-path, giving <api
    // url>/app/magazines_library.
    return Uri.parse(getBaseUri())
        .buildUpon()
        .appendEncodedPath("app")
        .appendEncodedPath("magazines_library")
        .build()
        .toString();
  }

  /**
   * Returns the URL to share a post within an application (edition).
   * @param application The application that contains the post to generate a URL for.
   * @param postSummary The post summary to generate a URL for.
   * @param preferShortUrl Whether a short URL is preferred if available. False will prefer a long
   *     URL.
   */
  public String getPostShareUrl(DotsShared.Application application, DotsShared.PostSummary postSummary,
      boolean preferShortUrl) {
    String url;
    // Unlike the app share URL, there is no long-URL fallback here. When a short URL is not wanted
    // or is absent, the path is always built from the application and the post. Both arguments are
    // read directly, so neither may be null.
    if (preferShortUrl && postSummary.hasShareUrl()) {
      url = postSummary.getShareUrl();
    } else {
      // Gives /producer/editions/<appFamilyId>/<slug of app name>/<postId>/<slug of title>, which
      // replaces the base URI's path below.
      String path = Joiner.on("/")
          .join("", "producer", "editions",
              application.getAppFamilyId(), StringUtil.slugAndEncode(application.getName()),
              postSummary.getPostId(), StringUtil.slugAndEncode(postSummary.getTitle()));
      url = Uri.parse(getBaseUri()).buildUpon().path(path).build().toString();
    }
    return url;
  }

  /**
   * Adds appId and sync query parameters to the posts URI, so id "a1" and sync 1234 give <api
   * url>/api/posts?appId=a1&sync=1234.
   */
  public String getPostSummariesSyncUri(String applicationId, Translation translation, long sync) {
    return Uri.parse(getPostsUri(translation)).buildUpon()
        .appendQueryParameter(APP_ID_PARAM, applicationId)
        .appendQueryParameter(SYNC_TIME_PARAM, Long.toString(sync)).build()
        .toString();
  }

  public String getPostUri(String postId, Translation translation, boolean isPreview) {

    Uri.Builder builder = withTranslation(Uri.parse(getApiBaseUri()).buildUpon(), translation)
        .appendEncodedPath("posts").appendEncodedPath(postId);
    // The preview parameter is added only when true, so it always reads preview=true. Non-preview
    // post URIs carry no query.
    if (isPreview) {
      builder.appendQueryParameter("preview", Boolean.toString(isPreview));
    }
    return builder.toString();
  }

  public String getPostsUri(Translation translation) {
    return withTranslation(Uri.parse(getApiBaseUri()).buildUpon(), translation)
        .appendEncodedPath("posts").build().toString();
  }

  /**
   * The subscription id is added without escaping, as a single path segment under subscriptions.
   */
  public String getSubscriptionUri(String subscriptionId) {
    return Uri.parse(getApiBaseUri()).buildUpon()
        .appendEncodedPath("subscriptions").appendEncodedPath(subscriptionId).build().toString();
  }

  /**
   * Same pattern as the bookmark sync URI, applied to the subscriptions list: <api
   * url>/api/subscriptions?sync=<value>.
   */
  public String getSubscriptionsSyncUri(long sync) {
    return Uri.parse(getSubscriptionsUri()).buildUpon()
        .appendQueryParameter(SYNC_TIME_PARAM, Long.toString(sync)).build()
        .toString();
  }

  public String getSubscriptionsUri() {
    return Uri.parse(getApiBaseUri()).buildUpon().appendEncodedPath("subscriptions").build()
        .toString();
  }
}
