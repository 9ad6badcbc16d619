/*
 * Runs a search for the optional "query" extra and shows the results in a SearchResultListView
 * that becomes the whole content view. setUp runs on creation and again for each new intent,
 * building a fresh list every time. If the device is offline, it shows a toast and finishes
 * instead of querying. On Honeycomb and later the search menu item expands into an inline search
 * view; on older versions, selecting it opens the app search screen instead.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.widget.JankBustinOnScrollListener;
import com.google.apps.dots.android.dotslib.widget.home.SearchResultListView;

/**
 * The Activity handles Search Intent, performs the user defined query and displays the results.
 */
public class SearchActivity extends DotsActivity {

  private static boolean ENABLE_RECENT_SEARCHES;

  private boolean useSearchView = false;
  private SearchResultListView resultList;

  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
            | ActionBar.DISPLAY_HOME_AS_UP;
  }

  @Override
  public int getActivityTheme() {
    return DotsDepend.util().getTheme(prefs, false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This flag must be set before setUp and before the menu is built, because both
    // onCreateOptionsMenu and onOptionsItemSelected branch on it.
    useSearchView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    setUp();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.library_management_menu, menu);
    MenuItem libraryMenuItem = menu.findItem(R.id.search_apps);
    if (useSearchView) {
      libraryMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
              | MenuItem.SHOW_AS_ACTION_IF_ROOM);
      libraryMenuItem.setActionView(getSearchView());
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    // Closes the list from the latest setUp and cancels outstanding async work before the base
    // class tears down.
    if (resultList != null) {
      resultList.close();
    }
    asyncHelper.cancelAll();
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Each new intent runs setUp again, which replaces the result list with a fresh one for the
    // new query.
    setUp();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemProcessed = true;
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == R.id.search_apps) {
      // With a search view, the item expands in place, so only the older path navigates to a
      // separate screen.
      if (!useSearchView) {
        navigator.showSearchApps(this);
      }
    } else {
      itemProcessed = super.onOptionsItemSelected(item);
    }
    return itemProcessed;
  }

  @Override
  protected int onVisibility() {
    // Only the stable-layout flag is set here, so the status bar is not hidden on this screen.
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  }

  protected void setUp() {
    resultList = new SearchResultListView(this);
    resultList.setOnScrollListener(new JankBustinOnScrollListener());

    setContentView(resultList);

    String query = DotsDepend.getOptionalStringExtra(this, "query");
    // The list is already the content view when the offline check runs; offline, the activity
    // finishes without calling setQuery.
    if (!isDeviceOnline()) {
      Toast.makeText(this, R.string.search_offline, Toast.LENGTH_SHORT).show();
      finish();
    } else {
      resultList.setQuery(query);
    }
  }
}
