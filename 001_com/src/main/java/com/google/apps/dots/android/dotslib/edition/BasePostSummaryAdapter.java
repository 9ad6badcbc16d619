/*
 * Base for adapters whose rows are posts from the content database. Each row's columns are
 * enriched with the post's summary, its application design and its section, and rows missing any
 * of these are dropped. Subclasses supply the query through makeContentQuery and must call
 * initQuery to install it. onLoadContentValues fills the extra keys from the post summary and app
 * design caches, and keepResult rejects rows that lack them. The position-based accessors read
 * loaded values back and return null, false or 0 for an invalid position.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;

/**
 * Common functionality between adapters that track post summaries.
 * <p>This class introduces the following keys into the {@code ContentValues} owned by
 * {@code BaseContentQueryAdapter}: {@code #POST_SUMMARY_KEY}, {@code #SECTION_KEY} and
 * {@code #APP_DESIGN_KEY}. Extending classes should call
 * {@code ExtendedContentValues#get(String)} on these keys to retrieve the protobuf objects,
 * {@link DotsShared.PostSummary} or {@link DotsShared.Section} or {@link DotsShared.ApplicationDesign}, respectively.
 *
 */
public abstract class BasePostSummaryAdapter extends BaseContentQueryAdapter implements
    PostSummaryCollection {
  public static final String POST_SUMMARY_KEY = "_postSummary";
  public static final String SECTION_KEY = "_section";
  public static final String APP_DESIGN_KEY = "_appDesign";
  public static final String POST_RESULT_KEY = "_postResult";

  /**
   * Returned by getDefaultProjection. It contains every column that the getters and
   * onLoadContentValues read by name.
   */
  private static final String[] DEFAULT_PROJECTION = new String[] {
      Columns.POST_ID_COLUMN.name,
      Columns.APP_ID_COLUMN.name,
      Columns.SECTION_ID_COLUMN.name,
      Columns.POST_EXTERNAL_CREATED_TIME.name,
      Columns.POST_UPDATED_COLUMN.name,
      Columns.POST_TITLE_COLUMN.name,
      Columns.IS_SAVED_FOR_LATER_COLUMN.name,
      Columns.IS_READ_COLUMN.name,
      Columns.IS_POPULAR_COLUMN.name,
      Columns.IS_RECOMMENDED_COLUMN.name,
      Columns.FEATURED_COLUMN.name,
      Columns.RENDERING_HINT_COLUMN.name,
      Columns.PRIMARY_IMAGE_ID_COLUMN.name,
      Columns.TRANSLATION_CODE_COLUMN.name,
      Columns.NUM_AUDIO_COLUMN.name
  };

  /**
   * These are the columns this adapter reports through equalityFields: the post's update time and
   * its translation code.
   */
  protected static final String[] DEFAULT_EQUALITY_FIELDS = new String[] {
      Columns.POST_UPDATED_COLUMN.name, Columns.TRANSLATION_CODE_COLUMN.name
  };

  /**
   * If true, BasePostSummaryAdapter will load the post summary into {@link #POST_SUMMARY_KEY}
   * for every retrieved post. Set this to false when the caller doesn't need them.
   */
  private boolean loadPostSummaries = true;

  /**
   * Does not install a query. A subclass must call initQuery once the fields that its
   * makeContentQuery needs are set.
   */
  public BasePostSummaryAdapter(Context context
      ) {
    super(context);
  }

  @Override
  protected String[] equalityFields() {
    return DEFAULT_EQUALITY_FIELDS;
  }

  protected void initQuery() {
    // Rows are identified by post ID. makeContentQuery runs again each time initQuery is called.
    setQuery(makeContentQuery(), Columns.POST_ID_COLUMN);
  }

  /**
   * Return a ContentQuery which will be used for the contents of this list.
   */
  protected abstract ContentQuery makeContentQuery();

  protected String[] getDefaultProjection() {
    return DEFAULT_PROJECTION;
  }

  @Override
  protected boolean keepResult(ExtendedContentValues ecv) {
    // Checks run in a fixed order: title, post summary (only when summaries are loaded), app
    // design, then section. The first missing piece logs an error and drops the row.
    if (ecv.get(Columns.POST_TITLE_COLUMN.name) == null) {
      logd().e("Found a result with an empty title - postId: %s", ecv.get(Columns.POST_ID_COLUMN.name));
      return false;
    }

    if (loadPostSummaries) {
      DotsShared.PostSummary postSummary = (DotsShared.PostSummary) ecv.get(POST_SUMMARY_KEY);
      if (postSummary == null) {
        logd().e("Found a result with an empty postSummary - postId: %s, title: %s",
            ecv.get(Columns.POST_ID_COLUMN.name), ecv.get(Columns.POST_TITLE_COLUMN.name));
        return false;
      }
      // A summary whose own postId is null or empty is rejected too.
      if (Strings.isNullOrEmpty(postSummary.getPostId())) {
        logd().e("Found a result with a PostSummary with an empty postId - postId: %s, title: %s",
            ecv.get(Columns.POST_ID_COLUMN.name), ecv.get(Columns.POST_TITLE_COLUMN.name));
        return false;
      }
    }
    // onLoadContentValues sets the app design only when the row has an app ID, and the section
    // only when it also has a section ID. A row without an app ID fails here, and one without a
    // section ID fails the next check.
    if (ecv.get(APP_DESIGN_KEY) == null) {
      logd().e("Found a result with an empty appDesign - postId: %s, title: %s",
          ecv.get(Columns.POST_ID_COLUMN.name), ecv.get(Columns.POST_TITLE_COLUMN.name));
      return false;
    }
    if (ecv.get(SECTION_KEY) == null) {
      logd().e("Found a result with an empty section - postId: %s, title: %s",
          ecv.get(Columns.POST_ID_COLUMN.name), ecv.get(Columns.POST_TITLE_COLUMN.name));
      return false;
    }
    return true;
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues ecv) {
    // The post ID is read first because the summary lookup needs it.
    String postId = ecv.getAsString(Columns.POST_ID_COLUMN.name);
    if (loadPostSummaries) {
      // The app ID passed with the lookup is null unless a subclass overrides
      // getAppIdForPostSummaryLoading.
      ecv.put(POST_SUMMARY_KEY, DotsDepend.postSummaryCache().get(postId, getAppIdForPostSummaryLoading()));
    }
    String appId = ecv.getAsString(Columns.APP_ID_COLUMN.name);
    if (appId != null) {
      DotsShared.ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
      ecv.put(APP_DESIGN_KEY, appDesign);
      String sectionId = ecv.getAsString(Columns.SECTION_ID_COLUMN.name);
      if (sectionId != null) {
        // The section is looked up inside this row's own app design, so it depends on the design
        // loaded just above.
        ecv.put(SECTION_KEY, ApplicationDesignUtil.getSection(appDesign, sectionId));
      }
    }
  }

  protected String getAppIdForPostSummaryLoading() {
    return null;
  }

  /**
   * Turning this off skips the summary lookup and the summary checks in keepResult, for rows
   * loaded afterwards. preferredPost needs summaries to be loaded.
   */
  protected void setLoadPostSummaries(boolean loadPostSummaries) {
    this.loadPostSummaries = loadPostSummaries;
  }

  @Override
  public DotsShared.PostSummary getPostSummary(int position) {
    return !isPositionValid(position) ? null : (DotsShared.PostSummary)
        getContentValues(position).get(POST_SUMMARY_KEY);
  }

  @Override
  public String getPostId(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.POST_ID_COLUMN.name);
  }

  @Override
  public String getRenderHint(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.RENDERING_HINT_COLUMN.name);
  }

  @Override
  public String getPrimaryImageId(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.PRIMARY_IMAGE_ID_COLUMN.name);
  }

  @Override
  public String getTitle(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.POST_TITLE_COLUMN.name);
  }

  @Override
  public boolean isPostRead(int position) {
    // Any positive read flag counts as read. An invalid position gives false.
    return isPositionValid(position) && getContentValues(position).getAsInteger(
        Columns.IS_READ_COLUMN.name) > 0;
  }

  public int getAudioCount(int position) {
    return !isPositionValid(position) ? 0 : getContentValues(position).getAsInteger(
        Columns.NUM_AUDIO_COLUMN.name);
  }

  /**
   * Returns true if the post at position is eligible to be featured.
   */
  @Override
  public boolean isFeaturable(int position) {
    // Only a flag of exactly 1 counts, unlike isPostRead, which accepts any positive value.
    return isPositionValid(position) && getContentValues(position).getAsInteger(
        Columns.FEATURED_COLUMN.name) == 1;
  }

  public String getSectionId(int position) {
    return !isPositionValid(position) ? null : getContentValues(position).getAsString(
        Columns.SECTION_ID_COLUMN.name);
  }

  @Override
  public DotsShared.Section getSection(int position) {
    return !isPositionValid(position) ? null : (DotsShared.Section) getContentValues(position).get(
        SECTION_KEY);
  }

  @Override
  public DotsShared.ApplicationDesign getAppDesign(int position) {
    return !isPositionValid(position) ? null : (DotsShared.ApplicationDesign) getContentValues(position).get(
        APP_DESIGN_KEY);
  }

  /**
   * Returns the preferred of the two positions: the one whose post has the later
   * external creation time, or the second one on a tie.
   */
  protected static int preferredPost(int p0, ExtendedContentValues ecv0, int p1,
      ExtendedContentValues ecv1) {
    // Both rows must hold a loaded PostSummary. Example: created times 200 and 100 give p0, while
    // 100 and 100 give p1, since only a strictly later time selects p0.
    long published0 = ((DotsShared.PostSummary) ecv0.get(POST_SUMMARY_KEY)).getExternalCreated();
    long published1 = ((DotsShared.PostSummary) ecv1.get(POST_SUMMARY_KEY)).getExternalCreated();
    return published0 > published1 ? p0 : p1;
  }

  protected String getSortKeyOrder() {
    // Descending order on the sort column, written in the form of an ORDER BY clause.
    return Columns.SORT_COLUMN.name + " DESC";
  }

  protected String getSectionIdSortOrder(Collection<String> sectionIds) {
    // Uses SelectionBuilder to build a sort order on the section ID column from the given section
    // IDs.
    return SelectionBuilder.getSortByList(Columns.SECTION_ID_COLUMN.name, sectionIds);
  }

  /**
   * Returns a PostSummaryList object containing content values for the rows in this adapter
   * matching the specified sectionId. If sectionId is {@code null}, returns all rows.
   */
  public PostSummaryList filterBySectionId(String sectionId) {
    // 25 is only the initial capacity. The list grows past it as needed.
    List<ExtendedContentValues> postSummaries = Lists.newArrayListWithExpectedSize(25);
    for (int i = 0; i < getCount(); i++) {
      // A row whose section ID is null never matches a non-null sectionId.
      if (sectionId == null || sectionId.equals(getSectionId(i))) {
        postSummaries.add(getContentValues(i));
      }
    }
    return new PostSummaryList(postSummaries);
  }
}
