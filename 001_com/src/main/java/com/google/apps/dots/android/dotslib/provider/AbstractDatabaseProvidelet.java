/*
 * Holds a Context and a provider of the database for subclasses, which reach the SQLite handle
 * through getDatabase.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.Context;

import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Preconditions;

/**
 * Base {@link Providelet} that provides access to the underlying {@link DotsSqliteDatabase}.
 */
public class AbstractDatabaseProvidelet extends AbstractProvidelet {

  private final Context context;
  private final Provider<DotsDatabase> database;

  public AbstractDatabaseProvidelet(Context context, Provider<DotsDatabase> database) {
    // Both arguments are required; a null fails here with NullPointerException at construction
    // rather than on first use.
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(database);
    this.context = context;
    this.database = database;
  }

  protected Context getContext() {
    return context;
  }

  /**
   * Resolves the provider on every call rather than caching the handle in a field.
   */
  protected DotsSqliteDatabase getDatabase() {
    return database.get().getDatabase();
  }
}
