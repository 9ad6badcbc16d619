/*
 * Describes the editions table, one row per app id within an app family, holding reading and
 * server positions, sync times, flags and section preferences, plus an index on the family id.
 */
package com.google.apps.dots.android.dotslib.provider.database;

import static com.google.apps.dots.android.dotslib.provider.database.Columns.*;

public class EditionTable extends DotsTable {
  public static final String TABLE_NAME = "editions";
  public static final Columns PRIMARY_KEY = APP_ID_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  /**
   * Drops and recreates editionAppFamilyIdIndex on editions(appFamilyId), where the literal name
   * equals TABLE_NAME. It must run after the table exists, since CREATE INDEX fails on a missing
   * table.
   */
  static SqlSequence getAppFamilyIndexSql() {
    return createIndexSql("editionAppFamilyIdIndex", "editions", APP_FAMILY_ID_COLUMN);
  }

  @Override
  protected String getCreationSqlStatement() {
    // appFamilyId is not unique, so many editions can share a family, while appId is unique and
    // not null. Most integer columns default to 0, but appSummaryType has no default and
    // hasNewPosts defaults to 1, so a freshly inserted row reads 1 there.
    return "create table " + TABLE_NAME + " (" +
        APP_FAMILY_ID_COLUMN + " text not null, " +
        APP_ID_COLUMN + " text unique not null, " +
        APP_NAME_COLUMN + " text, " +
        APP_READING_POSITION_COLUMN + " blob, " +
        APP_READING_POSITION_DIRTY_COLUMN + " integer DEFAULT 0, " +
        APP_READING_POSITION_CLIENT_TIME_COLUMN + " integer DEFAULT 0, " +
        APP_SERVER_POSITION_COLUMN + " blob, " +
        APP_SERVER_POSITION_DIRTY + " integer DEFAULT 0, " +
        APP_ICON_ID_COLUMN + " text, " +
        APP_DESCRIPTION_COLUMN + " text, " +
        APP_SUMMARY_TYPE_COLUMN + " integer, " +
        SNAPSHOT_STATE_COLUMN + " text, " +
        APP_SPLASH_ID_COLUMN + " text, " +
        IS_APP_SYNCED_ONCE + " integer DEFAULT 0," +
        LAST_SYNC_CLIENT_TIME_COLUMN + " integer DEFAULT 0, " +
        HAS_NEW_POSTS_COLUMN + " integer DEFAULT 1, " +
        LAST_USER_VISITED_TIME_COLUMN + " integer DEFAULT 0, " +
        ARCHIVE_MODE_COLUMN + " integer DEFAULT 0, " +
        PROGRESS_PERMILLE_COLUMN + " integer DEFAULT 0, " +
        FIRST_AVAILABLE_CLIENT_TIME_COLUMN + " integer DEFAULT 0, " +
        SYNC_REQUEST_CLIENT_TIME_COLUMN + " integer DEFAULT 0, " +
        PUBLICATION_DATE_COLUMN + " integer DEFAULT 0, " +
        PREFERRED_SECTIONS_BLACKLIST_COLUMN + " text, " +
        PREFERRED_SECTIONS_BLACKLIST_DIRTY + " integer DEFAULT 0, " +
        PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME + " integer DEFAULT 0, " +
        USER_ROLES_LIST_COLUMN + " text" +
          ");";
  }
}
