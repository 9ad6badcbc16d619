/*
 * Screen that lists editions available for subscription, or shows an offline message when there is
 * no connection. A single FrameLayout root holds exactly one of the two views, and connectivity
 * callbacks clear it and rebuild the other view. The activity registers for those callbacks in
 * onAttachedToWindow and unregisters in onDetachedFromWindow, so it only switches views while it
 * is attached. A search menu item cancels pending async work and opens edition search.
 */
package com.google.apps.dots.android.currents.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.adapter.CurrentsHomeAddEditionsListViewAdapter;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.widget.JankBustinOnScrollListener;

/**
 * The activity used to display available editions to subscribe to.
 */
public class AddEditionsOverviewActivity extends DotsActivity implements DotsConnectivityManager.EventHandler {

  /**
   * Created in onCreate, before the window is attached and before connectivity callbacks are
   * registered, so the handlers can rely on it being non-null.
   */
  private FrameLayout rootView;

  @Override
  public boolean connectivityIsBack() {
    // Clearing first keeps the FrameLayout to a single child. Otherwise the list would be drawn
    // over the offline message.
    rootView.removeAllViews();
    setupListView();
    return false;
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return 15;
  }

  @Override
  public int getActivityTheme() {
    return DotsDepend.util().getTheme(prefs, false);
  }

  @Override
  public boolean lostConnectivity() {
    rootView.removeAllViews();
    setupOfflineView();
    return false;
  }

  @Override
  public void onAttachedToWindow() {
    connectivityManager.registerEventHandler(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rootView = new FrameLayout(this);
    rootView.setBackgroundColor(getResources().getColor(R.color.currents_home_background));
    setContentView(rootView);
    // Picks the initial view. Later changes arrive through lostConnectivity and
    // connectivityIsBack.
    if (!connectivityManager.isConnected()) {
      setupOfflineView();
    } else {
      setupListView();
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.library_management_menu, menu);
    MenuItem searchItem = menu.findItem(R.id.search_apps);
    // The search action view is attached only on Honeycomb and later. On older versions the item
    // stays a plain menu entry that onOptionsItemSelected handles.
    if (searchItem != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      searchItem.setActionView(getSearchView());
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDetachedFromWindow() {
    // Pairs with the registration in onAttachedToWindow, so a detached activity no longer receives
    // connectivity callbacks.
    connectivityManager.unregisterEventHandler(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    if (item.getItemId() == R.id.search_apps) {
      // Pending async requests are cancelled before navigating away to search.
      asyncHelper.cancelAll();
      CurrentsDepend.currentsNavigator().showSearchApps(this);
      consumed = true;
    } else {
      consumed = super.onOptionsItemSelected(item);
    }
    return consumed;
  }

  @Override
  protected int onVisibility() {
    return 256;
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    getSupportActionBar().setTitle(getString(DotsCategory.ADD.titleResource));
  }

  private void setupListView() {
    ExpandableListView listView = new ExpandableListView(this);
    rootView.addView(listView);
    // The calls from here to setCacheColorHint remove the default dividers, indicators, fading
    // edge and cache hint, so the adapter's own rows control the look.
    listView.setDivider(null);
    listView.setChildDivider(null);
    listView.setDividerHeight(0);
    listView.setVerticalFadingEdgeEnabled(false);
    listView.setChildIndicator(null);
    listView.setGroupIndicator(null);
    listView.setCacheColorHint(0);
    listView.setSelector(R.drawable.flat_list_selector);
    CurrentsHomeAddEditionsListViewAdapter adapter =
        new CurrentsHomeAddEditionsListViewAdapter(this);
    listView.setAdapter(adapter);
    // The adapter doubles as the group click listener, so group taps are handled next to the data
    // they refer to.
    listView.setOnGroupClickListener(adapter);
    listView.setOnScrollListener(new JankBustinOnScrollListener());
    // Show every group expanded.
    for (int i = 0; i < adapter.getGroupCount(); i++) {
      // The group count is read once, when the list is built. Groups that appear later are not
      // expanded by this loop.
      listView.expandGroup(i);
    }
  }

  private void setupOfflineView() {
    // Inflated without a parent and then added to rootView by hand, matching how the list view is
    // attached.
    View v = LayoutInflater.from(this).inflate(R.layout.centered_text, null);
    TextView labelView = (TextView) v.findViewById(R.id.label);
    labelView.setText(R.string.edition_search_offline);
    rootView.addView(v);
  }
}
