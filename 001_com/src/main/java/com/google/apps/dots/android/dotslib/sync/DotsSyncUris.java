/*
 * Builds the content uris that ask for each kind of sync and decodes them again: match() maps a
 * uri to one of the integer kind constants, and the mark/set and is/get pairs write and read query
 * parameters on those uris. The base sync uri, the matcher and each fixed-path uri are static
 * fields built on first use and reused afterwards. Per-edition uris are built fresh on every call
 * because their last segment is an appId. Callers build a uri here and add options, and the sync
 * side then calls match() and the readers on that same uri.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.UriMatcher;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

/** Matches uris for syncing with server. */
public class DotsSyncUris {

  /**
   * Base of every sync uri: the provider's content uri with the "sync" segment appended, built
   * lazily by syncUri().
   */
  private static Uri syncUri;
  /**
   * Null until the first match() call, when uriMatcher() fills it once.
   */
  private static UriMatcher uriMatcher;
  private static final String PATH = "sync";
  private static final String PARAM_USER_INITIATED = "userInitiated";
  /**
   * Codes returned by match(); the QUERY, RESET and INITIAL_SINGLE_EDITION paths are registered in
   * the matcher, but no builder in this class produces them.
   */
  public static final int EDITION_CONTENT = 1;
  public static final int EDITION_IMAGES = 2;
  public static final int FULL = 3;
  public static final int LIBRARY = 4;
  public static final int QUERY = 5;
  public static final int RESET = 6;
  public static final int CANCEL = 7;
  public static final int INITIAL_SINGLE_EDITION = 8;
  public static final int TRANSLATION = 9;
  public static final int ANALYTICS = 10;
  public static final int CLEANUP = 11;
  public static final int PREFERRED_SECTIONS = 12;
  public static final int SAVED_POSTS = 13;

  /**
   * setPriority accepts LOW_PRIORITY through HIGH_PRIORITY inclusive; getPriority returns -1 when
   * no priority was set.
   */
  public static final int LOW_PRIORITY = 1;
  public static final int MEDIUM_PRIORITY = 2;
  public static final int HIGH_PRIORITY = 3;

  /** Should we sync the latest set of edition images before syncing contents? **/
  private static final String PARAM_INCLUDE_REQUIRED_IMAGES = "includeImages";

  /**
   * Whether or not the blasted sync should proceed one edition at a time?
   */
  private static final String PARAM_ONE_BY_ONE = "oneByOne";

  /**
   * Whether or not the library sync is skipped.
   */
  private static final String PARAM_SKIP_LIBRARY = "skipLibrary";

  /**
   * Which appIds should be prioritized locally.
   */
  private static final String PARAM_PRIMARY_APP_IDS = "primaryAppIds";

  /**
   * What the sync priority is for the sync request.
   */
  private static final String PARAM_SYNC_PRIORITY = "priority";

  /**
   * Cached fixed-path uris, each null until its builder method is first called.
   */
  private static Uri fullSyncUri;
  private static Uri analyticsSyncUri;
  private static Uri librarySyncUri;
  private static Uri cleanupSyncUri;
  private static Uri cancelSyncUri;
  private static Uri preferredSectionSyncUri;
  private static Uri handshakeSyncUri;
  private static Uri savedPostSyncUri;

  /**
   * Return which appIds should be prioritized locally
   */
  public static List<String> getPrimaryAppIds(Uri uri) {
    // Ids are split on an apostrophe, matching setPrimaryAppIds, so ["a","b"] is written as "a'b"
    // and read back as [a, b]. An id that itself contains an apostrophe comes back as several ids,
    // and an empty list reads back as a list holding one empty string. A missing parameter gives
    // null, not an empty list.
    String rawParam = uri.getQueryParameter(PARAM_PRIMARY_APP_IDS);
    if (rawParam != null) {
      return Lists.newArrayList(Splitter.on("'").split(rawParam));
    } else {
      return null;
    }
  }

