/*
 * Reads the analytics events stored in the local content provider and, when there are any, packs
 * them into one sync request header (with a reading-position request added when that preference is
 * on) that is handed to a BlastSyncNode child. In every run it also clears a pending ANALYTICS
 * sync state by adding an UpdateSyncState child, and asks the service manager to dispatch queued
 * Google Analytics events. Children are added before the base class's syncSelf is called.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsTable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.util.List;

/**
 * A {@link UploadAnalyticsEventsSync} uploads locally stored analytics events to the server and
 * dispatches pending Google Analytics events.
 */
public class UploadAnalyticsEventsSync extends BaseSyncNode {
  private static final Logd LOGD = Logd.get(UploadAnalyticsEventsSync.class);
  private final Context context;

  public UploadAnalyticsEventsSync(Context context) {
    this.context = context;
  }

  /**
   * Asks the shared v2 service manager to send queued Google Analytics hits. syncSelf calls it on
   * every run, whether or not any stored events were found.
   */
  private void dispatchGoogleAnalyticsEvents() {
    LOGD.d("dispatching events");
    DotsDepend.v2ServiceManager().dispatch();
  }

  /**
   * Queries the analytics log table, fetching only the proto column, and parses each row into an
   * AnalyticsEvent in cursor order. When the table has no rows it returns an empty list. The
   * cursor is closed in both cases.
   */
  private List<DotsShared.AnalyticsEvent> getAnalyticsEvents() {
    List<DotsShared.AnalyticsEvent> events = Lists.newArrayList();
    ContentResolver cr = context.getContentResolver();
    Cursor cursor = cr.query(DotsContentUris.analyticsLogEvents(), new String[] {Columns.PROTO_COLUMN.name},
        null, null, null);
    if (cursor.getCount() > 0) {
      final int protoIndex = cursor.getColumnIndex(Columns.PROTO_COLUMN.name);
      while (cursor.moveToNext()) {
        cursor.getBlob(protoIndex);
        // toProto fills a fresh AnalyticsEvent builder from the named column of the current row,
        // and the cast narrows its result to AnalyticsEvent.
        DotsShared.AnalyticsEvent event = (DotsShared.AnalyticsEvent) DotsTable.toProto(
            cursor, Columns.PROTO_COLUMN.name, DotsShared.AnalyticsEvent.newBuilder());
        events.add(event);
      }
    }
    cursor.close();
    return events;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    List<DotsShared.AnalyticsEvent> allEvents = getAnalyticsEvents();
    // With no stored events no blast child is added, so no request is built. The pending-sync
    // check and the dispatch below still run.
    if (allEvents.size() > 0) {
      DotsSync.SyncRequestHeader.Builder syncRequestHeader = SyncNodes.makeRequestHeader();
      DotsSync.SyncRequestHeader.AnalyticsRequest analyticsRequest =
          SyncNodes.makeAnalyticsRequest(allEvents);
      syncRequestHeader.addApiRequest(
          DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setAnalyticsRequest(analyticsRequest));
      if (DotsDepend.prefs().useReadingPositionSync()) {
        DotsSync.SyncRequestHeader.ReadingPositionRequest readingPositionRequest =
            SyncNodes.makeReadingPositionRequest(context);
        syncRequestHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
            .setReadingPositionRequest(readingPositionRequest));
      }
      // buildPartial skips the protobuf check for required fields, so the header is built even if
      // one is unset.
      addChild(new BlastSyncNode(syncRequestHeader.buildPartial(), context));
    }
    // Only a pending state of ANALYTICS is reset to NONE, through an UpdateSyncState child. Any
    // other pending state is left as it is.
    if (DotsDepend.syncManager().getGlobalState().pendingSync ==
        SyncManager.PendingSync.ANALYTICS) {
        addChild(new UpdateSyncState().setPendingSync(SyncManager.PendingSync.NONE));
    }
    dispatchGoogleAnalyticsEvents();
    return super.syncSelf();
  }

}
