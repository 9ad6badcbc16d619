/*
 * Shows categories as expandable groups and their subscribed editions as children, filled by an
 * adapter that the view opens when built and on resume and closes on pause or detach. A data set
 * observer reacts to each adapter change: it re-applies the stored desired category and app, then
 * sends the flattened category/app list to the event handler. Group and child clicks become event
 * handler calls that report a selection, the add entry, customization or a request to close the
 * menu. setDesiredState stores a target category and app and re-applies it through
 * updateViewState. updateViewState expands the matching group and selects the header or edition.
 * If that category is missing once data has loaded, it falls back to the first non-ADD group and
 * navigates home to it.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.widget.AnimatedExpandableListView;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * View listing the categories and the editions subscribed in each of them.
 */
public class CurrentsHomeCategoryMenu extends AnimatedExpandableListView {
  
  private static final Logd LOGD = Logd.get(CurrentsHomeCategoryMenu.class);

  private final CurrentsHomeCategoryMenuAdapter adapter;
  /**
   * The desired selection, re-applied after every adapter change; a null app id means the category
   * header itself is selected.
   */
  private DotsCategory desiredCategory = DotsCategory.NEWS;
  private String desiredAppId = null;
  
  private DataSetObserver observer;
  /**
   * Null until setEventHandler is called.
   */
  private EventHandler eventHandler;

  public interface EventHandler {
    void onCategoryMenuSelectionUpdated(DotsCategory category, String appId);

    void onCategoryMenuAddSelected();

    void onCategoryMenuCustomizeSelected(DotsCategory category);

    void onCategoryMenuCollectionUpdated(List<CategoryAndApp> categoriesAndApps);

    void onRequestMenuClose();
  }

  public CurrentsHomeCategoryMenu(Context context) {
    this(context, null, 0);
  }

