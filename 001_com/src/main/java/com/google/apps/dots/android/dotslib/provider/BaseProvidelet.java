/*
 * Maps content-provider insert, update, delete, query and bulk-insert calls onto one SQLite table
 * whose primary key column is fixed at construction. Each public entry point builds a
 * SelectionBuilder or fetches the database, then delegates to a matching InTransaction method that
 * runs the SQL, optionally logs the outcome, and adds the request uri to the caller's changedUris
 * set when rows changed. Subclasses override those InTransaction methods to add uri-specific
 * conditions or values and then call super. Upserts try an update keyed by the primary key and
 * fall back to an insert; bulkInsert sends every value set down that path, wrapped in one
 * transaction only for sync operations.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Set;

/**
 * Base class for {@link Providelet Providelets} corresponding to a single Database table.
 */
public class BaseProvidelet extends AbstractDatabaseProvidelet {
  /**
   * Taken from the runtime class, so subclasses log under their own simple name.
   */
  private final String tag = getClass().getSimpleName();
  private final String table;
  private final Columns primaryKeyColumn;
  /**
   * Off until enableLogging() is called; logDelete, logInsert and logUpdate check it before
   * writing anything.
   */
  private boolean enableLogging;

  public BaseProvidelet(Context context, Provider<DotsDatabase> dbProvider, String table,
      Columns primaryKeyColumn) {
    super(context, dbProvider);
    // A null or empty table name fails with IllegalArgumentException, and a null key column with
    // NullPointerException, before any field is set.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(table));
    Preconditions.checkNotNull(primaryKeyColumn);
    this.table = table;
    this.primaryKeyColumn = primaryKeyColumn;
  }

  private Columns getPrimaryKeyColumn() {
    return primaryKeyColumn;
  }

  @Override
  public int bulkInsert(int code, Uri uri, ContentValues[] values,
      Set<Uri> changedUris, boolean isSyncOperation) {
    DotsSqliteDatabase db = getDatabase();
    // For sync operations all upserts share one non-exclusive transaction; otherwise each write
    // commits on its own as it happens.
    if (isSyncOperation) {
      db.beginTransactionNonExclusive();
    }
    int insertCount = 0;
    try {
      for (ContentValues contentValues : values) {
        // Every value set goes through the upsert path, so a row whose key already exists is
        // updated rather than duplicated; a null uri means nothing was written for that set.
        Uri insertedUri = upsertInTransaction(code, db, uri, contentValues, changedUris);
        if (insertedUri != null) {
          insertCount++;
        }
      }
      // The transaction is marked successful only when at least one row was written; with zero
      // writes, or when an exception escapes the loop, endTransaction in the finally block rolls
      // the whole batch back.
      if (isSyncOperation && insertCount > 0) {
        db.setTransactionSuccessful();
      }
    } finally {
      if (isSyncOperation) {
        db.endTransaction();
      }
    }
    // Counts value sets that produced a uri, e.g. five values where two inserts return -1 give 3.
    return insertCount;
  }

  @Override
  public int delete(int code, Uri uri, String selection, String[] selectionArgs, Set<Uri> changedUris) {
    SelectionBuilder selectionBuilder = new SelectionBuilder(selection, selectionArgs);
    return deleteInTransaction(code, getDatabase(), uri, selectionBuilder, changedUris);
  }

  /**
   * @return the number of rows deleted.
   */
  public int deleteInTransaction(int code, DotsSqliteDatabase db, Uri uri,
      SelectionBuilder selectionBuilder, Set<Uri> changedUris) {
    // Uses getTable() so a subclass override can redirect deletes to another table.
    int deleteCount = db.delete(getTable(), selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs());
    logDelete(uri, deleteCount);
    // changedUris may be null; the uri is recorded only when at least one row was removed.
    if (deleteCount > 0 && changedUris != null) {
      changedUris.add(uri);
    }
    return deleteCount;
  }

  /**
   * Returns this so the call can be chained onto the constructor.
   */
  public BaseProvidelet enableLogging() {
    enableLogging = true;
    return this;
  }

  /** Can be overridden to provide a different table to query on the same Providelet. */
  protected String getTable() {
    return table;
  }

  @Override
  public Uri insert(int code, Uri uri, ContentValues values, Set<Uri> changedUris) {
    // The uri is passed through UriUtil.stripParams before the upsert, so the returned uri and the
    // one added to changedUris are the stripped form.
    if (DotsContentUris.isUpsert(uri)) {
      // Upsert.
      uri = UriUtil.stripParams(uri);
      return upsertInTransaction(code, getDatabase(), uri, values, changedUris);
    } else {
      // Insert.
      return insertInTransaction(code, getDatabase(), uri, values, changedUris);
    }
  }

