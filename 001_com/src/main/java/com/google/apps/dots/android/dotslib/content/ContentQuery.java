/*
 * Holds one reusable query: either a ContentResolver query (uri, projection, selection, arguments
 * and sort order) or raw SQL with its arguments and a notification URI. query runs the held query
 * against a resolver passed in by the caller. equals and hashCode both go through toString, so two
 * queries match when every field, including array elements and the class name, prints the same.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;

import java.util.Arrays;

/**
 * Holds the parameters of a query, for re-use.
 */
public class ContentQuery {
  private final Uri uri;
  private final String[] projection;
  private final String selection;
  private final String[] selectionArgs;
  private final String sortOrder;
  private final String customSql;
  private final Uri customNotificationUri;

  public ContentQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    this.uri = uri;
    this.projection = projection;
    this.selection = selection;
    this.selectionArgs = selectionArgs;
    this.sortOrder = sortOrder;
    customSql = null;
    customNotificationUri = null;
  }

  /**
   * Only the selection arguments and the SQL are used by query; the sort order is left null and is
   * passed as null.
   */
  public ContentQuery(String customSql, String[] selectionArgs, Uri notificationUri) {
    uri = null;
    projection = null;
    selection = null;
    this.selectionArgs = selectionArgs;
    sortOrder = null;
    this.customSql = customSql;
    customNotificationUri = notificationUri;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || !(o instanceof ContentQuery)) {
      return false;
    }

    ContentQuery that = (ContentQuery) o;
    // Comparing printed forms compares arrays by element. For example, two separate arrays {"a"}
    // count as equal.
    return toString().equals(that.toString());
  }

  /**
   * Returns null for queries built with the uri constructor.
   */
  public Uri getNotificationUri() {
    return customNotificationUri;
  }

  public String getOrderBy() {
    return sortOrder;
  }

  public String[] getProjection() {
    return projection;
  }

  public String getSelection() {
    return selection;
  }

  public String[] getSelectionArgs() {
    return selectionArgs;
  }

  public String getSql() {
    return customSql;
  }

  public Uri getUri() {
    return uri;
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  public boolean isCustomSql() {
    return customSql != null;
  }

  public Cursor query(ContentResolver cr) {
    Cursor cursor;
    if (isCustomSql()) {
      // The SQL travels inside the URI built by DatabaseConstants. Only the selection arguments
      // are passed alongside it, with no projection or selection.
      Uri queryUri = DatabaseConstants.Sql.createCustomSqlUri(customSql);
      cursor = cr.query(
          queryUri, null, null, selectionArgs, sortOrder);
    } else {
      cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
    }
    // Returned as the resolver gave it, which may be null; the caller owns closing it.
    return cursor;
  }

  @Override
  public String toString() {
    String projectionString = projection == null ? "null" : Arrays.toString(projection);
    String selectionArgsString = selectionArgs == null ? "null" : Arrays.toString(selectionArgs);
    // Includes the runtime class name, so instances of different subclasses never compare equal.
    return getClass().getName() + "[" +
        "uri=" + uri + ", " +
        "projection=" + projectionString + ", " +
        "selection=" + selection + ", " +
        "selectionArgs=" + selectionArgsString + ", " +
        "sortOrder=" + sortOrder + ", " +
        "customSql=" + customSql + ", " +
        "customNotificationUri=" + customNotificationUri +
        "]";
  }
}