  /**
   * Return the priority of the sync request.
   */
  public static int getPriority(Uri uri) {
    String rawParam = uri.getQueryParameter(PARAM_SYNC_PRIORITY);
    // An absent parameter gives -1, which lies outside the 1..3 range setPriority accepts; a
    // non-numeric value makes Integer.parseInt throw NumberFormatException.
    return rawParam == null ? -1 : Integer.parseInt(rawParam);
  }

  public static Uri analyticsSyncUri() {
    if (analyticsSyncUri == null) {
      // Built once and reused; the "analytics" segment matches the ANALYTICS entry in
      // uriMatcher().
      analyticsSyncUri = syncUri().buildUpon().appendEncodedPath("analytics").build();
    }
    return analyticsSyncUri;
  }

  public static Uri editionContentSyncUri(String appId) {
    // appendEncodedPath inserts appId without escaping, so the appId must already be a valid
    // single path segment for match() to see EDITION_CONTENT and for getAppId to return it
    // unchanged.
    return syncUri().buildUpon().appendEncodedPath("edition_content").appendEncodedPath(appId)
        .build();
  }

  public static Uri editionImagesSyncUri(String appId) {
    return syncUri().buildUpon().appendEncodedPath("edition_images").appendEncodedPath(appId)
        .build();
  }

  public static Uri translationSyncUri(String appId) {
    return syncUri().buildUpon().appendEncodedPath("translation").appendEncodedPath(appId).
        build();
  }

  public static Uri fullSyncUri() {
    if (fullSyncUri == null) {
      fullSyncUri = syncUri().buildUpon().appendEncodedPath("full").build();
    }
    return fullSyncUri;
  }

  public static Uri librarySyncUri() {
    if (librarySyncUri == null) {
      librarySyncUri = syncUri().buildUpon().appendEncodedPath("library").build();
    }
    return librarySyncUri;
  }

  public static Uri cancelSyncUri() {
    if (cancelSyncUri == null) {
      cancelSyncUri = syncUri().buildUpon().appendEncodedPath("cancel").build();
    }
    return cancelSyncUri;
  }

  public static Uri savedPostSyncUri() {
    if (savedPostSyncUri == null) {
      savedPostSyncUri = syncUri().buildUpon().appendEncodedPath("savedPosts").build();
    }
    return savedPostSyncUri;
  }

  public static Uri handshakeSyncUri() {
    // "handshake" has no entry in uriMatcher(), so match() returns -1 for this uri.
    if (handshakeSyncUri == null) {
      handshakeSyncUri = syncUri().buildUpon().appendEncodedPath("handshake").build();
    }
    return handshakeSyncUri;
  }

  public static Uri preferredSectionSyncUri() {
    if (preferredSectionSyncUri == null) {
      preferredSectionSyncUri = syncUri().buildUpon().appendEncodedPath("preferredSections").build();
    }
    return preferredSectionSyncUri;
  }

  public static Uri cleanupSyncUri() {
    if (cleanupSyncUri == null) {
      cleanupSyncUri = syncUri().buildUpon().appendEncodedPath("cleanup").build();
    }
    return cleanupSyncUri;
  }

  /**
   * Marks the provided {@link Uri} as "requiring required images": we should sync the latest
   * required images before fetching the target edition(s).
   */
  public static Uri markIncludeRequiredImages(Uri uri) {
    // Writes the flag through UriUtil and returns the resulting uri; includeRequiredImages reads
    // the same parameter name back.
    return UriUtil.markParamTrue(uri, PARAM_INCLUDE_REQUIRED_IMAGES);
  }

