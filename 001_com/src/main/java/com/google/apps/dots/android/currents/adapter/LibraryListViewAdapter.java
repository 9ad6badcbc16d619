/*
 * Builds one scrolling list out of several result groups, each a ResultView that shows a loading
 * row, an empty row or the rows of an AppRowAdapter. The constructor either fills one group at
 * once from the breaking-story categories in preferences, or starts two edition searches for the
 * category, approved and unapproved, whose callbacks later turn their groups into real rows.
 * Positions are mapped to groups by walking the results list in order and summing group counts. A
 * shared observer on each child adapter makes a change in any group refresh this adapter. close()
 * cancels pending searches, detaches that observer and, if a subscription happened meanwhile,
 * queues a full sync.
 */
package com.google.apps.dots.android.currents.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.ResultReceiver;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.AppRowAdapter;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.OfflineSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.Closeable;
import java.util.List;

/**
 * Adapter to display editions for a category. Shows loading row while the initial list is
 * retrieved, then empty row if no children or list of the children if there are.
 */
public class LibraryListViewAdapter extends BaseAdapter implements AppRowAdapter.EventHandler,
    Closeable {
  /**
   * Tracks the search requests so close() can cancel them.
   */
  private final DotsActivity activity;
  private final AsyncHelper asyncHelper = new AsyncHelper();
  /**
   * Groups in display order; the overall position space is their row counts laid end to end.
   */
  private final List<ResultView> results = Lists.newArrayList();
  private DotsCategory currentCategory = null;
  private static final int CHILD_TYPE_APP = 0;
  private static final int CHILD_TYPE_LOADING = 1;
  private static final int CHILD_TYPE_EMPTY = 2;
  /**
   * Set by the row adapters' subscription callback and read in close() to decide whether a full
   * sync is needed.
   */
  private boolean wasEditionAdded = false;

  /**
   * Field initializers, including childAdapterObserver declared further down, run before this
   * body, so the observer is already set when the show methods register it.
   */
  public LibraryListViewAdapter(DotsActivity activity, DotsCategory category) {
    super();
    this.activity = activity;
    this.currentCategory = category;

    // Breaking stories are built from local preferences with no network request; any other
    // category is searched on the server.
    if (currentCategory == DotsCategory.BREAKING_STORIES) {
      showTrending(activity);
    } else {
      showCategorySearch();
    }

    // Do an initial populate
    notifyDataSetChanged();
  }

  private void clearResults() {
    for (ResultView resultView : results) {
      // Loading and empty groups have no child adapter, so only groups with rows are unregistered.
      if (resultView.childListAdapter != null) {
        // Stop listening on our child adapters
        resultView.childListAdapter.unregisterDataSetObserver(childAdapterObserver);
      }
    }
    results.clear();
  }

  /**
   * textVisible is passed on as instructionsVisible; true marks a group that is already in
   * results, false a group that is added only once it has rows.
   */
  private UiThreadErrorHandledCallback<SyncResponseData> createCallbackForList(
      final ResultView resultView, final boolean textVisible) {
    return new UiThreadErrorHandledCallback<SyncResponseData>(activity) {
      @Override
      public void onExceptionUi(Throwable t) {
        if (t instanceof OfflineSyncException) {
          Toast.makeText(activity, R.string.edition_search_offline, Toast.LENGTH_SHORT).show();
        }
        // Falling back to an empty response ends the loading state: the approved group becomes an
        // empty row and the unapproved group is left out.
        setupAppsList(DotsSync.SyncResponseHeader.EditionSearchResponse.newBuilder().build(),
            resultView, textVisible);
      }

      @Override
      public void onSuccessUi(SyncResponseData data) {
        setupAppsList(data.getEditionSearchResponse(), resultView, textVisible);
      }
    };
  }

  /**
   * Returns the corresponding {@link ResultView} and a zero-based "result" count for the given
   * overall count, determining into which result view the count falls.
   */
  private Pair<ResultView, Integer> getResultIndex(int position) {
    if (positionIsValid(position)) {
      int index = 0;
      for (ResultView resultView : results) {
        // Example: groups of 1 row then 3 rows, position 2: the test 2 < 1 fails and index becomes
        // 1, then 2 < 4 holds and the pair is (second group, 1).
        if ((position < (index + resultView.getCount()))) {
          return new Pair(resultView, position - index);
        }
        index += resultView.getCount();
      }
    }
    // Out-of-range positions yield null, which the callers turn into null, -1 or no view.
    return null;
  }

  private ResultView makeLoadingView() {
    return new ResultView();
  }

  private boolean positionIsValid(int position) {
    return (position >= 0) && (position < getCount());
  }

  private void setupAppsList(
      DotsSync.SyncResponseHeader.EditionSearchResponse response, ResultView resultView,
      boolean instructionsVisible) {
    // Passing this as the event handler routes subscription events back to
    // onNewEditionSubscription.
    AppRowAdapter adapter = new AppRowAdapter(activity, response, this);
    adapter.registerDataSetObserver(childAdapterObserver);
    setupList(resultView, instructionsVisible, adapter, response.getResultCount());
  }

  private void setupList(ResultView resultView, boolean instructionsVisible, ListAdapter adapter,
                         int count) {
    resultView.searching = false;
    // A group with no rows keeps childListAdapter null, so it counts as one row and renders as the
    // empty row.
    if (count == 0) {
      resultView.empty = true;
    } else {
      resultView.childListAdapter = adapter;
    }
    // Groups already in results are not added again; a new group is added only when it has rows,
    // so an unapproved search with no results shows nothing.
    if (!instructionsVisible && count > 0) {
      results.add(resultView);
    }
    notifyDataSetChanged();
  }

  private void showCategorySearch() {
    final SyncResponseHandlerExecutor syncExecutor = new SyncResponseHandlerExecutor(SyncNodes
        .makeRequestHeader());
    // Request approved editions
    final ResultView resultView = makeLoadingView();
    // Added before the search starts so the list shows a loading row at once; the unapproved group
    // below is not in results until its callback adds it.
    results.add(resultView);
    syncExecutor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(null,
            currentCategory
            .toString(), DotsShared.EditionApproval.APPROVED_CURRENTS, 100, false),
        createCallbackForList(resultView, true));
    // Request unapproved editions
    syncExecutor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(null,
            currentCategory
            .toString(), DotsShared.EditionApproval.UNAPPROVED_CURRENTS, 50, false),
        createCallbackForList(makeLoadingView(), false));
    // Running through asyncHelper lets close() cancel both requests.
    syncExecutor.execute(asyncHelper);

  }

  private void showTrending(Context context) {
    DotsSync.SyncResponseHeader.EditionSearchResponse.Builder searchResponse = DotsSync
        .SyncResponseHeader.EditionSearchResponse.newBuilder();
    LiveContentUtil liveContentUtil = CurrentsDepend.liveContentUtil();
    for (DotsCategory category : DotsDepend.prefs().getAvailableBreakingStoryCategories()) {
      searchResponse.addResult(DotsSync.SyncResponseHeader.EditionSearchResult.newBuilder()
          .setAppFamilyId(liveContentUtil.getAppFamilyId(category))
          .setAppId(liveContentUtil.getAppId(category))
          .setCategory(category.protoCategory)
          .setName(context.getString(category.titleResource)));
    }
    ResultView trendingResultView = makeLoadingView();
    // setupAppsList does not add a group when instructionsVisible is true, so it is added here;
    // its notifyDataSetChanged runs before this add, and the constructor notifies again
    // afterwards.
    setupAppsList(searchResponse.build(), trendingResultView, true);
    results.add(trendingResultView);
  }

  /**
   * Observer used to monitor the data set of any child ListAdapters. Triggers an update on ourself
   * as the child adapters change.
   */
  private final DataSetObserver childAdapterObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      notifyDataSetChanged();
    }
  };

  @Override
  public void close() {
    // A subscription made through any row asks for a full sync on the database write queue when
    // the adapter is closed.
    if (wasEditionAdded) {
      final ResultReceiver receiver = activity.makeDefaultResultReceiver();
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {

        @Override
        protected void doInBackground() {
          DotsDepend.syncUtil().requestFullSync(false, receiver);
        }
      }.execute();
    }

    asyncHelper.cancelAll();
    clearResults();
  }

  @Override
  public int getCount() {
    // Each group contributes its child adapter's row count, or one row while loading or empty.
    int count = 0;
    for (ResultView result : results) {
      count += result.getCount();
    }
    return count;
  }

  @Override
  public Object getItem(int i) {
    Pair<ResultView, Integer> result = getResultIndex(i);
    return (result != null) ? result.first.getItem(result.second) : null;
  }

  @Override
  public long getItemId(int i) {
    Pair<ResultView, Integer> result = getResultIndex(i);
    return (result != null) ? result.first.getItemId(result.second) : -1;
  }

  @Override
  public int getItemViewType(int i) {
    Pair<ResultView, Integer> result = getResultIndex(i);
    return (result != null) ? result.first.getItemViewType(result.second) : -1;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    Pair<ResultView, Integer> result = getResultIndex(i);
    if (result == null) {
      return null;
    }

    Context context = viewGroup.getContext();
    View chosenView = view;
    // The recycled view is reused as is for loading and empty rows; getItemViewType keeps a
    // recycled view of one type from being handed to a row of another.
    if (result.first.searching) {
      // First load
      chosenView = (chosenView == null)
          ? LayoutInflater.from(context).inflate(R.layout.loading_row, null) : chosenView;
    } else if (result.first.empty) {
      // No results
      chosenView = (chosenView == null)
          ? LayoutInflater.from(context).inflate(R.layout.empty_row, null) : chosenView;
    } else {
      //Current child adapter valid
      chosenView = result.first.childListAdapter.getView(result.second, chosenView, viewGroup);
    }

    return chosenView;
  }

  @Override
  public int getViewTypeCount() {
    // Matches the three CHILD_TYPE values; a child adapter's own view types are not reported, and
    // all its rows count as CHILD_TYPE_APP.
    return 3; // One for each row type of the LibraryAdapter
  }

  @Override
  public boolean hasStableIds() {
    // Ids come from the child adapters or from the fixed loading and empty row resource ids.
    return true;
  }

  @Override
  public void onNewEditionSubscription(String appId) {
    wasEditionAdded = true;
  }

  /**
   * Wrapper around the child adapters in the list to fetch. Allows us to select between the
   * different types at fetch results and decide which is in effect when it finishes.
   */
  private static class ResultView {
    /**
     * A group is in one of three states: searching (the initial state), empty, or showing
     * childListAdapter; setupList clears searching and sets exactly one of the other two.
     */
    public ListAdapter childListAdapter;
    public boolean searching = true;
    public boolean empty = false;

    public int getCount() {
      return (childListAdapter != null) ? childListAdapter.getCount() : 1;
    }

    public Object getItem(int i) {
      // Loading and empty rows return their boxed id as the item.
      return (searching || empty) ? getItemId(i) : childListAdapter.getItem(i);
    }

    public long getItemId(int i) {
      return searching ? R.id.loadingChildId : (empty ? R.id.emptyChildId : childListAdapter
          .getItemId(i));
    }

    public int getItemViewType(int i) {
      return searching ? CHILD_TYPE_LOADING : (empty ? CHILD_TYPE_EMPTY : CHILD_TYPE_APP);
    }
  }
}
