package com.google.apps.dots.android.dotslib.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.ClientTimeUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Syncs post read states to the server. Content URI is for the posts table.
 */
public class PostReadStateSyncableContent extends BaseSyncableContent {

  private static final Logd LOGD = Logd.get(PostReadStateSyncableContent.class);

  public PostReadStateSyncableContent(Context context) {
    // Rows are keyed by post id, and the read flag is the only synced value; it is tracked through
    // the dirty and saved-time columns.
    super(context,
        DatabaseConstants.Posts.contentUri(),
        Columns.POST_ID_COLUMN.name,
        Columns.READ_DIRTY_COLUMN.name,
        Columns.IS_READ_SAVED_TIME_COLUMN.name,
        new String[] { Columns.IS_READ_COLUMN.name });
  }

  @Override
  protected void requestSyncToServer() {
  }

  @Override
  protected Uri getUpdateUri(String postId) {
    return DatabaseConstants.Posts.getUriForPost(postId);
  }

  /**
   * Saves the given read state to the given post id.
   */
  public void saveReadStateToPost(String postId, boolean isRead, boolean isParentActive) {
    ContentValues values = new ContentValues();
    values.put(Columns.IS_READ_COLUMN.name, isRead);
    saveValue(postId, values, isParentActive);
  }

  /**
   * Returns the posts' ids and states that need to be synced to the server.
   */
  public List<DotsShared.PostReadState> getPostsReadStateToSync() {
    List<SyncableEntry> syncableEntries = getEntriesToSync();
    List<DotsShared.PostReadState> postReadStates =
        Lists.newArrayListWithCapacity(syncableEntries.size());
    // One timestamp for the whole batch, so every entry's update time is measured against the same
    // instant.
    long now = System.currentTimeMillis();
    for (SyncableEntry entry : syncableEntries) {
      // Unboxing throws if an entry has no read flag; convertFromCursorToContentValues always puts
      // one.
      boolean read = entry.value.getAsBoolean(Columns.IS_READ_COLUMN.name);
      postReadStates.add(DotsShared.PostReadState.newBuilder()
          .setPostId(entry.id)
          .setState(read ? DotsShared.PostReadState.State.READ
              : DotsShared.PostReadState.State.UNREAD)
          .setUpdateTime(ClientTimeUtil.createElapsedTime(entry.timeSaved, now))
          .build());
    }
    return postReadStates;
  }

  /**
   * Marks all posts for the given app as read.
   * @param background if set, the database operation will be done on a background thread.
   */
  public void markAllPostsAsRead(final Context context, final String appId, boolean background) {
    convertPostStates(context, appId, background, true);
  }

  /**
   * Marks all posts for the given app as unread.
   * @param background if set, the database operation will be done on a background thread.
   */
  public void markAllPostsAsUnread(final Context context, final String appId, boolean background) {
    convertPostStates(context, appId, background, false);
  }

  /**
   * Converts the isRead states of each post to the given boolean state.
   * @param background if set, the database operation will be done on a background thread.
   */
  private void convertPostStates(final Context context, final String appId, boolean background,
      final boolean isPostRead) {
    // A null or empty app id throws IllegalArgumentException before any update runs or is queued.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(appId));
    // The application context is kept because a queued runnable can outlive the caller's context.
    final Context appContext = context.getApplicationContext();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0, matching the getInt(...) == 1 check used when reading it back.
        values.put(Columns.IS_READ_COLUMN.name, isPostRead ? 1 : 0);

        // Also mark dirty so that we can sync our changes with the server.
        values.put(Columns.READ_DIRTY_COLUMN.name, 1);
        // Every row in the batch gets the same saved time.
        values.put(Columns.IS_READ_SAVED_TIME_COLUMN.name, System.currentTimeMillis());
        SelectionBuilder selectionBuilder = new SelectionBuilder().whereEquals(
            Columns.APP_ID_COLUMN, appId);
        // One update covers every post of the app, including posts already in the target state, so
        // those are marked dirty too.
        int rowsUpdated = appContext.getContentResolver().update(
            DatabaseConstants.Posts.contentUri(),
            values,
            selectionBuilder.getSelection(),
            selectionBuilder.getSelectionArgs());
        LOGD.i("Changed state for %d post", rowsUpdated);
      }
    };
    // In the background, the update is queued on the DATABASE_WRITE queue; otherwise it runs on
    // the calling thread.
    if (background) {
      QueueTask.make(DotsAsyncTask.Queue.DATABASE_WRITE, runnable).execute();
    } else {
      runnable.run();
    }
  }

  @Override
  protected ContentValues convertFromCursorToContentValues(Cursor cursor) {
    int isReadIndex = cursor.getColumnIndex(Columns.IS_READ_COLUMN.name);
    ContentValues values = new ContentValues();
    // Any stored value other than 1 reads as unread.
    values.put(Columns.IS_READ_COLUMN.name, cursor.getInt(isReadIndex) == 1);
    return values;
  }

}
