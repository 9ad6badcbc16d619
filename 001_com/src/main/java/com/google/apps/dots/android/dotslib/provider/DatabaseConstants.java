/*
 * Defines the content-provider contract for the app's local store: table names, MIME types,
 * content URIs, and converters between protobuf messages and ContentValues rows. Each nested class
 * covers one table or URI space. Its URIs are built lazily from the provider authority on first
 * call and kept in static fields, and its parsing helpers reverse them by checking path segments
 * or matching a regex. List-valued columns are stored as comma-joined strings through the shared
 * explode and implode helpers. SyncState and ArchiveMode give meanings to numbers stored in
 * columns.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Base64;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.DotsPreconditions;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.Category;
import com.google.protos.dots.DotsShared.DataCollectionChoice;
import com.google.protos.dots.DotsShared.DataCollectionPolicy;
import com.google.protos.dots.DotsShared.DataSource;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Library.Subscription;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.SortDirection;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseConstants {

  /**
   * Shared by implodeList and explodeArray, so IDs stored this way must not contain a comma, or
   * they come back split into two entries.
   */
  private static final String IMPLODE_EXPLODE_SEPARATOR = ",";

  /**
   * Values written to the sync-state column; Subscriptions.getContentQuery hides rows marked
   * DELETED, so a deleted row stays in the table until it is purged.
   */
  public interface SyncState {
    long UNCHANGED = 0;
    long UPDATED = 1;
    long DELETED = 2;
  }

  /**
   * Null and "" both give an empty array. String.split drops trailing empty strings, so "a,,b,"
   * gives ["a", "", "b"].
   */
  public static String[] explodeArray(String s) {
    return Strings.isNullOrEmpty(s) ? new String[0] : s.split(IMPLODE_EXPLODE_SEPARATOR);
  }

  /**
   * Arrays.asList returns a fixed-size view, so callers cannot add to or remove from the result.
   */
  public static List<String> explodeList(String s) {
    return Arrays.asList(explodeArray(s));
  }

  /**
   * Inverse of explodeList for lists without commas in their elements. An empty list gives "",
   * which explodes back to an empty list, but a list holding only "" also gives "" and so does not
   * round-trip. Guava's Joiner throws on a null element.
   */
  public static String implodeList(Iterable<String> list) {
    return Joiner.on(IMPLODE_EXPLODE_SEPARATOR).join(list);
  }

  /** Post Uris */
  public static final class Posts {
    public static final String TABLE = "posts";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dots.posts";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.dots.post";
    public static final String PATH = "posts";
    // posts of a section
    public static final String SECTION_POSTS_PATH = PATH + "/section";
    /**
     * Regex and URI fields here and below start null and are filled on first use by their
     * accessors; later calls reuse the cached value.
     */
    private static Pattern sectionPostsPattern;
    private static Uri sectionPostsContentUri;
    // All posts of an application
    public static final String APPLICATION_POSTS_PATH = PATH + "/application";
    private static Uri applicationPostsContentUri;
    private static Pattern applicationPostsPattern;
    /**
     * Builds the ORDER BY clause from the column's string form; the sort key comes from
     * PostSummary.getSortKey in toContentValues.
     */
    public static final String DEFAULT_SORT_ORDER_ASC = Columns.SORT_COLUMN + " ASC";
    public static final String DEFAULT_SORT_ORDER_DESC = Columns.SORT_COLUMN + " DESC";

    private static Uri contentUri;

    /**
     * Reads the authority only on the first call, so a later change in
     * DotsContentUris.contentAuthority() does not reach the cached URI.
     */
    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    /**
     * appendEncodedPath inserts postId unescaped, so the ID must already be URI-safe. A slash in
     * it would create extra path segments, and extractPostId returns only the last one.
     */
    public static Uri getUriForPost(String postId) {
      return contentUri().buildUpon().appendEncodedPath(postId).build();
    }

    public static Uri sectionPostsContentUri() {
      if (sectionPostsContentUri == null) {
        sectionPostsContentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/"
            + SECTION_POSTS_PATH);
      }
      return sectionPostsContentUri;
    }

    private static Pattern sectionPostsPattern() {
      if (sectionPostsPattern == null) {
        sectionPostsPattern = Pattern.compile(sectionPostsContentUri() + "/(.*)");
      }
      return sectionPostsPattern;
    }

    public static Uri applicationPostsContentUri() {
      if (applicationPostsContentUri == null) {
        applicationPostsContentUri = Uri.parse("content://" + DotsContentUris.contentAuthority()
            + "/" + APPLICATION_POSTS_PATH);
      }
      return applicationPostsContentUri;
    }

    private static Pattern applicationPostsPattern() {
      if (applicationPostsPattern == null) {
        applicationPostsPattern = Pattern.compile(applicationPostsContentUri() + "/(.*)");
      }
      return applicationPostsPattern;
    }

    /**
     * Counts audio values, not audio items. A post with one AUDIO item holding two audio values
     * and a TEXT item gives 2. Audio values inside items of other types are not counted.
     */
    private static int evaluateForAudio(Post post) {
      int audioCount = 0;
      for (Item item : post.getItemList()) {
        if (item.getType() == Item.Type.AUDIO) {
          for (Item.Value value : item.getValueList()) {
            if (value.hasAudio()) {
              audioCount++;
            }
          }
        }
      }
      return audioCount;
    }

    /**
     * A section whose data source is of type SECTIONS gathers posts from the whole application, so
     * it maps to the application-posts URI keyed by app ID. Any other section maps to the
     * section-posts URI keyed by its own ID.
     */
    public static Uri getUriForSection(Section section) {
      if (section.hasDataSource()
          && section.getDataSource().getType() == DataSource.Type.SECTIONS) {
        return getUriForApplication(section.getAppId());
      }
      return getUriForSection(section.getSectionId());
    }

    public static Uri getUriForSection(String sectionId) {
      return sectionPostsContentUri().buildUpon().appendEncodedPath(sectionId).build();
    }

    public static Uri getUriForApplication(String applicationId) {
      return applicationPostsContentUri().buildUpon().appendEncodedPath(applicationId).build();
    }

    private static String extractId(Pattern pattern, Uri uri) {
      Matcher m = pattern.matcher(uri.toString());
      Preconditions.checkArgument(m.matches());
      String id = m.group(1);
      Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
      return id;
    }

    public static String extractPostId(Uri uri) {
      Preconditions.checkArgument(uri.toString().startsWith(contentUri().toString()));
      List<String> segments = uri.getPathSegments();
      Preconditions.checkArgument(segments.size() > 0);
      return segments.get(segments.size() - 1);
    }

    public static String extractSectionId(Uri uri) {
      return extractId(sectionPostsPattern(), uri);
    }

    public static String extractApplicationId(Uri uri) {
      return extractId(applicationPostsPattern(), uri);
    }

    /**
     * Descending is the default. It is used when display options are absent, when no default
     * direction is set, or when the direction is anything other than ASCENDING.
     */
    public static String getSortOrderForSection(Section section) {
      return section.hasDisplayOptions()
              && section.getDisplayOptions().hasDefaultSortDirection()
              && section.getDisplayOptions().getDefaultSortDirection()
                  == SortDirection.ASCENDING ? DEFAULT_SORT_ORDER_ASC : DEFAULT_SORT_ORDER_DESC;
    }

    /**
     * Builds a filter for posts shown in a section. Without a goto-menu restriction and without
     * listed section IDs, the builder adds no conditions.
     */
    public static SelectionBuilder getSelectionForSection(Section section,
        boolean onlyVisibleInGotoMenu) {
      SelectionBuilder filter = new SelectionBuilder();
      // Only get posts that are visible in the goto menu.
      if (onlyVisibleInGotoMenu) {
        // Compared against "1" because toContentValues writes this column as the negated invisible
        // flag, stored as a boolean.
        filter.whereEquals(Columns.IS_VISIBLE_IN_GOTO_MENU_COLUMN, "1");
      }
      if (section.hasDataSource()) {
        DataSource dataSource = section.getDataSource();
        // An empty section-ID list is skipped rather than turned into an IN clause with no values,
        // so such a section matches posts from every section.
        if (dataSource.hasSectionData() && !dataSource.getSectionData().getSectionIdList().isEmpty()) {
          filter.whereIn(Columns.SECTION_ID_COLUMN, dataSource.getSectionData()
              .getSectionIdList());
        }
      }
      return filter;
    }

    /**
     * Flattens a post into one posts-table row. List and nested fields are reduced to scalars: the
     * external URLs come from items looked up by name, the primary image is reduced to its
     * attachment ID, and the audio count is precomputed by evaluateForAudio.
     */
    public static ContentValues toContentValues(PostResult postResult) {
      Post post = postResult.getPost();
      PostSummary postSummary = post.getSummary();
      ContentValues values = new ContentValues();
      values.put(Columns.POST_ID_COLUMN.name, post.getPostId());
      values.put(Columns.SORT_COLUMN.name, postSummary.getSortKey());
      values.put(Columns.SECTION_ID_COLUMN.name, post.getSectionId());
      values.put(Columns.APP_ID_COLUMN.name, post.getAppId());
      values.put(Columns.POST_TITLE_COLUMN.name, postSummary.getTitle());
      values.put(Columns.POST_EXTERNAL_URL_COLUMN.name,
          ItemUtil.getUrlHref(ItemUtil.getItem(post, "external_postUrl")));
      values.put(Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN.name,
          ItemUtil.getUrlHref(ItemUtil.getItem(post, "external_postResolvedUrl")));
      values.put(Columns.POST_EXTERNAL_CREATED_TIME.name, postSummary.getExternalCreated());
      // Stored inverted so that selection filters can test for visibility directly.
      values.put(Columns.IS_VISIBLE_IN_GOTO_MENU_COLUMN.name,
          !postSummary.getInvisibleInGotoMenu());
      values.put(Columns.POST_UPDATED_COLUMN.name, postSummary.getUpdated());
      values.put(Columns.RENDERING_HINT_COLUMN.name, postSummary.getRenderingHint());
      Item.Value.Image primaryImage = postSummary.getPrimaryImage();
      if (primaryImage != null) {
        values.put(Columns.PRIMARY_IMAGE_ID_COLUMN.name, primaryImage.getAttachmentId());
      }
      values.put(Columns.TRANSLATION_CODE_COLUMN.name, post.getTranslationCode());
      // Enums such as the section type are stored by their proto number, not their name.
      values.put(Columns.SECTION_TYPE_COLUMN.name, postSummary.getSectionType().getNumber());
      int numAudio = evaluateForAudio(post);
      values.put(Columns.NUM_AUDIO_COLUMN.name, numAudio);
      return values;
    }
  }

  /** Editions */
  public static final class Editions {

    public static final String TABLE = "editions";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dots.editions";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.dots.editions";
    public static final String PATH = "edition";

    private static Uri contentUri;

    /**
     * Path segment is "edition", singular, while the table is "editions"; getApplicationId checks
     * for PATH exactly.
     */
    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    /**
     * Uri.withAppendedPath encodes appId, and getPathSegments decodes it, so getApplicationId
     * returns the ID as passed here.
     */
    public static Uri getApplicationUri(String appId) {
      return Uri.withAppendedPath(contentUri(), appId);
    }

    public static String getApplicationId(Uri uri) {
      List<String> segments = uri.getPathSegments();
      Preconditions.checkElementIndex(1, segments.size(), "Not enough segments");
      DotsPreconditions.checkEquals(PATH, segments.get(0), "Not a sections path");
      DotsPreconditions.checkNotEmpty(segments.get(1), "Missing application ID");
      return segments.get(1);
    }

    /**
     * Returns null when both caches hold entries for this app and the description, icon, splash,
     * name and updated time all match the incoming application, so callers must treat null as
     * "nothing to write". The row holds only the four display columns, with no app ID.
     */
    public static ContentValues toContentValues(Application application) {
      long updated = application.getUpdated().getWhen();
      ApplicationSummary summary = DotsDepend.appSummaryCache().get(application.getAppId());
      ApplicationDesign design = DotsDepend.appDesignCache().get(application.getAppId());
      if (summary != null && design != null) {
        // The splash ID is compared against the cached design's application, because the summary
        // is not used for it here.
        Application cachedApp = design.getApplication();
        if (Objects.equal(summary.getDescription(), application.getDescription())
            && Objects.equal(summary.getIconAttachmentId(), application.getIconAttachmentId())
            && Objects.equal(cachedApp.getSplashAttachmentId(),
                application.getSplashAttachmentId())
            && Objects.equal(summary.getTitle(), application.getName())
            && design.getUpdatedTime() == updated) {
          return null;
        }
      }
      ContentValues values = new ContentValues();
      values.put(Columns.APP_DESCRIPTION_COLUMN.name, application.getDescription());
      values.put(Columns.APP_ICON_ID_COLUMN.name, application.getIconAttachmentId());
      values.put(Columns.APP_SPLASH_ID_COLUMN.name, application.getSplashAttachmentId());
      values.put(Columns.APP_NAME_COLUMN.name, application.getName());
      return values;
    }

    /**
     * Unlike the Application overload, this writes the app ID, family ID, type number and
     * publication date, and it stores the user role IDs as one comma-joined string through
     * implodeList.
     */
    public static ContentValues toContentValues(ApplicationSummary summary) {
      ContentValues values = new ContentValues();
      values.put(Columns.APP_FAMILY_ID_COLUMN.name, summary.getAppFamilyId());
      values.put(Columns.APP_ID_COLUMN.name, summary.getAppId());
      values.put(Columns.APP_NAME_COLUMN.name, summary.getTitle());
      values.put(Columns.APP_ICON_ID_COLUMN.name, summary.getIconAttachmentId());
      values.put(Columns.APP_DESCRIPTION_COLUMN.name, summary.getDescription());
      values.put(Columns.APP_SUMMARY_TYPE_COLUMN.name, summary.getType().getNumber());
      values.put(Columns.PUBLICATION_DATE_COLUMN.name, summary.getPublicationDate());
      values.put(Columns.USER_ROLES_LIST_COLUMN.name,
          implodeList(summary.getUserRoles().getRoleIdList()));
      return values;
    }
  }

  /** AppFamilies */
  public static final class AppFamilies {
    public static final String TABLE = "appFamilies";
    public static final String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.google.dots.appFamilies";
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.appFamilies";
    public static final String PATH = "appFamily";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    public static Uri getAppFamilyUri(String appFamilyId) {
      return Uri.withAppendedPath(contentUri(), appFamilyId);
    }

    /**
     * Same checks as Editions.getApplicationId, but the first segment must be "appFamily".
     */
    public static String getAppFamilyId(Uri uri) {
      List<String> segments = uri.getPathSegments();
      Preconditions.checkElementIndex(1, segments.size(), "Not enough segments");
      DotsPreconditions.checkEquals(PATH, segments.get(0), "Not a sections path");
      DotsPreconditions.checkNotEmpty(segments.get(1), "Missing app family ID");
      return segments.get(1);
    }

    /**
     * Enum fields are stored by number; fromContentValues maps them back with valueOf.
     */
    public static ContentValues toContentValues(AppFamilySummary summary) {
      ContentValues values = new ContentValues();
      values.put(Columns.APP_FAMILY_ID_COLUMN.name, summary.getAppFamilyId());
      values.put(Columns.CATEGORY_COLUMN.name, summary.getCategory().getNumber());
      values.put(Columns.APP_FAMILY_NAME_COLUMN.name, summary.getName());
      values.put(Columns.APP_FAMILY_DESCRIPTION_COLUMN.name, summary.getDescription());
      values.put(Columns.APP_FAMILY_ICON_ID_COLUMN.name, summary.getIconAttachmentId());
      values.put(Columns.PRIVACY_POLICY_COLUMN.name, summary.getPrivacyPolicy());
      values.put(Columns.DATA_COLLECTION_POLICY_COLUMN.name,
          summary.getDataCollectionPolicy().getNumber());
      values.put(Columns.SHORT_SHARE_URL_COLUMN.name, summary.getShortShareUrl());
      values.put(Columns.LONG_SHARE_URL_COLUMN.name, summary.getLongShareUrl());
      values.put(Columns.ANALYTICS_ID_COLUMN.name, summary.getAnalyticsId());
      values.put(Columns.PICK_OF_WEEK_COLUMN.name, summary.getIsPickOfWeek());
      return values;
    }

    /**
     * Rebuilds a summary from a row. Only the ID and name are always set, and other fields are
     * copied only when present. An unknown category or policy number gives null from the proto
     * valueOf and is left unset. An empty description is treated as absent, but the other strings
     * are copied even when empty.
     */
    public static AppFamilySummary fromContentValues(ContentValues values) {
      AppFamilySummary.Builder appFamily = AppFamilySummary.newBuilder()
          .setAppFamilyId(values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name))
          .setName(values.getAsString(Columns.APP_FAMILY_NAME_COLUMN.name));
      Integer category = values.getAsInteger(Columns.CATEGORY_COLUMN.name);
      if (category != null) {
        Category categoryValue = Category.valueOf(category);
        if (categoryValue != null) {
          appFamily.setCategory(categoryValue);
        }
      }
      Integer dataCollectionPolicy =
          values.getAsInteger(Columns.DATA_COLLECTION_POLICY_COLUMN.name);
      if (dataCollectionPolicy != null) {
        DataCollectionPolicy dataCollectionPolicyValue =
            DataCollectionPolicy.valueOf(dataCollectionPolicy);
        if (dataCollectionPolicyValue != null) {
          appFamily.setDataCollectionPolicy(dataCollectionPolicyValue);
        }
      }
      Boolean pickOfWeek = values.getAsBoolean(Columns.PICK_OF_WEEK_COLUMN.name);
      if (pickOfWeek != null) {
        appFamily.setIsPickOfWeek(pickOfWeek);
      }
      String description = Strings.emptyToNull(
          values.getAsString(Columns.APP_FAMILY_DESCRIPTION_COLUMN.name));
      if (description != null) {
        appFamily.setDescription(description);
      }
      String iconId = values.getAsString(Columns.APP_FAMILY_ICON_ID_COLUMN.name);
      if (iconId != null) {
        appFamily.setIconAttachmentId(iconId);
      }
      String privacyPolicy =
          values.getAsString(Columns.PRIVACY_POLICY_COLUMN.name);
      if (privacyPolicy != null) {
        appFamily.setPrivacyPolicy(privacyPolicy);
      }
      String shortUrl =
          values.getAsString(Columns.SHORT_SHARE_URL_COLUMN.name);
      if (shortUrl != null) {
        appFamily.setShortShareUrl(shortUrl);
      }
      String longUrl = values.getAsString(Columns.LONG_SHARE_URL_COLUMN.name);
      if (longUrl != null) {
        appFamily.setLongShareUrl(longUrl);
      }
      String analyticsId = values.getAsString(Columns.ANALYTICS_ID_COLUMN.name);
      if (analyticsId != null) {
        appFamily.setAnalyticsId(analyticsId);
      }
      // buildPartial returns the message without checking that required fields are set, so a row
      // missing columns still yields a summary.
      return appFamily.buildPartial();
    }
  }

  /** Attachments */
  public static final class Attachments {
    /**
     * Both paths end in "/", so the base URIs keep a trailing slash before attachment IDs are
     * appended.
     */
    public static final String PATH = "attachment/";
    public static final String EXPORTED_PATH = "att/";
    private static Uri contentUri;
    private static Uri exportedContentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    /**
     * Uses the separate exported authority and the shorter "att/" path, so exported attachment
     * URIs differ from internal ones even for the same attachment ID.
     */
    public static Uri exportedContentUri() {
      if (exportedContentUri == null) {
        exportedContentUri = Uri.parse("content://" + DotsContentUris.exportedContentAuthority()
            + "/" + EXPORTED_PATH);
      }
      return exportedContentUri;
    }

    /**
     * The attachment ID is appended unescaped, as with post IDs.
     */
    public static Uri getUriForAttachment(String attachmentId) {
      return contentUri().buildUpon().appendEncodedPath(attachmentId).build();
    }

    public static Uri getExportedUriForAttachment(String attachmentId) {
      return exportedContentUri().buildUpon().appendEncodedPath(attachmentId).build();
    }
  }

  /** Subscriptions */
  public static final class Subscriptions {
    public static final String TABLE = "subscriptions";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dots.subscriptions";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.dots.subscription";
    public static final String PATH = "subscriptions";
    /**
     * Sorted by stored position ascending, which preserves the order passed to toContentValues.
     */
    private static final String DEFAULT_SORT_ORDER = Columns.POSITION_COLUMN + " ASC";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    public static Uri getAppFamilyUri(String appFamilyId) {
      return Uri.withAppendedPath(contentUri(), appFamilyId);
    }

    /**
     * Requires "subscriptions" as the first segment and a non-empty second segment, which is
     * returned.
     */
    public static String getAppFamilyId(Uri uri) {
      List<String> segments = uri.getPathSegments();
      Preconditions.checkElementIndex(1, segments.size(), "Not enough segments");
      DotsPreconditions.checkEquals(PATH, segments.get(0), "Not a sections path");
      DotsPreconditions.checkNotEmpty(segments.get(1), "Missing subscription ID");
      return segments.get(1);
    }

    /**
     * The subscription ID is written to the app-family ID column, so subscriptions join to app
     * families on that column. The translation code is written only when set, so an update with
     * these values leaves an existing code in place.
     */
    public static ContentValues toContentValues(Subscription subscription, int position,
        long syncState) {
      ContentValues values = new ContentValues();
      values.put(Columns.APP_FAMILY_ID_COLUMN.name, subscription.getSubscriptionId());
      values.put(Columns.POSITION_COLUMN.name, position);
      values.put(Columns.DATA_COLLECTION_CHOICE_COLUMN.name,
          subscription.getDataCollectionChoice().getNumber());
      values.put(Columns.SYNC_STATE_COLUMN.name, syncState);
      if (subscription.hasTranslationCode()) {
        values.put(Columns.TRANSLATION_CODE_COLUMN.name, subscription.getTranslationCode());
      }
      return values;
    }

    /**
     * Always produces an EDITION subscription. The data-collection-choice column must be present,
     * because its Integer is unboxed for valueOf. An empty or missing translation code is left
     * unset.
     */
    public static Subscription fromContentValues(ContentValues values) {
      Subscription.Builder builder = Subscription.newBuilder()
          .setType(Subscription.Type.EDITION)
          .setSubscriptionId(values.getAsString(Columns.APP_FAMILY_ID_COLUMN.name))
          .setDataCollectionChoice(DataCollectionChoice.valueOf(
              values.getAsInteger(Columns.DATA_COLLECTION_CHOICE_COLUMN.name)));
      String translationCode =
          Strings.emptyToNull(values.getAsString(Columns.TRANSLATION_CODE_COLUMN.name));
      if (translationCode != null) {
        builder.setTranslationCode(translationCode);
      }
      return builder.build();
    }

    /**
     * Excludes rows whose sync state is DELETED by binding "2" as the argument. UNCHANGED and
     * UPDATED rows are returned in position order.
     */
    public static final ContentQuery getContentQuery() {
      String selection = Columns.SYNC_STATE_COLUMN + " != ?";
      String[] args = new String[]{Long.toString(DatabaseConstants.SyncState.DELETED)};
      return new ContentQuery(contentUri(), null, selection, args, DEFAULT_SORT_ORDER);
    }
  }

  /** BreakingStorySubscriptions */
  public static final class BreakingStorySubscriptions {
    public static final String TABLE = "breaking_story_subscriptions";
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/vnd.google.dots.breaking_story_subscriptions";
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/vnd.google.dots.breaking_story_subscription";
    public static final String PATH = "breaking_story_subscriptions";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    public static Uri getBreakingStoryCategoryUri(String breakingStoryCategory) {
      return Uri.withAppendedPath(contentUri(), breakingStoryCategory);
    }

    /**
     * Requires "breaking_story_subscriptions" as the first segment and returns the non-empty
     * second segment as the category.
     */
    public static String getBreakingStoryCategory(Uri uri) {
      List<String> segments = uri.getPathSegments();
      Preconditions.checkElementIndex(1, segments.size(), "Not enough segments");
      DotsPreconditions.checkEquals(PATH, segments.get(0), "Not a sections path");
      DotsPreconditions.checkNotEmpty(segments.get(1), "Missing subscription ID");
      return segments.get(1);
    }

    /**
     * Stores only the category, taken from the subscription ID, and the sync state; other
     * subscription fields are not kept.
     */
    public static ContentValues toContentValues(Subscription subscription, long syncState) {
      ContentValues values = new ContentValues();
      values.put(Columns.BREAKING_STORY_CATEGORY_COLUMN.name, subscription.getSubscriptionId());
      values.put(Columns.SYNC_STATE_COLUMN.name, syncState);
      return values;
    }

    /**
     * Always yields a TRENDING subscription whose ID is the stored category, mirroring
     * toContentValues.
     */
    public static Subscription fromContentValues(ContentValues values) {
      return Subscription.newBuilder()
          .setType(Subscription.Type.TRENDING)
          .setSubscriptionId(values.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name))
          .build();
    }
  }

  /** AnalyticsEvents */
  public static final class AnalyticsEvents {
    public static final String TABLE = "analytics_events";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dots.analyticsEvents";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.dots.analyticsEvent";
    public static final String PATH = "analytics_events";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }

    /**
     * No projection, selection or sort order, so every stored event is returned in the provider's
     * default order.
     */
    public static final ContentQuery getContentQuery() {
      return new ContentQuery(contentUri(), null, null, null, null);
    }

    /**
     * Stores the whole serialized event next to its ID, so readers must parse the proto bytes to
     * recover the fields.
     */
    public static ContentValues toContentValues(AnalyticsEvent event) {
      ContentValues values = new ContentValues();
      values.put(Columns.EVENT_ID_COLUMN.name, event.getAnalyticsEventId());
      values.put(Columns.PROTO_COLUMN.name, event.toByteArray());
      return values;
    }
  }

  /** ContentState */
  public static final class ContentState {
    public static final String TABLE = "content_state";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.dots.content_state";
    public static final String PATH = "content_state";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/" + PATH);
      }
      return contentUri;
    }
  }

  /** Custom SQL query */
  public static final class Sql {
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.dots.unspecified";
    public static final String SQL_URI_PATH = "SQL";

    private static Uri contentUri;

    public static Uri contentUri() {
      if (contentUri == null) {
        contentUri = Uri.parse("content://" + DotsContentUris.contentAuthority() + "/"
            + SQL_URI_PATH);
      }
      return contentUri;
    }

    /**
     * Encodes the SQL as URL-safe Base64 without line wraps or padding, so it fits in one path
     * segment. For example, 5 bytes give 7 characters instead of 8 ending in "=". The string is
     * encoded with the platform default charset.
     */
    public static Uri createCustomSqlUri(String customSql) {
      String base64 = Base64.encodeToString(customSql.getBytes(),
          Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      return contentUri().buildUpon().appendPath(base64).build();
    }

    /**
     * Decodes the last path segment with URL_SAFE only; the decoder accepts the missing padding.
     * Bytes are turned back into text with the default charset, matching createCustomSqlUri.
     */
    public static String getSql(Uri uri) {
      String lastPathSegment = uri.getLastPathSegment();
      return new String(Base64.decode(lastPathSegment, Base64.URL_SAFE));
    }
  }

  /** Archive modes */
  public enum ArchiveMode {
    DONT_DOWNLOAD,
    DOWNLOAD,
    ARCHIVED,
    PINNED;

    /**
     * Maps a stored number to a constant by position: 0 is DONT_DOWNLOAD, 2 is ARCHIVED, and -1 or
     * 4 throws. Reordering or inserting constants changes the meaning of numbers already stored.
     */
    public static ArchiveMode valueOf(int value) {
      if (value < 0 || value >= ArchiveMode.values().length) {
        throw new IllegalArgumentException();
      }
      return ArchiveMode.values()[value];
    }

    /**
     * True only for DOWNLOAD and PINNED; ARCHIVED and DONT_DOWNLOAD both return false.
     */
    public boolean shouldDownload() {
      return this == DOWNLOAD || this == PINNED;
    }
  }
}
