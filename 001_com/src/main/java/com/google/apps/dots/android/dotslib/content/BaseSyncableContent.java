/*
 * Keeps per-id values in a content provider and marks each row dirty when it should later be
 * pushed to the server. saveValue queues writeValueToDb on the database-write queue.
 * writeValueToDb builds one ContentValues from the id, the saved time, the dirty flag and the
 * caller's columns, then updates the row at the subclass's URI. getEntriesToSync is the read side:
 * it must run off the main thread, queries the rows that getEntriesToSyncSelection matches, and
 * pairs each row's id and saved time with the subclass's conversion of that row. Subclasses supply
 * the cursor conversion, the update URI and the way a server sync is started.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Base class to allow queued, batched asynchronous saves to the server. Useful for keeping
 * track of user preferences, etc.
 *
 */
public abstract class BaseSyncableContent {
  private static final Logd LOGD = Logd.get(BaseSyncableContent.class);

  /**
   * One row waiting to be synced: its id and saved time read from the row, plus the columns the
   * subclass extracted from the cursor.
   */
  public static class SyncableEntry {
    public final String id;
    public final long timeSaved;
    public final ContentValues value;

    public SyncableEntry(String id, long timeSaved, ContentValues value) {
      this.id = id;
      this.timeSaved = timeSaved;
      this.value = value;
    }
  }

  /**
   * Sentinel for timeSaved. writeValueToDb replaces it with System.currentTimeMillis() at the
   * moment of the write.
   */
  protected static final long USE_CURRENT_TIME = -1;

  protected final Context appContext;
  protected final Uri contentUri;
  protected final String idColumnName;
  protected final String savedTimeColumnName;
  protected final String dirtyColumnName;

  // Extra columns to retrieve, followed by the id and saved time columns
  protected final String[] projection;

  public BaseSyncableContent(Context appContext, Uri contentUri, String idColumnName,
      String dirtyColumnName, String savedTimeColumnName, String... extraColumnsToRetrieve) {
    // Holds the application context, which lives for the whole process, rather than the context
    // the caller passed in.
    this.appContext = appContext.getApplicationContext();
    this.contentUri = contentUri;
    this.idColumnName = idColumnName;
    this.dirtyColumnName = dirtyColumnName;
    this.savedTimeColumnName = savedTimeColumnName;
    // The id and saved-time columns always occupy the last two slots so getEntriesToSync can look
    // them up. For example, extras ("a", "b") give the projection [a, b, id, savedTime].
    this.projection = new String[extraColumnsToRetrieve.length + 2];
    for (int i = 0; i < extraColumnsToRetrieve.length; ++i) {
      projection[i] = extraColumnsToRetrieve[i];
    }
    // Add columns that are functionally required.
    projection[extraColumnsToRetrieve.length] = idColumnName;
    projection[extraColumnsToRetrieve.length + 1] = savedTimeColumnName;
  }

  protected abstract ContentValues convertFromCursorToContentValues(Cursor cursor);

  /**
   * Returns every dirty row as a SyncableEntry. Returns an empty list when nothing matches. It
   * blocks on the provider query, which is why the main thread is rejected.
   */
  protected List<SyncableEntry> getEntriesToSync() {
    // Must not be called on the main thread.
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));

    List<SyncableEntry> result = Lists.newArrayList();
    ContentResolver cr = appContext.getContentResolver();
    SelectionBuilder builder = getEntriesToSyncSelection();
    Cursor cursor = cr.query(
        contentUri, projection, builder.getSelection(), builder.getSelectionArgs(), null);
    try {
      int idIndex = cursor.getColumnIndex(idColumnName);
      int savedTimeIndex = cursor.getColumnIndex(savedTimeColumnName);
      while (cursor.moveToNext()) {
        // The id and saved time come from the fixed projection columns; every other value comes
        // from the subclass's conversion of the same cursor position.
        result.add(new SyncableEntry(cursor.getString(idIndex), cursor.getLong(savedTimeIndex),
            convertFromCursorToContentValues(cursor)));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Matches the 1 that writeValueToDb stores when syncAfterUpdate is true. Rows saved with false
   * hold 0 and are skipped.
   */
  protected SelectionBuilder getEntriesToSyncSelection() {
    // Only retrieve values that aren't synced yet.
    return new SelectionBuilder().whereEquals(dirtyColumnName, "1");
  }

  protected abstract Uri getUpdateUri(String id);

  protected abstract void requestSyncToServer();

  /**
   * Returns at once; the write runs later on the DATABASE_WRITE queue. syncAfterUpdate only sets
   * the dirty flag here; it does not call requestSyncToServer.
   */
  protected void saveValue(final String id, final long timeSaved, final ContentValues value,
      final boolean syncAfterUpdate) {
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        writeValueToDb(id, timeSaved, value, syncAfterUpdate);
      }
    }.execute();
  }

  protected void saveValue(String id, ContentValues value, boolean syncAfterUpdate) {
    saveValue(id, USE_CURRENT_TIME, value, syncAfterUpdate);
  }

  /**
   * Runs on the calling thread. Callers reach it through the queued saveValue or through a
   * subclass's commit path.
   */
  protected void writeValueToDb(
      String id, long timeSaved, ContentValues value, boolean syncAfterUpdate) {
    if (timeSaved == USE_CURRENT_TIME) {
      timeSaved = System.currentTimeMillis();
    }
    ContentResolver cr = appContext.getContentResolver();
    ContentValues tempSaveValues = new ContentValues();
    tempSaveValues.put(idColumnName, id);
    tempSaveValues.put(savedTimeColumnName, timeSaved);
    tempSaveValues.put(dirtyColumnName, syncAfterUpdate ? 1 : 0);
    // The caller's columns are added after the bookkeeping columns, so a key in value with the
    // same name as the id, time or dirty column replaces it.
    tempSaveValues.putAll(value);
    // The selection is null, so the URI from getUpdateUri alone decides which rows the provider
    // updates.
    cr.update(getUpdateUri(id), tempSaveValues, null, null);
  }
}
