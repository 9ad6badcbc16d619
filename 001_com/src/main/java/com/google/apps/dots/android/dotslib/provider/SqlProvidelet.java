/*
 * Answers queries by running the raw SQL that DatabaseConstants.Sql maps to the URI.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;

public class SqlProvidelet extends AbstractDatabaseProvidelet {

  public SqlProvidelet(Context context, Provider<DotsDatabase> databaseProvider) {
    super(context, databaseProvider);
  }

  @Override
  public Cursor query(int match, Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    Cursor cursor = null;
    // Projection, selection and sortOrder are ignored and only selectionArgs are bound. A URI with
    // no mapped SQL yields a null cursor.
    String sql = DatabaseConstants.Sql.getSql(uri);
    if (sql != null) {
      cursor = getDatabase().rawQuery(sql, selectionArgs);
    }
    return cursor;
  }
}
