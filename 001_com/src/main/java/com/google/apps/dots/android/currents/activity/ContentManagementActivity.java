/*
 * Lets the user reorder and drop the subscriptions of one category, and toggle that category's
 * breaking-story subscription. onCreate reads the category from saved state or the intent, builds
 * a scrollable draggable list, and registers an observer on a SubscriptionAdapter so that each
 * data change rebuilds every row through refreshEditLibrary. When the category supports breaking
 * stories, a database-read task first finds whether one is subscribed, then rebuilds the rows with
 * a fixed checkbox row at the end. On each pause, save compares the list order with the adapter's
 * stored positions and applies position updates and deletions in one transaction on the
 * database-write queue, then requests a full sync.
 */
package com.google.apps.dots.android.currents.activity;

import android.content.ContentValues;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.CompoundButton;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.widget.DraggableSubscriptionRow;
import com.google.apps.dots.android.currents.widget.DraggableSubscriptionRowsListView;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.SubscriptionAdapter;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.util.ViewManipulation;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

public class ContentManagementActivity extends DotsActivity {
  /**
   * Key for both the intent extra and the saved-state entry that hold the category's enum name.
   */
  public static final String CATEGORY = "Category";
  private SubscriptionAdapter adapter;
  private DraggableSubscriptionRowsListView editionList;
  private DotsCategory filteredCategory;
  /**
   * True when prefs list this category among those with breaking stories; only then is the fixed
   * checkbox row added.
   */
  private boolean supportsBreakingStory;
  /**
   * Written by the background read task in onCreate and by the checkbox listener; read when rows
   * are rebuilt.
   */
  private boolean hasBreakingStory;
  private LiveContentUtil liveContentUtil;

  /**
   * Fills updates with one row per family whose index in the list differs from its stored
   * position, and deletes with families the adapter holds that are gone from the list. It returns
   * at once unless the list reports a modification, and it clears that flag at the end, so a
   * second call with no new edit adds nothing.
   */
  private void getModifications(final List<ContentValues> updates, final List<String> deletes) {
    if (editionList == null || !editionList.isModified()) {
      return;
    }
    List<String> subs = editionList.getData();

    // Build mappings from ids to positions.
    Map<String, Long> origAppPositions = Maps.newHashMapWithExpectedSize(adapter.getCount());
    Map<String, Long> newAppPositions = Maps.newHashMap();
    for (int i = 0; i < subs.size(); ++i) {
      String appFamilyId = subs.get(i);
      // Breaking story positions are not written to the database.
      if (!LiveContentUtil.isBreakingStoryFamily(appFamilyId)) {
        // Example: the list [A, B, C] gives A→0, B→1, C→2; if the adapter holds A at 0, B at 2 and
        // C at 1, updates are written for B with position 1 and for C with position 2, and A is
        // left alone.
        newAppPositions.put(appFamilyId, (long) i);
      }
    }
    // Iterate through the entire cursor data set.
    for (int i = 0; i < adapter.getCount(); ++i) {
      origAppPositions.put(adapter.getAppFamilyId(i), adapter.getSubscriptionPosition(i));
    }
    for (String appFamilyId : newAppPositions.keySet()) {
      // Removing each matched entry leaves only the families missing from the new list in
      // origAppPositions.
      long orig = origAppPositions.remove(appFamilyId);
      long cur = newAppPositions.get(appFamilyId);
      if (orig != cur) {
        ContentValues values = new ContentValues();
        values.put(Columns.APP_FAMILY_ID_COLUMN.name, appFamilyId);
        values.put(Columns.SYNC_STATE_COLUMN.name, 1L);
        values.put(Columns.POSITION_COLUMN.name, cur);
        updates.add(values);
      }
    }
    // The difference holds families that the adapter still lists but the user removed from the
    // list; addAll copies them into deletes.
    deletes.addAll(Sets.difference(origAppPositions.keySet(), newAppPositions.keySet()));
    editionList.clearModified();
  }

