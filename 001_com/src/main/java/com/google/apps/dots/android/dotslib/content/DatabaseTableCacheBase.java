package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * DatabaseTableCacheBase is a simple base class for singleton caches implemented over a single
 * table in the local database. An example might be a Contacts cache on top of the Contacts table.
 */
public abstract class DatabaseTableCacheBase extends CacheBase {
  private final Uri contentUri;
  private final Columns keyColumn;
  private final String[] projectColumns;
  private final String[] projectColumnsForMultipleRows;

  protected DatabaseTableCacheBase(Context context, int cacheSize, boolean autoFlush,
      Uri contentUri, Columns keyColumn, String[] projectColumns) {
    super(context, DotsAsyncTask.Queue.DATABASE_READ, cacheSize);
    this.contentUri = contentUri;
    this.keyColumn = keyColumn;
    this.projectColumns = projectColumns;

    // A null projection already returns every column, so it is reused as is. Otherwise the key
    // column name is appended for multi-row queries, so refreshKeys can read which key each row
    // belongs to.
    if (projectColumns != null && !Arrays.asList(projectColumns).contains(keyColumn.name)) {
      // Add keyColumn when merging multiple rows. This is required because the cache is
      // keyed by keyColumn.
      List<String> projectColumnsList = Lists.newArrayList(projectColumns);
      projectColumnsList.add(keyColumn.name);
      projectColumnsForMultipleRows = new String[projectColumnsList.size()];
      projectColumnsList.toArray(projectColumnsForMultipleRows);
    } else {
      projectColumnsForMultipleRows = projectColumns;
    }

    // Any change at or below contentUri clears the whole cache. new Handler() binds to the
    // constructing thread's Looper, so that thread must have one.
    if (autoFlush) {
      appContext.getContentResolver().registerContentObserver(contentUri, true,
          new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
              if (logEvents) {
                Log.i(logTag, "TableCache AUTOFLUSHED");
              }
              clear();
            }
          });
    }
  }

  /*
   * Subclasses implement convertRow to turn the cursor's current row into a cached value.
   */
  protected abstract Object convertRow(Cursor c);

  @Override
  protected Object load(String key) {
    String where = keyColumn + " = ?";
    String[] whereArgs = new String[] {
        key
    };
    Cursor c = null;
    Object value = null;
    try {
      c =
          appContext.getContentResolver().query(contentUri, projectColumns, where, whereArgs, null);
      // Only the first matching row is used. A null result is not cached, so the next lookup for
      // that key queries again.
      if (c.moveToNext()) {
        value = convertRow(c);
        if (value != null) {
          putValue(key, value);
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return value;
  }

  @Override
  protected void refreshKeys(List<String> keys) {
    // An empty key list returns before building an empty IN clause.
    if (keys.size() == 0) {
      return;
    }
    Cursor c = null;
    String whereBuilder = ContentUtil.buildInClause(keys, keyColumn);
    try {
      // Populate every key with current record
      c = appContext.getContentResolver().query(contentUri, projectColumnsForMultipleRows,
          whereBuilder.toString(), null, null);
      // Keys with no matching row are left untouched here.
      while (c.moveToNext()) {
        Object value = convertRow(c);
        putValue(c.getString(c.getColumnIndex(keyColumn.name)), value);
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }
}
