/*
 * Shows a full-size overlay menu that lists an edition's contents in an expandable list and
 * navigates to the entry the user taps. The constructor inflates the menu layout, adds a clickable
 * header row in magazines mode, and puts everything inside a background wrapper; tapping the
 * wrapper outside the list hides the menu. setContentListView wraps an EditionTreeAdapter in a
 * GotoAdapter, wires the click handlers and expands every group. showGoto sizes the panel from the
 * screen and makes it visible. The current GotoAdapter is opened when installed and closed when it
 * is replaced or the view leaves the window.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.GotoAdapter;
import com.google.apps.dots.android.dotslib.edition.EditionTreeAdapter;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.protos.dots.DotsShared;

public class GotoMenu extends FrameLayout {
  private final AndroidUtil util = DotsDepend.util();
  private final RelativeLayout rootView;
  private final FrameLayout gotoView;
  private final ExpandableListView listView;
  private final ImageView tabloidShadow;
  private final View gotoHeader;
  private final TextView gotoHeaderTextView;
  /**
   * The adapter currently opened for the list, or null before setContentListView has run.
   */
  private GotoAdapter gotoAdapter;
  /**
   * Optional callback that setVisibility runs whenever the visibility value actually changes.
   */
  private Runnable visibilityRunnable;

  public GotoMenu(Context context) {
    this(context, null);
  }

  public GotoMenu(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GotoMenu(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);
    LayoutInflater inflater = LayoutInflater.from(context);

    // Inflated with no parent; setUpView attaches it later inside the click-to-dismiss wrapper.
    rootView = (RelativeLayout) inflater.inflate(R.layout.goto_activity, null);
    gotoView = (FrameLayout) rootView.findViewById(R.id.gotoView);
    listView = (ExpandableListView) rootView.findViewById(R.id.list);
    listView.setOnScrollListener(new JankBustinOnScrollListener());
    tabloidShadow = (ImageView) rootView.findViewById(R.id.tabloidShadow);
    if (DotsDepend.isMagazines()) {
      gotoHeader = inflater.inflate(R.layout.goto_header, null);
      gotoHeaderTextView = (TextView) gotoHeader.findViewById(R.id.goto_contents);
      listView.addHeaderView(gotoHeader);
    } else {
      // Outside magazines mode both header fields stay null, and addHeaderView returns early on
      // that.
      gotoHeader = null;
      gotoHeaderTextView = null;
    }

    /**
     * If the device has a sliding status bar, a top margin keeps the list below it.
     */
    if (util.deviceHasStatusBar() && util.useSlidingStatusBar()) {
      ((ViewGroup.MarginLayoutParams) listView.getLayoutParams()).topMargin += util.getStatusBarHeight();
    }

    setUpView(rootView);
  }

  private void addHeaderView(final DotsShared.Application app,
      final EditionTreeAdapter treeAdapter) {
    if (app == null || gotoHeader == null) {
      return;
    }
    // The header shows group 0's name only when that group's first child is a TOC entry, so the
    // adapter must have a group 0 with a child 0.
    if (treeAdapter.getChildEntryType(0, 0) == EntryAdapter.EntryType.TOC) {
      gotoHeaderTextView.setText(treeAdapter.getGroupDisplayName(0));
      gotoHeaderTextView.setVisibility(View.VISIBLE);
    } else {
      gotoHeaderTextView.setVisibility(View.GONE);
    }

    // Copied into a final local so the click listener can capture it; tapping the header opens
    // group 0 as a section.
    final String appId = app.getAppId();
    gotoHeader.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        DotsDepend.navigator().showSection(getContext(), appId, treeAdapter.getGroupId(0));
      }
    });
  }

  private boolean isTablet() {
    return util.getDeviceCategory().isTablet();
  }

  /**
   * Closes the previous adapter before opening the new one, so at most one is open; passing null
   * only closes the old one.
   */
  private void setGotoAdapter(GotoAdapter gotoAdapter) {
    if (this.gotoAdapter != null) {
      this.gotoAdapter.close();
    }
    this.gotoAdapter = gotoAdapter;
    if (this.gotoAdapter != null) {
      this.gotoAdapter.open();
    }
  }

  private void setUpView(View view) {
    RelativeLayout rl = new RelativeLayout(getContext());
    ViewGroup.MarginLayoutParams params =
        new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    rl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Goes through the overridden setVisibility, so the visibility callback fires as well.
        setVisibility(View.INVISIBLE);
      }
    });
    rl.setBackgroundResource(R.drawable.goto_background);
    rl.addView(view);
    addView(rl, params);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (gotoAdapter != null) {
      gotoAdapter.close();
    }
  }

  /**
   * The app must not be null here, because app.getAppId() is read below even though addHeaderView
   * tolerates null.
   */
  public void setContentListView(DotsShared.Application app, EditionTreeAdapter adapter,
      DotsShared.Item.Value.AltFormat.PostFormat headerFormat, String currentEntryId) {
    listView.setDivider(null);
    listView.setChildDivider(null);
    listView.setDividerHeight(0);
    listView.setVerticalFadingEdgeEnabled(false);
    // Make sure the list is visible.
    listView.setVisibility(View.VISIBLE);
    listView.setChildIndicator(null);
    listView.setGroupIndicator(null);
    listView.setCacheColorHint(0);
    listView.setSelector(R.drawable.flat_list_selector);
    addHeaderView(app, adapter);
    final GotoAdapter gotoAdapter = new GotoAdapter(adapter, app.getAppId(), headerFormat);
    listView.setAdapter(gotoAdapter);
    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View clickedView, int groupPosition,
          int childPosition, long id) {
        // Assumes this view's context is a DotsActivity, or the cast fails.
        gotoAdapter.showChildItem((DotsActivity) getContext(), groupPosition, childPosition);
        // Returning true marks the click as handled, so the list does not run its own default
        // handling.
        return true;
      }
    });
    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View clickedView, int groupPosition,
          long id) {
        gotoAdapter.showGroupItem((DotsActivity) getContext(), groupPosition);
        // Returning true also stops the list from collapsing the group that was tapped.
        return true;
      }
    });
    // Expand all the groups.
    for (int i = 0; i < gotoAdapter.getGroupCount(); i++) {
      listView.expandGroup(i);
    }
    listView.setVisibility(View.VISIBLE);
    // Done last, so the previous adapter is closed only after the new one is wired into the list.
    setGotoAdapter(gotoAdapter);
  }
  
  public void setOnVisibilityChangedRunnable(Runnable callback) {
    visibilityRunnable = callback;
  }
  
  @Override
  public void setVisibility(int visibility) {
    // The callback runs before super.setVisibility, so inside it getVisibility still returns the
    // old value; setting the same value twice does not fire it.
    if (visibilityRunnable != null && visibility != getVisibility()) {
      visibilityRunnable.run();
    }
    super.setVisibility(visibility);
  }

  public void showGoto() {
    int pixWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    int pixHeight = getContext().getResources().getDisplayMetrics().heightPixels;
    int newMargin;
    // On a tablet, a landscape 1280x800 screen gives 640, a portrait 800x1280 screen gives 800*2/3
    // = 533; a 720-wide phone gives 9*720/10 = 648.
    if (isTablet()) {
      newMargin = pixWidth > pixHeight ? pixWidth / 2 : pixWidth * 2 / 3;
    } else {
      newMargin = 9 * pixWidth / 10;
    }

    RelativeLayout.LayoutParams rlp =
        new RelativeLayout.LayoutParams(newMargin, LayoutParams.MATCH_PARENT);
    tabloidShadow.setVisibility(View.VISIBLE);
    // Only the panel width changes; its height stays MATCH_PARENT.
    gotoView.setLayoutParams(rlp);
    setVisibility(View.VISIBLE);
  }
}
