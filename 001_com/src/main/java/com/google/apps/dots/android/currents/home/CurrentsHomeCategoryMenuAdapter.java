/*
 * Backs an expandable category menu whose groups are category pages and whose children are app
 * rows. It watches an edition adapter and a breaking-story adapter, and whenever either reports a
 * change it rebuilds the page list. The list starts with ADD, then every category that has edition
 * apps or a breaking story, then SAVED, an optional RECOMMENDED and ALL. Categories with a proto
 * category get an extra customize row after their app rows. open() registers the observer and
 * starts querying, and close() undoes both. The highlighted row is tracked as a group and child
 * pair, where child -1 means the group row itself.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.ViewManipulation;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsTextView;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.ApplicationSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CurrentsHomeCategoryMenuAdapter extends BaseExpandableListAdapter {

  private static final Logd LOGD = Logd.get(CurrentsHomeCategoryMenuAdapter.class);
  /**
   * getGroupTypeCount returns 2, so the group type values must stay 0 and 1; a special group has
   * no children and has an image resource.
   */
  private static final int GROUP_TYPE_SPECIAL = 0;
  private static final int GROUP_TYPE_CATEGORY = 1;

  /**
   * Must stay below getChildTypeCount; the customize type marks the single row placed after a
   * page's app rows.
   */
  private static final int CHILD_TYPE_APP = 0;
  private static final int CHILD_TYPE_CUSTOMIZE = 1;

  private final Context context;

  private final CurrentsHomeEditionAdapter editionAdapter;
  private final CurrentsHomeBreakingStoryAdapter breakingStoryAdapter;
  private final DataSetObserver dataSetObserver;
  /**
   * Set by open and cleared by close, so the observer is registered and the queries are started at
   * most once.
   */
  private boolean observerRegistered = false;

  /**
   * Applied to every group and child row on each bind; the vertical value is fixed at 0.
   */
  private final int verticalPadding;
  private final int horizontalPadding;
  private final int categoryTextColor;
  /**
   * Also used for special groups when they are not selected, not only for the selected group.
   */
  private final int selectedCategoryTextColor;

  // This filtered and sorted list is derived from the apps in {@code editionAdapter}.
  private ArrayList<Page> pages = Lists.newArrayList();

  /**
   * Both start at -1, so nothing is highlighted until setSelectedChild is called; a child of -1
   * selects the group row.
   */
  private int selectedGroup = -1;
  private int selectedChild = -1;

  /**
   * One menu group. appInfos is empty for the fixed pages built in sortApps.
   */
  private static class Page {
    final List<AppInfo> appInfos;
    final DotsCategory category;

    public Page(List<AppInfo> appInfos, DotsCategory category) {
      this.appInfos = appInfos;
      this.category = category;
    }

    /**
     * The group id is the enum ordinal, so a category keeps the same id across rebuilds, which
     * hasStableIds relies on.
     */
    public long getId() {
      return category.ordinal();
    }

    public int getTitleId() {
      return category.titleResource;
    }

    /**
     * Only categories with a proto category get the trailing customize child.
     */
    public boolean hasCustomizeChild() {
      return category.protoCategory != null;
    }
  }

  public CurrentsHomeCategoryMenuAdapter(Context context) {
    this.context = context;
    editionAdapter = new CurrentsHomeEditionAdapter(context);
    breakingStoryAdapter = new CurrentsHomeBreakingStoryAdapter(context);
    // Either adapter's change or invalidation triggers a full rebuild of pages.
    dataSetObserver =
        new DataSetObserver() {
          @Override
          public void onChanged() {
            sortApps();
          }

          @Override
          public void onInvalidated() {
            sortApps();
          }
        };

    Resources resources = context.getResources();
    categoryTextColor = resources.getColor(R.color.currents_category_menu_category_text_color);
    selectedCategoryTextColor =
        resources.getColor(R.color.currents_category_menu_app_text_color);
    horizontalPadding = resources.getDimensionPixelSize(R.dimen.list_item_half_padding);
    verticalPadding = 0;
  }

  /**
   * Returns null for an out-of-range group instead of throwing.
   */
  private List<AppInfo> getAppInfos(int groupPosition) {
    return isGroupValid(groupPosition) ? getPage(groupPosition).appInfos : null;
  }

  /**
   * Does no bounds check, so callers check isGroupValid first.
   */
  private Page getPage(int groupPosition) {
    return pages.get(groupPosition);
  }

  /**
   * Covers app rows only: an index equal to appInfos.size() is the customize row, not an app.
   */
  private boolean isChildValidApp(int groupPosition, int childPosition) {
    return isGroupValid(groupPosition) && childPosition >= 0
        && childPosition < getPage(groupPosition).appInfos.size();
  }

  private boolean isGroupValid(int groupPosition) {
    return groupPosition >= 0 && groupPosition < pages.size();
  }

  /**
   * Rows missing a summary or category are dropped. Within a category, apps keep edition order,
   * but pages follow enum declaration order. For example, two edition apps in category X plus a
   * breaking story in X give ADD, X with three apps (the breaking-story app last), SAVED, possibly
   * RECOMMENDED, and ALL.
   */
  private void sortApps() {
    Map<DotsCategory, List<AppInfo>> categoryApps = Maps.newHashMap();
    for (int i = 0; i < editionAdapter.getCount(); i++) {
      ApplicationSummary appSummary = editionAdapter.getAppSummary(i);
      AppFamilySummary appFamilySummary = editionAdapter.getAppFamilySummary(i);
      DotsCategory category = editionAdapter.getAppCategory(i);

      if (appSummary != null && category != null) {
        List<AppInfo> apps = categoryApps.get(category);
        if (apps == null) {
          apps = Lists.newArrayList();
          categoryApps.put(category, apps);
        }

        apps.add(new AppInfo(appSummary, appFamilySummary));
      }
    }
    // Pages are cleared before the readiness check, so until both adapters have queried, the menu
    // has no groups.
    pages.clear();
    if (hasQueriedOnce()) {
      pages.add(new Page(Lists.<AppInfo>newArrayList(), DotsCategory.ADD));
      for (DotsCategory category : DotsCategory.values()) {
        List<AppInfo> appInfos = categoryApps.get(category);
        // A breaking story adds its live-content app after the category's edition apps, and makes
        // the category appear even with no edition apps.
        if (breakingStoryAdapter.hasBreakingStory(category)) {
          if (appInfos == null) {
            appInfos = Lists.newArrayList();
          }
          appInfos.add(new AppInfo(
              CurrentsDepend.liveContentUtil().getApplicationSummary(category), null));
        }
        if (appInfos != null) {
          pages.add(new Page(appInfos, category));
        }
      }
      pages.add(new Page(Lists.<AppInfo>newArrayList(), DotsCategory.SAVED));
      if (context.getResources().getBoolean(R.bool.enable_recommended)) {
        pages.add(new Page(Lists.<AppInfo>newArrayList(), DotsCategory.RECOMMENDED));
      }
      pages.add(new Page(Lists.<AppInfo>newArrayList(), DotsCategory.ALL));

      notifyDataSetChanged();
    }
  }

  /**
   * Does nothing unless open was called; it unregisters and stops both adapters in the same order
   * open started them.
   */
  public void close() {
    if (observerRegistered) {
      breakingStoryAdapter.unregisterDataSetObserver(dataSetObserver);
      breakingStoryAdapter.stopAutoQuery();
      editionAdapter.unregisterDataSetObserver(dataSetObserver);
      editionAdapter.stopAutoQuery();
      observerRegistered = false;
    }
  }

  /**
   * Linear search over app rows only, so the customize row is never matched; returns -1 for an
   * invalid group or when no app matches.
   */
  public int findAppIdChildIndex(int groupPosition, String appId) {
    if (isGroupValid(groupPosition)) {
      List<AppInfo> apps = getAppInfos(groupPosition);
      if (apps != null) {
        for (int i = 0; i < apps.size(); i++) {
          AppInfo appInfo = apps.get(i);
          if (appInfo.getAppId().equals(appId)) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Returns the first page with that category, or -1. Enum identity comparison is exact here.
   */
  public int findCategoryGroup(DotsCategory category) {
    for (int i = 0; i < pages.size(); i++) {
      if (pages.get(i).category == category) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Scans pages in order and returns the category of the first page holding the app; returns null
   * for a null id or no match.
   */
  public DotsCategory getAppCategory(String appId) {
    if (appId != null) {
      for (Page page : pages) {
        for (AppInfo appInfo : page.appInfos) {
          if (appId.equals(appInfo.getAppId())) {
            return page.category;
          }
        }
      }
    }
    return null;
  }

  public String getAppId(int groupPosition, int childPosition) {
    AppInfo appInfo = getAppInfo(groupPosition, childPosition);
    return appInfo == null ? null : appInfo.getAppId();
  }

  public AppInfo getAppInfo(int groupPosition, int childPosition) {
    if (isChildValidApp(groupPosition, childPosition)) {
      List<AppInfo> apps = getAppInfos(groupPosition);
      if (apps != null) {
        return apps.get(childPosition);
      }
    }
    return null;
  }

  public ApplicationSummary getAppSummary(int groupPosition, int childPosition) {
    if (isChildValidApp(groupPosition, childPosition)) {
      List<AppInfo> appInfos = getAppInfos(groupPosition);
      if (appInfos != null) {
        AppInfo appInfo = appInfos.get(childPosition);
        return appInfo.appSummary;
      }
    }
    return null;
  }

  public DotsCategory getCategory(int groupPosition) {
    return isGroupValid(groupPosition) ? getPage(groupPosition).category : null;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Callers use getAppInfo, getAppSummary or getAppId instead of getChild.
    throw new UnsupportedOperationException();
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // App rows use a hash of the app id, or 0 if the summary is null; the customize row uses a
    // fixed resource id; any other position gets -1.
    if (isChildValidApp(groupPosition, childPosition)) {
      ApplicationSummary app = getAppSummary(groupPosition, childPosition);
      return app == null ? 0L : StringUtil.getLongHash(app.getAppId());
    } else if (isCustomizeChild(groupPosition, childPosition)) {
      return R.id.customizeAppsChildId;
    }
    return -1;
  }

  @Override
  public int getChildType(int groupPosition, int childPosition) {
    return isCustomizeChild(groupPosition, childPosition)
        ? CHILD_TYPE_CUSTOMIZE : CHILD_TYPE_APP;
  }

  @Override
  public int getChildTypeCount() {
    return 2;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    // The customize row has no per-position data, so a recycled view is reused unchanged apart
    // from the padding and height set below.
    if (isCustomizeChild(groupPosition, childPosition)) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context)
            .inflate(R.layout.currents_home_category_menu_customize_row, null);

        // Append a trailing space to the title, once per inflated row.
        DotsTextView title = (DotsTextView) convertView.findViewById(R.id.title);
        title.setText(title.getText() + " ");
      }
    } else {
      if (convertView == null) {
        convertView = LayoutInflater.from(context)
            .inflate(R.layout.currents_home_category_menu_app_row, null);
      }

      DotsCategory category = getCategory(groupPosition);
      ApplicationSummary appSummary = getAppSummary(groupPosition, childPosition);

      // Only logs a warning here; the selection background below is still applied.
      if (appSummary == null) {
        LOGD.w("Missing app summary at groupPosition: %d, childPosition: %d",
            groupPosition, childPosition);
      } else {
        // Icon
        CacheableAttachmentView thumbnailView =
            (CacheableAttachmentView) convertView.findViewById(R.id.thumbnail);
        setupThumbnail(thumbnailView, appSummary, category);

        // Title
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(appSummary.getTitle());
      }

      // Selected state
      if (groupPosition == selectedGroup && childPosition == selectedChild) {
        convertView.setBackgroundResource(R.drawable.currents_category_menu_background_selected);
      } else {
        convertView.setBackgroundResource(R.drawable.currents_category_menu_app_background_selector);
      }
    }

    // Padding and minimum height are reapplied on every bind, for both child types.
    convertView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

    ViewManipulation.of(convertView).setMinimumHeight()
        .toDimension(R.dimen.currents_home_row_height);

    return convertView;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // Count is app rows plus one customize row when present; for example, 3 apps with customize
    // give 4, and the customize row is at index 3.
    int childrenCount = 0;
    if (isGroupValid(groupPosition)) {
      if (groupHasCustomizeChild(groupPosition)) {
        childrenCount++;
      }
      childrenCount += getPage(groupPosition).appInfos.size();
    }
    return childrenCount;
  }

  @Override
  public Object getGroup(int groupPosition) {
    return isGroupValid(groupPosition) ? getPage(groupPosition) : null;
  }

  @Override
  public int getGroupCount() {
    return pages.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return isGroupValid(groupPosition) ? getPage(groupPosition).getId() : -1L;
  }

  @Override
  public int getGroupType(int groupPosition) {
    // Special means no children at all, so a fixed page counts only if it has no customize row and
    // its category has an image resource.
    return isGroupValid(groupPosition) && getChildrenCount(groupPosition) == 0
        && getPage(groupPosition).category.imageResource != 0
            ? GROUP_TYPE_SPECIAL : GROUP_TYPE_CATEGORY;
  }

  @Override
  public int getGroupTypeCount() {
    return 2;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    // The type is computed before inflating, so a new view gets the layout that matches the
    // group's type.
    boolean isSpecial = getGroupType(groupPosition) == GROUP_TYPE_SPECIAL;

    if (convertView == null) {
      int layoutResId = isSpecial
          ? R.layout.currents_home_category_menu_special_row
          : R.layout.currents_home_category_menu_category_row;
      convertView = LayoutInflater.from(context).inflate(layoutResId, null);
    }

    // An invalid position returns the inflated view without binding it.
    if (isGroupValid(groupPosition)) {
      Page page = getPage(groupPosition);
      String title = context.getString(page.getTitleId());
      // Category titles are upper-cased in the default locale; special titles keep their resource
      // casing.
      if (!isSpecial) {
        title = title.toUpperCase(Locale.getDefault());
      }
      TextView titleView = (TextView) convertView.findViewById(R.id.title);
      WidgetUtil.fastSetText(titleView, title);

      if (isSpecial) {
        CacheableAttachmentView thumbnailView =
            (CacheableAttachmentView) convertView.findViewById(R.id.thumbnail);
        thumbnailView.setBackgroundResource(page.category.imageResource);
      }

      // Selected state
      if (selectedChild == -1 && groupPosition == selectedGroup) {
        convertView.setBackgroundResource(R.drawable.currents_category_menu_background_selected);
        titleView.setTextColor(selectedCategoryTextColor);
      } else {
        convertView.setBackgroundResource(isSpecial
            ? R.drawable.currents_category_menu_special_background_selector
            : R.drawable.currents_category_menu_category_background_selector);
        titleView.setTextColor(isSpecial ? selectedCategoryTextColor : categoryTextColor);
      }

      convertView.setPadding(
          horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

      ViewManipulation.of(convertView).setMinimumHeight()
          .toDimension(R.dimen.currents_home_row_height);
    }

    return convertView;
  }

  /**
   * Does no bounds check, so an invalid group throws IndexOutOfBoundsException; isCustomizeChild
   * checks validity first.
   */
  public boolean groupHasCustomizeChild(int groupPosition) {
    return pages.get(groupPosition).hasCustomizeChild();
  }

  /**
   * sortApps builds no pages until both adapters report at least one completed query.
   */
  public boolean hasQueriedOnce() {
    return editionAdapter.hasQueriedOnce() && breakingStoryAdapter.hasQueriedOnce();
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  public boolean isCustomizeChild(int groupPosition, int childPosition) {
    // The customize row is the position just past the last app row.
    return isGroupValid(groupPosition) && groupHasCustomizeChild(groupPosition)
        && childPosition == getPage(groupPosition).appInfos.size();
  }

  public void open() {
    if (!observerRegistered) {
      // Each observer is registered before its adapter starts auto-querying, so results arriving
      // after the start trigger sortApps.
      breakingStoryAdapter.registerDataSetObserver(dataSetObserver);
      breakingStoryAdapter.startAutoQuery();
      editionAdapter.registerDataSetObserver(dataSetObserver);
      editionAdapter.startAutoQuery();
      observerRegistered = true;
    }
  }

  // Returns true only if the selected child has changed.
  public boolean setSelectedChild(int group, int child) {
    // Does not notify observers itself; the caller uses the return value to decide whether to
    // refresh the views.
    if (group == selectedGroup && child == selectedChild) {
      return false;
    }
    selectedGroup = group;
    selectedChild = child;
    return true;
  }

  protected void setupThumbnail(CacheableAttachmentView thumbnailView, ApplicationSummary appSummary,
      DotsCategory category) {
    // The icon size is read from resources on each call.
    int thumbnailSize =
        context.getResources().getDimensionPixelSize(R.dimen.currents_category_menu_app_icon_size);
    String appId = appSummary.getAppId();
    // The icon id is built from the app id, category and icon attachment id, then applied to the
    // view at that size.
    IconId.getAppIconId(appId, category, appSummary.getIconAttachmentId())
        .apply(thumbnailView, thumbnailSize);
  }
}