  public CurrentsHomeCategoryMenu(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CurrentsHomeCategoryMenu(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    setDivider(null);
    setChildDivider(null);
    setDividerHeight(0);
    setVerticalFadingEdgeEnabled(false);
    setChildIndicator(null);
    setGroupIndicator(null);
    // A transparent cache color hint lets the list's background show through while it scrolls.
    setCacheColorHint(Color.TRANSPARENT);

    adapter = new CurrentsHomeCategoryMenuAdapter(context);
    setAdapter(adapter);

    observer = new DataSetObserver() {
      @Override
      public void onChanged() {
        // Adapter changes are treated as category changes, so updateViewState jumps to the
        // selection instead of smooth-scrolling and collapses every group but the desired one.
        boolean categoryChange = true;
        updateViewState(categoryChange);
        notifyCollectionUpdated();
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    };
    adapter.registerDataSetObserver(observer);
    // The observer is registered before open, so changes the adapter reports once opened reach
    // onChanged.
    adapter.open();

    setOnChildClickListener(new OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
          int childPosition, long id) {
        // Clicks during an expand/collapse animation are dropped but still reported as consumed.
        if (!isAnimating() && eventHandler != null) {
          DotsCategory category = getCategory(groupPosition);
          // The customize child opens customization for its category instead of selecting an
          // edition.
          if (adapter.isCustomizeChild(groupPosition, childPosition)) {
            eventHandler.onCategoryMenuCustomizeSelected(category);
          } else {
            eventHandler.onRequestMenuClose();
            eventHandler.onCategoryMenuSelectionUpdated(category,
                getAppId(groupPosition, childPosition));
          }
        }
        return true;
      }
    });
    
    setOnGroupClickListener(new OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        DotsCategory category = getCategory(groupPosition);
        // The ADD group never expands and is handled even while animating.
        if (category == DotsCategory.ADD) {
          eventHandler.onCategoryMenuAddSelected();
        } else if (!isAnimating()) {
          // With an expanded, selectable group and no desired app, the tap collapses the group
          // without reporting anything. Otherwise the group expands and the selection is reported.
          // For example, if the group is expanded and desiredAppId is "x", the category is
          // reported with a null app and no close is requested.
          boolean expanded = isGroupExpanded(groupPosition);
          boolean selectable = isSelectableCategory(category, groupPosition);
          // A group that is not selectable (null category or no children) reports the app id of
          // its first child, if any, instead of the bare category.
          String appId = selectable ? null : getAppId(groupPosition, 0);
          boolean requestClose = (expanded && desiredAppId == null) || (!selectable && appId == null);
          if (expanded && selectable && desiredAppId == null) {
            collapseGroup(groupPosition);
          } else {
            expandGroup(groupPosition);
            if (eventHandler != null) {
              eventHandler.onCategoryMenuSelectionUpdated(category, appId);
              if (requestClose) {
                eventHandler.onRequestMenuClose();
              }
            }
          }
        }
        // Return true to indicate the click was consumed, whether or not it was processed.
        return true;
      }
    });
  }
  
  /**
   * Flattens the menu: each group gives one entry with a null app, then one per edition child. For
   * example, NEWS with two editions plus a customize child yields three entries.
   */
  private List<CategoryAndApp> getCategoriesAndApps() {
    List<CategoryAndApp> categoriesAndApps = Lists.newArrayList();
    for (int groupPosition = 0; groupPosition < adapter.getGroupCount(); groupPosition++) {
      DotsCategory category = adapter.getCategory(groupPosition);
      categoriesAndApps.add(new CategoryAndApp(category, null));
      for (int childPosition = 0; childPosition < adapter.getChildrenCount(groupPosition); childPosition++) {
        if (!adapter.isCustomizeChild(groupPosition, childPosition)) {
          categoriesAndApps.add(new CategoryAndApp(category, adapter.getAppSummary(groupPosition,
              childPosition)));
        }
      }
    }
    return categoriesAndApps;
  }

  /**
   * Selects a child or group in the list.
   * 
   * @param groupPosition the required group
   * @param childPosition a child index, or -1 to set the selection to the group.
   * @param closeToCorrectPosition Whether to jump straight to the position (after a post)
   *        instead of scrolling smoothly to it.
   */
  private void internalSetSelection(final int groupPosition, int childPosition,
      boolean closeToCorrectPosition) {
    // A child index of -1 addresses the group header rather than a child.
    long packedPosition = 
        childPosition == -1 
        ? getPackedPositionForGroup(groupPosition)
        : getPackedPositionForChild(groupPosition, childPosition);
    // The flat position counts the visible children of expanded groups, so it depends on the
    // expand state at the time of the call.
    final int flatListPosition = getFlatListPosition(packedPosition);
    if (closeToCorrectPosition) {
      // Deferred with post so the jump runs on a later pass of the UI thread, after the expand and
      // collapse calls made in the same update.
      post(new Runnable() {
        @Override
        public void run() {
          selectFlatListPosition(flatListPosition);
        }
      });
    } else {
      smoothScrollToPosition(flatListPosition);
    }
    // Views are redrawn only when the adapter reports that the selected child actually changed.
    if (adapter.setSelectedChild(groupPosition, childPosition)) {
      invalidateViews();
    }
  }

  private boolean isSelectableCategory(DotsCategory category, int groupPosition) {
    // A selectable group needs a category and at least one child.
    return category != null && adapter.getChildrenCount(groupPosition) > 0;
  }

  private void notifyCollectionUpdated() {
    if (eventHandler != null) {
      List<CategoryAndApp> categoriesAndApps = getCategoriesAndApps();
      eventHandler.onCategoryMenuCollectionUpdated(categoriesAndApps);
    }
  }

  private void selectFlatListPosition(int flatListPosition) {
    setSelection(flatListPosition);
    // getChildAt indexes only the views on screen, hence the offset. For example, flat position 12
    // with first visible 10 gives child 2, and an off-screen position gives null.
    View view = getChildAt(flatListPosition - getFirstVisiblePosition());
    if (view != null) {
      view.requestFocus();
    }
  }

  private void updateViewState(boolean closeToCorrectPosition) {
    LOGD.i("Updating view state: %s %s %b", desiredCategory, desiredAppId, closeToCorrectPosition);
    
    boolean userSubscribedToDesiredCategory = false;
    int firstRealCategoryGroup = -1;

    // Unless jumping, groups other than the desired one keep their current expand state.
    for (int groupPosition = 0; groupPosition < adapter.getGroupCount(); groupPosition++) {
      DotsCategory category = adapter.getCategory(groupPosition);
      if (firstRealCategoryGroup < 0 && !category.equals(DotsCategory.ADD)) {
        firstRealCategoryGroup = groupPosition;
      }
      if (category == desiredCategory) {
        userSubscribedToDesiredCategory = true;
        expandGroup(groupPosition);
        // With no desired app the header is selected (-1); otherwise the edition's child index is
        // looked up in that group.
        int childPosition = desiredAppId == null ? -1 : 
            adapter.findAppIdChildIndex(groupPosition, desiredAppId);
        internalSetSelection(groupPosition, childPosition, closeToCorrectPosition);
      } else {
        if (closeToCorrectPosition) {
          collapseGroup(groupPosition);
        }
      }
    }
    
    // The fallback needs the first query to be done, so an empty menu before data arrives does not
    // redirect. It also needs a non-ADD group to exist, since firstRealCategoryGroup stays -1 when
    // there is none.
    if (!userSubscribedToDesiredCategory && firstRealCategoryGroup >= 0 &&
        adapter.hasQueriedOnce()) {
      // The desired category is not in the menu; fall back to the first real category.
      expandGroup(firstRealCategoryGroup);
      internalSetSelection(firstRealCategoryGroup, -1, closeToCorrectPosition);
      CurrentsDepend.currentsNavigator().showHome(getContext(),
          new CurrentsHomeState(getCategory(firstRealCategoryGroup), null, 0));
    }
  }

  public DotsCategory getAppCategory(String appId) {
    return adapter.getAppCategory(appId);
  }

  public String getAppId(int groupPosition, int childPosition) {
    return adapter.getAppId(groupPosition, childPosition);
  }

  public AppInfo getAppInfo(DotsCategory category, String appId) {
    // Resolves the category to its group, then the app id to a child within that group.
    int groupPosition = adapter.findCategoryGroup(category);
    int childPosition = adapter.findAppIdChildIndex(groupPosition, appId);
    return adapter.getAppInfo(groupPosition, childPosition);
  }

  public DotsShared.ApplicationSummary getAppSummary(long packedPosition) {
    DotsShared.ApplicationSummary applicationSummary = null;
    // Group-type packed positions yield null; only child positions map to an edition summary.
    int packedPositionType = getPackedPositionType(packedPosition);
    if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
      int groupPosition = getPackedPositionGroup(packedPosition);
      int childPosition = getPackedPositionChild(packedPosition);
      applicationSummary = adapter.getAppSummary(groupPosition, childPosition);
    }
    return applicationSummary;
  }

  public DotsCategory getCategory(int groupPosition) {
    return adapter.getCategory(groupPosition);
  }

  /**
   * The number of editions in the category menu.
   */
  public int getEditionCount() {
    // Counts children across all groups, skipping each group's customize entry.
    int count = 0;
    for (int groupPosition = 0; groupPosition < adapter.getGroupCount(); groupPosition++) {
      for (int childPosition = 0; childPosition < adapter.getChildrenCount(groupPosition); childPosition++) {
        if (!adapter.isCustomizeChild(groupPosition, childPosition)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Returns a list of application ids in the category menu, starting at the given one, and then the rest in the
   * order they appear on the category menu.
   */
  public List<String> getRemainingAppIdsFrom(DotsCategory category, String appId) {
    int groupPosition = adapter.findCategoryGroup(category);
    int childPosition = adapter.findAppIdChildIndex(groupPosition, appId);

    List<String> editionAppIds = Lists.newArrayList();

    // Starts at the given edition itself and includes it. Later groups are then walked from their
    // first child, and earlier groups are left out. For example, with A[a1,a2], B[b1], C[c1],
    // starting from B/b1 gives [b1, c1]. Null or fake ids are skipped.
    for (int i = childPosition; i < adapter.getChildrenCount(groupPosition); i++) {
      if (!adapter.isCustomizeChild(groupPosition, i)) {
        String id = adapter.getAppId(groupPosition, i);
        if (!ObjectId.isNullOrFakeAppId(id)) {
          editionAppIds.add(id);
        }
      }
    }

    for (int i = groupPosition + 1; i < adapter.getGroupCount(); i++) {
      for (int j = 0; j < adapter.getChildrenCount(i); j++) {
        if (!adapter.isCustomizeChild(i, j)) {
          String id = adapter.getAppId(i, j);
          if (!ObjectId.isNullOrFakeAppId(id)) {
            editionAppIds.add(id);
          }
        }
      }
    }
    return editionAppIds;
  }

  /**
   * Whether the adapter has completed its first query. Until then, the calculations around the "desired"
   * category/app don't make sense.
   */
  public boolean isSetupComplete() {
    return adapter.hasQueriedOnce();
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (adapter != null) {
      adapter.close();
    }
  }

  /**
   * onPause and onResume pair close and open on the adapter.
   */
  public void onPause() {
    adapter.close();
  }

  public void onResume() {
    adapter.open();
  }

  public void setDesiredState(DotsCategory category, String appId, boolean closeToCorrectPosition) {
    LOGD.i("setDesiredState: %s %s %b", category, appId, closeToCorrectPosition);
    // Repeated calls with the same category and app are ignored unless a jump is forced;
    // Objects.equal lets null app ids compare equal.
    if (closeToCorrectPosition || desiredCategory != category || !Objects.equal(desiredAppId, appId)) {
      desiredCategory = category;
      desiredAppId = appId;
      updateViewState(closeToCorrectPosition);
    }
  }

  public void setEventHandler(EventHandler eventHandler) {
    this.eventHandler = eventHandler;
  }
}
