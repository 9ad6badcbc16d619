/*
 * Describes the subscriptions table: one row per app family id, which is its text primary key,
 * with a required integer position and optional data-collection choice, sync state and translation
 * code.
 */
package com.google.apps.dots.android.dotslib.provider.database;

public class SubscriptionsTable extends DotsTable {

  public final static String TABLE_NAME = "subscriptions";

  public final static Columns PRIMARY_KEY = Columns.APP_FAMILY_ID_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    return "create table " + TABLE_NAME + " (" +
        Columns.APP_FAMILY_ID_COLUMN + " text primary key, " +
        Columns.DATA_COLLECTION_CHOICE_COLUMN + " integer, " +
        Columns.POSITION_COLUMN + " integer not null, " +
        Columns.SYNC_STATE_COLUMN + " integer, " +
        Columns.TRANSLATION_CODE_COLUMN + " text" +
        ");";
  }

}
