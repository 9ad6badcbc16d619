/*
 * Caches app family summaries read from the app families content URI, keyed by app family id and
 * holding at most 1000 entries. convertRow turns each row into a summary. The get overloads pass
 * single or batched ids, either blocking or with a callback, to the inherited lookup methods, and
 * put seeds the in-memory cache directly.
 */
package com.google.apps.dots.android.dotslib.content;

import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_FAMILY_ID_COLUMN;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.protos.dots.DotsShared.AppFamilySummary;

import java.util.List;

public class AppFamilySummaryCache extends DatabaseTableCacheBase {

  private static final int MAX_ENTRIES = 1000;

  public AppFamilySummaryCache(Context context) {
    super(context, MAX_ENTRIES, false,
        DotsContentUris.appFamilies(), APP_FAMILY_ID_COLUMN, null);
  }

  @Override
  protected AppFamilySummary convertRow(Cursor cursor) {
    // The whole current row is copied into ContentValues so that the shared column mapping in
    // DatabaseConstants.AppFamilies can build the summary.
    ContentValues values = new ContentValues();
    DatabaseUtils.cursorRowToContentValues(cursor, values);
    return DatabaseConstants.AppFamilies.fromContentValues(values);
  }

  public AppFamilySummary get(String appFamilyId) {
    // The cast is needed because the single-id lookup returns an untyped value, while the list
    // form is already typed.
    return (AppFamilySummary) getInternalSynchronous(appFamilyId);
  }

  public List<AppFamilySummary> get(List<String> appFamilyIds) {
    return getInternalSynchronous(appFamilyIds);
  }

  public void get(String appFamilyId, AsyncHelper helper, DotsSimpleCallback<AppFamilySummary> callback) {
    getInternal(appFamilyId, helper, callback);
  }

  public void get(List<String> appFamilyIds, AsyncHelper helper, DotsSimpleCallback<List<AppFamilySummary>> callback) {
    getInternal(appFamilyIds, helper, callback);
  }

  public void put(String appFamilyId, AppFamilySummary appFamilySummary) {
    // Stores the summary under the given id; nothing checks that the id matches the summary's own
    // id.
    cache.put(appFamilyId, appFamilySummary);
  }
}
