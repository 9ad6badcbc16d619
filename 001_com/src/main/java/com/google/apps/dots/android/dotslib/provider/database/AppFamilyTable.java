/*
 * Describes the appFamilies table of app-family metadata, giving its name and the statement that
 * creates it after DotsTable drops any old copy.
 */
package com.google.apps.dots.android.dotslib.provider.database;

public class AppFamilyTable extends DotsTable {
  public static final String TABLE_NAME = "appFamilies";
  /**
   * The table declares no SQL primary key. appFamilyId serves as the lookup key, and its unique
   * not null constraint makes a second insert with the same id conflict.
   */
  public static final Columns PRIMARY_KEY = Columns.APP_FAMILY_ID_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    return "create table " + TABLE_NAME + " (" +
        Columns.APP_FAMILY_ID_COLUMN + " text unique not null, " +
        Columns.CATEGORY_COLUMN + " integer, " +
        Columns.APP_FAMILY_NAME_COLUMN + " text, " +
        Columns.APP_FAMILY_DESCRIPTION_COLUMN + " text, " +
        Columns.APP_FAMILY_ICON_ID_COLUMN + " text, " +
        Columns.PRIVACY_POLICY_COLUMN + " text, " +
        Columns.DATA_COLLECTION_POLICY_COLUMN + " integer, " +
        Columns.SHORT_SHARE_URL_COLUMN + " text, " +
        Columns.LONG_SHARE_URL_COLUMN + " text, " +
        Columns.ANALYTICS_ID_COLUMN + " text, " +
        Columns.PICK_OF_WEEK_COLUMN + " integer" +
        ");";
  }
}
