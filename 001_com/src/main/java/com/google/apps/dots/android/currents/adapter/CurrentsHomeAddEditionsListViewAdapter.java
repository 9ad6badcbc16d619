/*
 * Builds an expandable list with one group per category in ORDERED_CATEGORIES, each showing up to
 * three editions a user can add. The constructor calls loadCategories, which adds a ResultView per
 * category and queues one edition search per category on a SyncResponseHandlerExecutor.
 * BREAKING_STORIES is instead filled at once from preferences, and each search callback fills its
 * ResultView through setupAppsList. While the shared searching flag is true, every group shows a
 * single loading row; the executor's finished runnable clears that flag, registers the observer on
 * each child adapter and refreshes the list. Group clicks open that category's library screen, and
 * close cancels pending work and unhooks the observers.
 */
package com.google.apps.dots.android.currents.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.AppRowAdapter;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperRunnable;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.ViewManipulation;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.Closeable;
import java.util.List;
import java.util.Locale;

/**
 * ExpandableListViewAdapter responsible for showing the clusters of categories of interest for a
 * user to add content from.
 */
public class CurrentsHomeAddEditionsListViewAdapter extends BaseExpandableListAdapter implements
  ExpandableListView.OnGroupClickListener, AppRowAdapter.EventHandler, Closeable {

  /**
   * Caps the rows shown per group and the results requested per search, and sets the loading row's
   * minimum height.
   */
  private static final int MAX_EDITIONS_COUNT = 3;
  /**
   * View types returned by getChildType; getChildTypeCount returns 4 to cover these values 0 to 3.
   */
  private static final int CHILD_TYPE_APP = 0;
  private static final int CHILD_TYPE_LOADING = 1;
  private static final int CHILD_TYPE_EMPTY = 2;
  private static final int CHILD_TYPE_ALL_SUBSCRIBED = 3;

  private final DotsActivity activity;
  private final AsyncHelper asyncHelper = new AsyncHelper();
  private final List<ResultView> results = Lists.newArrayList();
  private final DataSetObserver childAdapterObserver;
  /**
   * True from construction until the finished runnable runs; while true, each group reports
   * exactly one loading child.
   */
  private boolean searching = true;

  /**
   * Static and mutable, so all instances share it, and a YOUTUBE entry added by one constructor
   * stays for later instances. Group order follows this list.
   */
  public static final List<DotsCategory> ORDERED_CATEGORIES = Lists.newArrayList();
  static {
    // Put the featured/recommended curations first
    ORDERED_CATEGORIES.add(DotsCategory.FEATURED);
    ORDERED_CATEGORIES.add(DotsCategory.RECOMMENDED);

    ORDERED_CATEGORIES.add(DotsCategory.NEWS);
    ORDERED_CATEGORIES.add(DotsCategory.LIFESTYLE);
    ORDERED_CATEGORIES.add(DotsCategory.BUSINESS);
    ORDERED_CATEGORIES.add(DotsCategory.SCIENCE_TECH);
    ORDERED_CATEGORIES.add(DotsCategory.SPORTS);
    ORDERED_CATEGORIES.add(DotsCategory.ENTERTAINMENT);
    ORDERED_CATEGORIES.add(DotsCategory.DESIGN);
    ORDERED_CATEGORIES.add(DotsCategory.OTHER);

    ORDERED_CATEGORIES.add(DotsCategory.CURATORS);
    ORDERED_CATEGORIES.add(DotsCategory.BREAKING_STORIES);
    ORDERED_CATEGORIES.add(DotsCategory.BLOGS);
  }

  public CurrentsHomeAddEditionsListViewAdapter(DotsActivity activity)
  {
    this.activity = activity;
    // The contains check keeps YOUTUBE from being appended a second time when another adapter is
    // created.
    if (activity.getResources().getBoolean(R.bool.enable_youtube_from_subscriptions)
        && !ORDERED_CATEGORIES.contains(DotsCategory.YOUTUBE))
    {
      ORDERED_CATEGORIES.add(DotsCategory.YOUTUBE);
    }
    childAdapterObserver = new DataSetObserver() {
      @Override
      public void onChanged()
      {
        // If one of the children changes, the whole expandable list needs to notify it's data set
        // changed. This will for instance cause the groups to shift up when a child disappears.
        notifyDataSetChanged();
      }

      @Override
      public void onInvalidated()
      {
        // An invalidated child is handled the same way as a change.
        onChanged();
      }
    };
    loadCategories();
  }

  private void applyMinimumHeight(View v)
  {
    // Example: with a row height of 80 px, the loading row is at least 3 * 80 = 240 px tall, the
    // height of a full group of three edition rows.
    ViewManipulation.of(v)
        .setMinimumHeight()
        .toValue(MAX_EDITIONS_COUNT * AppRowAdapter.getRowHeightPixels(v.getResources()));
  }

  private void clearResults()
  {
    // Observers are removed before the list is cleared, so discarded child adapters stop calling
    // back into this adapter.
    for (ResultView resultView : results)
    {
      if (resultView.childListAdapter != null)
      {
        resultView.childListAdapter.unregisterDataSetObserver(childAdapterObserver);
      }
    }
    results.clear();
  }

  @Override
  public void close()
  {
    asyncHelper.cancelAll();
    clearResults();
  }

  private boolean isAllSubscribedChild(ResultView resultView, int childPosition)
  {
    // True only for the first child of a loaded, non-empty group whose child adapter currently
    // reports zero rows; getChildrenCount reports one child in that case.
    return !searching && !resultView.empty && resultView.childListAdapter.getCount() == 0
        && childPosition == 0;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition)
  {
    if (!positionIsValid(groupPosition, childPosition))
    {
      return null;
    }
    ResultView resultView = results.get(groupPosition);
    // Only real edition rows return the child adapter's item; loading, empty and all-subscribed
    // placeholders return their id, boxed as a Long.
    return !searching && !resultView.empty && !isAllSubscribedChild(resultView, childPosition) ?
        resultView.childListAdapter.getItem(childPosition) : getChildId(groupPosition, childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition)
  {
    if (!positionIsValid(groupPosition, childPosition))
    {
      return -1;
    }
    ResultView resultView = results.get(groupPosition);
    // Checks run in the order searching, empty, all-subscribed, and then the child adapter's own
    // id; the three placeholder kinds use fixed resource ids.
    return searching ? R.id.loadingChildId : resultView.empty ? R.id.emptyChildId
        : isAllSubscribedChild(resultView, childPosition) ? R.id.allSubscribedChildId
            : resultView.childListAdapter.getItemId(childPosition);
  }

  @Override
  public int getChildType(int groupPosition, int childPosition)
  {
    if (!positionIsValid(groupPosition, childPosition))
    {
      return -1;
    }
    ResultView resultView = results.get(groupPosition);
    // Uses the same precedence as getChildId, so each child's type agrees with its id.
    return searching ? CHILD_TYPE_LOADING : resultView.empty ? CHILD_TYPE_EMPTY
        : isAllSubscribedChild(resultView, childPosition) ? CHILD_TYPE_ALL_SUBSCRIBED
            : CHILD_TYPE_APP;
  }

  @Override
  public int getChildTypeCount()
  {
    return 4;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent)
  {
    if (!positionIsValid(groupPosition, childPosition))
    {
      return null;
    }
    Context context = parent.getContext();
    ResultView resultView = results.get(groupPosition);
    if (searching)
    {
      // Each placeholder view is tagged with its layout id, and that id is passed to
      // checkConvertViewTag before a recycled view is reused.
      convertView = WidgetUtil.checkConvertViewTag(convertView, R.layout.loading_row);
      if (convertView == null)
      {
        convertView = LayoutInflater.from(context).inflate(R.layout.loading_row, null);
        convertView.setTag(R.layout.loading_row);
        applyMinimumHeight(convertView);
      }
    }
    else
    {
      if (resultView.empty)
      {
        convertView = WidgetUtil.checkConvertViewTag(convertView, R.layout.empty_row);
        if (convertView == null)
        {
          convertView = LayoutInflater.from(context).inflate(R.layout.empty_row, null);
          convertView.setTag(R.layout.empty_row);
        }
      }
      else
      {
        if (isAllSubscribedChild(resultView, childPosition))
        {
          // The all-subscribed row reuses the empty_row layout and replaces its text with a
          // message naming the category.
          convertView = WidgetUtil.checkConvertViewTag(convertView, R.layout.empty_row);
          if (convertView == null)
          {
            convertView = LayoutInflater.from(context).inflate(R.layout.empty_row, null);
            convertView.setTag(R.layout.empty_row);
          }
          TextView textView = (TextView) convertView.findViewById(R.id.text);
          textView.setText(context.getString(R.string.subscribed_to_everything_in_category,
              context.getString(resultView.category.titleResource)));
        }
        else
        {
          // Real edition rows are delegated to the child adapter at the same position, which
          // positionIsValid keeps below MAX_EDITIONS_COUNT.
          convertView = resultView.childListAdapter.getView(childPosition, convertView, parent);
        }
      }
    }
    return convertView;
  }

  @Override
  public int getChildrenCount(int groupPosition)
  {
    if (!positionIsValid(groupPosition))
    {
      return 0;
    }
    ResultView resultView = results.get(groupPosition);
    if (searching || resultView.empty)
    {
      return 1;
    }
    int count = resultView.childListAdapter.getCount();
    // Example: 5 results give 3 children, 2 results give 2, and 0 give 1 (the all-subscribed row).
    return count == 0 ? 1 : Math.min(count, MAX_EDITIONS_COUNT);
  }

  @Override
  public Object getGroup(int groupPosition)
  {
    return positionIsValid(groupPosition) ? results.get(groupPosition) : null;
  }

  @Override
  public int getGroupCount()
  {
    return results.size();
  }

  @Override
  public long getGroupId(int groupPosition)
  {
    // Uses the category's title resource as the group id, and -1 for an out-of-range position.
    return positionIsValid(groupPosition) ? results.get(groupPosition).category.titleResource : -1;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
  {
    if (!positionIsValid(groupPosition))
    {
      return null;
    }
    Context context = parent.getContext();

    if (convertView == null)
    {
      LayoutInflater inflater = LayoutInflater.from(context);
      convertView = inflater.inflate(R.layout.currents_home_add_editions_header_row, null);
      ViewManipulation.of(convertView).setMinimumHeight().toDimension(R.dimen.currents_home_row_height);
    }

    DotsCategory category = results.get(groupPosition).category;
    // BLOGS headers use category_blogs rather than the category's titleResource, matching the
    // title rule in LibraryManagementActivity.
    int resId = category == DotsCategory.BLOGS ? R.string.category_blogs : category.titleResource;
    String text = context.getString(resId);
    WidgetUtil.fastSetText((TextView) convertView.findViewById(R.id.title),
        Strings.nullToEmpty(text).toUpperCase(Locale.getDefault()));
    return convertView;
  }

  @Override
  public boolean hasStableIds()
  {
    return true;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition)
  {
    // Children are never selectable
    return false;
  }

  public void loadCategories()
  {
    // One executor gathers all the category searches, so its single finished runnable fires only
    // after all of them.
    SyncResponseHandlerExecutor executor =
        new SyncResponseHandlerExecutor(SyncNodes.makeRequestHeader());
    // After all sync requests finished, flip the searching bit to false, register the adapters,
    // and invalidate the list view.
    executor.setFinishedRunnable(new AsyncHelperRunnable(asyncHelper) {
      @Override
      public void postedRun()
      {
        searching = false;
        for (ResultView resultView : results)
        {
          if (resultView.childListAdapter != null)
          {
            resultView.childListAdapter.registerDataSetObserver(childAdapterObserver);
          }
        }
        notifyDataSetChanged();
      }
    });

    // Groups are added in ORDERED_CATEGORIES order, so group positions match that list's indices.
    for (DotsCategory category : ORDERED_CATEGORIES)
    {
      ResultView resultView = makeLoadingView(category);
      results.add(resultView);

      // Handle offline breaking stories
      if (category == DotsCategory.BREAKING_STORIES)
      {
        // Breaking stories are built locally and skip the executor, so this group is filled before
        // searching turns false.
        loadBreakingStorySearch(resultView);
        continue;
      }

      loadCategorySearch(category, resultView, executor);
    }

    // Runs with asyncHelper after all requests are queued, so close can cancel the work through
    // that helper.
    executor.execute(asyncHelper);
    // Display the loading rows initially.
    notifyDataSetChanged();
  }

  private void loadBreakingStorySearch(ResultView resultView)
  {
    // Builds a response shaped like a server search result, with one entry per available
    // breaking-story category, so setupAppsList treats it like any other search.
    DotsSync.SyncResponseHeader.EditionSearchResponse.Builder response =
        DotsSync.SyncResponseHeader.EditionSearchResponse.newBuilder();
    LiveContentUtil util = CurrentsDepend.liveContentUtil();
    for (DotsCategory category : DotsDepend.prefs().getAvailableBreakingStoryCategories())
    {
      response.addResult(DotsSync.SyncResponseHeader.EditionSearchResult.newBuilder()
          .setAppFamilyId(util.getAppFamilyId(category))
          .setAppId(util.getAppId(category))
          .setCategory(category.protoCategory)
          .setName(activity.getString(category.titleResource)));
    }
    setupAppsList(response.build(), resultView);
  }

  private void loadCategorySearch(DotsCategory category, ResultView resultView,
      SyncResponseHandlerExecutor executor)
  {
    // Requests approved editions in the category with no query and at most MAX_EDITIONS_COUNT
    // results; the callback fills this ResultView.
    executor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(
        null /* no query */,
        category.toString(),
        DotsShared.EditionApproval.APPROVED_CURRENTS,
        MAX_EDITIONS_COUNT,
        true), createCallbackForList(resultView));
  }

  @Override
  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
  {
    if (!positionIsValid(groupPosition))
    {
      return false;
    }
    // Returning true consumes the click, so the group does not expand or collapse; the category's
    // library screen opens instead.
    CurrentsDepend.currentsNavigator().showLibraryManagement(v.getContext(),
        results.get(groupPosition).category);
    return true;
  }

  @Override
  public void onNewEditionSubscription(String editionCardId)
  {
    // Each new subscription triggers a full sync.
    requestFullSync();
  }

  private ResultView makeLoadingView(DotsCategory category)
  {
    ResultView result = new ResultView();
    result.category = category;
    return result;
  }

  private boolean positionIsValid(int groupPosition)
  {
    return groupPosition >= 0 && groupPosition < results.size();
  }

  private boolean positionIsValid(int groupPosition, int childPosition)
  {
    return (positionIsValid(groupPosition) && childPosition >= 0 && childPosition < getChildrenCount(groupPosition));
  }

  private void requestFullSync()
  {
    // The receiver is made on the calling thread, while the sync request runs on the
    // DATABASE_WRITE queue.
    final ResultReceiver resultReceiver = activity.makeDefaultResultReceiver();
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground()
      {
        DotsDepend.syncUtil().requestFullSync(false, resultReceiver);
      }
    }.execute();
  }

  private UiThreadErrorHandledCallback<SyncResponseData> createCallbackForList(final ResultView resultView)
  {
    return new UiThreadErrorHandledCallback<SyncResponseData>(activity) {
      @Override
      public void onExceptionUi(Throwable t)
      {
        // Present an empty list instead of leaving the progress bar for this category spinning.
        setupAppsList(DotsSync.SyncResponseHeader.EditionSearchResponse.newBuilder().build(),
            resultView);
      }

      @Override
      public void onSuccessUi(SyncResponseData result)
      {
        // The returned search response fills this group whether or not the other searches have
        // finished.
        setupAppsList(result.getEditionSearchResponse(), resultView);
      }
    };
  }

  private void setupAppsList(DotsSync.SyncResponseHeader.EditionSearchResponse response,
      ResultView resultView)
  {
    // Zero results set empty and leave childListAdapter null; otherwise an AppRowAdapter wraps the
    // results, with this adapter as its event handler.
    if (response.getResultCount() == 0)
    {
      resultView.empty = true;
    }
    else
    {
      resultView.childListAdapter = new AppRowAdapter(activity, response, this);
    }

  }

  /**
   * Holds one group's state. A ResultView with neither empty set nor an adapter has not received
   * its search result yet.
   */
  private static class ResultView
  {
    public DotsCategory category = null;
    public boolean empty = false;
    public ListAdapter childListAdapter;
  }
}
