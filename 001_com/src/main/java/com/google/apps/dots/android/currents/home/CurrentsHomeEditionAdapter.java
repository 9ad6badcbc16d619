/*
 * Lists editions for the home screen: subscribed editions and, when the preference is on,
 * pick-of-the-week app families, using one SQL query that joins appFamilies, editions and
 * subscriptions. For each loaded row, onLoadContentValues attaches the cached application summary,
 * the cached app-family summary and a DotsCategory under the private keys. keepResult then drops
 * any row without the application summary key. The package-level getters read these values by
 * position. The query text depends on showPickOfTheWeek, read from LocalPreferences at
 * construction, and startAutoQuery rebuilds the query when that preference has changed.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * Adapter for a list over home's editions
 */
public class CurrentsHomeEditionAdapter extends BaseContentQueryAdapter {

  private LocalPreferences prefs = DotsDepend.prefs();
  /**
   * Snapshot of the preference; startAutoQuery compares it with the current value to decide
   * whether the query must be rebuilt.
   */
  private boolean showPickOfTheWeek = prefs.getShowPickOfTheWeek();

  public static final String APP_FAMILY_SUMMARY_KEY = "_appFamilySummary";
  public static final String APP_SUMMARY_KEY = "_appSummary";
  public static final String DOTS_CATEGORY_INDEX_KEY = "_dotsCategoryIndex";

  protected static final String DEFAULT_EQUALITY_FIELDS[];

  private static final String[] DEFAULT_PROJECTION = new String[] {
      Columns.APP_ID_COLUMN.name,
      Columns.APP_NAME_COLUMN.name,
      Columns.APP_ICON_ID_COLUMN.name,
      Columns.APP_FAMILY_ID_COLUMN.name,
      Columns.CATEGORY_COLUMN.name,
      Columns.PICK_OF_WEEK_COLUMN.name,
      Columns.POSITION_COLUMN.name
  };

  static {
    // equalityFields returns this very array, the same columns as the projection.
    DEFAULT_EQUALITY_FIELDS = DEFAULT_PROJECTION;
  }

  public CurrentsHomeEditionAdapter(Context context) {
    super(context);
    setupQuery(true);
  }

  @Override
  protected String[] equalityFields() {
    return DEFAULT_EQUALITY_FIELDS;
  }

  DotsCategory getAppCategory(int position) {
    checkPosition(position);
    // This key holds the DotsCategory object itself, set in onLoadContentValues, not a numeric
    // index.
    return (DotsCategory) getContentValues(position).get(DOTS_CATEGORY_INDEX_KEY);
  }

  String getAppFamilyId(int position) {
    checkPosition(position);
    return getContentValues(position).getAsString(Columns.APP_FAMILY_ID_COLUMN.name);
  }

  DotsShared.AppFamilySummary getAppFamilySummary(int position) {
    checkPosition(position);
    return (DotsShared.AppFamilySummary) getContentValues(position).get(APP_FAMILY_SUMMARY_KEY);
  }

  String getAppId(int position) {
    checkPosition(position);
    return getContentValues(position).getAsString(Columns.APP_ID_COLUMN.name);
  }

  String getAppName(int position) {
    checkPosition(position);
    return getContentValues(position).getAsString(Columns.APP_NAME_COLUMN.name);
  }

  DotsShared.ApplicationSummary getAppSummary(int position) {
    checkPosition(position);
    return (DotsShared.ApplicationSummary) getContentValues(position).get(APP_SUMMARY_KEY);
  }

  String getIconId(int position) {
    checkPosition(position);
    return getContentValues(position).getAsString(Columns.APP_ICON_ID_COLUMN.name);
  }

