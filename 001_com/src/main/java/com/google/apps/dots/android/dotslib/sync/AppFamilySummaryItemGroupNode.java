/*
 * Reconciles the app family table with the APP_FAMILY_SUMMARY group of a sync response inside one
 * content provider transaction. onStart opens the transaction and loads every existing row into a
 * map keyed by app family id. Each insert removes its id from that map and either inserts a new
 * row or writes only the changed columns. Ids still in the map when processDone runs were absent
 * from the response, so their rows are deleted before the commit; onCancel cancels the transaction
 * instead.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A specialized {@link ItemGroupNode} for reading app family summaries during sync.
 */
public class AppFamilySummaryItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(AppFamilySummaryItemGroupNode.class);
  /**
   * These counters feed only the summary log line in processDone.
   */
  private int insertCount;
  private int updateCount;

  /**
   * Map of app family ids to summary content values, for resolving for which apps should be
   * deleted. At the end of a successful transaction of this node the values in this map are
   * deleted.
   */
  private Map<String, ContentValues> appFamilyMap;

  public AppFamilySummaryItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
  }

  /**
   * Read all information regarding the current app family set on the device.
   */
  private void readAllAppFamilies() {
    // With a null projection and selection, every column of every row is read, so the stored
    // values can be compared in full against the newly built values.
    Cursor cursor = context.getContentResolver().query(
        DatabaseConstants.AppFamilies.contentUri(),
        null, null, null, null);
    appFamilyMap = Maps.newHashMapWithExpectedSize(cursor.getCount());
    while (cursor.moveToNext()) {
      ContentValues values = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(cursor, values);
      // Rows are keyed by the app family id column; a later row with the same id would overwrite
      // an earlier one in the map.
      appFamilyMap.put(values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name), values);
    }
    cursor.close();
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.APP_FAMILY_SUMMARY;
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected void onCancel() {
    // Ends the transaction opened in onStart without committing it.
    DotsContentProvider.cancelTransaction(context);
  }

  @Override
  protected void onStart() {
    // The transaction must be open before any write, because writes in processInsert and
    // processDone go straight through the content resolver rather than being batched.
    DotsContentProvider.startTransaction(context);
    readAllAppFamilies();
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    // Removals are not taken from a delete list; they are inferred in processDone from ids that
    // never arrived as inserts.
    LOGD.w("Unexpected APP_FAMILY_SUMMARY delete");
  }

  @Override
  protected void processDone() {
    ContentResolver cr = context.getContentResolver();
    // Every id still in the map had no insert in this response, so its row is deleted. For
    // example, with stored families {f1, f2} and only f1 received, f2 is deleted.
    for (String appFamilyId : appFamilyMap.keySet()) {
      cr.delete(DatabaseConstants.AppFamilies.getAppFamilyUri(appFamilyId), null, null);
    }
    LOGD.d("AppFamilySummary inserts: %d, updates: %d, deletes: %d", insertCount, updateCount,
        appFamilyMap.size());
    // Commit the transaction -- the sync was successful.
    DotsContentProvider.commitTransaction(context);
  }

  @Override
  protected void processInsert(String insert, InputStream data) throws SyncException {
    DotsShared.AppFamilySummary appFamilySummary;
    try {
      appFamilySummary = DotsShared.AppFamilySummary.parseFrom(data);
    } catch (IOException e) {
      // A summary that fails to parse aborts the node with OfflineSyncException.
      throw new OfflineSyncException("Failed to parse AppFamilySummary.");
    }
    // Sanity check the appFamilyId.
    String appFamilyId = appFamilySummary.getAppFamilyId();
    // The id must equal what tryFindIdOfType extracts for the APP_FAMILY type. Otherwise the
    // summary is skipped entirely: no write, no map change and no cache update.
    if (!appFamilyId.equals(
        ObjectId.tryFindIdOfType(appFamilyId, DotsShared.ObjectIdProto.Type.APP_FAMILY))) {
      LOGD.w("Ignoring bogus appFamilyId: %s", appFamilyId);
      return;
    }

    // Removing the entry, rather than just reading it, marks the id as present in the response, so
    // processDone keeps its row.
    ContentValues currentCv = appFamilyMap.remove(appFamilyId);
    Uri uri = DatabaseConstants.AppFamilies.getAppFamilyUri(appFamilyId);
    if (currentCv == null) {
      ContentValues insertCv = DatabaseConstants.AppFamilies.toContentValues(appFamilySummary);
      context.getContentResolver().insert(uri, insertCv);
      insertCount++;
    } else {
      // Only the values that extractUpdates returns are written. An empty result means no update
      // is issued and neither counter moves.
      ContentValues updates = ContentUtil.extractUpdates(currentCv,
          DatabaseConstants.AppFamilies.toContentValues(appFamilySummary));
      if (updates.valueSet().size() > 0) {
        context.getContentResolver().update(uri, updates, null, null);
        updateCount++;
      }
    }
    // Update the cache with any newly retrieved app family summary.
    DotsDepend.appFamilySummaryCache().put(appFamilyId, appFamilySummary);
  }
}
