/*
 * Presents an edition's section tree as a two-level expandable list for a goto menu: each group is
 * a section header, and its children are a capped number of post rows plus a trailing "more" row.
 * Every list position is translated into EditionTreeAdapter positions. A leading tree group is
 * skipped when its first child is a TOC entry, and each group's section TOC children, which
 * precede its posts, are skipped too. Per-group caps live in postsPerSectionCap. They are set when
 * the adapter is built, lowered or rebuilt by the tree observer, and doubled by a "more" tap. Tree
 * change callbacks arrive only between open() and close(), and showChildItem and showGroupItem
 * turn taps into navigation.
 */
package com.google.apps.dots.android.dotslib.activity.adapter;

import static com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder.getBasicAnalyticsEvent;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder.AnalyticsEventProvider;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.edition.EditionTreeAdapter;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter.EntryType;
import com.google.apps.dots.android.dotslib.edition.TreeAdapter.TreeDataSetObserver;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.util.SoftAsserts;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat.PostFormat;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

/** Adapter for Goto menu. */
public class GotoAdapter extends BaseExpandableListAdapter {
  /**
   * View type of a post row; getChildType returns it for every child index other than the group's
   * cap.
   */
  static private int CHILD_TYPE_POST = 0;
  /**
   * View type of the "more" row, which sits at the child index equal to its group's cap.
   */
  private static final int CHILD_TYPE_MORE = 1;
  /**
   * Rows of posts to show per list group, indexed by list position (tree group minus the offset);
   * replaced wholesale by refreshPostsPerSection, lowered by recalculatePostsForGroupIndex and
   * doubled by a "more" tap.
   */
  private int[] postsPerSectionCap;

  private final EditionTreeAdapter treeAdapter;
  private final String appId;
  private final PostSummaryView.Builder postViewBuilder;
  private final PostFormat currentPostFormat;
  private final TreeDataSetObserver treeDataSetObserver;
  /**
   * Guards open() and close() so the observer is registered at most once and unregistered only
   * when it was registered.
   */
  private boolean observerRegistered = false;

  public GotoAdapter(EditionTreeAdapter treeAdapter, String appId, PostFormat currentPostFormat) {
    super();
    this.treeAdapter = treeAdapter;
    this.appId = appId;
    this.currentPostFormat = currentPostFormat;
    // Post rows always show date and author; in the saved-post edition the author slot shows the
    // post's edition name instead.
    postViewBuilder = PostSummaryView.newBuilder().setShowDateAndAuthor(true);
    if (SavedPostCache.isSavedPostEdition(appId)) {
      postViewBuilder.setReplaceAuthorWithEdition(true);
    }

    // Callbacks receive tree group indices, which recalculatePostsForGroupIndex converts to list
    // indices itself.
    treeDataSetObserver = new TreeDataSetObserver() {
      @Override
      public void onGroupChanged(int groupUp) {
        recalculatePostsForGroupIndex(groupUp);
        notifyDataSetChanged();
      }

      @Override
      public void onGroupCountChange() {
        // A change in group count resizes the cap array and resets every cap, discarding any
        // expansion made by "more" taps.
        refreshPostsPerSection();
        notifyDataSetChanged();
      }

      @Override
      public void onGroupInvalidated(int group) {
        recalculatePostsForGroupIndex(group);
        // Invalidation is forwarded as invalidation rather than as a change, so the list drops its
        // current data.
        notifyDataSetInvalidated();
      }
    };
    // Caps must exist before the list first asks for children; this runs after treeAdapter is
    // assigned because it reads group counts from it.
    refreshPostsPerSection();
  }

  private int getGroupPositionOffset() {
    // 1 when the tree's first group starts with a TOC entry, so that group is hidden and list
    // group g maps to tree group g+1; otherwise 0.
    return treeAdapter.getChildEntryType(0, 0) == EntryType.TOC ? 1 : 0;
  }

  private Section getSectionByGroupPosition(int groupPosition) {
    // Takes a list position; returns null when the tree has no id for the group, otherwise
    // whatever the app design cache holds for that id.
    String sectionId = treeAdapter.getGroupId(groupPosition + getGroupPositionOffset());
    return sectionId == null ? null
        : DotsDepend.appDesignCache().getSection(appId, sectionId);
  }

  /**
   * Takes a tree group index; for example, a group with 2 section TOC entries maps list child 0 to
   * tree child 2.
   */
  private int getTreeChildPosition(int groupPosition, int childPosition) {
    // Posts appear after the section TOCs.
    return childPosition + treeAdapter.getChildCount(groupPosition, EntryType.SECTION_TOC);
  }

