/*
 * Scopes subscription rows to an app family id taken from the URI or the values, then defers to
 * BaseProvidelet for the actual work on the subscriptions table. It handles two match codes, a
 * single-item URI and the whole collection; any other code throws IllegalArgumentException. After
 * a delete or update that changes at least one row, the cached subscription for that family is
 * cleared and the URI is added to changedUris.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Set;

/**
 * Providelet for handling subscriptions. Validates inserts, invalidates on updates, etc...
 */
public class SubscriptionProvidelet extends BaseProvidelet {

  public SubscriptionProvidelet(Context context,
                                Provider<DotsDatabase> databaseProvider) {
    super(context, databaseProvider, "subscriptions", DotsDatabase.PrimaryKeys.SUBSCRIPTIONS);
  }

  @Override
  public int deleteInTransaction(int match, DotsSqliteDatabase database, Uri uri, SelectionBuilder builder,
                                 Set<Uri> changedUris) {
    switch (match) {
      case DotsContract.SUBSCRIPTION_ITEM:
        String appFamilyId = DatabaseConstants.Subscriptions.getAppFamilyId(uri);
        // Restricting the delete to the URI's family keeps a single-item delete from touching rows
        // of other families.
        builder.whereEquals(Columns.APP_FAMILY_ID_COLUMN, appFamilyId);
        int deleted = super.deleteInTransaction(match, database, uri, builder, changedUris);
        // The cache and the change set are touched only when a row was actually removed; zero
        // deletions leave both as they were.
        if (deleted > 0) {
          DotsDepend.subscriptionCache().clear(appFamilyId);
          changedUris.add(uri);
        }
        return deleted;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
  }

  @Override
  public Uri insertInTransaction(int match, DotsSqliteDatabase database, Uri uri, ContentValues values,
                                 Set<Uri> changedUris) {
    switch (match) {
      case DotsContract.SUBSCRIPTION_ITEM:
        // The family id from the URI overwrites any value the caller put in values.
        values.put(Columns.APP_FAMILY_ID_COLUMN.name, DatabaseConstants.Subscriptions.getAppFamilyId(uri));
        break;
      case DotsContract.ALL_SUBSCRIPTIONS:
        String appFamilyId = values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name);
        // A collection insert must name its family in values; a null or empty id fails with
        // IllegalStateException before anything is written.
        Preconditions.checkState(!Strings.isNullOrEmpty(appFamilyId));
        // The URI is rewritten to the family's own URI before super runs, so the base class sees
        // the same URI shape as for a single-item insert.
        uri = DatabaseConstants.Subscriptions.getAppFamilyUri(appFamilyId);
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.insertInTransaction(match, database, uri, values, changedUris);
  }

  @Override
  public Cursor queryInTransaction(int match, DotsSqliteDatabase database, Uri uri, String[] projection,
                                   SelectionBuilder builder, String sortOrder) {
    switch (match) {
      case DotsContract.SUBSCRIPTION_ITEM:
        String appFamilyId = DatabaseConstants.Subscriptions.getAppFamilyId(uri);
        builder.whereEquals(Columns.APP_FAMILY_ID_COLUMN, appFamilyId);
        break;
      case DotsContract.ALL_SUBSCRIPTIONS:
        // No extra term is added, so the caller's selection alone filters the whole table.
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.queryInTransaction(match, database, uri, projection, builder, sortOrder);
  }

  @Override
  public int updateInTransaction(int match, DotsSqliteDatabase database, Uri uri, ContentValues values,
                                 SelectionBuilder builder, Set<Uri> changedUris) {
    String appFamilyId;
    switch (match) {
      case DotsContract.SUBSCRIPTION_ITEM:
        appFamilyId = DatabaseConstants.Subscriptions.getAppFamilyId(uri);
        values.put(Columns.APP_FAMILY_ID_COLUMN.name, DatabaseConstants.Subscriptions.getAppFamilyId(uri));
        break;
      case DotsContract.ALL_SUBSCRIPTIONS:
        appFamilyId = values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name);
        Preconditions.checkState(!Strings.isNullOrEmpty(appFamilyId));
        // As with inserts, a collection update is redirected to the family's URI, and that
        // rewritten URI is the one added to changedUris.
        uri = DatabaseConstants.Subscriptions.getAppFamilyUri(appFamilyId);
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    int updated = super.updateInTransaction(match, database, uri, values, builder, changedUris);
    // appFamilyId is definitely assigned here because every non-throwing branch above sets it.
    if (updated > 0) {
      DotsDepend.subscriptionCache().clear(appFamilyId);
      changedUris.add(uri);
    }
    return updated;
  }
}