  /**
   * Throws away all rows and rebuilds them: one draggable row per adapter entry, in adapter order,
   * then the fixed breaking-story row if the category supports it. Both the adapter observer and
   * the read task call it, so it can run before the breaking-story state is known and again once
   * it is. It does nothing while editionList or adapter is null.
   */
  private void refreshEditLibrary() {
    if (editionList != null && adapter != null) {
      editionList.removeAllViews();
      for (int i = 0; i < adapter.getCount(); i++) {
        DraggableSubscriptionRow sub = new DraggableSubscriptionRow(this);
        String appFamilyId = adapter.getAppFamilyId(i);
        String appId = adapter.getAppId(i);
        String appName = adapter.getAppName(i);
        String appIcon = adapter.getAppIconId(i);
        sub.setCategory(filteredCategory);
        sub.setData(appFamilyId, appId, appName, appIcon);
        setupRowLayout(sub);
        editionList.addDraggableRow(sub);
      }
      if (supportsBreakingStory) {
        DraggableSubscriptionRow sub = new DraggableSubscriptionRow(this);
        {
          sub.setCategory(filteredCategory);

          // Do not show pins on the checkbox.
          sub.showPin(false);
          // Use checkbox to toggle the breaking story subscription.
          sub.setCheckboxMode(hasBreakingStory, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              hasBreakingStory = isChecked;
              if (isChecked) {
                SubscriptionUtil.addBreakingStorySubscription(getApplicationContext(),
                    filteredCategory, true);
              } else {
                SubscriptionUtil.removeBreakingStorySubscription(getApplicationContext(),
                    filteredCategory, true);
              }
            }
          });
          // The row uses the live-content family and app ids for this category and a localized
          // title, with no icon.
          sub.setData(liveContentUtil.getAppFamilyId(filteredCategory),
              liveContentUtil.getAppId(filteredCategory), getString(R.string.breaking_stories),
              null, null);
        }
        setupRowLayout(sub);
        // Added as a fixed row, unlike the draggable rows above, so it is not part of the order
        // that getModifications compares.
        editionList.addFixedRow(sub);
      }
    }
  }

  private void setupRowLayout(DraggableSubscriptionRow sub) {
    // -2 equals LayoutParams.WRAP_CONTENT, so each row fills the width and wraps its height.
    ViewManipulation.of(sub).setRelativeLayoutParams(LayoutParams.MATCH_PARENT, -2).setPadding()
        .toDimension(R.dimen.add_more_edition_padding).enableDrawingCache();
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
        | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Saved state wins over the intent, so the category survives recreation; valueOf throws if the
    // string names no category.
    if (savedInstanceState != null) {
      filteredCategory = DotsCategory.valueOf(savedInstanceState.getString(CATEGORY));
    } else {
      filteredCategory = DotsCategory.valueOf(getIntent().getExtras().getString(CATEGORY));
    }

    Preconditions.checkNotNull(filteredCategory);
    Preconditions.checkNotNull(filteredCategory.protoCategory);

    supportsBreakingStory =
        DotsDepend.prefs().getAvailableBreakingStoryCategories().contains(filteredCategory);
    liveContentUtil = CurrentsDepend.liveContentUtil();

    if (supportsBreakingStory) {
      // Determine the current state of breaking story subscription.
      new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
        @Override
        protected void doInBackground() {
          List<ContentValues> subs =
              SubscriptionUtil.getBreakingStorySubscriptions(ContentManagementActivity.this, false);
          for (ContentValues store : subs) {
            String categoryStr = store.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name);
            // Any stored entry that matches this category sets the flag; nothing here resets it to
            // false.
            if (filteredCategory == DotsCategory.valueOf(categoryStr)) {
              hasBreakingStory = true;
            }
          }
        }

        @Override
        protected void onPostExecute() {
          // Runs through the Handler created in onCreate, so the rebuild happens on that thread
          // with the now-known checkbox state.
          refreshEditLibrary();
        }
      }.execute(null, new Handler());
    }

    // editionList must exist before the adapter's observer fires, because refreshEditLibrary fills
    // it.
    showEditLibrary();
    adapter = new SubscriptionAdapter(this, filteredCategory);
    DataSetObserver observer = new DataSetObserver() {
      @Override
      public void onChanged() {
        refreshEditLibrary();
      }

      @Override
      public void onInvalidated() {
        // An invalidation is handled like a change: the rows are rebuilt from whatever the adapter
        // now holds.
        onChanged();
      }
    };
    adapter.registerDataSetObserver(observer);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.content_management_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    adapter.close();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    } else if (item.getItemId() == R.id.menu_add_edition) {
      CurrentsDepend.currentsNavigator().showLibraryManagement(this, filteredCategory);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Auto-query stops while the activity is paused and restarts in onResume; save writes any
    // pending edits on every pause.
    adapter.stopAutoQuery();
    save();
  }

  @Override
  public void onResume() {
    super.onResume();
    adapter.startAutoQuery();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(CATEGORY, filteredCategory.toString());
  }

  @Override
  protected int onVisibility() {
    return 256;
  }

  /**
   * Collects the edits on the calling thread and hands the two final lists to a DATABASE_WRITE
   * task; no task is queued when both lists are empty.
   */
  public void save() {
    final List<ContentValues> updates = Lists.newArrayList();
    final List<String> deletes = Lists.newArrayList();
    getModifications(updates, deletes);
    if (!updates.isEmpty() || !deletes.isEmpty()) {
      final ResultReceiver receiver = makeDefaultResultReceiver();
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          // Execute modifications in a single transaction.
          DotsContentProvider.startTransaction(ContentManagementActivity.this);
          // Delete any unsubscribed editions.
          for (String appFamilyId : deletes) {
            SubscriptionUtil.removeSubscription(ContentManagementActivity.this, appFamilyId, false);
          }
          // Apply changes.
          if (!updates.isEmpty()) {
            SubscriptionUtil.updateSubscriptions(ContentManagementActivity.this, updates, false);
          }
          // Commit transaction.
          DotsContentProvider.commitTransaction(ContentManagementActivity.this);
          syncUtil.requestFullSync(false, receiver);
        }
      }.execute();
    }
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(getString(R.string.customize_category, getString(filteredCategory.titleResource)));
  }

  public void showEditLibrary() {
    ScrollView scrollView = new ScrollView(this);
    scrollView.setVerticalScrollBarEnabled(false);
    scrollView.setHorizontalScrollBarEnabled(false);
    editionList = new DraggableSubscriptionRowsListView(this, scrollView);
    editionList.setDragHandleTouchablePadding(60, -1);
    int height = getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
    // Pushes the rows down by the action bar's default height.
    editionList.setPadding(0, height, 0, 0);
    scrollView.addView(editionList, new LayoutParams(LayoutParams.MATCH_PARENT, -2));
    setContentView(scrollView);
  }
}
