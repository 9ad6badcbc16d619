/*
 * Turns the posts of a BasePostSummaryAdapter into list rows. The rows are an optional
 * table-of-contents group, then one group per run of same-section posts (an optional header row
 * plus tabloid rows holding several posts each), postless preferred sections, and a trailing
 * footer. Observers on the post adapter and the PreferredSectionAdapter both call rebuild(), which
 * recomputes the mode, the groups array and the post-to-position map. Every position lookup walks
 * groups, subtracting each group's row count plus header count. Header, tile and toc views are
 * cached by position and precached around the visible range by delayed tasks, and every rebuild
 * empties that cache. updatePostAdapter must run before posts can show.
 */
package com.google.apps.dots.android.currents.home;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.util.CurrentsNavigator;
import com.google.apps.dots.android.currents.widget.SplashImageTileView;
import com.google.apps.dots.android.currents.widget.TabloidView;
import com.google.apps.dots.android.currents.widget.TileViewBase;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.dotslib.fragment.PreferredSectionsDialog;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.HtmlWidget;
import com.google.apps.dots.android.dotslib.widget.LoadingViewBuilder;
import com.google.apps.dots.android.dotslib.widget.SimpleDotsWidgetStatusListener;
import com.google.apps.dots.android.dotslib.widget.TemplateHeaderWidget;
import com.google.apps.dots.shared.Orientation;
import com.google.apps.dots.shared.TabloidLayoutDefinition;
import com.google.apps.dots.shared.TabloidLayoutDefinitions;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.DisplayTemplate.TemplateType;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.DisplayStyle;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An adapter implementation that works with a {@link BasePostSummaryAdapter} to provide the
 * currents spread and toc view types.
 */
public class PostTileAdapter extends BaseAdapter {
  private static final Logd LOGD = Logd.get(PostTileAdapter.class);
  /**
   * Tags set on recyclable header, loading, message and footer views, so
   * WidgetUtil.checkConvertViewTag only hands back a convertView of the same kind.
   */
  private static final String HEADER_VIEW_TAG = "h";
  private static final String LOADING_VIEW_TAG = "l";
  private static final String MESSAGE_VIEW_TAG = "m";
  private static final String FOOTER_VIEW_TAG = "f";
  /**
   * Row kinds run from HEADER_ROW at 0 to FOOTER_ROW at 5, which fits the 6 returned by
   * getViewTypeCount.
   */
  private static final int TILE_ROW = 1;
  private static final int TOC_ROW = 2;
  private static final int LOADING_ROW = 3;
  private static final int MESSAGE_ROW = 4;
  private static final int FOOTER_ROW = 5;
  public static final int HEADER_ROW = 0;

  /**
   * LOADING applies until all data has been queried, and OFFLINE replaces it when there is no
   * connection and the app never synced. EMPTY applies when the post adapter has no posts, and
   * POSTS otherwise. Only POSTS exposes the groups; the other modes show a single full-size row.
   */
  private enum Mode {
    LOADING,
    EMPTY,
    OFFLINE,
    POSTS
  }

  /**
   * A contiguous, inclusive range of post indices drawn as one TabloidView with layoutDefinition.
   * rebuildTiles closes a row once it holds layoutDefinition.tileCount posts, or when its section
   * ends.
   */
  private static class Row {
    final TabloidLayoutDefinition layoutDefinition;
    final int startPostIndex;
    /**
     * The index of the last post (in {@link BasePostSummaryAdapter}) included in this row. This is
     * mutable because it's initialized to be the same as {@link #startPostIndex} and extended as
     * the algorithm adds more posts to the row during {@link #rebuild()}.
     */
    int endPostIndex;

    /**
     * A new row starts with exactly one post, the one at startPostIndex.
     */
    public Row(int startPostIndex, TabloidLayoutDefinition layoutDefinition) {
      this.startPostIndex = startPostIndex;
      this.endPostIndex = startPostIndex;
      this.layoutDefinition = layoutDefinition;
    }
  }

  /**
   * One section's run of consecutive posts, taking getRowCount() list positions plus one header
   * position when hasVisibleHeader is set.
   */
  private static class Group {
    String sectionId;
    String name;
    /**
     * List of rows for this section. This is null for toc groups and postless sections and
     * not-null for other groups (but can be empty)
     */
    List<Row> rows;

    /**
     * sectionTemplate supplies the background color, and headerTemplate decides between an
     * HtmlWidget header and a plain text header.
     */
    DotsShared.DisplayTemplate.Template sectionTemplate;
    DotsShared.DisplayTemplate.Template headerTemplate;
    /**
     * Starts true; fillInGroupWithSection and the toc setup in rebuildTiles clear it when the
     * header template type is NONE.
     */
    boolean hasVisibleHeader = true;
    Integer backgroundColor;

    /**
     * Reads rows directly; the only groups whose rows are null are TocGroup instances, which
     * override this.
     */
    protected int getRowCount() {
      return rows.size();
    }

    public int getRowType() {
      return TILE_ROW;
    }
  }

  /**
   * A single-row group drawn by getTocView. It serves both the table of contents and preferred
   * sections that have no posts but use a CUSTOM display template.
   */
  private static class TocGroup extends Group {
    /**
     * The HtmlWidget template used when splashAttachmentId is empty.
     */
    DotsShared.DisplayTemplate.Template template;
    // null if no splash
    String splashAttachmentId;

    @Override
    protected int getRowCount() {
      return 1;
    }
    @Override
    public int getRowType() {
      return TOC_ROW;
    }
  }

  /**
   * Null until updatePostAdapter. When set, postObserver is registered on it so any change
   * rebuilds the layout.
   */
  private BasePostSummaryAdapter postAdapter;
  private final DataSetObserver postObserver;
  private PreferredSectionAdapter preferredSectionAdapter;
  /**
   * Ordered ids from the PreferredSectionAdapter. rebuildTiles walks them in order to place
   * postless sections, and an entry "toc" turns on the table of contents.
   */
  private List<String> preferredSectionIds = Lists.newArrayList();
  private final DataSetObserver preferredSectionObserver;
  private final RelDate relDate;
  private final AndroidUtil util;
  private final ColorHelper color;
  private final CurrentsNavigator navigator;
  // Stores which sections have been 'hidden' and the id of a post from that section
  private Map<String, String> hiddenSectionToPost = Maps.newHashMap();
  /**
   * The tile creation helper goes to every tile. The tile warmup helper runs post-data warmups for
   * the most recently built row. The cache warmup helper runs the delayed precache tasks and is
   * cancelled before each new precache pass.
   */
  private final AsyncHelper tileCreationAsyncHelper;
  private final AsyncHelper tileWarmupAsyncHelper = new AsyncHelper();
  private final AsyncHelper cacheWarmupAsyncHelper = new AsyncHelper();
  /**
   * Views keyed by adapter position. Positions shift whenever groups change, so rebuild() clears
   * this before computing new groups.
   */
  private final SparseArray<View> cachedViews;
  /**
   * Scratch rectangle reused by isPostClipped for getGlobalVisibleRect.
   */
  private Rect tmpRect = new Rect();

