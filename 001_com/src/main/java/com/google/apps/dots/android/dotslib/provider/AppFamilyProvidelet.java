/*
 * Handles single-app-family URIs over the appFamilies table: each operation takes the family id
 * from the URI and fills or restricts the row by it, and after an update or delete that changed
 * rows it clears that id from the app family summary cache. Any other URI code throws
 * IllegalArgumentException. Insert and delete reuse the inherited transactional logic, while
 * update writes to the table itself.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;

import java.util.Set;

public class AppFamilyProvidelet extends BaseProvidelet {

  public AppFamilyProvidelet(Context context, Provider<DotsDatabase> database) {
    // Table name and primary key handed to the inherited generic implementation.
    super(context, database, "appFamilies",
        DotsDatabase.PrimaryKeys.APP_FAMILIES);
  }

  @Override
  public Uri insertInTransaction(int uriCode, DotsSqliteDatabase db, Uri uri,
      ContentValues values, Set<Uri> notifyUris) {
    String appFamilyId = null;
    switch (uriCode) {
      case DotsContract.APP_FAMILY_ITEM:
        appFamilyId = DatabaseConstants.AppFamilies.getAppFamilyId(uri);
        // The id from the URI overwrites any id the caller placed in values, so the stored row
        // carries the id of its URI.
        values.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        return super.insertInTransaction(uriCode, db, uri, values, notifyUris);
    }
    throw new IllegalArgumentException("unsupported uri");
  }

  /**
   * Updates the table directly instead of going through the generic implementation, and notifies
   * the uri only when displayed metadata changed.
   */
  @Override
  public int updateInTransaction(int uriCode, DotsSqliteDatabase db, Uri uri,
      ContentValues values, SelectionBuilder selectionBuilder, Set<Uri> notifyUris) {
    switch (uriCode) {
      case DotsContract.APP_FAMILY_ITEM:
        String appFamilyId = DatabaseConstants.AppFamilies.getAppFamilyId(uri);
        // Adds the id condition to whatever the builder already holds before its selection and
        // arguments are read.
        selectionBuilder.whereEquals(Columns.APP_FAMILY_ID_COLUMN, appFamilyId);
        int appFamilyCount = db.update(getTable(), values, selectionBuilder.getSelection(),
            selectionBuilder.getSelectionArgs());
        logUpdate(uri, appFamilyCount);
        if (appFamilyCount > 0) {
          // The cache is cleared on any changed row, whichever columns changed, even when no URI
          // is notified below.
          DotsDepend.appFamilySummaryCache().clear(appFamilyId);
          if (values.containsKey(Columns.APP_FAMILY_NAME_COLUMN.name)
              || values.containsKey(Columns.APP_FAMILY_DESCRIPTION_COLUMN.name)
              || values.containsKey(Columns.APP_FAMILY_ICON_ID_COLUMN.name)
              || values.containsKey(Columns.SHORT_SHARE_URL_COLUMN.name)
              || values.containsKey(Columns.LONG_SHARE_URL_COLUMN.name)
              || values.containsKey(Columns.ANALYTICS_ID_COLUMN.name)) {
            notifyUris.add(uri);
          }
        }
        return appFamilyCount;
    }
    throw new IllegalArgumentException("unsupported uri");
  }

  @Override
  public int deleteInTransaction(int uriCode, DotsSqliteDatabase db, Uri uri,
      SelectionBuilder selectionBuilder, Set<Uri> notifyUris) {
    String appFamilyId = null;
    switch (uriCode) {
      case DotsContract.APP_FAMILY_ITEM:
        appFamilyId = DatabaseConstants.AppFamilies.getAppFamilyId(uri);
        selectionBuilder.whereEquals(Columns.APP_FAMILY_ID_COLUMN, appFamilyId);
        // The inherited delete runs with the id condition added above; its count is logged here.
        int appFamilyCount = super.deleteInTransaction(uriCode, db, uri, selectionBuilder, notifyUris);
        logDelete(uri, appFamilyCount);
        if (appFamilyCount > 0) {
          DotsDepend.appFamilySummaryCache().clear(appFamilyId);
          // Unlike update, any successful deletion notifies the URI.
          notifyUris.add(uri);
        }
        return appFamilyCount;
    }
    throw new IllegalArgumentException("unsupported uri");
  }
}