  @Override
  protected boolean keepResult(ExtendedContentValues values) {
    // We only want editions that can be loaded from the cache.
    return values.containsKey(APP_SUMMARY_KEY);
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues values) {
    String appId = values.getAsString(Columns.APP_ID_COLUMN.name);
    // A null or empty app id, as the outer join gives for a family with no edition row, gets no
    // summary key, so keepResult drops the row.
    if (!Strings.isNullOrEmpty(appId)) {
      DotsShared.ApplicationSummary appSummary = DotsDepend.appSummaryCache().get(appId);
      if (appSummary != null) {
        values.put(APP_SUMMARY_KEY, appSummary);
        String appFamilyId = values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name);
        // Stored even when the family cache has no entry, in which case getAppFamilySummary
        // returns null.
        values.put(APP_FAMILY_SUMMARY_KEY, DotsDepend.appFamilySummaryCache().get(appFamilyId));

        String subscriptionFamilyId =
            values.getAsString(Columns.SUBSCRIPTION_APP_FAMILY_ID_COLUMN.name);
        DotsCategory category =
            DotsCategory.getCategory(DotsShared.Category.valueOf(values.getAsInteger(
                Columns.CATEGORY_COLUMN.name).intValue()));
        // Pick of the week overrides the stored category only when the preference is on, the row
        // is flagged, and the outer join found no subscription for the family.
        boolean pickOfTheWeek = showPickOfTheWeek &&
            values.getAsBoolean(Columns.PICK_OF_WEEK_COLUMN.name) && (subscriptionFamilyId == null);
        if (pickOfTheWeek) {
          category = DotsCategory.PICK_OF_WEEK;
        }
        values.put(DOTS_CATEGORY_INDEX_KEY, category);

      }
    }
  }

  protected void setupQuery(boolean makeAutoQuery) {
    // Left empty when the preference is off, so the WHERE clause keeps only the parenthesised
    // subscription condition.
    String pickOfTheWeekQueryString = "";
    if (showPickOfTheWeek) {
      // With the preference on, the WHERE becomes "appFamilies.<pick column> = 1 OR (<subscription
      // condition>)", adding flagged families whether or not they are subscribed.
      pickOfTheWeekQueryString =
          "appFamilies" + "." + Columns.PICK_OF_WEEK_COLUMN + " = 1" + " " + "OR ";
    }
    setQuery(new ContentQuery(
        "SELECT "
            + "editions" + "." + Columns.APP_ID_COLUMN
            + ", " + "editions" + "." + Columns.APP_NAME_COLUMN
            + ", " + "editions" + "." + Columns.APP_ICON_ID_COLUMN
            + ", " + "editions" + "." + Columns.APP_FAMILY_ID_COLUMN
            + ", " + "subscriptions" + "." + Columns.APP_FAMILY_ID_COLUMN
            + " AS " + Columns.SUBSCRIPTION_APP_FAMILY_ID_COLUMN
            + ", " + "appFamilies" + "." + Columns.CATEGORY_COLUMN
            + ", " + "appFamilies" + "." + Columns.PICK_OF_WEEK_COLUMN
            + " FROM " + "appFamilies"
            + " LEFT OUTER JOIN " + "editions" + " ON "
            + "appFamilies" + "." + Columns.APP_FAMILY_ID_COLUMN
            + " = "
            + "editions" + "." + Columns.APP_FAMILY_ID_COLUMN
            + " LEFT OUTER JOIN " + "subscriptions" + " ON "
            + "subscriptions" + "." + Columns.APP_FAMILY_ID_COLUMN
            + " = "
            + "appFamilies" + "." + Columns.APP_FAMILY_ID_COLUMN
            + " WHERE " + pickOfTheWeekQueryString
            + "(" + "subscriptions" + "." + Columns.SYNC_STATE_COLUMN + " != "
            + 2L
            + " AND " + "editions" + "." + Columns.APP_SUMMARY_TYPE_COLUMN
            + " = " + DotsShared.ApplicationSummary.Type.SUBSCRIPTION.getNumber() + ")"
            + " ORDER BY " + "subscriptions" + "."  + Columns.POSITION_COLUMN + " ASC",
        null,
        DotsContentUris.editions()
        ),
        Columns.APP_ID_COLUMN, makeAutoQuery);

    // The query also reads the subscriptions table, so changes there are watched in addition to
    // the editions URI given in the query.
    addContentUriToWatch(DotsContentUris.subscriptions(), true);
  }

  @Override
  public BaseContentQueryAdapter startAutoQuery() {
    // Rebuilds the query whenever Pick Of The Week settings have changed.
    if (showPickOfTheWeek != prefs.getShowPickOfTheWeek()) {
      showPickOfTheWeek = prefs.getShowPickOfTheWeek();
      // Passes false; the super.startAutoQuery call that follows starts querying with the rebuilt
      // query.
      setupQuery(false);
    }

    return super.startAutoQuery();
  }
}
