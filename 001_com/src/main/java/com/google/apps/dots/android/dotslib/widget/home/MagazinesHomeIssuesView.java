/*
 * Shows the editions of one app family as a grid, newest publication first, and opens the titles
 * screen when the grid stays empty. setAppList binds it once to a MagazinesHomeAppList, and each
 * change there calls update(). update() re-reads the sorted entries, refreshes the adapter, and
 * schedules or cancels a delayed emptiness check. The adapter keeps no filtered copy: getIndex
 * maps grid positions to indexes in the full sorted list by counting only entries whose family id
 * matches the displayed one. Item clicks, key presses on title widgets and sync-status clicks pass
 * the matched entry to MagazinesHomeActivity.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
 * Shows issues for a particular app family sorted by publication date. Does not render the family
 * itself.
 */
public class MagazinesHomeIssuesView extends GridView
    implements OnKeyListener, OnItemClickListener, OnItemLongClickListener {
  private final IssuesAdapter issuesAdapter;
  private String displayedAppFamilyId;
  private List<MagazinesHomeAppList.Entry> appEntries = Lists.newArrayList();
  private MagazinesHomeAppList appList;
  private final LayoutInflater layoutInflater;
  /**
   * Pending at most once at a time, guarded by showTitlesIfEmptyPosted. It checks for emptiness
   * again when it runs, because the list may have filled in meanwhile.
   */
  private final Runnable showTitlesIfEmptyRunnable;
  private boolean showTitlesIfEmptyPosted = false;

  public MagazinesHomeIssuesView(Context context) {
    this(context, null);
  }

  public MagazinesHomeIssuesView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesHomeIssuesView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.layoutInflater = LayoutInflater.from(context);
    this.issuesAdapter = new IssuesAdapter();
    this.showTitlesIfEmptyRunnable = new Runnable() {
      @Override
      public void run() {
        showTitlesIfEmptyPosted = false;
        if (isShowingEmpty()) {
          DotsDepend.navigator().showMagazinesHomeTitles(getContext());
        }
      }
    };

    setOnItemClickListener(this);
    setOnItemLongClickListener(this);
    // A context menu is registered only when the view is hosted directly by an Activity.
    if (context instanceof Activity) {
      ((Activity) context).registerForContextMenu(this);
    }
  }

  /**
   * Returns the index of the {@code paneIndex}th app with the right family.
   */
  private int getIndex(int paneIndex) {
    // The pre-decrement makes paneIndex 0 hit the first match. For example, with families [A, B,
    // A] and A displayed, paneIndex 1 decrements to 0 at i=0 and to -1 at i=2, so the method
    // returns 2.
    for (int i = 0; i < appEntries.size(); i++) {
      if (Objects.equal(appEntries.get(i).familyId, displayedAppFamilyId) && --paneIndex < 0) {
        return i;
      }
    }
    return -1; // Return an invalid index.
  }

  private boolean isShowingEmpty() {
    // isShown is false while the view is hidden, so a hidden grid never triggers navigation.
    return isShown() && numIssues() == 0;
  }

  private int numIssues() {
    int result = 0;
    for (int i = 0; i < appEntries.size(); i++) {
      // Objects.equal lets a null displayed id match entries whose familyId is null.
      if (Objects.equal(appEntries.get(i).familyId, displayedAppFamilyId)) {
        result++;
      }
    }
    return result;
  }

  public String getAppFamilyId() {
    return displayedAppFamilyId;
  }

  public String getAppFamilyName() {
    // Index 0 maps to the newest entry of the family, because appEntries is sorted by publication
    // date.
    return numIssues() > 0 ? appEntries.get(getIndex(0)).familyName : null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int paneIndex, long id) {
    int index = getIndex(paneIndex);
    if (index >= 0) {
      MagazinesHomeActivity.onEntryClick(getContext(), appEntries.get(index));
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int paneIndex, long id) {
    int index = getIndex(paneIndex);
    // Returns true for invalid positions, which consumes the long click. For valid positions it
    // returns false, leaving the press to the grid's default handling.
    return index < 0; // Consume long clicks on invalid positions.
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Reached through the title widgets, which have this set as their key listener in getView().
    // Both key actions are consumed, but the click is performed only on key up.
    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        int position = getPositionForView(v);
        performItemClick(v, position, getItemIdAtPosition(position));
      }
      return true;
    }
    return false;
  }

  public void setAppFamilyId(String familyId) {
    // Refreshes the adapter only on a real change. It does not reschedule the emptiness check.
    if (!Objects.equal(familyId, displayedAppFamilyId)) {
      displayedAppFamilyId = familyId;
      issuesAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Binds the master app list to this view for updates.
   */
  public void setAppList(MagazinesHomeAppList appList) {
    // Binding happens once: a second call throws IllegalStateException. The listener added here is
    // never removed.
    Preconditions.checkState(this.appList == null);
    this.appList = appList;
    appList.addListener(new MagazinesHomeAppList.AppListListener() {
      @Override
      public void onChange() {
        update();
      }
    });
    // Entries are loaded before setAdapter, so the adapter's first count already reflects the
    // list.
    update();
    setAdapter(issuesAdapter);
  }

  /**
   * Retrieves entries from the {@link MagazinesHomeAppList} and notifies the adapter of changes.
   */
  public void update() {
    if (appList != null) {
      appEntries = appList.getEntriesSortedByPublicationDate();
    }
    issuesAdapter.notifyDataSetChanged();
    // The titles screen opens only if the grid is still empty and shown 500 ms after the emptiness
    // check is scheduled. If the grid fills before then, the pending runnable is cancelled.
    if (isShowingEmpty()) {
      if (!showTitlesIfEmptyPosted) {
        showTitlesIfEmptyPosted = true;
        postDelayed(showTitlesIfEmptyRunnable, 500);
      }
    } else {
      removeCallbacks(showTitlesIfEmptyRunnable);
      showTitlesIfEmptyPosted = false;
    }
  }

  class IssuesAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      // The adapter takes care of the filter
      return numIssues();
    }

    @Override
    public String getItem(int position) {
      int index = getIndex(position);
      return index < 0 ? null : appEntries.get(index).id;
    }

    @Override
    public long getItemId(int position) {
      // The id is a hash of the app id, and the null returned for an invalid position is hashed as
      // "". hasStableIds relies on the same app keeping the same id.
      return StringUtil.getLongHash(Strings.nullToEmpty(getItem(position)));
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      int index = getIndex(position);
      MagazinesHomeTitleWidget titleWidget;
      if (index >= 0) {
        if (convertView instanceof MagazinesHomeTitleWidget) {
          titleWidget = (MagazinesHomeTitleWidget) convertView;
          // A recycled widget is reset first, because addThumb below adds a thumb rather than
          // replacing one.
          titleWidget.reset();
        } else {
          titleWidget = (MagazinesHomeTitleWidget) layoutInflater.inflate(
              R.layout.magazines_home_title_widget, parent, false);
        }
        final MagazinesHomeAppList.Entry entry = appEntries.get(index);
        titleWidget.addThumb(entry.iconId);
        titleWidget.setLabel(entry.name);
        titleWidget.setSublabel(null);
        titleWidget.configureStatusForAppListEntry(entry);
        titleWidget.setContextMenuInfo(new MagazinesHomeActivity.MagazinesContextMenuInfo(entry));
        titleWidget.setLongClickable(false);
        titleWidget.setOnSyncStatusClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            MagazinesHomeActivity.onEntrySyncStatusClick(getContext(), entry);
          }
        });
        titleWidget.setOnKeyListener(MagazinesHomeIssuesView.this);
      } else {
        // Positions beyond the matching entries yield a null view.
        titleWidget = null;
      }
      return titleWidget;
    }
  }
}
