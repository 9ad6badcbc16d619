/*
 * Presents an edition's sections as a two-level tree: each group is one item of the section
 * provider, and its children come from an EntryAdapter that the provider hands out and that is
 * cached by the provider's item id. While the provider has no items, the tree reports a single
 * group holding one placeholder child, which is drawn as a loading view. When the provider
 * changes, every cached child adapter is detached and dropped, tree observers get a group-count
 * change, and adapters are fetched again for each group. A child adapter's own changes are passed
 * on as group-changed or group-invalidated events for the group index it was cached under.
 * setAppId can swap the provider between the saved-post kind and the regular kind.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.widget.LoadingView;
import com.google.apps.dots.android.dotslib.widget.LoadingViewBuilder;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.Map;
import java.util.Set;

public class EditionTreeAdapter implements TreeAdapter {

  private static final Logd LOGD = Logd.get(EditionTreeAdapter.class);

  /**
   * Stays null until setAppId gets a non-null id; while it is null, getEntryView returns blank
   * views for real entries.
   */
  private String appId;
  private final Context appContext;
  /**
   * Set at construction and on every app id change; cleared only by handleGroupChanged when the
   * provider reports new data.
   */
  private boolean isLoading = true;
  private SectionEntryAdapterProvider sectionEntryAdapterProvider;
  /**
   * Changes and invalidation of the provider are handled the same way, by rebuilding the child
   * adapter cache.
   */
  private final DataSetObserver groupObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      handleGroupChanged();
    }

    @Override
    public void onInvalidated() {
      handleGroupChanged();
    }
  };
  /**
   * Keyed by the provider's item id rather than by group position; each holder also keeps the
   * group index it was fetched for, which is used to translate its notifications.
   */
  private final Map<Long, ChildAdapterHolder> childAdapters = Maps.newHashMap();

  /**
   * Observers are stored wrapped, and unregisterDataSetObserver removes by building a new wrapper,
   * so removal depends on the wrapper's equals and hashCode.
   */
  private final Set<TreeDataSetObserver> observers = Sets.newHashSet();

  public EditionTreeAdapter(Context context) {
    this(context, null);
  }

  public EditionTreeAdapter(Context context, SectionEntryAdapterProvider sectionEntryAdapterProvider) {
    // Falls back to a default SectionEntryAdapterProvider when none is supplied.
    if (sectionEntryAdapterProvider != null) {
      this.sectionEntryAdapterProvider = sectionEntryAdapterProvider;
    } else {
      this.sectionEntryAdapterProvider = new SectionEntryAdapterProvider(context, false);
    }

    // Providers created later by setAppId get the application context, not the constructor's
    // context.
    appContext = context.getApplicationContext();

    // The appId field already starts as null, so this call finds the ids equal and only logs; the
    // provider chosen above is kept.
    setAppId(null);

    // Registered last, so provider changes from here on rebuild the child cache.
    this.sectionEntryAdapterProvider.registerDataSetObserver(groupObserver);
  }

  private LoadingView createLoadingView(Context context) {
    return new LoadingViewBuilder(context).setMessage(R.string.fetching_lastest_stories).build();
  }

  /**
   * Each holder is unregistered before the map is cleared so that replaced adapters stop sending
   * group events. The loop then refills the cache for every group; while loading, getGroupCount is
   * 1 but getChildAdapter(0) finds 0 < 0 false and caches nothing.
   */
  private void handleGroupChanged() {
    for (ChildAdapterHolder holder : childAdapters.values()) {
      holder.unregister();
    }
    childAdapters.clear();
    isLoading = false;
    notifyOnGroupCountChange();
    for (int i = 0; i < getGroupCount(); i++) {
      getChildAdapter(i);
    }
  }

  private void notifyOnGroupChanged(int group) {
    for (TreeDataSetObserver observer : observers) {
      observer.onGroupChanged(group);
    }
  }

  private void notifyOnGroupCountChange() {
    for (TreeDataSetObserver observer : observers) {
      observer.onGroupCountChange();
    }
  }

  private void notifyOnGroupInvalidated(int group) {
    for (TreeDataSetObserver observer : observers) {
      observer.onGroupInvalidated(group);
    }
  }

  /**
   * True whenever the provider has no items, which is what switches the tree into its one-group,
   * one-placeholder form.
   */
  private boolean shouldShowLoadingView() {
    return sectionEntryAdapterProvider.getCount() <= 0;
  }

  /**
   * The provider is closed and detached first, then the child observers; the provider reference
   * itself is kept, so later calls still reach the closed provider.
   */
  public void close() {
    closeSectionEntryAdapterProvider();
    for (Map.Entry<Long, ChildAdapterHolder> entry : childAdapters.entrySet()) {
      entry.getValue().unregister();
    }
    childAdapters.clear();
    appId = null;
  }

  public void closeSectionEntryAdapterProvider() {
    LOGD.d("closeSectionEntryAdapterProvider");
    if (sectionEntryAdapterProvider != null) {
      sectionEntryAdapterProvider.unregisterDataSetObserver(groupObserver);
      sectionEntryAdapterProvider.close();
    }
  }

  /**
   * Linear scan returning the first match or -1. The comparison is null-safe, so while loading
   * findChildIndex(0, null) returns 0: the placeholder counts as one child and its id is null.
   */
  public int findChildIndex(int group, String childId) {
    final int childCount = getChildCount(group);
    for (int i = 0; i < childCount; i++) {
      String entryId = getChildId(group, i);
      if (Objects.equal(childId, entryId)) {
        return i;
      }
    }
    return -1;
  }

  public int findGroup(String groupId) {
    for (int i = 0; i < getGroupCount(); i++) {
      if (Objects.equal(groupId, getGroupId(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns null for a group at or past the provider count, or when the provider gives no adapter;
   * null results are not cached, so the next call asks the provider again. Creating a holder also
   * registers its observer on the adapter.
   */
  public EntryAdapter getChildAdapter(int group) {
    EntryAdapter adapter = null;
    LOGD.d("getChildAdapter for group %d with cache size %d", group, childAdapters.size());
    if (group < sectionEntryAdapterProvider.getCount()) {
      LOGD.d("getChildAdapter inside");
      long itemId = sectionEntryAdapterProvider.getItemId(group);
      ChildAdapterHolder holder = childAdapters.get(itemId);
      adapter = holder != null ? holder.adapter : null;
      if (adapter == null) {
        adapter = sectionEntryAdapterProvider.getEntryAdapter(group);
        if (adapter != null) {
          LOGD.d("getChildAdapter saving %d", itemId);
          childAdapters.put(itemId, new ChildAdapterHolder(adapter, group));
        }
      }
    }
    return adapter;
  }

  /*
   * TreeAdapter implementation.
   */

  @Override
  public int getChildCount(int group) {
    if (group == 0 && shouldShowLoadingView()) {
      // Show an entry to let the user know we're fetching their stories.
      return 1;
    }
    EntryAdapter childAdapter = getChildAdapter(group);
    return childAdapter != null ? childAdapter.getCount() : 0;
  }

  public int getChildCount(int group, EntryAdapter.EntryType entryType) {
    if (group == 0 && shouldShowLoadingView()) {
      // Show an entry to let the user know we're fetching their stories.
      return 1;
    }
    EntryAdapter childAdapter = getChildAdapter(group);
    return childAdapter != null ? childAdapter.getEntryCount(entryType) : 0;
  }

  public ExtendedContentValues getChildEntryPostContentValues(int group, int child) {
    ExtendedContentValues values = null;
    EntryAdapter childAdapter = getChildAdapter(group);
    if (childAdapter != null) {
      // Only SectionPostEntryAdapter children carry content values; any other adapter kind yields
      // null.
      if (childAdapter instanceof SectionPostEntryAdapter) {
        values = ((SectionPostEntryAdapter) childAdapter).getContentValues(child);
      }
    }
    return values;
  }

  public DotsShared.PostSummary getChildEntryPostSummary(int group, int child) {
    ExtendedContentValues contentValues = getChildEntryPostContentValues(group, child);
    return (contentValues != null ? (DotsShared.PostSummary) contentValues.get("_postSummary") : null);
  }

  public EntryAdapter.EntryType getChildEntryType(int group, int childIndex) {
    EntryAdapter childAdapter = getChildAdapter(group);
    if (childAdapter != null) {
      return childAdapter.getEntryType(childIndex);
    } else if (group == 0 && childIndex == 0 && shouldShowLoadingView()) {
      return EntryAdapter.EntryType.PLACEHOLDER;
    }
    return null;
  }

  public int getChildEntryTypeAdjacentCount(int group, int childIndex) {
    EntryAdapter childAdapter = getChildAdapter(group);
    // Without an adapter, an entry counts as standing alone.
    return (childAdapter != null ? childAdapter.getEntryTypeAdjacentCount(childIndex) : 1);
  }

  public int getChildEntryVersion(int group, int child) {
    EntryAdapter childAdapter = getChildAdapter(group);
    // Integer.MIN_VALUE marks an entry that has no adapter to report a version.
    return childAdapter != null ? childAdapter.getEntryVersion(child) : Integer.MIN_VALUE;
  }

  @Override
  public String getChildId(int group, int childIndex) {
    EntryAdapter childAdapter = getChildAdapter(group);
    return childAdapter != null ? childAdapter.getEntryId(childIndex) : null;
  }

  @Override
  public Object getChildItem(int group, int childIndex) {
    if (group == 0 && childIndex == 0 && shouldShowLoadingView()) {
      // TODO: Placeholder objects? Maybe we don't need them because there's
      // some
      // number of children that we defer to the EntryAdapter objects to provide
      // information on.
      return null;
    }
    EntryAdapter childAdapter = getChildAdapter(group);
    return childAdapter != null ? childAdapter.getItem(childIndex) : null;
  }

  public View getEntryView(int group, int child, Context uiContext,
      PagedWidgetList.LayoutContext layoutContext) {
    View entryView;
    // A new loading view is built on every call, using the caller's UI context.
    if (group == 0 && child == 0 && shouldShowLoadingView()) {
      // Show an entry to let the user know we're fetching their stories.
      entryView = createLoadingView(uiContext);
    } else {
      EntryAdapter childAdapter = getChildAdapter(group);
      if (childAdapter != null) {
        if (appId == null) {
          return new View(uiContext);
        } else if (SavedPostCache.isSavedPostEdition(appId) && uiContext instanceof EditionActivity) {
          return childAdapter.getEntryView(
            child, uiContext, SavedPostCache.getSavedPostEditionApp(uiContext), layoutContext);
        }

        // Until the design for appId is cached, the entry falls through to a blank View.
        DotsShared.ApplicationDesign design = DotsDepend.appDesignCache().get(appId);
        if (design != null) {
          return childAdapter.getEntryView(child, uiContext, design.getApplication(), layoutContext);
        }
      }
      // No child adapter or no cached app design yet.
      entryView = new View(uiContext);
    }
    return entryView;
  }

  /**
   * @return The number of groups, or 1 while the loading entry is shown.
   */
  @Override
  public int getGroupCount() {
    if (shouldShowLoadingView()) {
      // Indicate that we're loading.
      return 1;
    }
    return sectionEntryAdapterProvider.getCount();
  }

  public String getGroupDisplayName(int group) {
    if (group == 0 && shouldShowLoadingView()) {
      return null;
    }
    return sectionEntryAdapterProvider.getItemDisplayName(group);
  }

  @Override
  public String getGroupId(int groupPos) {
    // Goes straight to the provider, with no placeholder check, unlike the other group queries.
    return sectionEntryAdapterProvider.getEntryId(groupPos);
  }

  public DotsShared.Section getSection(int position) {
    return sectionEntryAdapterProvider.getSection(position);
  }

  /*
   * Methods to query about the state of this EditionTreeAdapter.
   */
  public boolean hasPages(int group, int childIndex) {
    EntryAdapter childAdapter = getChildAdapter(group);
    return childAdapter != null && childAdapter.hasPages(childIndex);
  }

  public boolean hasTextSection() {
    return sectionEntryAdapterProvider.hasTextSection();
  }

  public boolean isDataPending(int group) {
    EntryAdapter childAdapter = getChildAdapter(group);
    return childAdapter != null && childAdapter.isDataPending();
  }

  /**
   * Whether the app is currently loading OR there are no groups to show yet.
   */
  public boolean isLoading() {
    return isLoading || shouldShowLoadingView();
  }

  public void pause() {
    sectionEntryAdapterProvider.pause();
  }

  @Override
  public void registerDataSetObserver(TreeDataSetObserver observer) {
    observers.add(new WeakTreeDataSetObserver(observer));
  }

  public void resume() {
    sectionEntryAdapterProvider.resume();
  }

  /**
   * Does nothing when the id equals the current one. Otherwise the provider is kept when its kind
   * already matches the id (saved id with saved provider, or regular id with regular provider) and
   * replaced in the two mixed cases. The old provider is closed and detached before the new one is
   * registered, and in every case the provider then gets the new id.
   */
  public void setAppId(String appId) {
    LOGD.d("setAppId - new: %s, old: %s", appId, this.appId);
    if (!Objects.equal(appId, this.appId)) {
      this.appId = appId;

      // Every-time the app id changes we set isLoading to true
      isLoading = true;

      boolean existingProviderIsForThisApp =
          sectionEntryAdapterProvider instanceof SavedPostEditionSectionEntryAdapterProvider;

      if (SavedPostCache.isSavedPostEdition(appId)) {
        if (!existingProviderIsForThisApp) {
          closeSectionEntryAdapterProvider();
          // Use a SavedPostEditionSectionEntryAdapterProvider for the Saved Posts Edition
          sectionEntryAdapterProvider = new SavedPostEditionSectionEntryAdapterProvider(appContext);
          sectionEntryAdapterProvider.registerDataSetObserver(groupObserver);
        }
      } else if (existingProviderIsForThisApp) {
        closeSectionEntryAdapterProvider();
        sectionEntryAdapterProvider = new SectionEntryAdapterProvider(appContext, false);
        sectionEntryAdapterProvider.registerDataSetObserver(groupObserver);
      }

      sectionEntryAdapterProvider.setAppId(appId);
    }
  }

  /**
   * Sets filter so only post of type {@code postFormat} will be displayed
   */
  public void setFilter(DotsShared.Item.Value.AltFormat.PostFormat postFormat) {
    sectionEntryAdapterProvider.setFilter(postFormat);
  }

  @Override
  public void unregisterDataSetObserver(TreeDataSetObserver observer) {
    observers.remove(new WeakTreeDataSetObserver(observer));
  }

  /**
   * Removes filter set in {@link #setFilter(DotsShared.Item.Value.AltFormat.PostFormat)}
   */
  public void unsetFilter() {
    sectionEntryAdapterProvider.unsetFilter();
  }

  /**
   * Links a cached EntryAdapter to the group index it was fetched for and forwards the adapter's
   * changes as tree group events.
   */
  private class ChildAdapterHolder {
    public final EntryAdapter adapter;
    public int groupIndex;
    public DataSetObserver observer;

    public ChildAdapterHolder(EntryAdapter adapter, int groupIndex) {
      this.adapter = adapter;
      this.groupIndex = groupIndex;
      observer = new DataSetObserver() {
        // Drops events for groups that are no longer in range; for example, a holder cached at
        // group 3 stays silent once the provider count falls to 2, because 3 < 2 is false.
        private boolean isGroupStillValid() {
          return ChildAdapterHolder.this.groupIndex < sectionEntryAdapterProvider.getCount();
        }

        @Override
        public void onChanged() {
          super.onChanged();
          if (isGroupStillValid()) {
            notifyOnGroupChanged(ChildAdapterHolder.this.groupIndex);
          } else {
            LOGD.d("onChanged not called for %d", ChildAdapterHolder.this.groupIndex);
          }
        }

        @Override
        public void onInvalidated() {
          super.onInvalidated();
          if (isGroupStillValid()) {
            notifyOnGroupInvalidated(ChildAdapterHolder.this.groupIndex);
          } else {
            LOGD.d("onInvalidated not called for %d", ChildAdapterHolder.this.groupIndex);
          }
        }
      };
      adapter.registerDataSetObserver(observer);
    }

    /**
     * Nulls the observer after detaching it, so repeated calls do nothing.
     */
    public void unregister() {
      if (adapter != null && observer != null) {
        adapter.unregisterDataSetObserver(observer);
        observer = null;
      }
    }
  }
}