  /**
   * Returns true if the {@link Uri} requires us to sync the latest required images before
   * fetching the target edition(s).
   */
  public static boolean includeRequiredImages(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_INCLUDE_REQUIRED_IMAGES);
  }

  public static Uri markOneByOne(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_ONE_BY_ONE);
  }

  public static boolean isOneByOne(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_ONE_BY_ONE);
  }

  public static Uri markSkipLibrary(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_SKIP_LIBRARY);
  }

  public static boolean isSkipLibrary(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_SKIP_LIBRARY);
  }

  public static Uri setPrimaryAppIds(Uri uri, List<String> appIds) {
    // Joined with the same apostrophe delimiter that getPrimaryAppIds splits on.
    return UriUtil.markParam(uri, PARAM_PRIMARY_APP_IDS, Joiner.on("'").join(appIds));
  }

  public static Uri setPriority(Uri uri, int priority) {
    // Guava's checkArgument throws IllegalArgumentException for any value outside 1..3, such as 0
    // or 4.
    Preconditions.checkArgument(priority >= LOW_PRIORITY && priority <= HIGH_PRIORITY);
    return UriUtil.markParam(uri, PARAM_SYNC_PRIORITY, Integer.toString(priority));
  }

  public static Uri markAsUserInitiated(Uri uri) {
    return UriUtil.markParamTrue(uri, PARAM_USER_INITIATED);
  }

  public static boolean isUserInitiated(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_USER_INITIATED);
  }

  /** Builds a uri to subscribe to an edition */
  public static Uri subscribeUri(String appId) {
    // "subscribe" has no entry in uriMatcher(), so match() returns -1 for these uris.
    return syncUri().buildUpon().appendEncodedPath("subscribe").appendEncodedPath(appId).build();
  }

  public static String getAppId(Uri uri) {
    // Only the three per-edition kinds end in an appId, so any other uri fails with
    // IllegalArgumentException; for editionContentSyncUri("abc") the last segment, and so the
    // result, is "abc".
    Preconditions.checkArgument(match(uri) == EDITION_CONTENT || match(uri) == EDITION_IMAGES
        || match(uri) == TRANSLATION);
    return uri.getLastPathSegment();
  }

  public static int match(Uri url) {
    // Returns the matching kind constant, or UriMatcher.NO_MATCH (-1) when no registered path
    // fits.
    return uriMatcher().match(url);
  }

  private static Uri syncUri() {
    if (syncUri == null) {
      syncUri = DotsContentUris.contentUri().buildUpon().appendEncodedPath(PATH).build();
    }
    return syncUri;
  }

  private static UriMatcher uriMatcher() {
    if (uriMatcher == null) {
      // With NO_MATCH as the root code, unmatched uris return -1. Each "*" matches exactly one
      // path segment of any text, so edition_content/abc matches but edition_content/abc/def does
      // not.
      UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
      String authority = DotsContentUris.contentAuthority();
      matcher.addURI(authority, PATH + "/library", LIBRARY);
      matcher.addURI(authority, PATH + "/singleinitial", INITIAL_SINGLE_EDITION);
      matcher.addURI(authority, PATH + "/edition_content/*", EDITION_CONTENT);
      matcher.addURI(authority, PATH + "/edition_images/*", EDITION_IMAGES);
      matcher.addURI(authority, PATH + "/full", FULL);
      matcher.addURI(authority, PATH + "/library", LIBRARY);
      matcher.addURI(authority, PATH + "/query", QUERY);
      matcher.addURI(authority, PATH + "/reset", RESET);
      matcher.addURI(authority, PATH + "/cancel", CANCEL);
      matcher.addURI(authority, PATH + "/translation/*", TRANSLATION);
      matcher.addURI(authority, PATH + "/analytics", ANALYTICS);
      matcher.addURI(authority, PATH + "/preferredSections", PREFERRED_SECTIONS);
      matcher.addURI(authority, PATH + "/savedPosts", SAVED_POSTS);
      matcher.addURI(authority, PATH + "/cleanup", CLEANUP);
      // The field is set only after all paths have been registered.
      uriMatcher = matcher;
    }
    return uriMatcher;
  }
}
