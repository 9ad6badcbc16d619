/*
 * Describes the breaking_story_subscriptions table, one row per category with its sync state, for
 * DotsTable's drop-then-create sequence.
 */
package com.google.apps.dots.android.dotslib.provider.database;

public class BreakingStorySubscriptionsTable extends DotsTable {
  public static final String TABLE_NAME = "breaking_story_subscriptions";
  public static final Columns PRIMARY_KEY = Columns.BREAKING_STORY_CATEGORY_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    // syncState may be null, while the category must be present and unique.
    return "create table " + TABLE_NAME + " (" +
        Columns.SYNC_STATE_COLUMN + " integer, " +
        Columns.BREAKING_STORY_CATEGORY_COLUMN + " text unique not null" +
        ");";
  }
}
