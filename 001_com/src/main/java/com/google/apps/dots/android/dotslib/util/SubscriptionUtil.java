/*
 * Reads and writes subscription, edition and breaking-story rows through the content resolver, and
 * converts between a set of preferred section ids and the section blacklist stored on each
 * edition. Most writers build a Runnable that either runs on the caller's thread or is handed to
 * the DATABASE_WRITE queue as a SubscriptionTask, chosen by an async flag. Several readers refuse
 * to run on the main thread. Preferred sections travel in a loop: savePreferredSectionIds stores
 * them as a blacklist string marked dirty with a client time,
 * populateDirtyPreferredSectionBlacklist copies dirty rows into a sync request, and
 * convertBlacklistToPreferredSections turns a stored blacklist back into preferred ids.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Utility functions for subscriptions.
 */
public class SubscriptionUtil {

  private static final Logd LOGD = Logd.get(SubscriptionUtil.class);

  /**
   * Wraps a Runnable so that the async variants below run their database work in the background on
   * the DATABASE_WRITE queue instead of on the caller's thread.
   */
  private static class SubscriptionTask extends QueueTask {
    private final Runnable runnable;

    public SubscriptionTask(Runnable runnable) {
      super(DotsAsyncTask.Queue.DATABASE_WRITE);
      this.runnable = runnable;
    }

    @Override
    protected void doInBackground() {
      runnable.run();
    }
  }

  /**
   * Pseudo-section id for the table of contents. It sits beside real section ids in both preferred
   * and blacklist sets, so the TOC can be hidden like any section.
   */
  public static final String TOC = "toc";

  /**
   * Returns the ids of the sections (and the TOC, if the design has one) that are not in the
   * given blacklist.
   */
  public static Set<String> convertBlacklistToPreferredSections(
      DotsShared.ApplicationDesign sectionDesign, List<DotsShared.Section> orderedSections,
      String blacklist) {
    // With no design there are no sections to offer, so the blacklist is ignored and nothing is
    // preferred.
    if (sectionDesign == null) {
      return Collections.emptySet();
    }
    // The stored blacklist is one imploded string; exploding it into a hash set makes each
    // membership test below constant time.
    Set<String> blacklistSet = Sets.newHashSet(DatabaseConstants.explodeArray(blacklist));
    final boolean hasToc = ApplicationDesignUtil.hasToc(sectionDesign);
    // Callers that already hold the ordered sections can pass them to skip recomputing them from
    // the design.
    if (orderedSections == null) {
      orderedSections = ApplicationDesignUtil.getOrderedSections(sectionDesign);
    }
    final int numSections = orderedSections.size();
    // The TOC takes one extra slot after the last real section. Example: 3 sections with a TOC
    // gives 4 iterations, and i == 3 yields TOC.
    final int numPreferredSections = hasToc ? numSections + 1 : numSections;
    Set<String> preferredSectionIds = Sets.newHashSetWithExpectedSize(numPreferredSections);
    for (int i = 0; i < numPreferredSections; i++) {
      final String sectionId = (hasToc && i == numPreferredSections - 1) ? TOC :
          orderedSections.get(i).getSectionId();
      // Only ids missing from the blacklist survive. Example: sections a, b, c plus TOC with
      // blacklist "b" gives {a, c, toc}.
      if (!blacklistSet.contains(sectionId)) {
        preferredSectionIds.add(sectionId);
      }
    }
    return preferredSectionIds;
  }

