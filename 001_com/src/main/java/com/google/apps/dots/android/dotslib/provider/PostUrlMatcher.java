package com.google.apps.dots.android.dotslib.provider;

import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Returns a post that contains a url within an app section, for identifying a post URL or an external article URL.
 */
public class PostUrlMatcher {

  /**
   * Overload with no app or section filter, so any post carrying the URL can match.
   */
  public static PostInfo findPostIdWithUrl(Context context, String url) {
    return findPostIdWithUrl(context, null, null, url);
  }

  /**
   * Returns the first post found with the given URL. Any post has the same url as the original post will qualify.
   * If the appId or the sectionId is not null or empty, only the post in the same app or section will be accepted.
   *
   * @param context the context.
   * @param appId filter the posts to the same app if the appId is provider. Ignore it if the appId is null or empty.
   * @param sectionId filter the posts to the same section if the sectionId is provider. Ignore it if the sectionId is
   *     null or empty.
   * @param url for getting the matched post id. Please only pass the dots url or the external url to this method.
   */
  public static PostInfo findPostIdWithUrl(Context context, String appId, String sectionId, String url) {

    PostInfo foundPost = null;

    if (url != null) {
      String[] projection = {
          Columns.APP_ID_COLUMN.name,
          Columns.SECTION_ID_COLUMN.name,
          Columns.POST_ID_COLUMN.name};
      // The URL is bound twice because a post matches on either its external URL or its resolved
      // external URL; the argument list starts with two copies for those two placeholders.
      String selection =
          "(" + Columns.POST_EXTERNAL_URL_COLUMN + " = ? OR " + Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN + " = ?)";

      List<String> selectionArgList = Lists.newArrayList(url, url);
      // Each optional filter appends its placeholder and its argument together, so the arguments
      // stay in the order of the ? markers.
      if (!Strings.isNullOrEmpty(appId)) {
        selection +=
            " AND " + Columns.APP_ID_COLUMN + " = ?";
        selectionArgList.add(appId);
      }
      if (!Strings.isNullOrEmpty(sectionId)) {
        selection +=
            " AND " + Columns.SECTION_ID_COLUMN + " = ?";
        selectionArgList.add(sectionId);
      }
      final Cursor cursor =
          context.getContentResolver().query(DotsContentUris.posts(), projection, selection,
              selectionArgList.toArray(new String[selectionArgList.size()]), null);
      try {
        // Only the first row is read; no sort order is given, so which of several matching posts
        // is returned is not fixed here.
        if (cursor.moveToNext()) {
          foundPost = new PostInfo(
              cursor.getString(cursor.getColumnIndex(Columns.APP_ID_COLUMN.name)),
              cursor.getString(cursor.getColumnIndex(Columns.SECTION_ID_COLUMN.name)),
              cursor.getString(cursor.getColumnIndex(Columns.POST_ID_COLUMN.name)));
        }
      } finally {
        cursor.close();
      }
    }
    // Null when url is null or no post matches.
    return foundPost;
  }
}