  private boolean hasCorrespondingImageSection(Section section) {
    return !Strings.isNullOrEmpty(section.getCorrespondingImageSectionId());
  }

  private boolean hasCorrespondingTextSection(Section section) {
    return !Strings.isNullOrEmpty(section.getCorrespondingTextSectionId());
  }

  /**
   * Takes a list position. True for the row at the cap's index only while the tree group holds
   * more children than the cap: cap 2 with 5 children makes index 2 the "more" row, while cap 5
   * with 5 children has none.
   */
  private boolean isMoreLink(int groupPosition, int childPosition) {
    return childPosition == postsPerSectionCap[groupPosition]
        && treeAdapter.getChildCount(groupPosition + getGroupPositionOffset()) >
        postsPerSectionCap[groupPosition];
  }

  /** Lowers the cap of a given group so that it does not exceed the group's number of entries.
   */
  private void recalculatePostsForGroupIndex(int groupIndex) {
    // TOC is treated as a group for the goto adapter but as a parent for EditionTreeAdapter
    if (groupIndex == 0 && getGroupPositionOffset() == 1) {
      return;
    }
    // A single list group is re-capped at its full entry count, so its cap can grow as entries are
    // added and it never gets a "more" row.
    if (groupIndex - getGroupPositionOffset() == 0 && postsPerSectionCap.length == 1) {
      postsPerSectionCap[0] =
          treeAdapter.getChildCount(getGroupPositionOffset(), EntryType.SECTION_ENTRY);
    } else {
      // Adjust the array index accordingly
      int capIndex = groupIndex - getGroupPositionOffset();
      // Other groups are only ever lowered: cap 9 on a group now holding 4 children becomes 4, and
      // later growth of the group does not raise it again.
      postsPerSectionCap[capIndex] =
          java.lang.Math.min(postsPerSectionCap[capIndex], treeAdapter.getChildCount(groupIndex));
    }
  }

  /** Chooses a cap for each section such that they add up to something manageable.
   */
  private void refreshPostsPerSection() {
    // Sized by list group count; an empty tree gives an empty array, and no caps are set.
    postsPerSectionCap = new int[getGroupCount()];
    if (postsPerSectionCap.length == 1) {
      postsPerSectionCap[0] =
          treeAdapter.getChildCount(getGroupPositionOffset(), EntryType.SECTION_ENTRY);
      return;
    }
    // Uses the tree's group count, including any hidden TOC group: 3 groups give 3*(6-3)=9 posts
    // each, 5 give 3, and 6 or more give 2.
    int postCap = treeAdapter.getGroupCount() < 6 ? (3 * (6 - treeAdapter.getGroupCount())) : 2;
    // Outside magazines, any tree with several groups falls back to 2 posts per section.
    if (!DotsDepend.isMagazines() && treeAdapter.getGroupCount() > 1) {
      postCap = 2;
    }
    for (int i = 0; i < postsPerSectionCap.length; i++) {
      postsPerSectionCap[i] = postCap;
    }
  }

  public void close() {
    if (observerRegistered) {
      // Stops tree callbacks, so caps stay as they are until open() is called again.
      treeAdapter.unregisterDataSetObserver(treeDataSetObserver);
      observerRegistered = false;
    }
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Converts to a tree group before skipping that group's section TOC children.
    groupPosition += getGroupPositionOffset();
    return treeAdapter.getChildItem(groupPosition,
        getTreeChildPosition(groupPosition, childPosition));
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // A null child gets the empty string's hash; hasStableIds reports false, so these ids need not
    // persist across data changes.
    return Objects.firstNonNull(getChild(groupPosition, childPosition), "").hashCode();
  }

  @Override
  public int getChildType(int groupPosition, int childPosition) {
    // Only compares against the cap; getChildrenCount returns at most cap+1 rows, so index cap
    // exists only when the section has more entries than the cap.
    return childPosition == postsPerSectionCap[groupPosition] ? CHILD_TYPE_MORE : CHILD_TYPE_POST;
  }

