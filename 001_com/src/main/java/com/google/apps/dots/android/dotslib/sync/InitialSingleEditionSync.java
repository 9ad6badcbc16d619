package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.util.ArrayList;
import java.util.List;

/**
 * A sync that brings down first the library and then any associated editions.
 */
public class InitialSingleEditionSync extends BaseSyncNode {

  /**
   * Creates a InitialSingleEditionSync.
   * @param context the context to sync with.
   * @param appIdsToSync the appIds for which editions need to be synced.
   */
  public InitialSingleEditionSync(Context context, List<String> appIdsToSync) {
    // Grab the library and then request an edition (in that order)
    addChild(new LibrarySync(context));
    addChild(new LiteEditionSync(context, appIdsToSync));
  }

  private class LiteEditionSync extends BaseSyncNode {

    private final Context context;
    /** The appIds that are synced ahead of the others. */
    private final List<String> primaryAppIds;

    public LiteEditionSync(Context context, List<String> primaryAppIds) {
      this.context = context;
      this.primaryAppIds = primaryAppIds != null ? primaryAppIds : new ArrayList<String>();
    }

    private List<String> getEditionSyncAppIds() {
      Uri editionsWithPosition = DatabaseConstants.Sql.createCustomSqlUri(
             "SELECT " + "editions" + "." + Columns.APP_FAMILY_ID_COLUMN + ", "
          + "editions" + "." +  Columns.APP_ID_COLUMN + " FROM " + "editions"
          + " LEFT OUTER JOIN " + "subscriptions"
          + " ON " + "subscriptions" + "." + Columns.APP_FAMILY_ID_COLUMN + " = "
          + "editions" + "." + Columns.APP_FAMILY_ID_COLUMN + " WHERE "
          + "editions" + "." + Columns.APP_SUMMARY_TYPE_COLUMN + " = "
          + DotsShared.ApplicationSummary.Type.SUBSCRIPTION.getNumber() + " ORDER BY "
          + "editions" + "." + Columns.APP_SUMMARY_TYPE_COLUMN + " ASC, "
          + "subscriptions" + "." + Columns.POSITION_COLUMN + " ASC");
      Cursor cursor = context.getContentResolver().query(editionsWithPosition,
          null, null, null, null);
      List<String> cursorAppIds = Lists.newArrayList();
      while (cursor.moveToNext()) {
        cursorAppIds.add(cursor.getString(cursor.getColumnIndex(Columns.APP_ID_COLUMN.name)));
      }
      cursor.close();

      // To remove any appIds that were not actually retrieved from the db
      List<String> appIdsToSync = Lists.newArrayListWithCapacity(cursorAppIds.size());
      for (String appId : primaryAppIds) {
        if (cursorAppIds.contains(appId)) {
          appIdsToSync.add(appId);
          cursorAppIds.remove(appId);
        }
      }
      // Whatever is left
      appIdsToSync.addAll(cursorAppIds);
      return appIdsToSync;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      DotsSync.SyncRequestHeader.Builder headerBuilder = SyncNodes.makeRequestHeader();

      /* Make requests for the primary app ids and all subscriptions, with the primary ones
       * first.
       */
      List<String> sortedAppIds = getEditionSyncAppIds();
      for (String appId : sortedAppIds) {
        DotsSync.SyncRequestHeader.EditionSnapshotRequest editionSnapshotRequest =
            SyncNodes.makeEditionSnapshotRequest(context, appId);
        DotsSync.SyncRequestHeader.ApiRequest.Builder editionRequest =
            DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
                .setEditionSnapshotRequest(editionSnapshotRequest);
        headerBuilder.addApiRequest(editionRequest);
      }
      addChild(new BlastSyncNode(headerBuilder.buildPartial(), context));
      return super.syncSelf();
    }
  }
}
