package com.google.apps.dots.android.dotslib.provider.database;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.StrictChecker;
import com.google.apps.dots.android.dotslib.util.StrictChecker.IOType;

/**
 * A wrapper around a SQLite database that performs runtime checking.
 */
public class DotsSqliteDatabase {
  private static final Logd LOGD = Logd.get(DotsSqliteDatabase.class);

  /**
   * Read once. Every API-level branch below compares against this.
   */
  private static final int SDK_VERSION = android.os.Build.VERSION.SDK_INT;

  /**
   * Prepared-statement cache size passed to setMaxSqlCacheSize.
   */
  private static final int MAX_SQL_CACHE_SIZE = 50;

  // Checkpoint the WAL when we hit 3000 pages.
  private static final int DEFAULT_CHECKPOINT_PAGECOUNT =  3000;

  private final SQLiteDatabase db;
  private final StrictChecker strictChecker;

  @SuppressLint("NewApi")
  public DotsSqliteDatabase(SQLiteDatabase db, Context context) {
    LOGD.i("Creating DotsSqliteDatabase at path: %s", db.getPath());
    this.db = db;
    this.strictChecker = DotsDepend.strictChecker();
    if (SDK_VERSION < 16) {
      onConfigureDb(db);
    }
  }

  @SuppressLint("NewApi")
  public static void onConfigureDb(SQLiteDatabase setupDb) {
    // Activate WAL
    if (SDK_VERSION >= 11) {
      if (SDK_VERSION < 16) {
        setupDb.enableWriteAheadLogging();
      }
      setupDb.setMaxSqlCacheSize(MAX_SQL_CACHE_SIZE);
      setCheckpointingPageCount(setupDb, DEFAULT_CHECKPOINT_PAGECOUNT);
    }
  }

