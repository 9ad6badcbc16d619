/*
 * Loads subscription rows from the subscriptions table into a cache keyed by app family ID and
 * turns each row into a Subscription protobuf of type EDITION. The base class queries the four
 * listed columns and calls convertRow for each row. The get overloads serve a single ID or a list,
 * either directly or through an AsyncHelper callback. put stores an already built Subscription
 * without reading the table.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * A cache containing each user's Subscriptions.
 */
public class SubscriptionCache extends DatabaseTableCacheBase {
  /**
   * Upper bound of 20,000 entries, passed to the base cache.
   */
  private static final int MAX_ENTRIES = 20 * 1000;

  public SubscriptionCache(Context context) {
    super(context, MAX_ENTRIES, false, DotsContentUris.subscriptions(), Columns.APP_FAMILY_ID_COLUMN, new String[] {
      Columns.APP_FAMILY_ID_COLUMN.name,
      Columns.DATA_COLLECTION_CHOICE_COLUMN.name,
      Columns.SYNC_STATE_COLUMN.name,
      Columns.TRANSLATION_CODE_COLUMN.name
    });
  }

  @Override
  protected DotsShared.Library.Subscription convertRow(Cursor cursor) {
    // A row with sync state 2 converts to null, so it yields no subscription.
    if (cursor.getLong(cursor.getColumnIndex(Columns.SYNC_STATE_COLUMN.name)) == 2L) {
      return null;
    }
    String appFamilyId = cursor.getString(cursor.getColumnIndex(Columns.APP_FAMILY_ID_COLUMN.name));
    // An empty code is treated like a missing one, so in both cases the builder's translation code
    // stays unset.
    String translationCode = Strings.emptyToNull(cursor.getString(cursor.getColumnIndex(Columns.TRANSLATION_CODE_COLUMN.name)));
    DotsShared.DataCollectionChoice choice = DotsShared.DataCollectionChoice.valueOf(cursor.getInt(cursor.getColumnIndex(Columns.DATA_COLLECTION_CHOICE_COLUMN.name)));
    DotsShared.Library.Subscription.Builder builder = DotsShared.Library.Subscription.newBuilder().setType(DotsShared.Library.Subscription.Type.EDITION).setSubscriptionId(appFamilyId).setDataCollectionChoice(choice);
    if (translationCode != null) {
      builder.setTranslationCode(translationCode);
    }
    return builder.build();
  }

  public DotsShared.Library.Subscription get(String appFamilyId) {
    // The cast narrows the base class's result to a Subscription.
    return (DotsShared.Library.Subscription) getInternalSynchronous(appFamilyId);
  }

  public List<DotsShared.Library.Subscription> get(List<String> appFamilyIds) {
    return getInternalSynchronous(appFamilyIds);
  }

  public void get(String appFamilyId, AsyncHelper asyncHelper, DotsSimpleCallback<DotsShared.Library.Subscription> callback) {
    getInternal(appFamilyId, asyncHelper, callback);
  }

  public void get(List<String> appFamilyIds, AsyncHelper asyncHelper, DotsSimpleCallback<List<DotsShared.Library.Subscription>> callback) {
    getInternal(appFamilyIds, asyncHelper, callback);
  }

  /**
   * Bypasses convertRow, so the caller must supply the finished protobuf under its app family ID.
   */
  public void put(String appFamilyId, DotsShared.Library.Subscription subscription) {
    cache.put(appFamilyId, subscription);
  }
}
