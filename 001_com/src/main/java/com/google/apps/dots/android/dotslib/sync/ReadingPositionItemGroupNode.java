/*
 * Stores reading positions from a READING_POSITION item group. Each insert is parsed as a
 * ReadingPosition and queued as an update to its app's edition row. When the group is done, the
 * apps named in the comma-separated request context have their reading-position dirty flag
 * cleared, the queued updates are executed inside a provider transaction, and the reading-position
 * sync time is set from the device clock. Deletes are not expected and are only logged.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ReadingPositionItemGroupNode extends ItemGroupNode {
  /**
   * Comma-separated app ids sent with the request, for example "a,b"; when it is null or empty no
   * dirty flag is cleared.
   */
  private final String requestContext;
  private final ContentOperations operations;

  public ReadingPositionItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
    requestContext = responseData.getRequestContext();
    operations = new ContentOperations(context.getContentResolver());
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.READING_POSITION;
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    LOGD.w("Unexpected READING_POSITION delete");
  }

  @Override
  protected void processDone() {
    // Clear the dirty flag for each app listed in the request context.
    if (!Strings.isNullOrEmpty(requestContext)) {
      ContentValues contentValues = new ContentValues();
      contentValues.put(Columns.APP_READING_POSITION_DIRTY_COLUMN.name, 0);
      // For "a,b" this queues two updates, one for each app, all with the same dirty value of 0.
      for (String appId : Splitter.on(',').split(requestContext)) {
        LOGD.d("Clearing dirty reading position for %s", appId);
        Uri app = DatabaseConstants.Editions.getApplicationUri(appId);
        operations.update(app, contentValues, null, null);
      }
    }
    DotsContentProvider.startTransaction(context);
    operations.execute();
    long now = System.currentTimeMillis();
    ContentValues values = new ContentValues();
    values.put(Columns.APP_READING_POSITION_SYNC_TIME.name, now);
    // This write goes straight through the resolver rather than through operations, but it still
    // comes before commitTransaction, so it falls inside the same transaction.
    context.getContentResolver().update(DatabaseConstants.ContentState.contentUri(), values,
        null, null);
    DotsContentProvider.commitTransaction(context);
  }

  @Override
  protected void processInsert(String _unused, InputStream dataStream) throws SyncException {
    DotsShared.ReadingPosition position;
    try {
      position = DotsShared.ReadingPosition.parseFrom(dataStream);
    } catch (IOException exception) {
      // A stream that cannot be parsed stops the insert, and nothing is queued for it.
      throw new OfflineSyncException("Failed to parse ReadingPosition.");
    }
    String appId = position.getAppId();
    byte[] positionData = position.toByteArray();
    ContentValues contentValues = new ContentValues();
    contentValues.put(Columns.APP_SERVER_POSITION_COLUMN.name, positionData);
    // The whole serialized proto is stored as the server position, and it is flagged dirty with 1.
    contentValues.put(Columns.APP_SERVER_POSITION_DIRTY.name, 1);
    long now = System.currentTimeMillis();
    // Visited time is derived from the device clock: with now = 1,000,000 ms and 60,000 ms
    // elapsed, the stored time is 940,000 ms.
    long visitedTime = now - position.getTimeElapsedMillis();
    contentValues.put(Columns.LAST_USER_VISITED_TIME_COLUMN.name, visitedTime);
    LOGD.d("Received reading position for %s post %s", appId, position.getPostId());
    Uri app = DatabaseConstants.Editions.getApplicationUri(appId);
    operations.update(app, contentValues, null, null);
  }

  private static final Logd LOGD = Logd.get(ReadingPositionItemGroupNode.class);
}
