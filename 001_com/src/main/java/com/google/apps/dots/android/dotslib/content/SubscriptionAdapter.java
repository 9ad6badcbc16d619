/*
 * Lists the user's subscribed editions as adapter rows. It joins each edition with its
 * subscription and app family records, orders the rows by subscription position and can restrict
 * them to one category. The constructor builds the query once and also watches the app family and
 * edition URIs for changes. The position-based getters read columns of the loaded row and return
 * null, or -1, for an invalid position.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;

import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;

/**
 * Tracks an ordered list of subscriptions for a user.
 */
public class SubscriptionAdapter extends BaseContentQueryAdapter {

  /**
   * Null means no category filter. createQuery reads this field, so it must be set before the
   * query is built.
   */
  private final DotsCategory category;

  public SubscriptionAdapter(Context context, DotsCategory category) {
    super(context);
    this.category = category;
    // The category is assigned above because createQuery reads it. Rows are keyed by app ID.
    setQuery(createQuery(), Columns.APP_ID_COLUMN);
    // The query also reads the app family and edition tables, so changes there are watched in
    // addition to the subscriptions URI given to ContentQuery.
    addContentUriToWatch(DotsContentUris.appFamilies(), true);
    addContentUriToWatch(DotsContentUris.editions(), true);
  }

  /**
   * An edition with no subscription row gets a NULL sync state, which fails the != test in SQL, so
   * despite the outer join only editions with a subscription are returned. Rows with sync state 2
   * are dropped as well. With a category set, the clause becomes (... != 2 AND
   * appFamilies.category = N), where N is the category's protobuf enum number.
   */
  protected ContentQuery createQuery() {
    // @formatter:off
    String sql = "SELECT " + "subscriptions" + "." + Columns.APP_FAMILY_ID_COLUMN
        + ", " + "subscriptions" + "." + Columns.POSITION_COLUMN
        + ", " + "editions" + "." + Columns.APP_ID_COLUMN
        + ", " + "editions" + "." + Columns.APP_NAME_COLUMN
        + ", " + "editions" + "." + Columns.APP_ICON_ID_COLUMN
        + ", " + "appFamilies" + "." + Columns.CATEGORY_COLUMN
        + ", " + "subscriptions" + "." + Columns.TRANSLATION_CODE_COLUMN
        + " FROM " + "editions"
        + " LEFT OUTER JOIN " + "subscriptions" + " ON " + "subscriptions" + "." + Columns.APP_FAMILY_ID_COLUMN + " = "
        + "editions" + "." + Columns.APP_FAMILY_ID_COLUMN
        + " JOIN " + "appFamilies" + " ON " + "appFamilies" + "." + Columns.APP_FAMILY_ID_COLUMN + " = "
        + "editions" + "." + Columns.APP_FAMILY_ID_COLUMN
        + " WHERE (" + "subscriptions" + "." + Columns.SYNC_STATE_COLUMN + " != " + 2L
        + (category == null ? "" : " AND " + "appFamilies" + "." + Columns.CATEGORY_COLUMN + " = " + category.protoCategory.getNumber())
        + ") ORDER BY " + "subscriptions" + "." + Columns.POSITION_COLUMN + " ASC";

    return new ContentQuery(sql, null, DotsContentUris.subscriptions());
    // @formatter:on
  }

  public String getAppFamilyId(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.APP_FAMILY_ID_COLUMN.name);
  }

  public String getAppIconId(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.APP_ICON_ID_COLUMN.name);
  }

  public String getAppId(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.APP_ID_COLUMN.name);
  }

  public String getAppName(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.APP_NAME_COLUMN.name);
  }

  public String getLanguageCode(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.TRANSLATION_CODE_COLUMN.name);
  }

  /**
   * Returns -1 rather than null for an invalid position, because the result is a primitive long.
   */
  public long getSubscriptionPosition(int position) {
    return !isPositionValid(position) ? -1 : getContentValues(position).getAsLong(
        Columns.POSITION_COLUMN.name);
  }
}
