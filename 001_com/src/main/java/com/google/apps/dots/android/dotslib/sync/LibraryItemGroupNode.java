/*
 * Handles the LIBRARY item group. Each inserted item is parsed as a Library proto and applied to
 * the local database inside one content-provider transaction, but only when it carries
 * subscription data or its update time differs from the stored one. Edition and breaking-story
 * subscriptions are matched against stored rows by id: new ids are inserted, changed ones are
 * updated, and stored ids missing from the library are deleted. The library update time is then
 * upserted into content state, and edition subscriptions are cached before the transaction
 * commits. Cancelling the node cancels the transaction.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class LibraryItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(LibraryItemGroupNode.class);

  public LibraryItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.LIBRARY;
  }

  @Override
  protected void processDeletes(List<String> ids) {
    // Deletes in a library group are only logged; no rows are removed.
    LOGD.w("Unexpected LIBRARY delete");
  }

  private void processBreakingStorySubscriptions(
      List<DotsShared.Library.Subscription> breakingStorySubscriptions) {
    LOGD.d("Processing %d breaking story subscriptions", breakingStorySubscriptions.size());

    List<ContentValues> currentSubscriptions = SubscriptionUtil.getBreakingStorySubscriptions(
        context, /* includeChildless*/true);
    // Keyed by the breaking story category column, which incoming subscription ids are matched
    // against. Whatever remains in the map after the loop is the delete set.
    Map<String, ContentValues> existingMap =
        Maps.newHashMapWithExpectedSize(currentSubscriptions.size());

    for (ContentValues currentSubscription : currentSubscriptions) {
      existingMap.put(
          currentSubscription.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name),
          currentSubscription);
    }

    List<ContentValues> inserts = Lists.newLinkedList();
    List<ContentValues> updates = Lists.newLinkedList();

    for (int i = 0; i < breakingStorySubscriptions.size(); i++) {
      DotsShared.Library.Subscription sub = breakingStorySubscriptions.get(i);
      String id = sub.getSubscriptionId();
      // remove() both finds the stored row and takes it out of the map. For example, stored {a,b}
      // and incoming {a,c} inserts c, compares a, and leaves b to delete.
      ContentValues existing = existingMap.remove(id);
      if (existing == null) {
        inserts.add(DatabaseConstants.BreakingStorySubscriptions.toContentValues(sub, 0L));
        LOGD.d("Inserting breaking story category: %s", id);
      } else {
        ContentValues cv = DatabaseConstants.BreakingStorySubscriptions.toContentValues(sub, 0L);
        // An update is queued only when extractUpdates finds at least one value that differs
        // between the stored and new rows.
        if (ContentUtil.extractUpdates(existing, cv).valueSet().size() > 0) {
          updates.add(cv);
          LOGD.d("Updating breaking story category: %s", id);
        }
      }
    }
    LOGD.d("Breaking story inserts: %d, updates: %d, deletes: %d", inserts.size(),
        updates.size(), existingMap.size());
    // The resolver is used only when there is something to insert, update or delete.
    if (!inserts.isEmpty() || !updates.isEmpty() || !existingMap.isEmpty()) {
      ContentResolver resolver = context.getContentResolver();
      Uri uri = DatabaseConstants.BreakingStorySubscriptions.contentUri();
      for (ContentValues insert : inserts) {
        resolver.insert(uri, insert);
      }
      for (ContentValues update : updates) {
        resolver.update(DatabaseConstants.BreakingStorySubscriptions.contentUri(), update, null,
            null);
      }
      for (String deleteSubId : existingMap.keySet()) {
        LOGD.d("Deleting breaking story category: %s", deleteSubId);
        resolver.delete(
            DatabaseConstants.BreakingStorySubscriptions.getBreakingStoryCategoryUri(deleteSubId),
            null, null);
      }
    }
  }

  private void processEditionSubscriptions(
      List<DotsShared.Library.Subscription> editionSubscriptions) {
    LOGD.d("Processing %d edition subscriptions", editionSubscriptions.size());

    List<ContentValues> allSubscriptions = SubscriptionUtil.getAllSubscriptions(context);
    Map<String, ContentValues> existingMap =
        Maps.newHashMapWithExpectedSize(allSubscriptions.size());

    for (ContentValues allSubscription : allSubscriptions) {
      existingMap.put(allSubscription.getAsString(Columns.APP_FAMILY_ID_COLUMN.name),
          allSubscription);
    }

    List<ContentValues> updates = Lists.newLinkedList();
    List<ContentValues> inserts = Lists.newLinkedList();

    for (int i = 0; i < editionSubscriptions.size(); i++) {
      DotsShared.Library.Subscription sub = editionSubscriptions.get(i);
      String id = sub.getSubscriptionId();
      // An id that does not come back unchanged as an APP_FAMILY object id is skipped before the
      // map lookup. A stored row with that id therefore stays in existingMap and is deleted below.
      if (!id.equals((ObjectId.tryFindIdOfType(id, DotsShared.ObjectIdProto.Type.APP_FAMILY)))) {
        LOGD.w("Ignoring bogus appFamilyId: %s", id);
        continue;
      }
      ContentValues existing = existingMap.remove(id);

      if (existing == null) {
        // The loop index i is the position, so positions follow the server list including skipped
        // ids. For example, if index 1 is skipped, the next subscription gets position 2.
        inserts.add(DatabaseConstants.Subscriptions.toContentValues(sub, i, 0L));
        LOGD.d("Inserting edition sub: %s", id);
      } else {
        ContentValues cv = DatabaseConstants.Subscriptions.toContentValues(sub, i, 0L);
        if (ContentUtil.extractUpdates(existing, cv).valueSet().size() > 0) {
          updates.add(cv);
          LOGD.d("Updating edition sub: %s", id);
        }
      }
    }
    if (!inserts.isEmpty() || !updates.isEmpty() || !existingMap.isEmpty()) {
      ContentResolver resolver = context.getContentResolver();
      for (ContentValues insert : inserts) {
        resolver.insert(DatabaseConstants.Subscriptions.contentUri(), insert);
      }
      for (ContentValues update : updates) {
        resolver.update(DatabaseConstants.Subscriptions.contentUri(), update, null, null);
      }
      for (String deleteSubId : existingMap.keySet()) {
        LOGD.d("Deleting edition sub: %s", deleteSubId);
        resolver.delete(DatabaseConstants.Subscriptions.getAppFamilyUri(deleteSubId), null, null);
      }
    }
    // By this point existingMap holds only the ids that were deleted.
    LOGD.d("Edition inserts: %d, updates: %d, deletes: %d", inserts.size(),
        updates.size(), existingMap.size());
  }

  @Override
  protected void processInsert(String id, InputStream inputStream) throws SyncException {
    DotsShared.Library library;
    try {
      library = DotsShared.Library.parseFrom(inputStream);
    } catch (IOException e) {
      // A parse failure is reported as an OfflineSyncException.
      throw new OfflineSyncException("Failed to parse Library.");
    }

    // Only process the library if it has subscription data or its updateTime differs from the
    // stored one.
    if (library.hasSubscriptionData() || ContentUtil.queryLong(context, null,
        DotsContentUris.contentState(),
        Columns.LIBRARY_UPDATE_TIME_COLUMN.name) != library.getUpdateTime()) {
      // This transaction covers the subscription writes and the content-state write up to
      // commitTransaction. If the node is cancelled first, onCancel cancels it.
      DotsContentProvider.startTransaction(context);
      if (library.hasSubscriptionData()) {
        DotsShared.Library.SubscriptionData subscriptionData = library.getSubscriptionData();
        processEditionSubscriptions(subscriptionData.getOrderedEditionSubscriptionsList());
        processBreakingStorySubscriptions(subscriptionData.getBreakingStorySubscriptionsList());
      }

      ContentValues contentStateValues = new ContentValues();
      // This stored time is what the check above compares against next sync. An unchanged library
      // without subscription data is then skipped.
      contentStateValues.put(Columns.LIBRARY_UPDATE_TIME_COLUMN.name, library.getUpdateTime());
      context.getContentResolver().insert(
          DotsContentUris.markAsUpsert(DatabaseConstants.ContentState.contentUri()),
          contentStateValues);

      if (library.hasSubscriptionData()) {
        for (DotsShared.Library.Subscription subscription : library.getSubscriptionData()
            .getOrderedEditionSubscriptionsList()) {
          // The cache is filled from the whole ordered edition list, including ids skipped above
          // as bogus.
          DotsDepend.subscriptionCache().put(subscription.getSubscriptionId(), subscription);
        }
      }

      DotsContentProvider.commitTransaction(context);
    }
  }

  @Override
  protected void onCancel() {
    // Cancels the provider transaction that processInsert may have started.
    DotsContentProvider.cancelTransaction(context);
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }
}
