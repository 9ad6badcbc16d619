/*
 * Caches edition ApplicationSummary records keyed by app id, at most 1000 entries, loading rows
 * from the editions content URI with a fixed projection of eight columns. convertRow rebuilds a
 * partial summary from exactly those columns, so every other field stays unset. The get overloads
 * forward to the inherited blocking and callback lookups, and put seeds the in-memory cache.
 * clearAppFamily evicts every cached summary of one family by collecting the matching app ids and
 * passing them to the inherited clear.
 */
package com.google.apps.dots.android.dotslib.content;

import static com.google.apps.dots.android.dotslib.provider.DatabaseConstants.explodeList;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_DESCRIPTION_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_FAMILY_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_ICON_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_NAME_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_SUMMARY_TYPE_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.PUBLICATION_DATE_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.USER_ROLES_LIST_COLUMN;
import static com.google.common.base.Strings.nullToEmpty;

import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.ApplicationSummary.Type;
import com.google.protos.dots.DotsShared.RoleList;

import java.util.List;

/**
 * Caches publisher ApplicationSummary entries.
 *
 * <p>Note that only a subset of the columns for an application are actually populated on
 * ApplicationSummarys created via this class.
 */
public class ApplicationSummaryCache extends DatabaseTableCacheBase {

  private static final int MAX_ENTRIES = 1000;

  public ApplicationSummaryCache(Context context) {
    super(context, MAX_ENTRIES, false, DotsContentUris.editions(),
        APP_ID_COLUMN, new String[] { APP_FAMILY_ID_COLUMN.name, APP_ID_COLUMN.name, APP_NAME_COLUMN.name,
        APP_ICON_ID_COLUMN.name, APP_DESCRIPTION_COLUMN.name, APP_SUMMARY_TYPE_COLUMN.name,
        PUBLICATION_DATE_COLUMN.name, USER_ROLES_LIST_COLUMN.name });
  }

  /**
   * Clear the memory cache for a particular App Family.
   */
  public void clearAppFamily(String appFamilyId) {
    // The ids are collected first and cleared after the loop, so the cache map is not modified
    // while it is being iterated.
    List<String> appIds = Lists.newArrayList();
    for (Object value : cache.asMap().values()) {
      ApplicationSummary appSummary = (ApplicationSummary) value;
      // Only summaries already in memory are examined; rows of this family that were never loaded
      // are not touched, and a null appFamilyId matches nothing.
      if (appSummary.getAppFamilyId().equals(appFamilyId)) {
        appIds.add(appSummary.getAppId());
      }
    }
    clear(appIds);
  }

  @Override
  protected ApplicationSummary convertRow(Cursor cursor) {
    // The fields are specified ad-hoc, based on the subset of Columns provided in the
    // constructor.
    String appFamilyId = cursor.getString(cursor.getColumnIndex(APP_FAMILY_ID_COLUMN.name));
    String appId = cursor.getString(cursor.getColumnIndex(APP_ID_COLUMN.name));
    // The type column holds the enum's number, which Type.valueOf(int) maps back to the constant.
    Type summaryType = Type.valueOf(cursor.getInt(cursor.getColumnIndex(APP_SUMMARY_TYPE_COLUMN.name)));
    String appName = cursor.getString(cursor.getColumnIndex(APP_NAME_COLUMN.name));
    String iconId = cursor.getString(cursor.getColumnIndex(APP_ICON_ID_COLUMN.name));
    // A null description becomes an empty string here; the other strings reach the builder exactly
    // as read.
    String description = nullToEmpty(cursor.getString(cursor.getColumnIndex(APP_DESCRIPTION_COLUMN.name)));
    long publicationDate = cursor.getLong(cursor.getColumnIndex(PUBLICATION_DATE_COLUMN.name));
    String rolesList = cursor.getString(cursor.getColumnIndex(USER_ROLES_LIST_COLUMN.name));
    ApplicationSummary.Builder builder = ApplicationSummary.newBuilder()
        .setAppFamilyId(appFamilyId)
        .setAppId(appId)
        .setType(summaryType)
        .setTitle(appName)
        .setIconAttachmentId(iconId)
        .setDescription(description)
        .setPublicationDate(publicationDate);
    // Roles are stored as one joined string; when the column is null, userRoles is left unset, and
    // otherwise explodeList splits the string into role ids.
    if (rolesList != null) {
      builder.setUserRoles(RoleList.newBuilder().addAllRoleId(explodeList(rolesList)));
    }
    // buildPartial is used instead of build so that a summary lacking required fields outside the
    // projected columns is still returned rather than throwing.
    return builder.buildPartial();
  }

  public ApplicationSummary get(String appId) {
    return (ApplicationSummary) getInternalSynchronous(appId);
  }

  public List<ApplicationSummary> get(List<String> appIds) {
    return getInternalSynchronous(appIds);
  }

  public void get(String appId, AsyncHelper helper, DotsSimpleCallback<ApplicationSummary> callback) {
    getInternal(appId, helper, callback);
  }

  public void get(List<String> appIds, AsyncHelper helper, DotsSimpleCallback<List<ApplicationSummary>> callback) {
    getInternal(appIds, helper, callback);
  }

  public void put(String appId, ApplicationSummary app) {
    // Stores the summary under appId; clearAppFamily later finds it by the summary's own family
    // id, not by this key.
    cache.put(appId, app);
  }
}
