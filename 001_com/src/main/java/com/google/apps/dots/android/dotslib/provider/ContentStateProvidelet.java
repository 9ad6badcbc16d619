/*
 * Keeps the content_state table's writes aimed at one row: each upsert sets the KEY_ID column to 0
 * before BaseProvidelet's update-then-insert logic runs. Deletes always throw
 * IllegalStateException.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;

import java.util.Set;

public class ContentStateProvidelet extends BaseProvidelet {
  public ContentStateProvidelet(Context context, Provider<DotsDatabase> dbProvider) {
    super(context, dbProvider, "content_state", DotsDatabase.PrimaryKeys.CONTENT_STATE);
  }

  @Override
  public int deleteInTransaction(
      int code, DotsSqliteDatabase db, Uri uri, SelectionBuilder selectionBuilder, Set<Uri> changedUris) {
    // delete() also ends up here, so every delete routed to this providelet fails.
    throw new IllegalStateException("Deletes are not permitted for the ContentState table");
  }

  @Override
  protected Uri upsertInTransaction(
      int code, DotsSqliteDatabase db, Uri uri, ContentValues values, Set<Uri> changedUris) {
    // All state is stored in a single row (with ID 0).
    values.put(Columns.KEY_ID.name, 0);
    // The put above modifies the caller's ContentValues, so KEY_ID stays set to 0 in that object
    // after the call.
    return super.upsertInTransaction(code, db, uri, values, changedUris);
  }
}
