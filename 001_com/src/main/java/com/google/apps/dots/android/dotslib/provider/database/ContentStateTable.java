/*
 * Describes the content_state table, whose rows hold update and sync times keyed by an integer id,
 * for DotsTable's drop-then-create sequence.
 */
package com.google.apps.dots.android.dotslib.provider.database;

import static com.google.apps.dots.android.dotslib.provider.database.Columns.*;

/**
 * Miscellaneous tracking information.
 */
public class ContentStateTable extends DotsTable {
  public static final String TABLE_NAME = "content_state";
  public static final Columns PRIMARY_KEY = KEY_ID;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    // In SQLite an integer primary key aliases the rowid. All four time columns default to 0, so a
    // row inserted with only keyId reads zeros.
    return "create table " + TABLE_NAME + " (" +
        KEY_ID + " integer primary key, " +
        LIBRARY_UPDATE_TIME_COLUMN + " integer default 0, " +
        APP_READING_POSITION_SYNC_TIME + " integer default 0, " +
        SAVED_POST_UPDATE_TIME_COLUMN + " integer default 0, " +
        PREFERRED_SECTIONS_LAST_SYNC_TIME + " integer default 0 " +
          ");";
  }
}
