/*
 * Lists every column the table classes use, pairing each constant with its SQL column name and a
 * storage type code. The table classes build their statements by string concatenation, which calls
 * toString and so inserts the SQL name rather than the constant name. COLUMN_NAME_TO_COLUMN maps
 * SQL names back to constants. getValueClass turns a column's type code into the Java class its
 * values take.
 */
package com.google.apps.dots.android.dotslib.provider.database;

import static com.google.apps.dots.android.dotslib.provider.database.Columns.ColumnTypes.*;

import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.common.collect.ImmutableMap;

public enum Columns {
  ANALYTICS_ID_COLUMN("analyticsId", TEXT),
  APP_DESCRIPTION_COLUMN("appDescription", TEXT),
  APP_FAMILY_DESCRIPTION_COLUMN("appFamilyDescription", TEXT),
  APP_FAMILY_ICON_ID_COLUMN("appFamilyIconId", TEXT),
  APP_FAMILY_ID_COLUMN("appFamilyId", TEXT),
  APP_FAMILY_NAME_COLUMN("appFamilyName", TEXT),
  APP_ICON_ID_COLUMN("appIconId", TEXT),
  APP_ID_COLUMN("appId", TEXT),
  APP_NAME_COLUMN("appName", TEXT),
  APP_READING_POSITION_COLUMN("appReadingPositionProto", BLOB),
  APP_READING_POSITION_DIRTY_COLUMN("appReadingPositionDirty", INTEGER),
  APP_READING_POSITION_CLIENT_TIME_COLUMN("appReadingPosTime", INTEGER),
  /**
   * SQL names need not follow the constant names: this column is stored as "appReadPosTimeUpload",
   * so look names up through toString or the map.
   */
  APP_READING_POSITION_SYNC_TIME("appReadPosTimeUpload", INTEGER),
  APP_SERVER_POSITION_COLUMN("appServerPosition", BLOB),
  APP_SERVER_POSITION_DIRTY("appServerPositionDirty", INTEGER),
  APP_SPLASH_ID_COLUMN("appSplashId", TEXT),
  APP_SUMMARY_TYPE_COLUMN("appSummaryType", INTEGER),
  ARCHIVE_MODE_COLUMN("archiveMode", INTEGER),
  BREAKING_STORY_CATEGORY_COLUMN("breakingStoryCategory", TEXT),
  CATEGORY_COLUMN("category", INTEGER),
  DATA_COLLECTION_CHOICE_COLUMN("dataCollectionChoice", INTEGER),
  DATA_COLLECTION_POLICY_COLUMN("dataCollectionPolicy", INTEGER),
  EVENT_ID_COLUMN("eventId", TEXT),
  FEATURED_COLUMN("featured", INTEGER),
  FIRST_AVAILABLE_CLIENT_TIME_COLUMN("firstAvailableClientTime", INTEGER),
  FORM_ID_COLUMN("formId", TEXT),
  HAS_NEW_POSTS_COLUMN("hasNewPosts", INTEGER),
  IS_APP_SYNCED_ONCE("isAppSyncedOnce", INTEGER),
  IS_POPULAR_COLUMN("isPopular", INTEGER),
  IS_RECOMMENDED_COLUMN("isRecommended", INTEGER),
  IS_READ_COLUMN("isRead", INTEGER),
  IS_READ_SAVED_TIME_COLUMN("isReadSavedTime", INTEGER),
  IS_SAVED_FOR_LATER_COLUMN("isSavedForLater", INTEGER),
  IS_VISIBLE_IN_GOTO_MENU_COLUMN("isVisibleInGotoMenu", INTEGER),
  KEY_ID("keyId", INTEGER),
  LAST_SYNC_CLIENT_TIME_COLUMN("lastSyncClientTime", INTEGER),
  LAST_USER_VISITED_TIME_COLUMN("lastUserVisitedTime", INTEGER),
  LIBRARY_UPDATE_TIME_COLUMN("libraryUpdateTime", INTEGER),
  LONG_SHARE_URL_COLUMN("longShareUrl", TEXT),
  NUM_AUDIO_COLUMN("numAudio", INTEGER),
  PICK_OF_WEEK_COLUMN("pickOfWeek", INTEGER),
  POSITION_COLUMN("position", INTEGER),
  POST_ID_COLUMN("postId", TEXT),
  POST_EXTERNAL_CREATED_TIME("postExternalCreatedTime", INTEGER),
  POST_EXTERNAL_URL_COLUMN("postExternalUrl", TEXT),
  POST_EXTERNAL_RESOLVED_URL_COLUMN("postExternalResolvedUrl", TEXT),
  POST_PAGE_FRACTION("postPageFraction", FLOAT),
  POST_TITLE_COLUMN("postTitle", TEXT),
  POST_UPDATED_COLUMN("postUpdated", INTEGER),
  PREFERRED_SECTIONS_BLACKLIST_CLIENT_UPDATE_TIME("preferredSectionBlacklistUpdateTime", INTEGER),
  PREFERRED_SECTIONS_BLACKLIST_COLUMN("preferredSectionBlacklist", TEXT),
  PREFERRED_SECTIONS_BLACKLIST_DIRTY("preferredSectionBlacklistDirty", INTEGER),
  PREFERRED_SECTIONS_LAST_SYNC_TIME("preferredSectionLastSyncTime", INTEGER),
  PRIMARY_IMAGE_ID_COLUMN("primaryImageId", TEXT),
  PRIVACY_POLICY_COLUMN("privacyPolicy", TEXT),
  PROGRESS_PERMILLE_COLUMN("progressPermille", INTEGER),
  PROTO_COLUMN("proto", BLOB),
  PUBLICATION_DATE_COLUMN("publicationDateColumn", INTEGER),
  READ_DIRTY_COLUMN("readDirty", INTEGER),
  RENDERING_HINT_COLUMN("renderingHint", TEXT),
  SAVED_FOR_LATER_TIME_COLUMN("savedForLaterTime", INTEGER),
  SAVED_POST_DELETABLE_COLUMN("savedPostDeletable", INTEGER),
  SAVED_POST_DIRTY_COLUMN("savedPostDirty", INTEGER),
  SAVED_POST_UPDATE_TIME_COLUMN("savedPostUpdateTime", INTEGER),
  SECTION_HIDDEN_COLUMN("sectionHidden", INTEGER),
  SECTION_ID_COLUMN("sectionId", TEXT),
  SECTION_TYPE_COLUMN("sectionType", INTEGER),
  SHORT_SHARE_URL_COLUMN("shortShareUrl", TEXT),
  SNAPSHOT_STATE_COLUMN("snapshotState", TEXT),
  SORT_COLUMN("sortOrder", INTEGER),
  SUBSCRIPTION_APP_FAMILY_ID_COLUMN("subscriptionAppFamilyId", TEXT),
  SYNC_REQUEST_CLIENT_TIME_COLUMN("syncRequestClientTime", INTEGER),
  SYNC_STATE_COLUMN("syncState", INTEGER),
  TRANSLATION_CODE_COLUMN("translationCode", TEXT),
  USER_ROLES_LIST_COLUMN("userRoles", TEXT)
  ;