  @Override
  public int getChildTypeCount() {
    // Two types let the list recycle post rows and "more" rows separately, so a convertView always
    // matches the row's type.
    return 2;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    final Context context = parent.getContext();
    // From here groupPosition is a tree index; calls that take list positions subtract the offset
    // again.
    groupPosition += getGroupPositionOffset();

    Section section = getSectionByGroupPosition(groupPosition - getGroupPositionOffset());
    if (section != null && hasCorrespondingImageSection(section)) {
    }


    if (isMoreLink(groupPosition - getGroupPositionOffset(), childPosition)) {
      View moreFromSectionView = (convertView != null ? convertView
          : LayoutInflater.from(context).inflate(R.layout.more_from_section, null));
      treeAdapter.getGroupId(groupPosition);
      TextView tv = (TextView) moreFromSectionView.findViewById(R.id.more_from_section_text);
      tv.setText(String.format(context.getString(R.string.goto_more),
          treeAdapter.getGroupDisplayName(groupPosition)));
      // The last list group's "more" row gets list_item_padding at the bottom. Its original bottom
      // padding is saved in the tag the first time, and that value is restored when the view is
      // later reused for another group.
      if (groupPosition - getGroupPositionOffset() == getGroupCount() - 1) {
        if (moreFromSectionView.getTag() == null) {
          moreFromSectionView.setTag(moreFromSectionView.getPaddingBottom());
        }
        moreFromSectionView.setPadding(moreFromSectionView.getPaddingLeft(), moreFromSectionView
            .getPaddingTop(), moreFromSectionView.getPaddingRight(), context.getResources()
            .getDimensionPixelSize(R.dimen.list_item_padding));
      } else if (moreFromSectionView.getTag() != null) {
        moreFromSectionView.setPadding(moreFromSectionView.getPaddingLeft(), moreFromSectionView
            .getPaddingTop(), moreFromSectionView.getPaddingRight(),
            (Integer) moreFromSectionView.getTag());
      }
      return moreFromSectionView;
    }
    // Reused rows keep their cached Holder; new ones are inflated from list_item.
    PostSummaryView postSummaryView = convertView != null ? postViewBuilder.build(convertView)
        : postViewBuilder.build(context, parent);

    // Skips the section TOC children to reach the post entry.
    int treeChildPosition = getTreeChildPosition(groupPosition, childPosition);
    PostSummary postSummary = treeAdapter.getChildEntryPostSummary(groupPosition, treeChildPosition);
    if (postSummary != null) {
      postSummaryView.bindPostSummaryToView(postSummary);
    }
    return postSummaryView.getView();
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // Takes a list position; a section paired with a text section gets no rows, and getGroupView
    // hides its header as well.
    Section section = getSectionByGroupPosition(groupPosition);
    if (section != null && hasCorrespondingTextSection(section)) {
      // Hide text sections.
      return 0;
    }
    groupPosition += getGroupPositionOffset();
    // Example: cap 2 with 7 entries gives 3 rows, two posts and "more"; cap 2 with 2 entries gives
    // 2 rows and no "more".
    int minToShow = Math.min(treeAdapter.getChildCount(groupPosition, EntryType.SECTION_ENTRY),
        // Add the +1 for the "more" link.
        postsPerSectionCap[groupPosition - getGroupPositionOffset()] + 1);
    return minToShow;
  }

  @Override
  public Object getGroup(int groupPosition) {
    return treeAdapter.getGroupDisplayName(groupPosition + getGroupPositionOffset());
  }

  @Override
  public int getGroupCount() {
    // The hidden TOC group is not counted.
    return treeAdapter.getGroupCount() - getGroupPositionOffset();
  }

  @Override
  public long getGroupId(int groupPosition) {
    String sectionId = treeAdapter.getGroupId(groupPosition + getGroupPositionOffset());
    // All groups without a section id share the id -1.
    return sectionId == null ? -1 : StringUtil.getLongHash(sectionId);
  }

  @Override
  public int getGroupType(int groupPosition) {
    return 0;
  }