  /**
   * Returns a set of section ids that should be blacklisted given the {@code sectionDesign}
   * and list of {@code preferredSectionIds}. The TOC is always treated as a section, so it is
   * blacklisted unless it is included in {@code preferredSectionIds}.
   */
  public static Set<String> convertPreferredSectionsToBlacklist(
      DotsShared.ApplicationDesign sectionDesign, Collection<String> preferredSectionIds) {
    Set<String> blacklistIds;
    // Builds the blacklist by starting from every section id and subtracting the preferred ones,
    // so preferred ids unknown to the design have no effect.
    if (sectionDesign != null) {
      final List<DotsShared.Section> orderedSections =
          ApplicationDesignUtil.getOrderedSections(sectionDesign);
      blacklistIds = Sets.newHashSetWithExpectedSize(orderedSections.size());
      for (DotsShared.Section section : orderedSections) {
        blacklistIds.add(section.getSectionId());
      }
      // TOC is added even when the design has no TOC, so a stored blacklist contains "toc" unless
      // the caller listed it as preferred. Example: sections a, b with preferred {a} gives {b,
      // toc}.
      blacklistIds.add(TOC);
      blacklistIds.removeAll(preferredSectionIds);
    } else {
      // Without a design nothing can be enumerated, so the blacklist is empty and nothing is
      // hidden.
      blacklistIds = Sets.newHashSet();
    }
    return blacklistIds;
  }

