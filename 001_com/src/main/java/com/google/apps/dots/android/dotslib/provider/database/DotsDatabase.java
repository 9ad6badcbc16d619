package com.google.apps.dots.android.dotslib.provider.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * The app's SQLite database, one file per account. It creates the tables on first open. Every
 * table holds synced content or state that a sync rebuilds, so a schema change drops and recreates
 * them all.
 */
public class DotsDatabase extends SQLiteOpenHelper {
  private static final Logd LOGD = Logd.get(DotsDatabase.class);

  private static final int DATABASE_VERSION = 1;

  /**
   * The key column of each table, which the providelets match rows on.
   */
  public static final class PrimaryKeys {
    public static final Columns APP_FAMILIES = AppFamilyTable.PRIMARY_KEY;
    public static final Columns BREAKING_STORY_SUBSCRIPTIONS =
        BreakingStorySubscriptionsTable.PRIMARY_KEY;
    public static final Columns CONTENT_STATE = ContentStateTable.PRIMARY_KEY;
    public static final Columns EDITIONS = EditionTable.PRIMARY_KEY;
    public static final Columns POSTS = PostsTable.PRIMARY_KEY;
    public static final Columns SUBSCRIPTIONS = SubscriptionsTable.PRIMARY_KEY;
  }

  private static final DotsTable[] TABLES = {
      new AnalyticsEventsTable(),
      new AppFamilyTable(),
      new BreakingStorySubscriptionsTable(),
      new ContentStateTable(),
      new EditionTable(),
      new PostsTable(),
      new SubscriptionsTable()
  };

  private final Context appContext;
  private DotsSqliteDatabase database;

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private DotsDatabase(Context appContext, String name) {
    super(appContext, name, null, DATABASE_VERSION);
    this.appContext = appContext;
    // Before API 16 DotsSqliteDatabase turns write-ahead logging on itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      setWriteAheadLoggingEnabled(true);
    }
  }

  /**
   * The database of the account with the given hash. It is opened on the first getDatabase().
   */
  public static DotsDatabase getDatabase(Context context, String accountHash) {
    return new DotsDatabase(context.getApplicationContext(), "dots." + accountHash + ".db");
  }

  public synchronized DotsSqliteDatabase getDatabase() {
    if (database == null) {
      database = new DotsSqliteDatabase(getWritableDatabase(), appContext);
    }
    return database;
  }

  @Override
  public synchronized void close() {
    super.close();
    database = null;
  }

  /**
   * Runs on every open from API 16 on; earlier, DotsSqliteDatabase does the same.
   */
  @Override
  public void onConfigure(SQLiteDatabase db) {
    DotsSqliteDatabase.onConfigureDb(db);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    LOGD.i("Creating tables in %s", db.getPath());
    for (DotsTable table : TABLES) {
      table.getCreationSql().execute(db);
    }
    PostsTable.getSectionIdIndexSql().execute(db);
    PostsTable.getApplicationIdIndexSql().execute(db);
    PostsTable.getPostExternalUrlIndexSql().execute(db);
    PostsTable.getPostExternalCreatedTimeIndexSql().execute(db);
    PostsTable.getPostExternalResolvedUrlIndexSql().execute(db);
    PostsTable.getVersionTriggerSql().execute(db);
    EditionTable.getAppFamilyIndexSql().execute(db);
  }

  /**
   * The creation sql drops each table first, so this starts the account's data afresh.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    LOGD.i("Upgrading %s from version %d to %d", db.getPath(), oldVersion, newVersion);
    onCreate(db);
  }
}
