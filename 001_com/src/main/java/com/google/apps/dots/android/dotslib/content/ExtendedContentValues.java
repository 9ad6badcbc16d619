package com.google.apps.dots.android.dotslib.content;

import android.database.Cursor;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

/**
 * A row of a content query, like ContentValues, that can also hold any object next to the row's
 * columns (a parsed proto, a bitmap), so adapters load those once per row. The typed getters
 * convert as ContentValues does, e.g. a Long column read as an Integer.
 */
public class ExtendedContentValues {

  private final Map<String, Object> values;

  public ExtendedContentValues() {
    values = Maps.newHashMap();
  }

  public ExtendedContentValues(int size) {
    values = Maps.newHashMapWithExpectedSize(size);
  }

  /** A shallow copy: the held objects are shared. */
  public ExtendedContentValues(ExtendedContentValues other) {
    values = Maps.newHashMap(other.values);
  }

  /**
   * Puts each column of the cursor's current row under its column name, as Long, Double, String,
   * byte[] or null by the column's type.
   */
  public void readCursorRow(Cursor cursor) {
    for (int i = 0; i < cursor.getColumnCount(); i++) {
      Object value;
      switch (cursor.getType(i)) {
        case Cursor.FIELD_TYPE_INTEGER:
          value = cursor.getLong(i);
          break;
        case Cursor.FIELD_TYPE_FLOAT:
          value = cursor.getDouble(i);
          break;
        case Cursor.FIELD_TYPE_STRING:
          value = cursor.getString(i);
          break;
        case Cursor.FIELD_TYPE_BLOB:
          value = cursor.getBlob(i);
          break;
        default:
          value = null;
      }
      values.put(cursor.getColumnName(i), value);
    }
  }

  public void put(String key, Object value) {
    values.put(key, value);
  }

  public Object get(String key) {
    return values.get(key);
  }

  public boolean containsKey(String key) {
    return values.containsKey(key);
  }

  public String getAsString(String key) {
    Object value = values.get(key);
    return value != null ? value.toString() : null;
  }

  public Long getAsLong(String key) {
    Object value = values.get(key);
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    return value != null ? Long.valueOf(value.toString()) : null;
  }

  public Integer getAsInteger(String key) {
    Object value = values.get(key);
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return value != null ? Integer.valueOf(value.toString()) : null;
  }

  /** Numbers count as true when not zero, strings when "true" or "1". */
  public Boolean getAsBoolean(String key) {
    Object value = values.get(key);
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof Number) {
      return ((Number) value).longValue() != 0;
    }
    return value != null ? ("1".equals(value) || Boolean.valueOf(value.toString())) : null;
  }

  /**
   * Whether both hold an equal value under the key; blobs are compared by content.
   */
  public boolean equalsField(ExtendedContentValues other, String key) {
    return valueEquals(values.get(key), other.values.get(key));
  }

  private static boolean valueEquals(Object a, Object b) {
    if (a instanceof byte[] && b instanceof byte[]) {
      return Arrays.equals((byte[]) a, (byte[]) b);
    }
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof ExtendedContentValues)) {
      return false;
    }
    ExtendedContentValues other = (ExtendedContentValues) object;
    if (!values.keySet().equals(other.values.keySet())) {
      return false;
    }
    for (String key : values.keySet()) {
      if (!equalsField(other, key)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 0;
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      Object value = entry.getValue();
      int valueHash = value instanceof byte[] ? Arrays.hashCode((byte[]) value)
          : (value != null ? value.hashCode() : 0);
      hash += entry.getKey().hashCode() ^ valueHash;
    }
    return hash;
  }
}