  /**
   * Returns the app family id of the pick of the week.
   * <p>
   * Note: this must be called on a worker thread.
   */
  public static String getPickOfWeekAppFamily(Context context) {
    // The query blocks on the database, so a call from the main thread throws
    // IllegalStateException instead of running.
    Preconditions.checkState(!AndroidUtil.isMainThread(context));
    String appFamilyId = null;
    SelectionBuilder selectionBuilder = new SelectionBuilder()
        .whereEquals(Columns.PICK_OF_WEEK_COLUMN.name, "1");
    Cursor cursor = context.getContentResolver().query(
        DatabaseConstants.AppFamilies.contentUri(),
        new String[]{Columns.APP_FAMILY_ID_COLUMN.name},
        selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
    try {
      final int appFamilyIdIndex = cursor.getColumnIndex(Columns.APP_FAMILY_ID_COLUMN.name);
      // Every matching row overwrites the previous value, so the last row returned wins when
      // several families are flagged, and null is returned when none is.
      while (cursor.moveToNext()) {
        appFamilyId = cursor.getString(appFamilyIdIndex);
      }
    } finally {
      cursor.close();
    }
    return appFamilyId;
  }

  /**
   * Get a list of ids of all blacklisted sections for any edition.
   */
  public static List<String> getAllBlacklistedSectionIds(Context context) {
    // Same main-thread guard as above; this method reads every edition row.
    Preconditions.checkState(!AndroidUtil.isMainThread(context));
    ContentResolver contentResolver = context.getContentResolver();
    Cursor cursor = contentResolver.query(DatabaseConstants.Editions.contentUri(),
        new String[] {Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name}, null, null, null);
    // Blacklists from all editions are concatenated without removing duplicates, so an id
    // blacklisted in two editions appears twice.
    List<String> blacklistedSectionIds = Lists.newLinkedList();
    try {
      final int blacklistColumnIndex =
          cursor.getColumnIndex(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name);
      while (cursor.moveToNext()) {
        String blacklist = cursor.getString(blacklistColumnIndex);
        // Editions whose blacklist column is null contribute nothing rather than being exploded.
        if (blacklist != null) {
          blacklistedSectionIds.addAll(DatabaseConstants.explodeList(blacklist));
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return blacklistedSectionIds;
  }

  /**
   * Adds an application family subscription to the local db.
   *
   * @param async whether or not to add the subscription asynchronously.
   */
  public static void addSubscription(
      Context context, final String appFamilyId, boolean async) {
    // The runnable captures the application context rather than the passed one, so a queued write
    // does not keep the caller's context alive.
    final Context appContext = context.getApplicationContext();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        int latestPosition = 0;
        final String table = "subscriptions";
        // Finds the highest position among rows whose sync state is not 2, the value
        // removeSubscription writes, so soft-deleted rows do not push new subscriptions further
        // down.
        ContentQuery positionQuery = new ContentQuery("SELECT MAX(" + table + "." +
            Columns.POSITION_COLUMN + ") as maxpos FROM " + table +
            " WHERE (" + table + "." + Columns.SYNC_STATE_COLUMN +
            " != '" + 2L + "')", null, DotsContentUris.subscriptions());

        Cursor cursor = positionQuery.query(appContext.getContentResolver());
        /*
         * The new subscription is placed after the highest position among the
         * subscriptions that are not marked for deletion.
         */
        cursor.moveToFirst();
        // Example: live rows at positions 0, 1 and 4 make the new row's position 5; with no row
        // returned the position stays 0.
        if (cursor.getCount() > 0) {
          latestPosition = cursor.getInt(cursor.getColumnIndex("maxpos")) + 1;
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        // New rows start in sync state 1, the same value updateLanguage writes when it changes a
        // row.
        values.put(Columns.SYNC_STATE_COLUMN.name, 1L);
        values.put(Columns.POSITION_COLUMN.name, latestPosition);
        values.put(Columns.DATA_COLLECTION_CHOICE_COLUMN.name, 0);
        Uri uri = DotsContentUris.subscriptions();
        appContext.getContentResolver().insert(uri, values);
      }
    };

    if (async) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Adds an application family subscription and an application subscription summary to the
   * local db, in one transaction.
   *
   * @param async whether or not to add the app summary asynchronously.
   */
  public static void addSubscriptionAndAppSummary(
      Context context, final String appFamilyId, final String appId,
      final String appName, final String iconId, boolean async) {
    final Context appContext = context.getApplicationContext();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // The transaction is opened before the nested call, and addSubscription is called with
        // async false, so its insert runs on this thread inside the same transaction; passing true
        // would move that insert outside it.
        DotsContentProvider.startTransaction(appContext);
        addSubscription(appContext, appFamilyId, false);

        ContentValues summaryValues = new ContentValues();
        summaryValues.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        summaryValues.put(Columns.APP_ID_COLUMN.name, appId);
        summaryValues.put(Columns.APP_NAME_COLUMN.name, appName);
        summaryValues.put(Columns.APP_SUMMARY_TYPE_COLUMN.name,
            DotsShared.ApplicationSummary.Type.SUBSCRIPTION.getNumber());
        // With no icon id the column is left out of the insert instead of being written as null.
        if (iconId != null) {
          summaryValues.put(Columns.APP_ICON_ID_COLUMN.name, iconId);
        }
        // The archive mode is stored by ordinal, so reordering the ArchiveMode constants changes
        // what existing rows mean.
        summaryValues.put(Columns.ARCHIVE_MODE_COLUMN.name,
            DotsDepend.prefs().getInitialArchiveMode().ordinal());
        Uri uri = DatabaseConstants.Editions.getApplicationUri(appId);
        appContext.getContentResolver().insert(uri, summaryValues);
        // Committing here makes the subscription insert and the summary insert take effect
        // together.
        DotsContentProvider.commitTransaction(appContext);
      }
    };
    if (async) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Returns the number of editions in the local db.
   */
  public static int getEditionCount(Context context) {
    final String table = "editions";

    // Counts edition rows through a raw-SQL URI. COUNT on the app id column skips rows whose app
    // id is null.
    Uri uri = DatabaseConstants.Sql.createCustomSqlUri("SELECT COUNT("
        + Columns.APP_ID_COLUMN + ")" + " FROM " + table);
    int numberOfEditions = 0;
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    try {
      // The count query yields a single row whose only column holds the total; with no row the
      // result stays 0.
      while (cursor.moveToNext()) {
        numberOfEditions = cursor.getInt(0);
      }
    } finally {
      cursor.close();
    }
    return numberOfEditions;
  }

  /**
   * Gets all subscription sync states.
   */
  public static List<ContentValues> getAllSubscriptions(Context context) {
    // Copies every column of every subscription row into its own ContentValues, so callers get
    // detached values and the cursor can be closed before returning.
    Cursor subscriptionCursor = context.getContentResolver().query(
        DatabaseConstants.Subscriptions.contentUri(), null, null, null, null);
    List<ContentValues> allSubscriptions = Lists.newArrayListWithCapacity(
        subscriptionCursor.getCount());
    while (subscriptionCursor.moveToNext()) {
      allSubscriptions.add(ContentUtil.cursorToValues(subscriptionCursor));
    }
    subscriptionCursor.close();
    return allSubscriptions;
  }

  /**
   * Gets all the ids of app families subscribed to.
   */
  public static List<String> getAllSubscribedAppFamilies(Context context) {
    Cursor cursor = context.getContentResolver().query(
        DatabaseConstants.Subscriptions.contentUri(),
        new String[]{Columns.APP_FAMILY_ID_COLUMN.name}, null, null, null);
    List<String> result;
    try {
      // Capacity is sized from the cursor count, so the list is allocated once.
      result = Lists.newArrayListWithCapacity(cursor.getCount());
      int appFamilyIdIndex = cursor.getColumnIndex(Columns.APP_FAMILY_ID_COLUMN.name);
      while (cursor.moveToNext()) {
        result.add(cursor.getString(appFamilyIdIndex));
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  /**
   * Returns the BreakingStory ContentQuery for the given subscription states
   *
   * @param includeDeleted if false, the query is limited to subscriptions that are not in state
   * 'delete'
   * @param projection     passed to ContentQuery, null OK
   */
  public static ContentQuery getBreakingStoryContentQuery(boolean includeDeleted, String[] projection) {
    Uri uri = DatabaseConstants.BreakingStorySubscriptions.contentUri();
    // When deleted rows are excluded, only sync states 1 and 0 pass, which drops the rows that
    // removeBreakingStorySubscription puts in state 2.
    String where = includeDeleted ? null :
        Columns.SYNC_STATE_COLUMN + " IN (" + 1L + ", " + 0L + ")";
    return new ContentQuery(uri, projection, where, null, null);
  }

  /**
   * Gets all breaking story subscriptions in sync states.
   */
  public static List<ContentValues> getBreakingStorySubscriptions(Context context,
      boolean includeDeleted) {
    // Uses the shared query with a null projection, so every column is copied into each
    // ContentValues.
    Cursor subscriptionCursor = getBreakingStoryContentQuery(includeDeleted, null)
        .query(context.getContentResolver());
    List<ContentValues> allSubscriptions = Lists.newArrayListWithCapacity(
        subscriptionCursor.getCount());
    while (subscriptionCursor.moveToNext()) {
      allSubscriptions.add(ContentUtil.cursorToValues(subscriptionCursor));
    }
    subscriptionCursor.close();
    return allSubscriptions;
  }

  /**
   * Adding and removing both write through insert on an upsert-marked URI carrying the category
   * and the new sync state, so one code path serves both.
   */
  private static void updateBreakingStorySubscription(final Context context, final String category,
      final long state, boolean async) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        ContentValues values = new ContentValues();
        values.put(Columns.BREAKING_STORY_CATEGORY_COLUMN.name, category);
        values.put(Columns.SYNC_STATE_COLUMN.name, state);
        context.getContentResolver().insert(
            DotsContentUris.markAsUpsert(DotsContentUris.breakingStorySubscriptions()), values);
      }
    };
    if (async) {
      // Does the same as SubscriptionTask, as an anonymous QueueTask on the DATABASE_WRITE queue.
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          runnable.run();
        }
      }.execute();
    } else {
      runnable.run();
    }
  }

  public static void addBreakingStorySubscription(Context context, DotsCategory category,
      boolean async) {
    // The category is stored by its enum name, so renaming a DotsCategory constant changes the
    // stored key.
    updateBreakingStorySubscription(context, category.name(), 1L, async);
  }

  public static void removeBreakingStorySubscription(Context context, DotsCategory category,
      boolean async) {
    // Removal writes sync state 2 rather than deleting the row, so the row still appears when
    // getBreakingStorySubscriptions is called with includeDeleted true.
    updateBreakingStorySubscription(context, category.name(), 2L, async);
  }

  /**
   * Marks a subscription as deleted.
   *
   * @param async whether or not to deliver the delete asynchronously. DO NOT set this to
   *              false when called from the UI thread. Use the background {@link QueueTask} queue.
   */
  public static void removeSubscription(Context context, final String appFamilyId,
      boolean async) {
    final Context appContext = context.getApplicationContext();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // The row is addressed by appending the app family id to the subscriptions URI.
        Uri uri = Uri.withAppendedPath(DotsContentUris.subscriptions(), appFamilyId);
        ContentValues values = new ContentValues();
        // This is a soft delete: the row stays, and addSubscription's position query skips it.
        values.put(Columns.SYNC_STATE_COLUMN.name, 2L);

        int numRowsDeleted = appContext.getContentResolver().update(uri, values, null, null);
        // Zero updated rows means no row matched that family id; this is only logged, and the
        // caller is not told.
        if (numRowsDeleted == 0) {
          LOGD.w("Failed to remove subscription: %s", appFamilyId);
        }
      }
    };

