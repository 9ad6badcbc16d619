/*
 * Serves the editions table through BaseProvidelet, scoping work to the application id read from
 * each edition item Uri. Delete, insert and update accept only EDITION_ITEM Uris and confine their
 * rows to that id, while query filters by it only for item Uris. Deletes, and updates touching
 * certain columns, also clear the app summary cache entry for the id and queue the Uri on the
 * notifyUris set that DotsContentProvider flushes.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;

import java.util.Set;

public class EditionProvidelet extends BaseProvidelet {

  public EditionProvidelet(Context context, Provider<DotsDatabase> provider) {
    super(context, provider, "editions", DotsDatabase.PrimaryKeys.EDITIONS);
  }

  @Override
  public int deleteInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      SelectionBuilder selectionBuilder, Set<Uri> notifyUris) {
    // Any other code, including ALL_EDITIONS, is rejected, so every delete is limited to one
    // application's rows.
    if (match != DotsContract.EDITION_ITEM) {
      throw new IllegalArgumentException("unsupported uri");
    }
    String applicationId = DatabaseConstants.Editions.getApplicationId(uri);
    selectionBuilder.whereEquals(Columns.APP_ID_COLUMN, applicationId);
    int rowsDeleted = super.deleteInTransaction(match, db, uri, selectionBuilder, notifyUris);
    logDelete(uri, rowsDeleted);
    // Cache clearing and notification happen only when rows were removed; deleting an absent
    // edition leaves both untouched.
    if (rowsDeleted > 0) {
      DotsDepend.appSummaryCache().clear(applicationId);
      notifyUris.add(uri);
    }
    return rowsDeleted;
  }

  @Override
  public Uri insertInTransaction(int match, DotsSqliteDatabase db, Uri uri,
      ContentValues values, Set<Uri> notifyUris) {
    if (match != DotsContract.EDITION_ITEM) {
      throw new IllegalArgumentException("unsupported uri");
    }
    String applicationId = DatabaseConstants.Editions.getApplicationId(uri);
    // The id from the Uri is written into the values, replacing any app id the caller supplied.
    values.put(Columns.APP_ID_COLUMN.name, applicationId);
    return super.insertInTransaction(match, db, uri, values, notifyUris);
  }

  @Override
  public Cursor queryInTransaction(int match, DotsSqliteDatabase db,
      Uri uri, String[] projection, SelectionBuilder selectionBuilder, String sortOrder) {
    // Other codes, such as ALL_EDITIONS, reach the base query without this app filter.
    if (match == DotsContract.EDITION_ITEM) {
      String applicationId = DatabaseConstants.Editions.getApplicationId(uri);
      selectionBuilder.whereEquals(Columns.APP_ID_COLUMN, applicationId);
    }
    return super.queryInTransaction(match, db, uri, projection, selectionBuilder, sortOrder);
  }

  @Override
  public int updateInTransaction(int match, DotsSqliteDatabase db,
      Uri uri, ContentValues values, SelectionBuilder selectionBuilder, Set<Uri> notifyUris) {
    if (match != DotsContract.EDITION_ITEM) {
      throw new IllegalArgumentException("unsupported uri");
    }
    String applicationId = DatabaseConstants.Editions.getApplicationId(uri);
    selectionBuilder.whereEquals(Columns.APP_ID_COLUMN, applicationId);
    // Updates the table directly instead of through the base class, so the column checks below
    // alone decide what is invalidated and notified.
    int count = db.update(getTable(), values, selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs());
    logUpdate(uri, count);
    if (count > 0) {
      // The app summary cache is cleared only when the name, icon, description or splash column is
      // among the new values.
      boolean invalidateApp =
          values.containsKey(Columns.APP_NAME_COLUMN.name)
              || values.containsKey(Columns.APP_ICON_ID_COLUMN.name) ||
              values.containsKey(Columns.APP_DESCRIPTION_COLUMN.name) ||
              values.containsKey(Columns.APP_SPLASH_ID_COLUMN.name);
      if (invalidateApp) {
        DotsDepend.appSummaryCache().clear(applicationId);
      }
      // Observers are notified for those columns and for archive mode, progress, synced-once,
      // first-available time and the section blacklist. Values holding only progress notify
      // without clearing the cache, and values with none of these columns update rows but queue no
      // Uri.
      if (invalidateApp ||
          values.containsKey(Columns.ARCHIVE_MODE_COLUMN.name) ||
          values.containsKey(Columns.PROGRESS_PERMILLE_COLUMN.name) ||
          values.containsKey(Columns.IS_APP_SYNCED_ONCE.name) ||
          values.containsKey(Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name) ||
          values.containsKey(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name)) {
        notifyUris.add(uri);
      }
    }
    return count;
  }
}