  /** Storage type codes of the columns. */
  static final class ColumnTypes {
    /**
     * The codes are distinct small ints, and getValueClass switches on them, so a new code needs a
     * matching case there.
     */
    static final int INTEGER = 1;
    static final int FLOAT = 2;
    static final int TEXT = 3;
    static final int BLOB = 4;
  }

  /**
   * The map is keyed by SQL name, so get("appId") returns APP_ID_COLUMN, while a constant name
   * such as "APP_ID_COLUMN" returns null.
   */
  public static final ImmutableMap<String, Columns> COLUMN_NAME_TO_COLUMN;
  static {
    // This runs after all constants exist, so values() is complete. ImmutableMap.Builder.build
    // rejects duplicate keys, so two constants sharing a SQL name would make class initialization
    // fail.
    ImmutableMap.Builder<String, Columns> columnNameMapBuilder = ImmutableMap.builder();
    for (Columns column : Columns.values()) {
      columnNameMapBuilder.put(column.toString(), column);
    }
    COLUMN_NAME_TO_COLUMN = columnNameMapBuilder.build();
  }

  /**
   * Holds the SQL column name, for example "appId" for APP_ID_COLUMN. Enum.name() still returns
   * "APP_ID_COLUMN", so use this field or toString when writing SQL.
   */
  public final String name;
  public final int type;

  private Columns(String name, int type) {
    this.name = name;
    this.type = type;
  }

  /**
   * Maps the type code to a value class: TEXT to String, INTEGER to Long, and BLOB to the
   * byte-array class held in ContentUtil. Any other code has no case, so it reaches the default
   * branch and throws.
   */
  public Class<?> getValueClass() {
    switch (type) {
      case TEXT:
        return String.class;
      case INTEGER:
        return Long.class;
      case BLOB:
        return ContentUtil.BYTE_ARRAY_CLASS;
      default:
        throw new UnsupportedOperationException("Someone forgot to map a field type");
    }
  }

  /**
   * Returning the SQL name lets constants be spliced straight into SQL strings and format
   * arguments, as the table and index code does.
   */
  @Override
  public String toString() {
    return name;
  }
}