  public Uri insertInTransaction(int code, DotsSqliteDatabase db, Uri uri,
      ContentValues values, Set<Uri> changedUris) {
    Uri resultUri = null;
    Columns primaryKeyColumn = getPrimaryKeyColumn();
    String primaryKey = values.getAsString(primaryKeyColumn.name);
    // A missing key value is tolerated only when the key column is KEY_ID, leaving SQLite to
    // assign the row id; for any other key column it logs and throws IllegalStateException.
    if (primaryKey == null) {
      if (primaryKeyColumn != Columns.KEY_ID) {
        Log.e(tag, "Missing primary key for uri: " + uri);
        Preconditions.checkState(false);
      }
    }

    // Insert to local database.
    long insertRow = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    // The insert above uses CONFLICT_REPLACE, so a row clashing on a unique constraint is replaced
    // rather than rejected; it writes to the table field directly, not getTable(), and returns -1
    // on failure, which logInsert reports.
    logInsert(uri, insertRow);
    if (insertRow >= 0) {
      // Appends the key or, without one, the row id: inserting into .../items with key "abc" gives
      // .../items/abc, while a KEY_ID table with no key and row 42 gives .../items/42.
      resultUri = Uri.withAppendedPath(uri,
          primaryKey != null ? primaryKey : String.valueOf(insertRow));
      if (changedUris != null) {
        // The request uri, not the per-row result uri, is recorded as changed.
        changedUris.add(uri);
      }
    }
    return resultUri;
  }

  protected void logDelete(Uri uri, int count) {
    if (enableLogging) {
      if (count == 0) {
        Log.i(tag, String.format("Failed to DELETE rows at uri: %s", uri.toString()));
      } else {
        Log.i(tag, String.format("DELETED %d rows, uri: %s", count, uri.toString()));
      }
    }
  }

  protected void logInsert(Uri uri, long rowId) {
    if (enableLogging) {
      // -1 is the value SQLite's insert returns when no row was written.
      if (rowId == -1) {
        Log.i(tag, String.format("Failed to INSERT row with uri: %s", uri.toString()));
      } else {
        Log.i(tag, String.format("INSERTED row %d, uri: %s", rowId, uri.toString()));
      }
    }
  }

  protected void logUpdate(Uri uri, int count) {
    if (enableLogging) {
      if (count == 0) {
        Log.i(tag, String.format("Failed to UPDATE row at uri: %s", uri.toString()));
      } else {
        Log.i(tag, String.format("UPDATED %d rows, uri: %s", count, uri.toString()));
      }
    }
  }

  @Override
  public Cursor query(int code, Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    SelectionBuilder selectionBuilder = new SelectionBuilder(selection, selectionArgs);
    return queryInTransaction(code, getDatabase(), uri, projection, selectionBuilder, sortOrder);
  }

  public Cursor queryInTransaction(int code, DotsSqliteDatabase db, Uri uri, String[] projection,
      SelectionBuilder selectionBuilder, String sortOrder) {
    Cursor cursor = db.query(getTable(), projection, selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs(), null, null, sortOrder);
    // Registering the uri lets the cursor be told to reload when that uri is notified; a null uri
    // skips registration.
    if (uri != null) {
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }
    return cursor;
  }

  @Override
  public int update(int code, Uri uri, ContentValues values, String selection, String[] selectionArgs,
      Set<Uri> changedUris) {
    SelectionBuilder selectionBuilder = new SelectionBuilder(selection, selectionArgs);
    return updateInTransaction(code, getDatabase(), uri, values, selectionBuilder, changedUris);
  }

  public int updateInTransaction(int code, DotsSqliteDatabase db, Uri uri, ContentValues values,
      SelectionBuilder selectionBuilder, Set<Uri> changedUris) {
    String localTablePk = getTable();
    Columns primaryKeyColumn = getPrimaryKeyColumn();
    String primaryKey = values.getAsString(primaryKeyColumn.name);
    // When the values carry the primary key, whereEquals adds a condition on that column to
    // whatever selection the caller gave, so the update is narrowed to the row with that key.
    if (primaryKey != null) {
      selectionBuilder.whereEquals(primaryKeyColumn, primaryKey);
    }
    int count = db.update(localTablePk, values, selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs());
    logUpdate(uri, count);
    // As with deletes, the uri is recorded only when rows actually changed and a set was supplied.
    if (count > 0 && changedUris != null) {
      changedUris.add(uri);
    }
    return count;
  }

  /**
   * Updates the existing row with the given primary key if there is one, otherwise inserts the
   * values. Returns the resulting uri path, or null if nothing was written.
   */
  protected Uri upsertInTransaction(
      int code, DotsSqliteDatabase db, Uri uri, ContentValues values, Set<Uri> changedUris) {
    String primaryKey = values.getAsString(getPrimaryKeyColumn().name);
    boolean upsertSucceeded = false;
    Uri resultUri = null;
    if (primaryKey != null) {
      // A fresh SelectionBuilder is passed, so the only condition is the primary-key one that
      // updateInTransaction adds from the values.
      int updateCount =
          updateInTransaction(code, db, uri, values, new SelectionBuilder(), changedUris);
      if (updateCount > 0) {
        upsertSucceeded = true;
        resultUri = Uri.withAppendedPath(uri, primaryKey);
      }
    }
    // Falls back to insert when the values have no key or the update matched nothing, e.g. key
    // "abc" absent from the table gives an update count of 0 and then an insert.
    if (!upsertSucceeded) {
      resultUri = insertInTransaction(code, db, uri, values, changedUris);
    }
    return resultUri;
  }
}