  @Override
  public int getGroupTypeCount() {
    return 1;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    Context context = parent.getContext();
    Section section = getSectionByGroupPosition(groupPosition);
    boolean showImageViewLayout = false;
    groupPosition += getGroupPositionOffset();
    // Besides the single-group and image-paired cases, sections paired with a text section also
    // get an empty View as their header.
    if ((getGroupCount() == 1)
        || (getGroupCount() == 2 && section != null && hasCorrespondingImageSection(section))) {
      // Show an empty view in place of the group header.
      showImageViewLayout = true;
    }
    boolean textSectionShowing = section != null && hasCorrespondingTextSection(section);
    if (showImageViewLayout || textSectionShowing) {
      return new View(context);
    }
    // Reuses convertView only when its id matches; otherwise section_name is inflated afresh.
    View sectionView =
        (convertView != null && convertView.getId() == R.layout.section_name) ? convertView
            : LayoutInflater.from(context).inflate(R.layout.section_name, parent, false);
    // Text size is set once, on newly inflated headers only.
    if (sectionView != convertView) {
      TextView sectionName = (TextView) sectionView.findViewById(R.id.section_name);
      sectionName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          context.getResources().getDimensionPixelSize(R.dimen.goto_section_text_size));
    }
    TextView sectionNameView = (TextView) sectionView.findViewById(R.id.section_name);
    String displayName = Strings.nullToEmpty(treeAdapter.getGroupDisplayName(groupPosition));
    // Names are shown in upper case, and a null name shows as empty.
    WidgetUtil.fastSetText(sectionNameView, displayName.toUpperCase());
    // Top padding is list_item_padding only for tree group 0, which is the first header when no
    // TOC group is hidden; other headers get list_section_padding. Bottom padding is 0.
    sectionView.setPadding(
        context.getResources().getDimensionPixelSize(R.dimen.list_item_padding),
        groupPosition == 0 ? context.getResources().getDimensionPixelSize(
            R.dimen.list_item_padding) : context.getResources().getDimensionPixelSize(
                R.dimen.list_section_padding),
        context.getResources().getDimensionPixelSize(R.dimen.list_item_padding), 0);
    return sectionView;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * Must be called before tree changes reach this adapter; repeated calls register only once.
   */
  public void open() {
    if (!observerRegistered) {
      treeAdapter.registerDataSetObserver(treeDataSetObserver);
      observerRegistered = true;
    }
  }

  /**
   * Takes list positions. Returns false after a "more" tap, which expands the group in place, and
   * true once a post was opened or could not be found.
   */
  public boolean showChildItem(final DotsActivity activity, int groupPosition, int childPosition) {
    boolean itemHandlingFinished = true;
    if (isMoreLink(groupPosition, childPosition)) {
      // Doubling: cap 2 shows 4 posts after one tap and 8 after two, and getChildrenCount still
      // limits rows to the entries that exist.
      postsPerSectionCap[groupPosition] *= 2;
      itemHandlingFinished = false;
      notifyDataSetChanged();
    } else {
      groupPosition += getGroupPositionOffset();
      final PostSummary postSummary =
          treeAdapter.getChildEntryPostSummary(groupPosition,
          getTreeChildPosition(groupPosition, childPosition));
      SoftAsserts.assertNotNull(postSummary, GotoAdapter.class,
          "No child entry post: groupPosition=%s, childPosition=%s", groupPosition, childPosition);
      if (postSummary == null) {
        // A missing entry opens nothing; the soft assert has already reported it.
        return itemHandlingFinished;
      }
      String appFamilyId = ObjectId.tryFindIdOfType(postSummary.getAppId(), Type.APP_FAMILY);
      // Tracked under the post's app family id; the provider builds the event, with category
      // navigation and action navgotomenu, only when it is asked.
      DotsActivity
          .track(appFamilyId, new AnalyticsEventProvider() {
            @Override
            public AnalyticsEvent get() {
              return getBasicAnalyticsEvent(postSummary).setCategory("navigation")
                  .setAction("navgotomenu").build();
            }
          });
      // While the reader is in the replica format, a post that has a replica alt format opens that
      // instead of the normal post view.
      if (currentPostFormat == PostFormat.REPLICA) {
        AltFormat replicaAltForm =
            PostUtil.getReplicaAltFormat(appId, postSummary.getPostId());
        if (replicaAltForm != null) {
          PostUtil.showAltFormat(activity, replicaAltForm, appId);
          return itemHandlingFinished;
        }
      }

      // Saved-post editions open the post at its start (page fraction 0).
      if (SavedPostCache.isSavedPostEdition(appId)) {
        // Saved posts are shown from a section called "SavedPostEditionSection".
        DotsDepend.navigator().showPost(activity, appId, "SavedPostEditionSection",
            postSummary.getPostId(), PageLocation.fromFraction(0f), false, true, false, null);
      } else {
        DotsDepend.navigator().showPost(activity, postSummary);
      }
    }
    return itemHandlingFinished;
  }

  public void showGroupItem(DotsActivity activity, int groupPosition) {
    // Navigation needs both an app id and a section id; a group missing either does nothing.
    final String sectionId = treeAdapter.getGroupId(groupPosition + getGroupPositionOffset());
    if (appId != null && sectionId != null) {
      DotsDepend.navigator().showSection(activity, appId, sectionId);
    }
  }

}
