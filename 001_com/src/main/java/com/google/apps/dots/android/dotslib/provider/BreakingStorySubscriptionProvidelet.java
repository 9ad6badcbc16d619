/*
 * Limits the breaking_story_subscriptions table to two uri codes and fills in the category from
 * the uri before handing off to BaseProvidelet. Item uris carry a category, read with
 * DatabaseConstants.BreakingStorySubscriptions.getBreakingStoryCategory and used as a delete
 * condition or as a value to write; the all-subscriptions uri needs the caller to supply the
 * category in the values. Any other code throws IllegalArgumentException, and because
 * BaseProvidelet's upsert calls the overridden update and insert methods, the same checks apply to
 * upserts.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Preconditions;

import java.util.Set;

public class BreakingStorySubscriptionProvidelet extends BaseProvidelet {
  public BreakingStorySubscriptionProvidelet(Context context, Provider<DotsDatabase> dbProvider) {
    super(context, dbProvider, "breaking_story_subscriptions",
        DotsDatabase.PrimaryKeys.BREAKING_STORY_SUBSCRIPTIONS);
  }

  @Override
  public int deleteInTransaction(int code, DotsSqliteDatabase db, Uri uri,
      SelectionBuilder selectionBuilder, Set<Uri> changedUris) {
    // Only item uris may delete, and only rows of that uri's category; the all-subscriptions code
    // falls to the default branch and throws.
    switch (code) {
      case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
        // Select the appropriate breaking story category.
        String breakingStoryCategory =
            DatabaseConstants.BreakingStorySubscriptions.getBreakingStoryCategory(uri);
        selectionBuilder.whereEquals(Columns.BREAKING_STORY_CATEGORY_COLUMN, breakingStoryCategory);
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.deleteInTransaction(code, db, uri, selectionBuilder, changedUris);
  }

  @Override
  public Uri insertInTransaction(int code, DotsSqliteDatabase db, Uri uri, ContentValues values,
      Set<Uri> changedUris) {
    switch (code) {
      case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
        // Set the breaking story category.
        String breakingStoryCategory =
            DatabaseConstants.BreakingStorySubscriptions.getBreakingStoryCategory(uri);
        // put overwrites any category the caller supplied with the one taken from the uri.
        values.put(Columns.BREAKING_STORY_CATEGORY_COLUMN.name, breakingStoryCategory);
        break;
      case DotsContract.ALL_BREAKING_STORY_SUBSCRIPTIONS:
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }

    // Checked after the switch, so an all-subscriptions insert whose values lack a category fails
    // with IllegalArgumentException before any write.
    Preconditions.checkArgument(values.containsKey(Columns.BREAKING_STORY_CATEGORY_COLUMN.name));
    return super.insertInTransaction(code, db, uri, values, changedUris);
  }


  @Override
  public int updateInTransaction(int code, DotsSqliteDatabase db, Uri uri, ContentValues values,
      SelectionBuilder selectionBuilder, Set<Uri> changedUris) {
    switch (code) {
      case DotsContract.ALL_BREAKING_STORY_SUBSCRIPTIONS:
        // Updates through the all-subscriptions uri must also name a category in the values.
        Preconditions.checkArgument(values.containsKey(Columns.BREAKING_STORY_CATEGORY_COLUMN.name));
        break;
      case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
        String breakingStoryCategory =
            DatabaseConstants.BreakingStorySubscriptions.getBreakingStoryCategory(uri);
        // No condition is added to selectionBuilder here; the rows updated are chosen by the
        // caller's selection and by the primary key if the values carry it, and the uri's category
        // is written into them.
        values.put(Columns.BREAKING_STORY_CATEGORY_COLUMN.name, breakingStoryCategory);
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.updateInTransaction(code, db, uri, values, selectionBuilder, changedUris);
  }
}
