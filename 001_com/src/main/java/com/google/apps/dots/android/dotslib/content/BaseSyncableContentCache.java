/*
 * Puts an in-memory layer in front of BaseSyncableContent. Saves land in memory at once and reach
 * the database only when commitDirtyValues runs. The cache map holds the rows loaded by
 * populateCache plus values saved since then. dirtyValues holds pending writes by id, so a second
 * save of the same id before a commit replaces the first. Both maps are guarded by cacheLock. The
 * constructor starts an asynchronous populateCache, so getValue returns null for ids that are not
 * yet loaded until the read queue has run it.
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
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Base class for cached content with queued, batched asynchronous saves to the server. Useful for
 * keeping track of user preferences, etc.
 *
 */
public abstract class BaseSyncableContentCache extends BaseSyncableContent {

  /**
   * A pending database write: the values, when they were saved, and whether the row should be
   * marked dirty for the server.
   */
  private static class CacheEntity {
    public ContentValues value;
    public long timeSaved;
    public boolean syncToServer;

    public CacheEntity(ContentValues value, long timeSaved,
        boolean syncToServer) {
      this.value = value;
      // Any non-positive time, including USE_CURRENT_TIME (-1), is replaced here. The stored time
      // is therefore the time of saveValue, not the time of the later commit.
      this.timeSaved = (timeSaved > 0) ? timeSaved : System.currentTimeMillis();
      this.syncToServer = syncToServer;
    }
  }
  // Values read from the database, plus locally saved values.
  private final Map<String, ContentValues> cache;
  private final Object cacheLock = new Object();
  // New values that have not yet been written to the database.
  private final Map<String, CacheEntity> dirtyValues;

  public BaseSyncableContentCache(Context appContext, Uri contentUri, String idColumnName,
      String dirtyColumnName, String savedTimeColumnName, String... extraColumnsToRetrieve) {
    super(appContext, contentUri, idColumnName, dirtyColumnName, savedTimeColumnName,
        extraColumnsToRetrieve);
    cache = Maps.newHashMap();
    dirtyValues = Maps.newHashMap();
    // The rows are read on the DATABASE_READ queue, so construction does not block on the
    // provider.
    populateCache(true);
  }

  /**
   * Takes a snapshot and clears dirtyValues under the lock, so saves made while the writes run go
   * into the next commit instead of being lost or written twice. With allowAsync false, the writes
   * run on the caller's thread. With no pending values, nothing is written and no sync is
   * requested.
   */
  protected void commitDirtyValues(boolean allowAsync, final boolean syncAfterUpdate) {
    Map<String, CacheEntity> dirtyCacheCopy;
    synchronized (cacheLock) {
      dirtyCacheCopy = Maps.newHashMap(dirtyValues);
      dirtyValues.clear();
    }
    if (!dirtyCacheCopy.isEmpty()) {
      final Map<String, CacheEntity> finalDirtyCacheToCommit = dirtyCacheCopy;
      Runnable runnable = new Runnable() {

        @Override
        public void run() {
          for (Map.Entry<String, CacheEntity> entry : finalDirtyCacheToCommit.entrySet()) {
            writeValueToDb(entry.getKey(), entry.getValue().timeSaved, entry.getValue().value,
                entry.getValue().syncToServer);
          }
          // Requested only after every pending row is written, so the sync sees all of them as
          // dirty. Each entry's own syncToServer flag decides whether that row is marked dirty;
          // this argument only decides whether a sync is started.
          if (syncAfterUpdate) {
            requestSyncToServer();
          }
        }
      };
      if (allowAsync) {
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
  }

  protected abstract SelectionBuilder getPopulateCacheSelection();

  /**
   * Returns the ContentValues instance held in the map, or null when the id was neither loaded nor
   * saved.
   */
  protected ContentValues getValue(String id) {
    synchronized (cacheLock) {
      return cache.get(id);
    }
  }

  /**
   * Clearing first also drops any saves not yet committed, because dirtyValues is emptied together
   * with cache.
   */
  protected void populateCache(boolean allowAsync) {
    synchronized (cacheLock) {
      dirtyValues.clear();
      cache.clear();
    }
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        Map<String, ContentValues> tempMap = Maps.newHashMap();
        SelectionBuilder builder = getPopulateCacheSelection();
        ContentResolver cr = appContext.getContentResolver();
        Cursor cursor = cr.query(contentUri, projection, builder.getSelection(),
            builder.getSelectionArgs(), null);
        // With a null cursor, tempMap stays empty, and the cache keeps only values saved while
        // this runnable was pending.
        if (cursor != null) {
          try {
            int idIndex = cursor.getColumnIndex(idColumnName);
            while (cursor.moveToNext()) {
              tempMap.put(cursor.getString(idIndex), convertFromCursorToContentValues(cursor));
            }
          } finally {
            cursor.close();
          }
        }
        // Merges rather than replaces. A value saved into cache while the query ran is kept
        // in cache and takes precedence over the value read from the database.
        synchronized (cacheLock) {
          tempMap.putAll(cache);
          cache.putAll(tempMap);
        }
      }
    };
    if (allowAsync) {
      new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
        @Override
        protected void doInBackground() {
          runnable.run();
        }
      }.execute();
    } else {
      runnable.run();
    }
  }

  /**
   * Touches no database. The same ContentValues object goes into the readable cache and the
   * pending-write map, and the write happens at the next commitDirtyValues.
   */
  @Override
  protected void saveValue(String id, long timeSaved, ContentValues value,
      boolean syncAfterUpdate) {
    synchronized (cacheLock) {
      cache.put(id, value);
      dirtyValues.put(id, new CacheEntity(value, timeSaved, syncAfterUpdate));
    }
  }

  @Override
  protected void saveValue(String id, ContentValues value, boolean syncAfterUpdate) {
    saveValue(id, USE_CURRENT_TIME, value, syncAfterUpdate);
  }
}
