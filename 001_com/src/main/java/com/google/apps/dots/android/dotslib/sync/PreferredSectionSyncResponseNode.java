/*
 * Applies a preferred-section sync response to local storage. processResponse queues an update of
 * each app's section blacklist in its edition row, with the blacklist dirty flag reset to 0, then
 * queues an upsert of the preferred-section last sync time into the content state. All of these go
 * into one ContentOperations and run only when onFinish calls execute() between startTransaction
 * and commitTransaction, so nothing reaches the provider before the node finishes.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

/**
 * Process preferred section sync responses.
 */
public class PreferredSectionSyncResponseNode extends SyncResponseNode {

  public PreferredSectionSyncResponseNode(Context context, SyncResponseHandler handler,
      String tag) {
    super(handler, tag);
    this.context = context.getApplicationContext();
    operations = new ContentOperations(context.getContentResolver());
  }

  private void processBlacklist(DotsShared.SectionBlacklist blacklist) {
    ContentValues values = new ContentValues();
    String blacklistString = DatabaseConstants.implodeList(
        blacklist.getBlacklistedSectionIdsList());
    values.put(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name, blacklistString);
    // Writing 0 clears this app's blacklist dirty flag, since the stored blacklist now comes from
    // the server.
    values.put(Columns.PREFERRED_SECTIONS_BLACKLIST_DIRTY.name, 0);
    Uri edition = DatabaseConstants.Editions.getApplicationUri(blacklist.getAppId());
    operations.update(edition, values, null, null);
  }

  @Override
  protected void onFinish() {
    DotsContentProvider.startTransaction(context);
    operations.execute();
    DotsContentProvider.commitTransaction(context);
  }

  @Override
  public void processResponse(SyncResponseData data) {
    DotsSync.SyncResponseHeader.PreferredSectionResponse response =
        data.getPreferredSectionResponse();
    // Without a preferred-section response nothing is queued, and the last sync time is not
    // updated either.
    if (response == null) {
      LOGD.w("Excepted a PreferredSectionResponse, didn't get one.");
      return;
    }
    for (DotsShared.SectionBlacklist blacklist : response.getSectionBlacklistsList()) {
      processBlacklist(blacklist);
    }
    long serverTime = data.getServerTime();
    // A server time of 0 is taken as missing, and the device clock is used instead, so the stored
    // sync time is never 0.
    if (serverTime == 0) {
      serverTime = System.currentTimeMillis();
    }
    ContentValues values = new ContentValues();
    values.put(Columns.PREFERRED_SECTIONS_LAST_SYNC_TIME.name, serverTime);
    // An upsert is used, so the content state row is written whether or not it already exists.
    operations.upsert(DatabaseConstants.ContentState.contentUri(), values);
  }

  private static final Logd LOGD = Logd.get(PreferredSectionSyncResponseNode.class);
  private final Context context;
  private final ContentOperations operations;
}
