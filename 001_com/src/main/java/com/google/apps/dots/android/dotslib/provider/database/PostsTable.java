/*
 * Describes the SQLite layout of the posts table. It supplies the table name, the primary-key
 * column and the create-table statement through the DotsTable overrides. Package-level static
 * builders return SqlSequence objects: five create indexes on the section, app, external URL,
 * external created time and external resolved URL columns, and one drops the version trigger.
 * Nothing in a returned sequence reaches the database until SqlSequence.execute is called with an
 * open SQLiteDatabase, which runs the statements in the order they were added.
 */
package com.google.apps.dots.android.dotslib.provider.database;

public class PostsTable extends DotsTable {

  public final static String TABLE_NAME = "posts";
  public final static String VERSION_TRIGGER_NAME = "versionTrigger";

  /**
   * The post id column is declared "text unique not null" rather than as the SQL primary key, so
   * uniqueness comes from the unique constraint.
   */
  public final static Columns PRIMARY_KEY = Columns.POST_ID_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    // Most flag and time columns default to 0, so rows inserted without them read as unset or
    // false. The goto-menu visibility flag defaults to 1, and the page fraction defaults to -1.
    return "create table " + TABLE_NAME + " (" +
        Columns.POST_ID_COLUMN + " text unique not null, " +
        Columns.SECTION_ID_COLUMN + " text not null, " +
        Columns.APP_ID_COLUMN + " text not null, " +
        Columns.SORT_COLUMN + " integer, " +
        Columns.POST_EXTERNAL_URL_COLUMN + " text, " +
        Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN+ " text, " +
        Columns.POST_EXTERNAL_CREATED_TIME + " integer, " +
        Columns.POST_UPDATED_COLUMN + " integer, " +
        Columns.POST_TITLE_COLUMN + " text, " +
        Columns.IS_VISIBLE_IN_GOTO_MENU_COLUMN + " integer default 1," +
        Columns.IS_READ_COLUMN + " integer default 0," +
        Columns.READ_DIRTY_COLUMN + " integer default 0," +
        Columns.IS_READ_SAVED_TIME_COLUMN + " integer default 0," +
        Columns.IS_POPULAR_COLUMN + " integer default 0, " +
        Columns.IS_RECOMMENDED_COLUMN + " integer default 0, " +
        Columns.IS_SAVED_FOR_LATER_COLUMN + " integer default 0," +
        Columns.NUM_AUDIO_COLUMN + " integer default 0," +
        Columns.SAVED_FOR_LATER_TIME_COLUMN + " integer default 0," +
        Columns.SAVED_POST_DELETABLE_COLUMN + " integer default 0," +
        Columns.SAVED_POST_DIRTY_COLUMN + " integer default 0," +
        Columns.FEATURED_COLUMN + " integer default 0," +
        Columns.POST_PAGE_FRACTION + " float default -1," +
        Columns.RENDERING_HINT_COLUMN + " text, " +
        Columns.PRIMARY_IMAGE_ID_COLUMN + " text, " +
        Columns.TRANSLATION_CODE_COLUMN + " text, " +
        Columns.SECTION_TYPE_COLUMN + " integer" +
        ");";
  }

  /**
   * Each builder passes an index name, this table and one column to createIndexSql;
   * SqlSequence.execute runs the result later.
   */
  static final SqlSequence getSectionIdIndexSql() {
    return createIndexSql("postSectionIdIndex", TABLE_NAME, Columns.SECTION_ID_COLUMN);
  }

  static final SqlSequence getApplicationIdIndexSql() {
    return createIndexSql("postAppIdIndex", TABLE_NAME, Columns.APP_ID_COLUMN);
  }

  static final SqlSequence getPostExternalUrlIndexSql() {
    return createIndexSql("postExternalUrlIndex", TABLE_NAME, Columns.POST_EXTERNAL_URL_COLUMN);
  }
  
  static final SqlSequence getPostExternalCreatedTimeIndexSql() {
    return createIndexSql("postExternalCreatedTimeIndex", TABLE_NAME, Columns.POST_EXTERNAL_CREATED_TIME);
  }

  static final SqlSequence getPostExternalResolvedUrlIndexSql() {
    return createIndexSql("postExternalResolvedUrlIndex", TABLE_NAME, Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN);
  }

  /**
   * IF EXISTS lets this run on a database that has no such trigger without failing; String.format
   * fills %s, giving "DROP TRIGGER IF EXISTS versionTrigger;".
   */
  static final SqlSequence getVersionTriggerSql() {
    return new SqlSequence()
        .add("DROP TRIGGER IF EXISTS %s;", VERSION_TRIGGER_NAME);
  }
}
