/*
 * Reads and writes rows of the analytics_events table, ignoring the URI code and leaving
 * notifyUris untouched; writes run inside non-exclusive transactions and reads go straight to the
 * database.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;

import java.util.Set;

public class AnalyticsEventProvidelet extends AbstractDatabaseProvidelet {

  public AnalyticsEventProvidelet(Context context, Provider<DotsDatabase> database) {
    super(context, database);
  }

  @Override
  public int delete(int uriCode, Uri uri, String selection, String[] selectionArgs, Set<Uri> notifyUris) {
    DotsSqliteDatabase db = getDatabase();
    // If delete throws, setTransactionSuccessful is skipped and the finally block ends the
    // transaction without committing it.
    db.beginTransactionNonExclusive();
    try {
      int count = db.delete("analytics_events", selection, selectionArgs);
      db.setTransactionSuccessful();
      return count;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public Uri insert(int uriCode, Uri uri, ContentValues values, Set<Uri> notifyUris) {
    DotsSqliteDatabase db = getDatabase();
    db.beginTransactionNonExclusive();
    try {
      // CONFLICT_REPLACE replaces an existing row with a clashing key instead of failing the
      // insert.
      long rowId = db.insertWithOnConflict("analytics_events", null,
          values, SQLiteDatabase.CONFLICT_REPLACE);
      db.setTransactionSuccessful();
      // insertWithOnConflict returns -1 on error, so only a positive row id yields a URI, e.g. row
      // 5 is appended to the request URI as a new last segment; otherwise the caller gets null.
      return (rowId > 0) ? ContentUris.withAppendedId(uri, rowId) : null;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public Cursor query(int uriCode, Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    // No transaction and no grouping; the caller's projection, selection and sort order pass
    // through unchanged.
    return getDatabase().query("analytics_events", projection, selection,
            selectionArgs, null, null, sortOrder);
  }
}
