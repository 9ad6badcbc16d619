/*
 * Reconciles the local editions table with the APPLICATION_SUMMARY group of a sync response,
 * batching all writes until the group finishes. onStart snapshots existing editions into a map
 * keyed by app id. Each insert removes its id from the map and queues either an insert for a new
 * app or an update of changed columns for a known one. processDone queues deletes and saved-post
 * cleanup for ids never seen, executes the batch inside a provider transaction, flags new content
 * and may post notifications; onCancel discards the queued operations before they run.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A specialized {@link ItemGroupNode} for reading application summaries during sync.
 */
public class ApplicationSummaryItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(ApplicationSummaryItemGroupNode.class);
  /**
   * Read once at construction. Every new edition row gets this archive mode, and the value also
   * gates notifications in processDone.
   */
  private final DatabaseConstants.ArchiveMode initialArchiveModeValue;
  private final ContentOperations operations;
  /**
   * Ids of editions inserted during this sync; processDone uses them to decide which apps get a
   * ready-for-download notification.
   */
  private final Set<String> newApplications;
  private int insertCount;
  private int updateCount;

  /**
   * Map of app ids to summary content values, for resolving for which apps should be deleted. At
   * the end of a successful transaction of this node the values in this map are deleted.
   */
  private Map<String, ContentValues> editionMap;

  public ApplicationSummaryItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
    this.operations = new ContentOperations(context.getContentResolver());
    this.initialArchiveModeValue = DotsDepend.prefs().getInitialArchiveMode();
    this.newApplications = Sets.newHashSet();
  }

  /**
   * Read all information regarding the current edition set on the device.
   */
  private void readAllEditions() {
    // The snapshot holds only these columns, and these are the stored values later passed to
    // extractUpdates; the app id column also serves as the map key.
    String[] projection = {
        Columns.APP_FAMILY_ID_COLUMN.name,
        Columns.APP_ID_COLUMN.name,
        Columns.APP_NAME_COLUMN.name,
        Columns.APP_ICON_ID_COLUMN.name,
        Columns.APP_DESCRIPTION_COLUMN.name,
        Columns.APP_SUMMARY_TYPE_COLUMN.name,
        Columns.PUBLICATION_DATE_COLUMN.name,
        Columns.USER_ROLES_LIST_COLUMN.name
    };

    Cursor cursor = context.getContentResolver().query(
        DatabaseConstants.Editions.contentUri(),
        projection, null, null, null);
    editionMap = Maps.newHashMapWithExpectedSize(cursor.getCount());
    while (cursor.moveToNext()) {
      editionMap.put(cursor.getString(cursor.getColumnIndex(Columns.APP_ID_COLUMN.name)),
          ContentUtil.cursorToValues(cursor));
    }
    cursor.close();
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.APPLICATION_SUMMARY;
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected void onCancel() {
    // Writes from processInsert are only queued on operations, so clearing them drops the inserts
    // and updates before anything reaches the table.
    operations.clear();
  }

  @Override
  protected void onStart() {
    readAllEditions();
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    LOGD.w("Unexpected APPLICATION_SUMMARY delete");
  }

  @Override
  protected void processDone() {
    // The transaction wraps the deletes and the queued batch, and it is committed only after
    // operations.execute() returns.
    DotsContentProvider.startTransaction(context);
    context.getContentResolver();
    // Delete the editions that were not present in the sync response.
    SavedPostCache savedPostCache = DotsDepend.savedPostCache();
    // Ids left in editionMap did not appear in the response, so their editions are deleted and
    // SavedPostCache adds its cleanup for that app to the same batch. For example, with stored
    // {a1, a2} and only a1 received, a2 is removed.
    for (String appId : editionMap.keySet()) {
      operations.delete(DatabaseConstants.Editions.getApplicationUri(appId), null, null);
      savedPostCache.cleanUpForRemovedApp(appId, operations);
    }
    LOGD.d("AppSummary inserts: %d, updates: %d, deletes: %d", insertCount, updateCount,
        editionMap.size());
    // Commit the provided operations in a single batch -- the sync was successful.
    operations.execute();
    DotsContentProvider.commitTransaction(context);
    // If we added a new edition, set hasNewContent to true.
    if (insertCount > 0) {
      DotsDepend.syncManager().setHasNewContent(true);
    }

    // Fire off notifications for newly inserted applications matching the notifiability filter.
    if (!DotsApplication.isVisible() && DotsDepend.isMagazines() &&
        initialArchiveModeValue != DatabaseConstants.ArchiveMode.DOWNLOAD
        && Notifications.notificationsEnabled()) {
      // Reached only while the app is not visible, in the magazines build, when new editions are
      // not set to DOWNLOAD mode and notifications are enabled. Each newly inserted app is then
      // checked against isNotifiableAppInFamily.
      for (String appId : newApplications) {
        if (Notifications.isNotifiableAppInFamily(appId)) {
          Notifications.notifyAppReadyForDownload(context, DotsDepend.navigator(), appId);
        }
      }
    }
  }

  @Override
  protected void processInsert(String insert, InputStream data) throws SyncException {
    DotsShared.ApplicationSummary appSummary;
    try {
      appSummary = DotsShared.ApplicationSummary.parseFrom(data);
    } catch (IOException e) {
      // A summary that fails to parse aborts the node with OfflineSyncException.
      throw new OfflineSyncException("Failed to parse ApplicationSummary.");
    }
    // Sanity check the appId.
    String appId = appSummary.getAppId();
    // The id must equal what tryFindIdOfType extracts for the APPLICATION type; otherwise nothing
    // is queued, cached or removed from the map.
    if (!appId.equals(ObjectId.tryFindIdOfType(appId, DotsShared.ObjectIdProto.Type.APPLICATION))) {
      LOGD.w("Ignoring bogus appId: %s", appId);
      return;
    }

    // Removing the entry marks the app as present, so processDone does not delete it.
    ContentValues currentCv = editionMap.remove(appId);
    Uri uri = DatabaseConstants.Editions.getApplicationUri(appId);
    if (currentCv == null) {
      ContentValues insertCv = DatabaseConstants.Editions.toContentValues(appSummary);
      // New rows get the initial archive mode stored as its enum ordinal, and the current
      // wall-clock time as their first-available time.
      insertCv.put(Columns.ARCHIVE_MODE_COLUMN.name, initialArchiveModeValue.ordinal());
      insertCv.put(Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name, System.currentTimeMillis());
      operations.insert(uri, insertCv);
      newApplications.add(appId);
      insertCount++;
    } else {
      ContentValues updates = ContentUtil.extractUpdates(currentCv,
          DatabaseConstants.Editions.toContentValues(appSummary));
      // Only the values that extractUpdates returns are queued. An empty result means no update
      // and no count.
      if (updates.valueSet().size() > 0) {
        operations.update(uri, updates, null, null);
        updateCount++;
      }
    }
    // Update the cache with any newly retrieved app summary.
    DotsDepend.appSummaryCache().put(appId, appSummary);
  }
}
