/*
 * Static helpers for building SQL IN and NOT IN clauses, copying a cursor row into ContentValues,
 * diffing two ContentValues, and reading one field from the first row of a content-resolver query.
 * The clause builders escape each item as an SQL string literal; cursorToValues picks a typed
 * cursor getter from each column's declared value class in Columns; the query helpers optionally
 * filter by app id and close the cursor before returning.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.google.apps.dots.android.dotslib.provider.database.Columns;

import java.util.Arrays;
import java.util.Map;

public class ContentUtil {
  /**
   * Lets cursorToValues compare a column's value class against byte[] by equality.
   */
  public static final Class<?> BYTE_ARRAY_CLASS = new byte[0].getClass();

  /**
   * Each item is quoted by appendEscapedSQLString, e.g. items a and b'c on column x give x IN
   * ('a', 'b''c'); no items give x IN ().
   */
  public static String buildInClause(Iterable<String> items, Columns column) {
    StringBuilder builder = new StringBuilder();
    builder.append(column.name).append(" IN (");
    String separator = "";
    for (String item : items) {
      builder.append(separator);
      DatabaseUtils.appendEscapedSQLString(builder, item);
      separator = ", ";
    }
    builder.append(')');
    return builder.toString();
  }

  /**
   * Same form as buildInClause with NOT IN, e.g. x NOT IN ('a').
   */
  public static String buildNotInClause(Iterable<String> items, Columns column) {
    StringBuilder builder = new StringBuilder();
    builder.append(column.name).append(" NOT IN (");
    String separator = "";
    for (String item : items) {
      builder.append(separator);
      DatabaseUtils.appendEscapedSQLString(builder, item);
      separator = ", ";
    }
    builder.append(')');
    return builder.toString();
  }

  /**
   * Reads only the row the cursor is currently on; the caller must position it first.
   */
  public static ContentValues cursorToValues(Cursor cursor) {
    String [] columnNames = cursor.getColumnNames();
    int columnCount = columnNames.length;
    ContentValues contentValues = new ContentValues(columnCount);
    for (int i = 0; i < columnCount; i++) {
      String columnName = columnNames[i];
      // Each cursor column name is looked up in COLUMN_NAME_TO_COLUMN to find its declared value
      // class.
      Columns column = Columns.COLUMN_NAME_TO_COLUMN.get(columnName);
      int columnIdx = cursor.getColumnIndex(columnName);
      Class<?> columnClass = column.getValueClass();
      // An undefined value class throws AssertionError; a NULL cell is skipped, so that key is
      // absent from the result rather than stored as null.
      if (columnClass == null) {
        throw new AssertionError("Undefined column " + column);
      } else if (cursor.isNull(columnIdx)) {
        continue;
      } else if (Double.class.equals(columnClass)) {
        contentValues.put(columnName, cursor.getDouble(columnIdx));
      } else if (Float.class.equals(columnClass)) {
        contentValues.put(columnName, cursor.getFloat(columnIdx));
      } else if (Integer.class.equals(columnClass)) {
        contentValues.put(columnName, cursor.getInt(columnIdx));
      } else if (Long.class.equals(columnClass)) {
        contentValues.put(columnName, cursor.getLong(columnIdx));
      } else if (Short.class.equals(columnClass)) {
        contentValues.put(columnName, cursor.getShort(columnIdx));
      } else if (String.class.equals(columnClass)) {
        contentValues.put(columnName, cursor.getString(columnIdx));
      } else if (BYTE_ARRAY_CLASS.equals(columnClass)) {
        contentValues.put(columnName, cursor.getBlob(columnIdx));
      } else {
        // Value classes other than the seven handled above throw AssertionError.
        throw new AssertionError("Undefined class " + columnClass);
      }
    }
    return contentValues;
  }

  /**
   * Returns a ContentValues containing the updates in contentValues that are not already
   * reflected in existingValues.
   *
   * Uses String conversion for non-byte[] values.
   */
  public static ContentValues extractUpdates(ContentValues existingValues, ContentValues contentValues) {
    // A null existing set is treated as empty, so every non-null new value counts as an update.
    if (existingValues == null) {
      existingValues = new ContentValues();
    }
    // Starts from a copy of all new values and removes those that match the existing ones.
    ContentValues updates = new ContentValues(contentValues);
    for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
      Object value = entry.getValue();
      boolean remove;
      if (value instanceof byte[]) {
        // Byte arrays are compared by content, not by reference.
        remove = Arrays.equals((byte[])value, existingValues.getAsByteArray(entry.getKey()));
      } else {
        String valueString = value == null ? null : value.toString();
        // Other values compare by string form: Integer 5 against an existing "5" matches and is
        // dropped, and a null new value against an absent key also matches, since getAsString
        // returns null for both.
        remove = TextUtils.equals(valueString, existingValues.getAsString(entry.getKey()));
      }
      if (remove) {
        updates.remove(entry.getKey());
      }
    }
    return updates;
  }

  /**
   * Queries the given field and returns its value from the first row as a blob, or null if there
   * is no row.
   *
   * Rows are filtered by appId unless appId is null.
   */
  public static byte[] queryBlob(Context context, String appId, Uri contentUri, String fieldName) {
    SelectionBuilder selectionBuilder = new SelectionBuilder();
    // A null appId adds no condition, so the first row of the whole result is read.
    if (appId != null) {
      selectionBuilder.whereEquals(Columns.APP_ID_COLUMN, appId);
    }
    Cursor cursor = context.getContentResolver().query(
        contentUri, new String[]{fieldName}, selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs(), null);

    byte[] result = null;
    try {
      // Only the first row is read; with no rows the result stays null.
      if (cursor.moveToNext()) {
        result = cursor.getBlob(cursor.getColumnIndex(fieldName));
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  /** Same as {@link #queryBlob} but for other types. */

  public static int queryInt(Context context, String appId, Uri contentUri, String fieldName) {
    SelectionBuilder selectionBuilder = new SelectionBuilder();
    if (appId != null) {
      selectionBuilder.whereEquals(Columns.APP_ID_COLUMN, appId);
    }
    Cursor cursor = context.getContentResolver().query(
        contentUri, new String[]{fieldName}, selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs(), null);

    // With no rows this returns 0, which a caller cannot tell apart from a stored 0.
    int result = 0;
    try {
      if (cursor.moveToNext()) {
        result = cursor.getInt(cursor.getColumnIndex(fieldName));
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  public static long queryLong(Context context, String appId, Uri contentUri, String fieldName) {
    SelectionBuilder selectionBuilder = new SelectionBuilder();
    if (appId != null) {
      selectionBuilder.whereEquals(Columns.APP_ID_COLUMN, appId);
    }
    Cursor cursor = context.getContentResolver().query(
        contentUri, new String[]{fieldName}, selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs(), null);

    // As in queryInt, no rows gives 0.
    long result = 0;
    try {
      if (cursor.moveToNext()) {
        result = cursor.getLong(cursor.getColumnIndex(fieldName));
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  public static String queryString(Context context, String appId, Uri contentUri, String fieldName) {
    SelectionBuilder selectionBuilder = new SelectionBuilder();
    if (appId != null) {
      selectionBuilder.whereEquals(Columns.APP_ID_COLUMN, appId);
    }
    Cursor cursor = context.getContentResolver().query(
        contentUri, new String[]{fieldName}, selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs(), null);

    // No rows leaves the result null, as in queryBlob.
    String result = null;
    try {
      if (cursor.moveToNext()) {
        result = cursor.getString(cursor.getColumnIndex(fieldName));
      }
    } finally {
      cursor.close();
    }
    return result;
  }
}