  private final Context context;
  private String appId;
  private final boolean isPortrait;
  private String emptyMessage;
  private String offlineMessage;
  /**
   * Stays true until the preferred-section observer first reports, so the toc can appear before
   * preferences load.
   */
  private Boolean showToc = true;
  ////// State variables to hold the current layout ///////////////
  private Mode mode = Mode.LOADING;
  /**
   * Groups in display order, replaced whole by rebuild(). A sibling map sends each visible post id
   * to the position of its tile row, never its header.
   */
  private Group[] groups = {};
  // Mapping of post id to it's position in the adapter
  private Map<String, Integer> postIdToPosition = Maps.newHashMap();
  /////////////////////////////////////////////////////////////////

  public PostTileAdapter(Context context) {
    // The rebuild at the end runs with no post adapter, so hasQueriedOnce() is false and the mode
    // becomes LOADING or OFFLINE. open() does nothing yet because preferredSectionAdapter is still
    // null.
    this.context = context;
    this.relDate = DotsDepend.relDate();
    this.navigator = CurrentsDepend.currentsNavigator();
    this.util = DotsDepend.util();
    this.color = DotsDepend.colorHelper();
    this.isPortrait = AndroidUtil.getOrientation(context) == Orientation.PORTRAIT;
    // Any change or invalidation of the posts rebuilds groups before notifying, so the list reads
    // counts from the new layout.
    this.postObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        rebuild();
        notifyDataSetChanged();
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };
    // Refreshes the preferred ids and showToc before rebuilding, since rebuildTiles reads both.
    this.preferredSectionObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        preferredSectionIds = preferredSectionAdapter.getPreferredSectionIdList();
        showToc = preferredSectionIds.contains("toc");
        rebuild();
        notifyDataSetChanged();
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };
    tileCreationAsyncHelper = new AsyncHelper();
    cachedViews = new SparseArray<>();
    open();
    rebuild();
  }
  
  @Override
  public int getViewTypeCount() {
    return 6;
  }

  @Override
  public int getItemViewType(int position) {
    // Only header, loading, message and footer rows are exposed for recycling. Tile and toc rows
    // come back as IGNORE_ITEM_VIEW_TYPE, so the list never offers them as convertView; they are
    // cached by position instead.
    int viewType = getItemViewTypeInternal(position);
    switch (viewType) {
      case HEADER_ROW:
      case LOADING_ROW:
      case MESSAGE_ROW:
      case FOOTER_ROW:
        return viewType;
    }
    // Tile and toc rows are not recycled.
    return IGNORE_ITEM_VIEW_TYPE;
  }

  @Override
  public int getCount() {
    // Outside POSTS mode a single row fills the list. Example: a toc group with a header (1+1), a
    // section with a header and 3 rows (1+3), and a footer give 7.
    if (!isInPostsMode()) {
      // A single loading or message row
      return 1;
    } else {
      int totalCount = 0;
      for (Group group : groups) {
        totalCount += group.getRowCount() + getHeaderCount(group);
      }

      if (hasFooter()) {
        // Add one for the footer
        totalCount++;
      }
      return totalCount;
    }
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    // hasStableIds is true, so ids come from content. Message rows hash their text, a group's
    // header hashes its section id, and other rows hash the section id with the group-relative
    // position. Example: groups A (header, 2 rows) and B (no header, 1 row), position 3: A takes
    // 3, leaving 0, so the id is Objects.hashCode("B", 0). A position past every group, such as
    // the footer, falls to the default 0.
    switch (mode) {
      case LOADING:
        return LOADING_ROW;
      case OFFLINE:
        return StringUtil.getLongHash(offlineMessage);
      case EMPTY:
        return StringUtil.getLongHash(emptyMessage);
      case POSTS:
        for (Group group : groups) {
          if (position == 0 && hasGroupHeaders(group)) {
            return StringUtil.getLongHash(group.sectionId);
          }

          int groupRowCount = group.getRowCount() + getHeaderCount(group);
          if (position < groupRowCount) {
            return Objects.hashCode(group.sectionId, position);
          }
          position -= groupRowCount;
        }
        // shouldn't get here
      default:
        return 0L;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The public path always consults and fills the position cache.
    return getViewInternal(position, convertView, parent, true);
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  /**
   * Pending precache tasks are cancelled first so none re-add a view during the loop. Index 0 is
   * disposed repeatedly because each disposal removes that entry.
   */
  public void clearCache() {
    LOGD.i("%s - Clearing cached views", appId);
    cacheWarmupAsyncHelper.cancelAll();
    while (cachedViews.size() > 0) {
      disposeOfCachedView(cachedViews.keyAt(0));
    }
  }

  /**
   * Cancels tile warmup and creation work, drops cached views and detaches from the preferred
   * sections. open() re-registers that observer.
   */
  public void close() {
    tileWarmupAsyncHelper.cancelAll();
    tileCreationAsyncHelper.cancelAll();
    clearCache();
    if (preferredSectionAdapter != null) {
      preferredSectionAdapter.unregisterDataSetObserver(preferredSectionObserver);
    }
  }

  /**
   * Clamps the position into the row range, so a scroll offset past the end takes the last row's
   * group. Example: 7 rows and position 9 give 6; if that is the footer, getGroup returns null and
   * so does this.
   */
  public Integer getBackgroundColor(int position) {
    if (!isInPostsMode()) {
      return null;
    } else {
      position = Math.max(0, Math.min(position, getCount() - 1));
      Group group = getGroup(position);
      return group != null ? group.backgroundColor : null;
    }
  }

  /**
   * Returns true if the post at position is not fully visible in the list.
   */
  public boolean isPostClipped(ListView listView, int position, String postId) {
    // Before the app has synced and both adapters have queried, every post counts as clipped.
    if (!hasQueriedOnce()) {
      return true;
    }

    int firstVisible = listView.getFirstVisiblePosition();
    int visibleCount = listView.getChildCount();
    int lastVisible = firstVisible + visibleCount - 1;
    // Rows strictly between the first and last visible rows are fully on screen, so only edge rows
    // need measuring. Example: first 4 with 3 children gives last 6; position 5 returns false,
    // while 4 and 6 go on to be measured.
    if (position < firstVisible || position > lastVisible) {
      return true;
    } else if (position > firstVisible && position < lastVisible) {
      return false;
    }

    // this is hackily looking at whether the tileview is too far clipped.
    Row row = getRow(position);
    if (row == null) {
      LOGD.e("Expected a row");
      return true;
    }

    // Finds the post's offset within the row; TabloidView children follow the addTile order from
    // startPostIndex in getTilePage.
    int numPosts = row.endPostIndex - row.startPostIndex + 1;
    int postOffset = -1;
    for (int x = 0; x < numPosts; x++) {
      if (Objects.equal(postId, postAdapter.getPostId(row.startPostIndex + x))) {
        postOffset = x;
        break;
      }
    }

    if (postOffset == -1) {
      LOGD.e("Unable to find postId in the row");
      return true;
    }

    View tabloid = null;

    // Looks the child up by its adapter position instead of computing an index from the first
    // visible position.
    for (int i = 0; i < listView.getChildCount(); i++) {
      if (listView.getPositionForView(listView.getChildAt(i)) == position) {
        tabloid = listView.getChildAt(i);
        break;
      }
    }

    if (tabloid == null) {
      LOGD.e("Unable to find the tabloid view");
      return true;
    }

    if (!(tabloid instanceof TabloidView)) {
      LOGD.e("Expected a TabloidView, got a %s instead", tabloid.getClass().getSimpleName());
      return true;
    }
    // getGlobalVisibleRect returns false when no part of the tile is on screen.
    View tile = ((TabloidView) tabloid).getChildAt(postOffset);
    if (!tile.getGlobalVisibleRect(tmpRect)) {
      return true;
    }

    // The tile is clipped when less than its full height is visible. Example: a 300-pixel tile
    // showing 200 pixels returns true.
    return tmpRect.bottom - tmpRect.top < tile.getHeight();
  }

  public boolean hasQueriedOnce() {
    // A null postAdapter ends the check before preferredSectionAdapter is read; updatePostAdapter
    // assigns both.
    return appHasSynced() && postAdapter != null && postAdapter.hasQueriedOnce()
        && preferredSectionAdapter.hasQueriedOnce();
  }

  public String getPostId(int position) {
    // The first post of the row stands for the whole row; header and toc positions give null.
    Row row = getRow(position);
    return row != null ? postAdapter.getPostId(row.startPostIndex) : null;
  }

  public String getPostIdForHiddenSectionId(String sectionId) {
    // Holds the first post id met for each section whose display style is NONE; rebuildTiles
    // refills it on every rebuild.
    return hiddenSectionToPost.get(sectionId);
  }

  public int getPostIdPosition(String postId) {
    // Returns -1 for posts in hidden sections or not in the current layout.
    return postIdToPosition.containsKey(postId) ? postIdToPosition.get(postId) : -1;
  }

  public List<String> getPreferredSections() {
    return preferredSectionIds;
  }

  /**
   * Get the id of the section containing the row at the provided position.
   */
  public String getSectionId(int position) {
    Group group = getGroup(position);
    return group == null ? null : group.sectionId;
  }

  /**
   * Get the first position of the provided sectionId
   */
  public int getSectionIdPosition(String sectionId) {
    // Sums each earlier group's rows plus header, so the result is the group's first position,
    // which is its header when it has one.
    if (sectionId == null) {
      return -1;
    }

    int pos = 0;
    for (Group group : groups) {
      if (sectionId.equals(group.sectionId)) {
        return pos;
      }
      pos += group.getRowCount() + getHeaderCount(group);
    }
    return -1;
  }

  /**
   * Get the page within its section of the row at the provided position.
   */
  public int getSectionPage(int position) {
    // The page is the row's index within its section, with the header excluded.
    int page = 0;
    for (Group group : groups) {
      int rowCount = group.getRowCount() + getHeaderCount(group);
      if (position < rowCount) {
        // Uses the position relative to its group, minus its header count and floored at 0. For
        // example, a group-relative position of 3 in a group with a header gives page 2. A position
        // past every group gives 0.
        page = Math.max(0, position - getHeaderCount(group));
        break;
      }
      position -= rowCount;
    }
    return page;
  }

  public String getTitle(int position) {
    // Outside POSTS mode there are no groups to name.
    if (!isInPostsMode()) {
      return null;
    }
    Group group = getGroup(position);
    return group != null ? group.name : null;
  }

  public boolean isPreferredSection(String sectionId) {
    // Until preferred sections have been queried, every section counts as preferred.
    return preferredSectionIds.contains(sectionId) || !preferredSectionAdapter.hasQueriedOnce();
  }

  /**
   * Pairs with close(). The guard covers the constructor call, which happens before
   * updatePostAdapter assigns the adapter.
   */
  public void open() {
    if (preferredSectionAdapter != null) {
      preferredSectionAdapter.registerDataSetObserver(preferredSectionObserver);
    }
  }

  public void precacheViews(int firstVisibleItem, int lastVisibleItem,
      final AbsListView currentsListView) {
    LOGD.i("precacheViews");
    cacheWarmupAsyncHelper.cancelAll();
    // util.scaleForMemoryClass(1, 3) gives how many rows to keep on each side of the visible
    // range. Example: visible 10 to 12, both values 2, and 20 rows give precacheStart 8 and an
    // exclusive precacheEnd of 15.
    int precacheTop = util.scaleForMemoryClass(1, 3);
    int precacheBottom = util.scaleForMemoryClass(1, 3);
    int precacheStart = Math.max(firstVisibleItem - precacheTop, 0);
    int precacheEnd = Math.min(lastVisibleItem + precacheBottom + 1, getCount());
    LOGD.i("%s, Precaching views from %d to %d", appId, precacheStart, precacheEnd - 1);
    // Kill the ones we no longer need.
    for (int x = 0; x < cachedViews.size(); x++) {
      // Views outside the new window are dropped so their widgets may be released once detached.
      int key = cachedViews.keyAt(x);
      if (key < precacheStart || key >= precacheEnd) {
        disposeOfCachedView(cachedViews.keyAt(x));
        // Disposal removes the entry at index x and shifts later keys down, so x steps back to
        // revisit that index.
        x--;
      }
    }
    // Prereq bitmaps for current.
    precacheView(firstVisibleItem, currentsListView);
    // Precache after, then before.
    List<Integer> precacheOrder = Lists.newArrayList();
    // The first visible row is precached at once. The others are queued in order, ascending after
    // it and then descending before it. Example: first 10, window 8 to 14 gives 11, 12, 13, 14, 9,
    // 8.
    for (int x = firstVisibleItem + 1; x < precacheEnd; x++) {
      precacheOrder.add(x);
    }
    for (int x = firstVisibleItem - 1; x >= precacheStart; x--) {
      precacheOrder.add(x);
    }
    // Queued positions start 100 ms apart, the first at 100 ms, spreading view creation over the
    // main thread.
    int delay = 1;
    for (int x = 0; x < precacheOrder.size(); x++) {
      final int pos = precacheOrder.get(x);
      LOGD.i("Trying to precaching position %d", pos);
      cacheWarmupAsyncHelper.postDelayed(new Runnable() {
        @Override
        public void run() {
          precacheView(pos, currentsListView);
        }
      }, delay * 100);
      delay++;
    }
  }

  /**
   * Only cancels queued precache tasks; views already cached stay in place.
   */
  public void stopPrecacheView() {
    LOGD.i("stopPrecacheView");
    cacheWarmupAsyncHelper.cancelAll();
  }

  /**
   * Moves postObserver from the old post adapter to the new one and fetches the
   * PreferredSectionAdapter for this app id.
   */
  public void updatePostAdapter(String appId, BasePostSummaryAdapter postAdapter,
      String emptyMessage) {
    if (this.postAdapter != null) {
      this.postAdapter.unregisterDataSetObserver(postObserver);
    }

    this.postAdapter = postAdapter;
    if (postAdapter != null) {
      postAdapter.registerDataSetObserver(postObserver);
    }
    this.appId = appId;

    if (preferredSectionAdapter != null) {
      preferredSectionAdapter.unregisterDataSetObserver(preferredSectionObserver);
    }
    // If preferences have already been queried, calling the observer directly refreshes the ids
    // and showToc before it rebuilds and notifies. Otherwise the rebuild runs at once, and the
    // registered observer rebuilds again when preferences arrive.
    preferredSectionAdapter = PreferredSectionAdapter.get(appId, context);
    preferredSectionAdapter.registerDataSetObserver(preferredSectionObserver);
    if (preferredSectionAdapter.hasQueriedOnce()) {
      // Will trigger rebuild().
      preferredSectionObserver.onChanged();
    } else {
      // Otherwise, rebuild now.
      rebuild();
      notifyDataSetChanged();
    }
    // Both messages are read by getMessageView and by getItemId in EMPTY and OFFLINE modes.
    this.emptyMessage = emptyMessage;
    this.offlineMessage = context.getString(R.string.edition_not_available_offline);
  }

  /**
   * Sections whose display template is not CUSTOM add nothing. rebuildTiles compares the list size
   * before and after to learn whether a group was added.
   */
  private void addPostlessSection(DotsShared.Section section, List<Group> groups) {
    TocGroup group = new TocGroup();
    DotsShared.DisplayTemplate.Template displayTemplate =
        util.getCorrectTemplate(section.getDisplayOptions().getDisplayTemplate());
    // fillInGroupWithSection creates an empty rows list, so rows is nulled afterwards; getRow then
    // returns null for this group.
    if (displayTemplate.getTemplateType() == TemplateType.CUSTOM) {
      group.template = displayTemplate;
      fillInGroupWithSection(group, section);
      // There won't be any rows in a postless section
      group.rows = null;
      groups.add(group);
    }
  }

  /**
   * Clears a cachedView, providing hints to it that it should cease connections. and then
   * removes it from the cachedViews collection, ready to be garbage collected.
   */
  private void disposeOfCachedView(int position) {
    // Reverses what retainCachedView turned on: images stop loading while detached, and an
    // HtmlWidget may be destroyed when it detaches. The position must already be cached.
    LOGD.i("%s, Disposing view at position %d", appId, position);
    View view = cachedViews.get(position);
    Preconditions.checkState(view != null);
    if (view instanceof TabloidView) {
      ((TabloidView) view).setLoadImagesEvenIfDetached(false);
    }
    if (view instanceof TileViewBase) {
      ((TileViewBase) view).setLoadImagesEvenIfDetached(false);
    }
    if (view instanceof HtmlWidget) {
      ((HtmlWidget) view).destroyOnDetach(true);
    }
    cachedViews.remove(position);
  }

  /**
   * The header is hidden when the header template type is NONE, and the background color comes
   * from the section's display template.
   */
  private void fillInGroupWithSection(Group group, DotsShared.Section section) {
    group.sectionId = section.getSectionId();
    group.name = section.getName();
    group.rows = Lists.newArrayList();
    group.headerTemplate =
        util.getCorrectTemplate(section.getDisplayOptions().getHeaderTemplate());
    group.hasVisibleHeader = group.headerTemplate.getTemplateType() != TemplateType.NONE;
    group.sectionTemplate =
        util.getCorrectTemplate(section.getDisplayOptions().getDisplayTemplate());
    group.backgroundColor = color.getTemplateBackgroundColor(group.sectionTemplate);
  }

  private DotsShared.ApplicationDesign getAppDesign() {
    // Reads the design attached to post 0, and returns null before updatePostAdapter supplies an
    // adapter.
    return postAdapter == null ? null : postAdapter.getAppDesign(0);
  }

  private DotsShared.Application getApplication() {
    DotsShared.ApplicationDesign appDesign = getAppDesign();
    return appDesign == null ? null : appDesign.getApplication();
  }

  /**
   * Returns the group that contains the item at position.
   */
  private Group getGroup(int position) {
    // Example: groups A (header plus 2 rows, 3 positions) and B (no header, 4 rows), position 5: A
    // leaves 2, which falls inside B. Footer positions find no group and give null.
    for (Group group : groups) {
      int groupRowCount = group.getRowCount() + getHeaderCount(group);
      if (position < groupRowCount) {
        return group;
      }
      position -= groupRowCount;
    }
    return null;
  }

  private int getHeaderCount(Group group) {
    return hasGroupHeaders(group) ? 1 : 0;
  }

  /**
   * A null headerTemplate counts as DEFAULT. CUSTOM builds a new HtmlWidget each call, sized to
   * the parent width and the height TemplateHeaderWidget computes. Other types reuse a tagged
   * TextView showing the upper-cased section name.
   */
  private View getHeaderView(Group group, View convertView, ViewGroup parent) {
    View view;
    TemplateType templateType = group.headerTemplate == null ? TemplateType.DEFAULT :
        group.headerTemplate.getTemplateType();
    switch (templateType) {
      case CUSTOM:
        DotsShared.Application application = getApplication();
        HtmlWidget widget =
            new HtmlWidget((DotsActivity) context, group.headerTemplate,
                context.getResources().getString(R.string.loading), application
                    .getAppId());
        // The widget is handed the app name, section id and section name for its template.
        widget.setTemplateProperties(application.getName(), group.sectionId, group.name);

        // Pass the parent width to TemplateHeaderWidget to calculate the row height.
        widget.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(),
            TemplateHeaderWidget.getHeaderPixelHeight(widget)));
        // setUpHtmlWidget loads the delayed contents immediately and, on API 11 or later, switches
        // to a software layer.
        setUpHtmlWidget(widget);
        view = widget;
        break;
      case DEFAULT:
      default:
        TextView defaultHeaderView = (TextView) WidgetUtil.checkConvertViewTag(convertView,
            HEADER_VIEW_TAG);
        if (defaultHeaderView == null) {
          defaultHeaderView = (TextView) LayoutInflater.from(context).inflate(
              R.layout.currents_home_page_view_section_row, parent, false);
          defaultHeaderView.setTag(HEADER_VIEW_TAG);
        }
        String sectionName = group.name;
        defaultHeaderView.setText(sectionName.toUpperCase(Locale.getDefault()));
        view = defaultHeaderView;
        break;
    }
    return view;
  }

  /**
   * Walks groups the same way as getCount. A group-relative 0 in a headed group is its header. The
   * first position left after all groups is the footer when hasFooter() holds, and anything beyond
   * gets IGNORE_ITEM_VIEW_TYPE.
   */
  private int getItemViewTypeInternal(int position) {
    switch (mode) {
      case LOADING:
        return LOADING_ROW;
      case EMPTY:
        return MESSAGE_ROW;
      case OFFLINE:
        return MESSAGE_ROW;
      case POSTS:
        for (Group group : groups) {
          if (position == 0 && hasGroupHeaders(group)) {
            return HEADER_ROW;
          }

          int groupRowCount = group.getRowCount() + getHeaderCount(group);
          if (position < groupRowCount) {
            return group.getRowType();
          }
          position -= groupRowCount;
        }

        if (position == 0 && hasFooter()) {
          return FOOTER_ROW;
        }
    }
    return IGNORE_ITEM_VIEW_TYPE;
  }

  /**
   * The loading view is the only row, so it is sized to the parent's full width and height.
   */
  private View getLoadingView(View convertView, ViewGroup parent) {
    View view = WidgetUtil.checkConvertViewTag(convertView, LOADING_VIEW_TAG);
    if (view == null) {
      view =
          new LoadingViewBuilder(parent.getContext()).setDisableActionBarToggle(true)
              .hideMessage().build();
    }
    view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), parent.getHeight()));
    return view;
  }

  private View getMessageView(View convertView, ViewGroup parent) {
    View view = WidgetUtil.checkConvertViewTag(convertView, MESSAGE_VIEW_TAG);
    if (view == null) {
      // Inflated without a root, so layout params are set explicitly below.
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.centered_text, null);
    }
    TextView label = (TextView) view.findViewById(R.id.label);
    label.setText(mode == Mode.OFFLINE ? offlineMessage : emptyMessage);
    view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), parent.getHeight()));
    return view;
  }

  /**
   * Returns the row at position. This should not be called if {@link #hasGroupHeaders(Group)} is
   * true and position == 0.
   */
  private Row getRow(int position) {
    // Header positions return null before any row lookup.
    for (Group group : groups) {
      if (position == 0 && hasGroupHeaders(group)) {
        // This should not be called if hasGroupHeaders(group) is true and position == 0
        return null;
      }

      int groupRowCount = group.getRowCount() + getHeaderCount(group);
      if (position < groupRowCount) {
        if (group.rows != null) {
          // Subtracts the header so that a headed group's group-relative position 1 maps to
          // rows[0].
          return group.rows.get(position - getHeaderCount(group));
        }
        return null;
      }
      position -= groupRowCount;
    }
    return null;
  }

  private View getTilePage(DotsActivity activity, Group group, Row row, int parentWidth,
      int parentHeight) {
    // A fresh TabloidView on every call; reuse happens only through the position cache.
    TabloidView tabloidView = new TabloidView(activity, row.layoutDefinition, isPortrait);
    tabloidView.disableTouchListener();
    // Only the last row of a group gets action bar padding.
    tabloidView.enableActionBarPadding(group.rows.indexOf(row) == group.rows.size() - 1);
    // Use spread of first post as style of whole spread
    DotsShared.Section section = postAdapter.getSection(row.startPostIndex);
    final List<String> postIds =
        Lists.newArrayListWithExpectedSize(row.endPostIndex - row.startPostIndex + 1);
    for (int i = row.startPostIndex; i <= row.endPostIndex; i++) {
      final ExtendedContentValues values = postAdapter.getContentValues(i);
      final String postId = postAdapter.getPostId(i);
      final String postRenderHint = postAdapter.getRenderHint(i);
      String primaryImageid = postAdapter.getPrimaryImageId(i);
      String title = postAdapter.getTitle(i);
      int postAudioCount = postAdapter.getAudioCount(i);
      DotsShared.PostSummary post = postAdapter.getPostSummary(i);
      tabloidView.addTile(makeTileView(activity, postId, post, section, values,
          postRenderHint, primaryImageid, title, postAudioCount));
      postIds.add(postId);
    }
    // Warm up the post object cache for the fullview posts.
    tileWarmupAsyncHelper.cancelAll();
    // Cancelling the warmup above first means only the posts of the row built most recently are
    // warmed.
    DotsShared.ApplicationDesign appDesign = postAdapter.getAppDesign(row.startPostIndex);
    DotsDepend.itemJsonSerializer().warmUpPostData(postIds, appDesign, tileWarmupAsyncHelper);

    // Width follows the parent; height wraps its content but is capped at the parent's height.
    tabloidView.setLayoutParams(new AbsListView.LayoutParams(parentWidth,
        AbsListView.LayoutParams.WRAP_CONTENT));
    tabloidView.setMaxHeight(parentHeight);
    return tabloidView;
  }

  private View getTileRowView(int position, View convertView, ViewGroup parent) {
    DotsActivity activity = (DotsActivity) parent.getContext();
    int parentWidth = parent.getWidth();
    int parentHeight = parent.getHeight();

    // convertView goes unused because tile rows are reported as non-recyclable.
    return getTilePage(activity, getGroup(position), getRow(position), parentWidth, parentHeight);
  }

  private View getTocView(TocGroup section, View convertView, ViewGroup parent) {
    final int parentWidth = parent.getWidth();
    final int parentHeight = parent.getHeight();
    View tocView;
    // A splash attachment gives an image tile at half the parent height in portrait and full
    // height in landscape. Without one, an HtmlWidget from the group's template is used, which
    // also covers postless CUSTOM sections.
    if (!Strings.isNullOrEmpty(section.splashAttachmentId)) {
      tocView = SplashImageTileView.makeTile(context, section.splashAttachmentId);
      int height = isPortrait ? parentHeight / 2 : parentHeight;
      ((SplashImageTileView) tocView)
          .setLayoutParams(new AbsListView.LayoutParams(parentWidth, height));
      ((SplashImageTileView) tocView).update();
    } else {
      DotsShared.Application application = getApplication();
      final HtmlWidget htmlWidget =
          new HtmlWidget((DotsActivity) context, section.template, context.getResources().getString(
              R.string.fetching_lastest_stories), application.getAppId(), true);
      htmlWidget.setTemplateProperties(application.getName(), null /* sectionId */, section.name);
      htmlWidget.setStatusListener(new SimpleDotsWidgetStatusListener() {
        // Expand the height to fit all pages.
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void updatePageNumber(int currentPage, int totalPages, boolean finished) {
          // With more than one page, the widget leaves the software layer that setUpHtmlWidget set
          // on API 11 and later.
          if (totalPages > 1 && Build.VERSION.SDK_INT >= 11) {
            htmlWidget.setLayerType(View.LAYER_TYPE_NONE, null);
          }

          // Grows to one parent height per page. Example: parent height 800 with 3 pages gives
          // 2400.
          AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
              parentWidth, parentHeight * totalPages);
          htmlWidget.setLayoutParams(layoutParams);
        }
      });
      htmlWidget.setLayoutParams(new AbsListView.LayoutParams(parentWidth, parentHeight));
      setUpHtmlWidget(htmlWidget);
      tocView = htmlWidget;
    }
    return tocView;
  }

  /**
   * The implementation of getView, but with the additional boolean to determine whether we should
   * use the position hash of views or not.
   */
  private View getViewInternal(int position, View convertView, ViewGroup parent, boolean useCache) {
    // We check the cache first as that will be way faster than the getViewType call.
    if (useCache) {
      // precacheView passes useCache false so this call neither returns a cached view nor caches
      // the new one, leaving precacheView to retain it. retainCachedView rejects a position that
      // is already cached.
      View view = cachedViews.get(position);
      if (view != null) {
        LOGD.i("%s - Returning caching view at position %d", appId, position);
        return view;
      }
    }

    // Null outside POSTS mode and for the footer; only the header and toc branches use it.
    Group section = getGroup(position);

    int viewType = getItemViewTypeInternal(position);
    View view;
    switch (viewType) {
      case HEADER_ROW:
        view = getHeaderView(section, convertView, parent);
        break;
      case TILE_ROW:
        view = getTileRowView(position, convertView, parent);
        break;
      case TOC_ROW:
        view = getTocView((TocGroup) section, convertView, parent);
        break;
      case LOADING_ROW:
        view = getLoadingView(convertView, parent);
        break;
      case MESSAGE_ROW:
        view = getMessageView(convertView, parent);
        break;
      case FOOTER_ROW:
        view = getFooterView(convertView, parent);
        break;
      default:
        throw new IllegalStateException("getViewInternal called with an invalid position: " +
            appId + " at " + position);
    }

    // Loading, message and footer views are not cached; they rely on convertView reuse.
    if (useCache && isTypeCacheable(viewType)) {
      retainCachedView(position, view);
    }

    return view;
  }

  private View getFooterView(View convertView, ViewGroup parent) {
    // The footer is inflated once and then reused through its tag.
    View view = WidgetUtil.checkConvertViewTag(convertView, FOOTER_VIEW_TAG);
    if (view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.floating_action_bar, null);
      view.setLayoutParams(new AbsListView.LayoutParams(
          AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    }

    // The customize and mark-read buttons are configured only when the application's family is
    // among the subscribed families.
    boolean hideCustomizeButton = !SubscriptionUtil.getAllSubscribedAppFamilies(context).contains(
        getApplication().getAppFamilyId());
    if (!hideCustomizeButton) {
      TextView rightButton = (TextView) view.findViewById(R.id.right_button);
      rightButton.setText(context.getString(R.string.customize_sections).toUpperCase(
          Locale.getDefault()));
      rightButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          PreferredSectionsDialog dialog = PreferredSectionsDialog.newInstance(appId,
              getApplication().getName());
          dialog.show(((FragmentActivity) context).getSupportFragmentManager(),
              "preferred_sections_dialog");
        }
      });

      TextView leftButton = (TextView) view.findViewById(R.id.left_button);
      leftButton.setText(context.getString(R.string.mark_all_read).toUpperCase(
          Locale.getDefault()));
      leftButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Persists read state for the whole app, then sets the read column on each in-memory row
          // so tiles look read immediately.
          DotsDepend.postReadStateSyncableContent().markAllPostsAsRead(context, appId, true);
          // quickly make all posts appear read in UI
          for (int i = 0; i < postAdapter.getCount(); i++) {
            ExtendedContentValues values = postAdapter.getContentValues(i);
            values.put(Columns.IS_READ_COLUMN.name, 1);
          }
          // Notifying the post adapter fires postObserver, which rebuilds the layout and clears
          // the cached tiles, so they are drawn again with the new read state.
          postAdapter.notifyDataSetChanged();
        }
      });
    }

    return view;
  }

  private boolean hasFooter() {
    // Breaking-story and saved-post editions have no footer row.
    return !LiveContentUtil.isBreakingStory(appId) && !SavedPostCache.isSavedPostEdition(appId);
  }

  private boolean hasGroupHeaders(Group group) {
    return group.hasVisibleHeader;
  }

  private boolean isInPostsMode() {
    return mode == Mode.POSTS;
  }

  /**
   * Returns true for row types that can get cached and reused.
   */
  private boolean isTypeCacheable(int viewType) {
    // Header, tile and toc views may be cached by position.
    boolean result = false;
    switch (viewType) {
      // These are the ones we will retain and reuse.
      case TILE_ROW:
      case HEADER_ROW:
      case TOC_ROW:
        result = true;
        break;
      default:
        // The rest we don't want to keep, including message, footer and loading views
        // (though we can reuse passed in convertViews for these).
        result = false;
    }
    return result;
  }

  private TileViewBase makeTileView(final DotsActivity activity, final String postId,
      final DotsShared.PostSummary post, final DotsShared.Section section,
      final ExtendedContentValues values, final String postRenderHint,
      final String primaryImageId, final String title, final int postAudioCount) {
    // Tiles in saved-post editions get false for the flag computed from isSavedPostEdition.
    TileViewBase view = TileViewBase.generateHomeTile(activity, relDate, util, section, appId,
        postId, post, values, !SavedPostCache.isSavedPostEdition(section.getAppId()),
        postRenderHint, primaryImageId, title, postAudioCount, tileCreationAsyncHelper);

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Breaking stories open their edition, saved posts open under the section id
        // "SavedPostEditionSection", and other posts open in their own section; all start at
        // fraction 0.
        if (LiveContentUtil.isBreakingStory(section.getAppId())) {
          navigator.showBreakingStoryEdition(
              activity,
              section.getAppId(),
              postId);
        } else if (SavedPostCache.isSavedPostEdition(section.getAppId())) {
          navigator.showPost(activity, section.getAppId(),
              "SavedPostEditionSection",
              postId, PageLocation.fromFraction(0f), false, true, false, v);
        } else {
          navigator.showPost(
              activity,
              section.getAppId(),
              section.getSectionId(),
              postId,
              PageLocation.fromFraction(0f),
              false,
              false,
              v);
        }
      }
    });

    return view;
  }

  /**
   * Precaches a view (if it isn't already precached).
   */
  private void precacheView(int position, AbsListView hostingListView) {
    // Only cacheable types are handled. A visible list child is reused when one exists, so no
    // second view is built. Otherwise a new view is created with the list as parent and measured
    // with its layout params as exact specs. Cached tabloid and tile views then get
    // showDelayedViews so their delayed content loads ahead of display.
    int viewType = getItemViewTypeInternal(position);
    if (isTypeCacheable(viewType)) {
      View view = cachedViews.get(position);
      if (view == null) {
        // Grab from the list view over generating if we can.
        view = tryGetFromListView(position, hostingListView);
        if (view == null) {
          // Generate new view for caching.
          // Note that we are using the parent view instead of this, which shouldn't normally be
          // done but we don't really have a parent and are only using for context and computing
          // size, so it's ok. This does make things look really dodgy, but it gets the job done.
          view = getViewInternal(position, null, hostingListView, false);
          LOGD.i("%s - Generated and cached view at position %d", appId, position);
        } else {
          LOGD.i("%s - Grabbed and cached view at position %d", appId, position);
        }
        retainCachedView(position, view);

        // Tell the generated view to pre-layout and stay in the foreground so that bitmaps will get
        // processed eagerly.
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
        view.measure(
            View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY));
      } else {
        LOGD.d("View already cached at %d", position);
      }

      // Warm up the internal cache.
      if (view instanceof TabloidView) {
        ((TabloidView) view).showDelayedViews();
      } else if (view instanceof TileViewBase) {
        ((TileViewBase) view).showDelayedViews();
      }
    }
  }

  /**
   * Rebuilds the layout if anything in the underlying datasource changes.
   */
  private void rebuild() {
    LOGD.i("rebuild");
    // Positions change with the groups, so every cached view is dropped first.
    clearCache();

    // When data is not ready, the mode becomes OFFLINE if disconnected and never synced, else
    // LOADING; groups keep their previous contents.
    if (!hasQueriedOnce()) {
      // Need to give query a chance to run/finish before setting mode
      setMode(isOfflineUnusableApp() ? Mode.OFFLINE : Mode.LOADING);
    } else {
      List<Group> groups = rebuildTiles();
      this.groups = groups.toArray(new Group[groups.size()]);
    }
  }

  private List<Group> rebuildTiles() {
    List<Group> groups = Lists.newArrayList();
    // No posts means EMPTY mode and an empty group list.
    if (postAdapter.getCount() == 0) {
      setMode(Mode.EMPTY);
    } else {
      setMode(Mode.POSTS);

      Group currentGroup = null;
      // groupPosition tracks the position the current post's row will take, counted the same way
      // as getCount, so postIdToPosition matches the list.
      int groupPosition = 0;
      Row currentRow = null;
      int currentRowIndex = 0;
      String currentSectionId = null;
      List<Row> currentRows = null;
      String appId = getApplication().getAppId();
      DotsShared.Application application = getApplication();
      // The toc comes first when showToc is set and the app has a toc template. A CUSTOM template
      // gives an HtmlWidget toc. DEFAULT gives a toc only with a CUSTOM splash type and an
      // attachment id for the current orientation, falling back to the other orientation.
      if (showToc && application.hasTocTemplate()) {
        TocGroup tocGroup = new TocGroup();
        tocGroup.sectionId = "toc";
        tocGroup.name = Strings.isNullOrEmpty(application.getTocName())
            ? context.getString(R.string.table_of_contents)
            : application.getTocName();
        DotsShared.DisplayTemplate.Template tocSectionTemplate =
            util.getCorrectTemplate(application.getTocTemplate());
        switch (tocSectionTemplate.getTemplateType()) {
          case CUSTOM:
            tocGroup.template = tocSectionTemplate;
            tocGroup.headerTemplate =
                util.getCorrectTemplate(application.getTocHeaderTemplate());
            tocGroup.hasVisibleHeader =
                tocGroup.headerTemplate.getTemplateType() != TemplateType.NONE;
            groups.add(tocGroup);
            // The toc takes one row, plus one more when its header is visible.
            groupPosition++; // Icon row
            if (tocGroup.hasVisibleHeader) {
              groupPosition++; // Header row
            }
            break;
          case DEFAULT:
            if (application.getTocSplashType() == DotsShared.TocSplashType.CUSTOM) {
              String splashAttachmentId = "";
              if (AndroidUtil.getOrientation(context) == Orientation.LANDSCAPE) {
                splashAttachmentId = !Strings.isNullOrEmpty(
                    application.getTocSplashLandscapeAttachmentId()) ?
                        application.getTocSplashLandscapeAttachmentId() :
                        application.getTocSplashPortraitAttachmentId();
              } else {
                splashAttachmentId = !Strings.isNullOrEmpty(
                    application.getTocSplashPortraitAttachmentId()) ?
                        application.getTocSplashPortraitAttachmentId() :
                        application.getTocSplashLandscapeAttachmentId();
              }
              if (!Strings.isNullOrEmpty(splashAttachmentId)) {
                tocGroup.splashAttachmentId = splashAttachmentId;
                // In the splash case the header appears only when the app asks for it and the
                // header template type is not NONE; otherwise headerTemplate stays null.
                tocGroup.hasVisibleHeader = application.getShowHeaderOnFirstTocPage();
                if (tocGroup.hasVisibleHeader) {
                  tocGroup.headerTemplate =
                      util.getCorrectTemplate(application.getTocHeaderTemplate());
                  tocGroup.hasVisibleHeader =
                      tocGroup.headerTemplate.getTemplateType() != TemplateType.NONE;
                }
                groups.add(tocGroup);
                groupPosition++;
                if (tocGroup.hasVisibleHeader) {
                  groupPosition++;
                }
              }
            }
            break;
        }
      }
      postIdToPosition = Maps.newHashMap();
      hiddenSectionToPost = Maps.newHashMap();
      // A working copy of the preferred ids, in order. Example: preferences A, B, C and posts from
      // A then C. At A nothing is popped before A itself. At C, B is popped and added as a
      // postless section if its template is CUSTOM, then C is removed.
      List<String> toRemove = Lists.newArrayList(preferredSectionIds);
      for (int i = 0; i < postAdapter.getCount(); i++) {
        DotsShared.Section item = postAdapter.getSection(i);
        final String postId = postAdapter.getPostId(i);
        // Posts in NONE-style sections take no position; only the first post id of each such
        // section is remembered.
        if (util.getDisplayStyle(item) == DisplayStyle.NONE) {
          if (!hiddenSectionToPost.containsKey(item.getSectionId())) {
            hiddenSectionToPost.put(item.getSectionId(), postId);
          }
          continue;
        }
        // A new group starts whenever the section id changes, so a section whose posts reappear
        // later gets a second group.
        if (currentGroup == null || !Objects.equal(item.getSectionId(), currentSectionId)) {

          // Add any preferred sections that no longer contain posts (postless)
          while (!toRemove.isEmpty() && !toRemove.get(0).equals(item.getSectionId())) {
            String postlessSectionId = toRemove.remove(0);
            DotsShared.Section postlessSection =  ApplicationDesignUtil.getSection(getAppDesign(),
                postlessSectionId);

            // The section may be missing from the app design
            if (postlessSection != null) {
              int sizeBefore = groups.size();
              addPostlessSection(postlessSection, groups);
              if (groups.size() > sizeBefore) {
                // Advances by the postless group's single row plus its header, if any.
                groupPosition += 1 + getHeaderCount(groups.get(sizeBefore));
              }
            }
          }
          if (!toRemove.isEmpty()) {
            toRemove.remove(0);
          }

          currentGroup = new Group();
          groups.add(currentGroup);
          fillInGroupWithSection(currentGroup, item);

          currentSectionId = currentGroup.sectionId;
          currentRows = currentGroup.rows;

          // A partly filled row from the previous section is closed here; full rows already
          // advanced the position when they closed.
          if (currentRow != null) {
            currentRow = null;
            groupPosition++;
          }
          if (currentGroup.hasVisibleHeader) {
            groupPosition++;
          }
        }

        if (currentRow == null) {
          // The layout is chosen from a hash of section id, app id and post index, so the same
          // data gives the same layouts on every rebuild.
          TabloidLayoutDefinition layoutDefinition =
              TabloidLayoutDefinitions.getDefaultTabloidLayoutV2(
                  (currentSectionId + appId + i).hashCode(), util.getDeviceCategory(), isPortrait);
          // Holds the new row's capacity in posts, not an index.
          currentRowIndex = layoutDefinition.tileCount;
          currentRow = new Row(i, layoutDefinition);
          currentRows.add(currentRow);
        }

        currentRow.endPostIndex = i;
        // Every post in a row maps to that row's position.
        postIdToPosition.put(postId, groupPosition);

        // The row closes once it holds its capacity. Example: capacity 3 and start 5: post 7 gives
        // 7 - 5 + 1 = 3, so the row closes and the position advances.
        if (i - currentRow.startPostIndex + 1 == currentRowIndex) {
          currentRow = null;
          groupPosition++;
        }
      }

      // Add the final postless sections
      while(!toRemove.isEmpty()) {
        // Preferred sections left after the last post are appended at the end, looked up through
        // the app design cache; no position tracking is needed since no posts follow.
        String postlessSectionId = toRemove.remove(0);
        DotsShared.Section postlessSection = DotsDepend.appDesignCache().getSection(appId,
            postlessSectionId);

        // The section may be missing from the app design cache
        if (postlessSection != null) {
          addPostlessSection(postlessSection, groups);
        }
      }
    }
    return groups;
  }

  /**
   * Caches generated view.
   */
  private void retainCachedView(int position, View view) {
    LOGD.i("%s, Retaining view at position %d", appId, position);
    // Callers look in the cache before creating a view, so a position is stored at most once.
    Preconditions.checkState(cachedViews.get(position) == null);
    // Cached views may sit off screen, so images keep loading while detached and an HtmlWidget is
    // not destroyed when it detaches.
    if (view instanceof TabloidView) {
      ((TabloidView) view).setLoadImagesEvenIfDetached(true);
    }
    if (view instanceof TileViewBase) {
      ((TileViewBase) view).setLoadImagesEvenIfDetached(true);
    }
    if (view instanceof HtmlWidget) {
      ((HtmlWidget) view).destroyOnDetach(false);
    }
    cachedViews.put(position, view);
  }

  private void setMode(Mode mode) {
    // Logs only when the mode actually changes.
    if (this.mode != mode) {
      this.mode = mode;
      LOGD.i("%s - Switching to mode: %s", appId, mode);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setUpHtmlWidget(HtmlWidget widget) {
    // Content loads immediately and navigation touchpoints are turned off; getTocView may later
    // replace the software layer for multi-page content.
    widget.loadDelayedContents(null);
    widget.setNavigationTouchpointsEnabled(false);
    if (Build.VERSION.SDK_INT >= 11) {
      widget.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
  }

  /**
   * Returns true if the app id is null or fake, or the app has synced at least once.
   */
  private boolean appHasSynced() {
    return ObjectId.isNullOrFakeAppId(appId) ||
      DotsDepend.syncManager().getAppSyncState(appId).isAppSyncedOnce;
  }

  private boolean isOfflineUnusableApp() {
    // True only when there is no connection and the app has never synced, so nothing can be shown.
    return !DotsDepend.connectivityManager().isConnected() && !appHasSynced();
  }
  /**
   * This grabs the view at position from a list view instead of generating one.
   */
  private View tryGetFromListView(int position, AbsListView listView) {
    // Converts an adapter position to a child index. Example: first visible 10 with 4 children,
    // position 12 gives child 2; positions outside 10 to 13 give null.
    int firstVisibleItem = listView.getFirstVisiblePosition();
    View view = (position >= firstVisibleItem && position < firstVisibleItem
        + listView.getChildCount()) ? listView.getChildAt(position - firstVisibleItem) : null;
    return view;
  }
}
