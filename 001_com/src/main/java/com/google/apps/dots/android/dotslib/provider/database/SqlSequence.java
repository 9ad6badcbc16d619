package com.google.apps.dots.android.dotslib.provider.database;

import android.database.sqlite.SQLiteDatabase;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Utility class holding on to a set of SQLStatements, supposed to be executed in order.
 */
public class SqlSequence {
  private static final Logd LOGD = Logd.get(SqlSequence.class);

  private final List<String> sqlStatements;

  public SqlSequence() {
    sqlStatements = Lists.newArrayList();
  }

  /**
   * The pattern is formatted right away, so a literal percent sign in SQL must be written as %%.
   * Returns this so calls can be chained.
   */
  public SqlSequence add(String pattern, Object... args) {
    sqlStatements.add(String.format(pattern, args));
    return this;
  }

  /**
   * Statements run in the order added. If execSQL throws, the later statements are not run.
   */
  public void execute(SQLiteDatabase db) {
    for (String sql : sqlStatements) {
      LOGD.d(sql);
      db.execSQL(sql);
    }
  }
}
