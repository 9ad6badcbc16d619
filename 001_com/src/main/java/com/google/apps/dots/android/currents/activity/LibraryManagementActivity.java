/*
 * Shows the editions of one category that a user can add, in a list. The category comes from the
 * intent extra, or from the stored last-used category when that extra is missing or empty.
 * onCreate picks the category, builds the list and hands it a LibraryListViewAdapter, and
 * setUpActionBar uses the same category for the title. The search menu item cancels pending async
 * work and opens app search. onPause stores the category's ordinal, and onDestroy closes the
 * adapter and then requests a library sync.
 */
package com.google.apps.dots.android.currents.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.adapter.LibraryListViewAdapter;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.widget.JankBustinOnScrollListener;
import com.google.common.base.Strings;

/**
 * Activity for adding Editions in a given category. Displays editions in the given category for
 * you to browse, and also allows search.
 */
public class LibraryManagementActivity extends DotsActivity {

  /**
   * Pass this in via intent extra to specify the category that this activity add content in.
   */
  public static final String CATEGORY_EXTRA = "categoryExtra";

  private ListView resultList;
  private LibraryListViewAdapter adapter;
  private DotsCategory currentCategory;

  /**
   * Cancels every operation registered on the activity's asyncHelper, not only a search.
   */
  private void cancelSearchIfNeeded()
  {
    asyncHelper.cancelAll();
  }

  /**
   * Builds the title by passing the resolved category title string into the add_category format
   * string.
   */
  private void setActivityTitle(int resId)
  {
    getSupportActionBar().setTitle((getString(R.string.add_category, getString(resId))));
  }

  @Override
  protected int getActionBarDisplayOptions()
  {
    return ActionBar.DISPLAY_HOME_AS_UP
        | ActionBar.DISPLAY_SHOW_TITLE
        | ActionBar.DISPLAY_SHOW_HOME
        | ActionBar.DISPLAY_USE_LOGO;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The extra must hold an enum constant name; DotsCategory.valueOf throws
    // IllegalArgumentException for a non-empty string that names no constant.
    String currentCategoryString = getIntent().getStringExtra(CATEGORY_EXTRA);
    if (!Strings.isNullOrEmpty(currentCategoryString))
    {
      currentCategory = DotsCategory.valueOf(currentCategoryString);
    }
    else
    {
      currentCategory = prefs.getLastLibraryManagementCategory();
    }
    setContentView(R.layout.add_more);

    resultList = (ListView) DotsDepend.getView(this, R.id.result_list);
    cancelSearchIfNeeded();

    // Removes row separators, and a zero cache color hint makes the list's scrolling cache
    // transparent.
    resultList.setDivider(null);
    resultList.setDividerHeight(0);
    resultList.setCacheColorHint(0);
    resultList.setOnScrollListener(new JankBustinOnScrollListener());

    // The adapter is bound to the category resolved above and is not rebuilt if the category
    // changes later.
    adapter = new LibraryListViewAdapter(this, currentCategory);
    resultList.setAdapter(adapter);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getSupportMenuInflater().inflate(R.menu.library_management_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy()
  {
    // Closes the adapter first, then asks syncUtil for a library sync with no result receiver.
    adapter.close();
    syncUtil.requestLibrarySync(null);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      // Up acts as back, returning to whatever screen opened this one rather than to a parent
      // activity.
      onBackPressed(); // Let's not go up the stack
    }
    else if (item.getItemId() == R.id.search_apps)
    {
      showSearch();
    }
    else
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Persist the most recently viewed tab/category
    if (currentCategory != null)
    {
      // Stored as the enum ordinal under "libraryCurrentCategory", so reordering the DotsCategory
      // constants changes which category a saved value maps to.
      prefs.setInt("libraryCurrentCategory", currentCategory.ordinal());
    }
  }

  @Override
  protected int onVisibility()
  {
    // Visibility flag for this activity.
    return 256;
  }

  @Override
  protected void setUpActionBar()
  {
    super.setUpActionBar();
    // Include category label in the title
    int titleRes =
        currentCategory == DotsCategory.BLOGS ? R.string.category_blogs : currentCategory
            .titleResource;
    setActivityTitle(titleRes);
  }

  public void showSearch()
  {
    // Cancel all outstanding operations before heading to search.
    cancelSearchIfNeeded();
    CurrentsDepend.currentsNavigator().showSearchApps(this);
  }
}