    if (async) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Updates the translation code of the given appFamilyId.
   */
  public static void updateLanguage(final Context context, final String appFamilyId,
      final String translationCode, boolean async) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        ContentValues values = new ContentValues();
        values.put(Columns.TRANSLATION_CODE_COLUMN.name, translationCode);
        // The sync state is set to 1 together with the translation code, the same value a newly
        // added subscription gets.
        values.put(Columns.SYNC_STATE_COLUMN.name, 1L);

        Uri uri = Uri.withAppendedPath(DotsContentUris.subscriptions(), appFamilyId);
        context.getContentResolver().update(uri, values, null, null);
      }
    };
    if (async) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Updates a single subscription.
   */
  public static void updateSubscription(Context context, final String appFamilyId,
      final ContentValues update, boolean async) {
    final Context appContext = context.getApplicationContext();
    // The check runs on the caller's thread before anything is scheduled, so a missing sync state
    // throws at once even when async is true.
    Preconditions.checkState(update.containsKey(Columns.SYNC_STATE_COLUMN.name));
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        Uri uri = Uri.withAppendedPath(DotsContentUris.subscriptions(), appFamilyId);
        // The caller's ContentValues object is captured by reference and used as it is when the
        // runnable runs, so changes made to it before an async task runs are written too.
        appContext.getContentResolver().update(uri, update, null, null);
      }
    };
    if (async) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Blacklists a section for syncing. Shows a toast if the request fails.
   *
   * @param sectionId     id of the section to blacklist
   * @param syncAfterDone true if a full sync should be requested after a successful blacklist
   *                      request; {@code context} must then be a {@link DotsActivity}.
   */
  public static void addToBlacklist(final Context context, String sectionId,
      final boolean syncAfterDone) {

    // Builds a one-off executor with a fresh request header and sends a blacklist request for this
    // single section.
    SyncResponseHandlerExecutor executor = new SyncResponseHandlerExecutor(
        SyncNodes.makeRequestHeader());
    // The Handler binds to the calling thread's looper, so the toast and the sync request run
    // there; the caller must therefore be on a looper thread, usually the UI thread.
    final Handler handler = new Handler();

    executor.addBlacklistRequest(SyncNodes.makeBlacklistRequest(Lists.newArrayList(
        new String[] {sectionId})), new DotsCallback<SyncResponseData>() {
      @Override
      public void onSuccess(SyncResponseData result) {
        // Any result other than OK is treated as a failure and goes through onException with a
        // null throwable, so the user sees the same toast.
        if (result.getResult() == DotsSync.SyncResponseHeader.Result.OK) {
          if (syncAfterDone) {
            // The cast requires context to be a DotsActivity whenever syncAfterDone is true.
            handler.post(new Runnable() {
              @Override
              public void run() {
                ((DotsActivity) context).requestFullSync();
              }
            });
          }
          return;
        }
        onException(null);
      }

      @Override
      public void onException(Throwable ex) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(context, R.string.black_list_failure, Toast.LENGTH_SHORT).show();
          }
        });
      }
    });

    // Nothing is sent until execute is called; the callback above is registered first so it is in
    // place when the response arrives.
    executor.execute(null);
  }

  /**
   * Updates the subscriptions with the content values.
   *
   * @param async whether or not to deliver the update asynchronously. DO NOT set this to false when
   *              called from the UI thread. Use the background {@link QueueTask} queue.
   */
  public static void updateSubscriptions(Context context, final Collection<ContentValues> updates,
      boolean async) {
    final Context appContext = context.getApplicationContext();
    // Every update must carry a sync state.
    for (ContentValues values : updates) {
      Preconditions.checkState(values.containsKey(Columns.SYNC_STATE_COLUMN.name));
    }
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // The updates are sent as a bulk insert on the subscriptions URI; the returned count is
        // what the warning below checks.
        ContentValues[] updateValues = updates.toArray(new ContentValues[updates.size()]);
        int numRowsUpdated = appContext.getContentResolver().bulkInsert(
            DotsContentUris.subscriptions(), updateValues);
        // The warning fires only when there was something to send, so an empty collection finishes
        // silently.
        if (numRowsUpdated <= 0 && updateValues.length > 0) {
          LOGD.w("Update subscriptions failed or had nothing to update.");
        }
      }
    };
    if (async) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Sets archive mode for specific app summary.
   */
  public static void setArchiveMode(final Context context, final String appId,
      final DatabaseConstants.ArchiveMode archiveMode, boolean async) {
    // Convenience overload that always cancels a running sync before posts are deleted.
    setArchiveMode(context, appId, archiveMode, async, true);
  }

  /**
   * Sets archive mode for specific app summary. For ARCHIVED and DONT_DOWNLOAD, the app's sync
   * state is reset and its posts are deleted.
   *
   * @param cancelSync true if a sync should be cancelled before posts are deleted
   */
  public static void setArchiveMode(final Context context, final String appId,
      final DatabaseConstants.ArchiveMode archiveMode, boolean async, final boolean cancelSync) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Only ARCHIVED and DONT_DOWNLOAD delete posts; any other mode just stores the new mode in
        // the edition row.
        final boolean deletePosts = (archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED ||
            archiveMode == DatabaseConstants.ArchiveMode.DONT_DOWNLOAD);
        // Cancel any sync before doing this
        if (deletePosts && cancelSync) {
          DotsDepend.syncUtil().cancelSyncNow(false);
        }

        final ContentResolver contentResolver = context.getContentResolver();

        // Apply all updates in one transaction.
        DotsContentProvider.startTransaction(context);
        // Update app summary
        ContentValues values = new ContentValues();
        values.put(Columns.ARCHIVE_MODE_COLUMN.name, archiveMode.ordinal());

        if (deletePosts) {
          // Resets the app's sync bookkeeping: no new posts, progress 0 permille, last client
          // update time 0 and not yet synced once.
          DotsDepend.syncManager().updateAppSyncState(new SyncManager.AppSyncStateUpdate(appId)
              .setHasNewPosts(false).setProgressPermille(0, true).setLastClientUpdateTime(0L)
              .setIsAppSyncedOnce(false));
          // The snapshot state is cleared to null in the same update that stores the new archive
          // mode.
          values.putNull(Columns.SNAPSHOT_STATE_COLUMN.name);
        }

        // Both the archive mode and the cleared snapshot state are written to the edition row
        // addressed by the app id.
        contentResolver.update(DatabaseConstants.Editions.getApplicationUri(appId), values, null,
            null);
        if (deletePosts) {
          // Delete the app's posts
          SelectionBuilder selectionBuilder = new SelectionBuilder().whereEquals(
              Columns.APP_ID_COLUMN, appId);
          // Removes every post whose app id matches, inside the transaction opened above.
          contentResolver.delete(DatabaseConstants.Posts.contentUri(),
              selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
        }
        // The summary update and the post deletion take effect together here.
        DotsContentProvider.commitTransaction(context);
      }
    };
    if (async) {
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Converts dirty client-side preferred sections to dirty blacklist proto.
   */
  public static void populateDirtyPreferredSectionBlacklist(Context context,
      DotsSync.SyncRequestHeader.PreferredSectionRequest.Builder preferredSectionRequestBuilder) {
    // The query reads edition rows, so this must run off the main thread or it throws
    // IllegalStateException.
    Preconditions.checkState(!AndroidUtil.isMainThread(context));
    ContentResolver contentResolver = context.getContentResolver();
    SelectionBuilder select = new SelectionBuilder()
        .whereEquals(Columns.PREFERRED_SECTIONS_BLACKLIST_DIRTY, "1");
    Cursor cursor = contentResolver.query(DatabaseConstants.Editions.contentUri(),
        new String[] {Columns.APP_ID_COLUMN.name,
            Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name,
            Columns.PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME.name},
        select.getSelection(), select.getSelectionArgs(), null);

    try {
      final int appIdColumnIndex = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
      final int blacklistColumnIndex =
          cursor.getColumnIndex(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name);
      final int clientUpdateTimeColumnIndex =
          cursor.getColumnIndex(Columns.PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME.name);
      while (cursor.moveToNext()) {
        String appId = cursor.getString(appIdColumnIndex);
        // The stored time is System.currentTimeMillis from savePreferredSectionIds and is
        // converted with SyncNodes.convertToClientTime before it goes into the proto.
        long updateTime = cursor.getLong(clientUpdateTimeColumnIndex);
        List<String> blacklist =
            DatabaseConstants.explodeList(cursor.getString(blacklistColumnIndex));

        // Adds one SectionBlacklist per dirty edition. The dirty flag is not cleared here, so rows
        // stay dirty after they are read.
        preferredSectionRequestBuilder.addDirtySectionBlacklist(
            DotsShared.SectionBlacklist.newBuilder()
            .setAppId(appId)
            .setUpdateTime(SyncNodes.convertToClientTime(updateTime))
            .addAllBlacklistedSectionIds(blacklist));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

  }

  /**
   * Stores the given preferred sections as the edition's preferred sections blacklist, marks it
   * dirty with the client update time and requests a preferred sections sync.
   */
  public static void savePreferredSectionIds(final Context context, final String appId,
      Collection<String> sectionIds, boolean async) {
    // Copies the ids on the caller's thread, so later changes to sectionIds by the caller do not
    // affect a queued write.
    final ArrayList<String> preferredSectionIdsCopy = Lists.newArrayList(sectionIds);
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Looks up the design in the cache; if none is cached, convertPreferredSectionsToBlacklist
        // returns an empty set and an empty blacklist is stored.
        DotsShared.ApplicationDesign design = DotsDepend.appDesignCache().get(appId);
        Set<String> blacklist = convertPreferredSectionsToBlacklist(design, preferredSectionIdsCopy);
        String blacklistString = DatabaseConstants.implodeList(blacklist);
        long updateTime = System.currentTimeMillis();
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues update = new ContentValues();
        update.put(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name, blacklistString);
        // Marks the row dirty with the current time so populateDirtyPreferredSectionBlacklist
        // picks it up on the next sync request.
        update.put(Columns.PREFERRED_SECTIONS_BLACKLIST_DIRTY.name, 1);
        update.put(Columns.PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME.name, updateTime);
        int rowsUpdated = contentResolver.update(
            DatabaseConstants.Editions.getApplicationUri(appId), update, null, null);
        // Exactly one edition row must change; only then is a preferred-sections sync requested,
        // and otherwise the failure is only logged.
        boolean success = (rowsUpdated == 1);
        if (!success) {
          LOGD.w("Failed to update preferred sections for appId: %s", appId);
        } else {
          DotsDepend.syncUtil().requestPreferredSectionsSync();
        }
      }
    };
    if (async) {
      // In the async path the adapter gets the new sections at once, on the calling thread, before
      // the queued database write runs; the synchronous path does not touch the adapter.
      PreferredSectionAdapter.get(appId, context).setPreferredSections(Sets.newHashSet(
          sectionIds));
      new SubscriptionTask(runnable).execute();
    } else {
      runnable.run();
    }
  }
}
