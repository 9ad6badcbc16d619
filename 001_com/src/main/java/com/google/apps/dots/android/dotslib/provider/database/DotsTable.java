/*
 * Base for table descriptions: subclasses give a name and a create statement, and this class wraps
 * them in drop-then-create SQL sequences.
 */
package com.google.apps.dots.android.dotslib.provider.database;

import android.database.Cursor;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public abstract class DotsTable {
  private static final Logd LOGD = Logd.get(DotsTable.class);

  /**
   * Drops any index of that name first, so running the sequence again replaces the index instead
   * of failing on CREATE.
   */
  static SqlSequence createIndexSql(String indexName, String tableName, Columns column) {
    return new SqlSequence()
        .add("DROP INDEX IF EXISTS %s;", indexName)
        .add("CREATE INDEX %s ON %s( %s );", indexName, tableName, column);
  }

  /**
   * Merges the blob into the caller's builder and calls buildPartial, so required fields are not
   * checked. On a parse failure it logs and returns null.
   */
  public static MessageLite toProto(Cursor cursor, String column, MessageLite.Builder protoBuilder) {
    byte[] bytes = cursor.getBlob(cursor.getColumnIndex(column));
    try {
      protoBuilder.mergeFrom(bytes);
      return protoBuilder.buildPartial();
    } catch (InvalidProtocolBufferException e) {
      LOGD.e("Failed to parse a blob from column %s", column);
      return null;
    }
  }

  /**
   * Always starts with the DROP statement, so creating the table wipes existing rows. With a null
   * create statement the sequence only drops the table.
   */
  public SqlSequence getCreationSql() {
    SqlSequence sql = getDestructionSql();
    String creationStatement = getCreationSqlStatement();
    if (creationStatement != null) {
      sql.add(creationStatement);
    }
    return sql;
  }

  protected String getCreationSqlStatement() {
    return null;
  }

  public SqlSequence getDestructionSql() {
    return new SqlSequence().add("DROP TABLE IF EXISTS %s;", getName());
  }

  public abstract String getName();
}
