/*
 * Lists the posts of an app's preferred sections, read from the posts content URI, ordered by
 * section order and then by sort key, and leaving out read posts when the preference says to hide
 * them. The section list comes from PreferredSectionAdapter; while auto-querying, any change to it
 * rebuilds the query. Loaded rows are then reordered so that each section's run follows that
 * section's default sort direction. A row without a post summary takes one from the post result
 * cache when one is present.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

import java.util.Collections;
import java.util.List;

/**
 * Allows browsing through the latest stories of an application.
 */
public class LatestPostSummaryAdapter extends BasePostSummaryAdapter {

  /**
   * Column sets returned by equalityFields(); the read column is included only while read posts
   * are hidden.
   */
  protected static final String[] EQUALITY_FIELDS = new String[]{
      Columns.POST_UPDATED_COLUMN.name,
      Columns.IS_POPULAR_COLUMN.name,
      Columns.IS_RECOMMENDED_COLUMN.name,
  };

  protected static final String[] EQUALITY_FIELDS_PLUS_READ = new String[]{
      Columns.POST_UPDATED_COLUMN.name,
      Columns.IS_READ_COLUMN.name,
      Columns.IS_POPULAR_COLUMN.name,
      Columns.IS_RECOMMENDED_COLUMN.name,
  };

  private final String appId;
  private final PreferredSectionAdapter preferredSectionAdapter;
  private final DataSetObserver preferredSectionObserver;
  private final LocalPreferences prefs;

  /**
   * Inverse of the show-read-posts preference, captured at construction and checked again in
   * startAutoQuery.
   */
  private boolean hideReadPosts;
  /**
   * The section list the current query was built from; startAutoQuery compares it with the
   * adapter's current list.
   */
  private List<String> sectionIds;

  public LatestPostSummaryAdapter(Context context, String appId) {
    super(context);
    this.appId = appId;
    preferredSectionObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        initQuery();
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };
    preferredSectionAdapter = PreferredSectionAdapter.get(appId, context);
    prefs = DotsDepend.prefs();
    hideReadPosts = !prefs.getShowReadPosts();
    setLoadPostSummaries(false);
    initQuery();
  }

  @Override
  protected String[] equalityFields() {
    return hideReadPosts ? EQUALITY_FIELDS_PLUS_READ : EQUALITY_FIELDS;
  }

  @Override
  protected List<ExtendedContentValues> filterResults(List<ExtendedContentValues> contentValues) {
    // Needs at least two rows and a real app id. Rows are split into runs of the same section and
    // each run is passed to reverseIfNeeded; for sections A,A,B,B,B the loop reverses A over [0,2)
    // at i=2 if needed, and the call after the loop handles B over [2,5).
    if (contentValues.size() > 1 && !ObjectId.isNullOrFakeAppId(appId)) {
      // Contiguous sections of result rows corresponding to a section should be ordered per
      // section.defaultSortDirection. These were ordered weight-descending for display in the
      // section-list, and now must be reversed appropriately.
      DotsShared.Section section = (DotsShared.Section) contentValues.get(0).get("_section");
      int previousIndex = 0;
      int i = 1;
      for (i = 1; i < contentValues.size(); i++) {
        // Runs split on the reference identity of the section object stored in each row.
        if (section != (DotsShared.Section) contentValues.get(i).get("_section")) {
          reverseIfNeeded(contentValues, section, previousIndex, i);
          previousIndex = i;
          section = (DotsShared.Section) contentValues.get(i).get("_section");
        }
      }
      reverseIfNeeded(contentValues, section, previousIndex, contentValues.size());
    }
    return contentValues;
  }
  
  @Override
  protected String getAppIdForPostSummaryLoading() {
    return appId;
  }

  @Override
  public boolean hasQueriedOnce() {
    // Counts as queried only after both this query and the preferred-section query have run once.
    return super.hasQueriedOnce() && preferredSectionAdapter.hasQueriedOnce();
  }

  @Override
  protected ContentQuery makeContentQuery() {
    sectionIds = preferredSectionAdapter.getPreferredSectionIdList();

    // No query is built when there are no preferred sections.
    if (sectionIds.isEmpty()) {
      return null;
    } else {
      final Uri uri = DatabaseConstants.Posts.getUriForApplication(appId);
      final String[] projection = getDefaultProjection();

      final SelectionBuilder selectionBuilder = new SelectionBuilder();
      selectionBuilder.whereIn(Columns.SECTION_ID_COLUMN, sectionIds);
      if (hideReadPosts) {
        selectionBuilder.whereEquals(Columns.IS_READ_COLUMN, "0");
      }
      // Section order comes first, so each section's rows form one run, the layout filterResults
      // relies on.
      String orderBy = getSectionIdSortOrder(sectionIds) + ", ";
      orderBy += getSortKeyOrder();
      return new ContentQuery(
          uri,
          projection,
          selectionBuilder.getSelection(),
          selectionBuilder.getSelectionArgs(),
          orderBy);

    }
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues extendedContentValues) {
    super.onLoadContentValues(extendedContentValues);

    // Without a post summary, take it from the cached post result if there is one.
    if (extendedContentValues.get("_postSummary") == null) {
      String postId = extendedContentValues.getAsString(Columns.POST_ID_COLUMN.name);
      // The cached result is looked up under the saved-post edition app key.
      DotsShared.PostResult result = DotsDepend.postResultCache().get(postId, "SavedPostEditionApp");
      if (result != null) {
        extendedContentValues.put("_postSummary", result.getPost().getSummary());
      }
    }
  }

  @Override
  public BaseContentQueryAdapter startAutoQuery() {
    // The query is rebuilt only when the read-post preference or the preferred section list has
    // changed. The observer is registered only on this path, which pairs with stopAutoQuery
    // unregistering it only while auto-querying.
    if (!isAutoQuerying()) {
      boolean hideReadPostsTransient = !prefs.getShowReadPosts();
      if (hideReadPosts != hideReadPostsTransient
          || !Objects.equal(sectionIds, preferredSectionAdapter.getPreferredSectionIdList())) {
      hideReadPosts = hideReadPostsTransient;
        initQuery();  // includes/excludes read posts based on preference
      }
      preferredSectionAdapter.registerDataSetObserver(preferredSectionObserver);
    }
    return super.startAutoQuery();
  }

  @Override
  public BaseContentQueryAdapter stopAutoQuery() {
    if (isAutoQuerying()) {
      preferredSectionAdapter.unregisterDataSetObserver(preferredSectionObserver);
    }
    return super.stopAutoQuery();
  }

  /**
   * Reverses items in {@code contents} from {@code start} to {@code finish} (exclusive)
   * according to {@code section.displayOptions.defaultSortDirection}.
   */
  public static void reverseIfNeeded(List<ExtendedContentValues> contents, DotsShared.Section section, int start,
      int finish) {
    // Only ASCENDING sections are reversed, in place through the subList view; rows of other
    // sections keep their order.
    if (section.hasDisplayOptions()
        && section.getDisplayOptions().getDefaultSortDirection()
        == DotsShared.Section.DisplayOptions.SortDirection.ASCENDING) {
      Collections.reverse(contents.subList(start, finish));
    }
  }
}
