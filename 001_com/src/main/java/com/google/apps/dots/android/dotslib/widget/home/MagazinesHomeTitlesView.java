package com.google.apps.dots.android.dotslib.widget.home;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.MagazinesHomeActivity;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Grid with one cell per distinct family id in the app list. A family with a single entry opens
 * that entry when clicked; a family with several entries opens its issue list.
 */
public class MagazinesHomeTitlesView extends GridView implements OnKeyListener, OnItemClickListener,
    OnItemLongClickListener {
  private final TitlesAdapter titlesAdapter;
  private MagazinesHomeAppList appList;
  private List<MagazinesHomeAppList.Entry> appEntries = Lists.newArrayList();
  /**
   * Holds the family ids of appEntries in first-seen order, without duplicates. Grid position n
   * maps to element n, so this list must be rebuilt whenever appEntries changes.
   */
  private final List<String> displayedAppFamilyIds = Lists.newArrayList();
  private final LayoutInflater layoutInflater;

  public MagazinesHomeTitlesView(Context context) {
    this(context, null);
  }

  public MagazinesHomeTitlesView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesHomeTitlesView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    layoutInflater = LayoutInflater.from(context);
    titlesAdapter = new TitlesAdapter();
    setOnItemClickListener(this);
    setOnItemLongClickListener(this);

    // Register this view for a context menu.
    if (context instanceof Activity) {
      ((Activity) context).registerForContextMenu(this);
    }
  }

  /**
   * Returns an entry for this family if there is only one entry for this family. Checks the
   * current list of displayed app entries.
   * @param familyId of the app family to check.
   * @return a single entry belonging to the given family, or null if there isn't exactly one in
   *     the current entry list.
   */
  private MagazinesHomeAppList.Entry getSingleIssue(String familyId) {
    int familyCount = 0;
    MagazinesHomeAppList.Entry issue = null;
    // Stops at the second match. For example, a family with three entries returns null after the
    // second one is seen.
    for (int e = 0; e < appEntries.size(); e++) {
      if (Objects.equal(appEntries.get(e).familyId, familyId)) {
        if (familyCount > 0) {
          return null;
        } else {
          issue = appEntries.get(e);
          familyCount++;
        }
      }
    }
    return issue;
  }

  private void updateDisplayedAppFamilyIds() {
    displayedAppFamilyIds.clear();
    for (int e = 0; e < appEntries.size(); e++) {
      String familyId = appEntries.get(e).familyId;
      // contains() keeps the first-seen order, so the grid follows the order of appEntries and
      // shows each family once.
      if (!displayedAppFamilyIds.contains(familyId)) {
        displayedAppFamilyIds.add(familyId);
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
    // The position indexes displayedAppFamilyIds directly, in the same order the adapter's getItem
    // uses.
    String familyId = displayedAppFamilyIds.get(position);

    MagazinesHomeAppList.Entry entry = getSingleIssue(familyId);
    if (entry != null) {
      MagazinesHomeActivity.onEntryClick(getContext(), entry);
    } else {
      // There's more than one issue in the family, so switch to the issue list view.
      DotsDepend.navigator().showMagazinesHomeIssues(getContext(), familyId);
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View itemView, int position, long id) {
    String familyId = displayedAppFamilyIds.get(position);
    // Consume the long click unless the family has exactly one issue, so only single issues
    // get a context menu.
    return getSingleIssue(familyId) == null;
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
      // The key listener is set on each cell in getView, so view is a grid child. Enter and D-pad
      // center become the same item click a touch would give.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        int position = getPositionForView(view);
        performItemClick(view, position, getItemIdAtPosition(position));
      }
      return true;
    }
    // Other keys return false so the default key handling still runs.
    return false;
  }

  public void setAppList(MagazinesHomeAppList appList) {
    // Only one call is allowed; a second call throws IllegalStateException, since each call would
    // add another change listener.
    Preconditions.checkState(this.appList == null);
    this.appList = appList;
    appList.addListener(new MagazinesHomeAppList.AppListListener() {
      @Override
      public void onChange() {
        MagazinesHomeTitlesView.this.update();
      }
    });
    // update() fills displayedAppFamilyIds before the adapter is attached, so the first layout
    // already sees the families.
    update();
    setAdapter(titlesAdapter);
  }


  public void update() {
    // Without an app list, the cached entries are kept and only the adapter is refreshed.
    if (appList != null) {
      appEntries = appList.getEntriesSortedByAppFamilyName();
      updateDisplayedAppFamilyIds();
    }
    titlesAdapter.notifyDataSetChanged();
  }

  class TitlesAdapter extends BaseAdapter {
    @Override
    public long getItemId(int position) {
      // Item ids are hashes of the family id, so a family keeps its id when positions shift. A
      // null item past the end is turned into an empty string before hashing.
      String familyId = Strings.nullToEmpty(getItem(position));
      return StringUtil.getLongHash(familyId);
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public String getItem(int position) {
      return position < displayedAppFamilyIds.size() ? displayedAppFamilyIds.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      MagazinesHomeTitleWidget titleWidget = null;
      if (position < displayedAppFamilyIds.size()) {
        String familyId = displayedAppFamilyIds.get(position);
        // A recycled cell is reset before thumbnails and status are added again below.
        if (convertView instanceof MagazinesHomeTitleWidget) {
          titleWidget = (MagazinesHomeTitleWidget) convertView;
          titleWidget.reset();
        } else {
          // Inflate layout.
          titleWidget = (MagazinesHomeTitleWidget) layoutInflater.inflate(
              R.layout.magazines_home_title_widget, parent, false);
        }

        // Iterate over all the app list entries and aggregate according to the attached familyId
        // and populate widget thumbnails and status.
        MagazinesHomeAppList.Entry singleEntry = null;
        int entryCount = 0;
        boolean isNew = false;
        // Every entry of the family adds a thumbnail, and isNew becomes true if any entry is new.
        // singleEntry ends as the last matching entry.
        for (int i = 0; i < appEntries.size(); i++) {
          if (Objects.equal(appEntries.get(i).familyId, familyId)) {
            singleEntry = appEntries.get(i);
            titleWidget.addThumb(singleEntry.iconId);
            entryCount++;
            isNew |= singleEntry.isNew();
          }
        }
        String sublabel;
        // Check if the group of apps attached to the familyId contains a single entry or multiple.
        if (entryCount == 1) {
          // An entryCount of 1 means the loop assigned singleEntry.
          Preconditions.checkNotNull(singleEntry);
          // If the family has just one entry, that entry's title is the text shown below the
          // family title (or as the label when there is no family title).
          sublabel = singleEntry.name;
          titleWidget.configureStatusForAppListEntry(singleEntry);
          // Add a context menu.
          titleWidget.setContextMenuInfo(new MagazinesHomeActivity.MagazinesContextMenuInfo(singleEntry));
          final MagazinesHomeAppList.Entry clickEntry = singleEntry;
          titleWidget.setOnSyncStatusClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              MagazinesHomeActivity.onEntrySyncStatusClick(getContext(), clickEntry);
            }
          });
        } else {
          // If the family has more than one entry, the text is the issue count string.
          sublabel = getContext().getResources().getQuantityString(
              R.plurals.issues, entryCount, entryCount);
          // Clears per-entry state that a recycled cell may still carry from a single-issue
          // family.
          titleWidget.setAttribute(MagazinesHomeTitleWidget.ATTRIBUTE_NONE);
          titleWidget.setArchiveMode(null);
          titleWidget.setContextMenuInfo(null);
          titleWidget.setOnSyncStatusClickListener(null);
        }
        // Long clicks on the cell itself are off; onItemLongClick on the grid decides which cells
        // get a context menu.
        titleWidget.setLongClickable(false);
        // singleEntry here is the last entry of the family, and its familyName decides the label
        // layout.
        if (singleEntry.familyName == null) {
          // Without a family name, the text is shown as the label and there is no sublabel.
          titleWidget.setLabel(sublabel);
          titleWidget.setSublabel(null);
        } else {
          // Otherwise, the family name is the label and the text is the sublabel.
          titleWidget.setLabel(singleEntry.familyName);
          titleWidget.setSublabel(sublabel);
        }
      }
      // titleWidget stays null for positions past the end of displayedAppFamilyIds.
      if (titleWidget != null) {
        titleWidget.setOnKeyListener(MagazinesHomeTitlesView.this);
      }
      return titleWidget;
    }


    @Override
    public int getCount() {
      return displayedAppFamilyIds.size();
    }

  }
}
