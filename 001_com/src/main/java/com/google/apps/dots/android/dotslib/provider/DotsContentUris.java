/*
 * Holds the content authority set once by init and builds provider Uris from it; each accessor for
 * the authority, the base Uri or the exported authority fails with IllegalStateException until
 * init has run. Table Uris come from DatabaseConstants, and UriUtil sets and reads an upsert flag
 * on a Uri.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.net.Uri;

import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.common.base.Preconditions;

public class DotsContentUris {
  private static final String PARAM_UPSERT = "upsert";
  private static String contentAuthority;

  private static Uri contentUri;

  private static String exportedContentAuthority;
  private static boolean initialized;

  public static final Uri analyticsLogEvents() {
    return DatabaseConstants.AnalyticsEvents.contentUri();
  }

  public static final Uri appFamilies() {
    return DatabaseConstants.AppFamilies.contentUri();
  }

  public static final Uri applicationPosts() {
    return DatabaseConstants.Posts.applicationPostsContentUri();
  }

  public static final Uri breakingStorySubscriptions() {
    return DatabaseConstants.BreakingStorySubscriptions.contentUri();
  }

  public static String contentAuthority() {
    Preconditions.checkState(initialized);
    return contentAuthority;
  }

  public static final Uri contentState() {
    return DatabaseConstants.ContentState.contentUri();
  }

  public static Uri contentUri() {
    Preconditions.checkState(initialized);
    return contentUri;
  }

  public static final Uri editions() {
    return DatabaseConstants.Editions.contentUri();
  }

  /**
   * Authority used for attachment Uris.
   */
  public static String exportedContentAuthority() {
    Preconditions.checkState(initialized);
    return exportedContentAuthority;
  }

  public static Uri getAttachmentUri(String id) {
    return Uri.parse("content://" + DotsContentUris.exportedContentAuthority()
        + "/attachment/" + id);
  }

  public static void init(String contentAuthority) {
    Preconditions.checkState(!initialized);
    DotsContentUris.contentAuthority = contentAuthority;
    contentUri = Uri.parse("content://" + contentAuthority);
    exportedContentAuthority = contentAuthority + ".exported";
    initialized = true;
  }

  /**
   * Returns {@code true} if the Uri is marked as requiring an upsert operation.
   */
  public static boolean isUpsert(Uri uri) {
    return UriUtil.isParamTrue(uri, PARAM_UPSERT);
  }

  /**
   * Returns a URI that will result in the corresponding insert operation executing an upsert rather
   * than an insert.
   */
  public static Uri markAsUpsert(Uri uri) {
    // Uses the same upsert parameter name that isUpsert reads back, so isUpsert(markAsUpsert(u))
    // is what the insert path checks.
    return UriUtil.markParamTrue(uri, PARAM_UPSERT);
  }

  public static final Uri posts() {
    return DatabaseConstants.Posts.contentUri();
  }

  public static final Uri sectionPosts() {
    return DatabaseConstants.Posts.sectionPostsContentUri();
  }

  public static final Uri subscriptions() {
    return DatabaseConstants.Subscriptions.contentUri();
  }
}