  @TargetApi(11)
  private static void rawQueryNoCursor(SQLiteDatabase setupDb, String sql) {
    Cursor cursor = setupDb.rawQuery(sql, null);
    if (cursor != null) {
      if (LOGD.isEnabled()) {
        StringBuilder builder = new StringBuilder();
        builder.append("Raw query: " + sql + "\n");

        while (cursor.moveToNext()) {
          for (int i = 0; i < cursor.getColumnCount(); ++i) {
            // Separates columns within a row.
            if (i > 0) {
              builder.append(", ");
            }
            builder.append(cursor.getColumnName(i));
            builder.append(": ");
            switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_NULL:
              builder.append("[null]");
              break;
            case Cursor.FIELD_TYPE_BLOB:
              builder.append("[blob]");
              break;
            case Cursor.FIELD_TYPE_FLOAT:
              builder.append(cursor.getFloat(i));
              break;
            case Cursor.FIELD_TYPE_INTEGER:
              builder.append(cursor.getInt(i));
              break;
            case Cursor.FIELD_TYPE_STRING:
              builder.append(cursor.getString(i));
              break;
            }
          }
        }
        LOGD.i(builder.toString());
      } else {
        cursor.moveToFirst();
      }

      cursor.close();
    }
  }

  /**
   * Runs a sql statement against the db and logs any rows it returns.
   */
  @TargetApi(11)
  private void rawQueryNoCursor(String sql) {
    rawQueryNoCursor(db, sql);
  }

  /**
   * Set the number of pages that should be allowed to accumulate in the WAL before a checkpoint is performed.
   */
  @TargetApi(11)
  private static void setCheckpointingPageCount(SQLiteDatabase setupDb, int pageCount) {
    rawQueryNoCursor(setupDb, String.format("PRAGMA wal_autocheckpoint=%d;", pageCount));
  }

  /**
   * Begin a transaction.
   *
   * @see android.database.sqlite.SQLiteDatabase#beginTransaction()
   */
  public void beginTransaction() {
    // Transaction control is reported to the strict checker as a write. The check brackets only
    // the platform call.
    strictChecker.start(IOType.DB_WRITE);
    db.beginTransaction();
    strictChecker.finish();
  }

  /**
   * Start a "non-exclusive" transaction, or an ordinary transaction before API 11.
   *
   * @see android.database.sqlite.SQLiteDatabase#beginTransactionNonExclusive()
   */
  @SuppressLint("NewApi")
  public void beginTransactionNonExclusive() {
    strictChecker.start(IOType.DB_WRITE);
    // Before API 11 there is no non-exclusive variant, so an ordinary exclusive transaction is
    // started instead.
    if (SDK_VERSION >= 11) {
      db.beginTransactionNonExclusive();
    } else {
      db.beginTransaction();
    }
    strictChecker.finish();
  }

  public void checkpoint() {
    // Has no effect below API 11. FULL waits for writers and readers on older snapshots, so it can
    // block.
    if (SDK_VERSION >= 11) {
      rawQueryNoCursor("PRAGMA wal_checkpoint(FULL);");
    }
  }

  /**
   * Close the database.
   *
   * @see android.database.sqlite.SQLiteDatabase#close()
   */
  public void close() {
    // No strictChecker here.
    if (db != null) {
      db.close();
    }
  }

  /**
   * Delete rows from the table.
   *
   * @see android.database.sqlite.SQLiteDatabase#delete(java.lang.String, java.lang.String, java.lang.String[])
   */
  public int delete(String table, String whereClause, String[] whereArgs) {
    strictChecker.start(IOType.DB_WRITE);
    try {
      return db.delete(table, whereClause, whereArgs);
    } finally {
      strictChecker.finish();
    }
  }

  /**
   * Finish a transaction.
   *
   * @see android.database.sqlite.SQLiteDatabase#endTransaction()
   */
  public void endTransaction() {
    strictChecker.start(IOType.DB_WRITE);
    db.endTransaction();
    strictChecker.finish();
  }

  /**
   * Run a DELETE, INSERT, UPDATE, or other SQL statement that doesn't have a cursor.
   *
   * @see android.database.sqlite.SQLiteDatabase#execSQL(java.lang.String, java.lang.Object[])
   */
  public void execSQL(String sql, String[] bindArgs) {
    strictChecker.start(IOType.DB_WRITE);
    try {
      db.execSQL(sql, bindArgs);
    } finally {
      strictChecker.finish();
    }
  }

  /**
   * Return this database's path on disk.
   */
  public String getPath() {
    // No strict checking.
    return db.getPath();
  }

  /**
   * Insert into the db.
   *
   * @see android.database.sqlite.SQLiteDatabase#insertWithOnConflict(String, String, ContentValues, int)
   */
  public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
    strictChecker.start(IOType.DB_WRITE);
    try {
      return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    } finally {
      strictChecker.finish();
    }
  }

  /**
   * Perform a query.
   *
   * @see android.database.sqlite.SQLiteDatabase#query(String, String[], String, String[], String, String, String)
   */
  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
    strictChecker.start(IOType.DB_READ);
    try {
      // The returned cursor fills its rows later, so I/O during iteration falls outside this
      // strict check.
      return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    } finally {
      strictChecker.finish();
    }

  }

  /**
   * Run a raw query.
   *
   * @see android.database.sqlite.SQLiteDatabase#rawQuery(String, String[])
   */
  public Cursor rawQuery(String sql, String[] selectionArgs) {
    strictChecker.start(IOType.DB_READ);
    try {
      // As with query(), only cursor creation is checked. Reading rows happens after finish().
      return db.rawQuery(sql, selectionArgs);
    } finally {
      strictChecker.finish();
    }
  }

  /**
   * Mark the current transaction successful.
   *
   * @see android.database.sqlite.SQLiteDatabase#setTransactionSuccessful()
   */
  public void setTransactionSuccessful() {
    strictChecker.start(IOType.DB_WRITE);
    db.setTransactionSuccessful();
    strictChecker.finish();
  }

  /**
   * Update the database.
   *
   * @see android.database.sqlite.SQLiteDatabase#update(String, ContentValues, String, String[])
   */
  public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    strictChecker.start(IOType.DB_WRITE);
    try {
      return db.update(table, values, whereClause, whereArgs);
    } finally {
      strictChecker.finish();
    }
  }
}
