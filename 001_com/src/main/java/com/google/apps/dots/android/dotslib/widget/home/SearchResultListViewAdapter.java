/*
 * Backs an expandable search-results list in which each group is a ResultView: a loading row, an
 * empty row, or rows taken from one or two child adapters. setQuery calls showQuerySearch, which
 * clears the groups, bumps the search generation and sends edition and article searches. Their
 * callbacks run on the UI thread, drop any reply whose ResultView is no longer current, and pass
 * it to setupList to fill or add a group. When more than one group is shown, each group stays cut
 * to five rows plus a "more" row until that row is tapped. close requests a full sync if an
 * edition was subscribed, then cancels pending work and detaches the child adapters.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import static com.google.apps.dots.android.dotslib.sync.SyncNodes.makeEditionSearchRequest;
import static com.google.apps.dots.android.dotslib.sync.SyncNodes.makeRequestHeader;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.AppRowAdapter;
import com.google.apps.dots.android.dotslib.activity.adapter.PostSummaryView;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.store.DotsResolverAdapter;
import com.google.apps.dots.android.dotslib.store.ErrorHandledCallback;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.OfflineSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.util.ViewManipulation;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.EditionApproval;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummaryResult;
import com.google.protos.dots.DotsShared.PostSummaryResults;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResponse;

import java.io.Closeable;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the list's data source and its child-click listener, and receives subscription events
 * from the app rows it creates, so one instance must be both set as adapter and registered as
 * listener.
 */
public class SearchResultListViewAdapter extends BaseExpandableListAdapter implements
    OnChildClickListener, AppRowAdapter.EventHandler, Closeable {
  /**
   * Child view type ids; getChildTypeCount returns 5, so these must stay the distinct values 0 to
   * 4 for row recycling to match views to types.
   */
  private static final int CHILD_TYPE_POST = 0;
  private static final int CHILD_TYPE_APP = 1;
  private static final int CHILD_TYPE_LOADING = 2;
  private static final int CHILD_TYPE_EMPTY = 3;
  private static final int CHILD_TYPE_MORE = 4;
  /**
   * Rows shown per group while collapsed; the "more" row sits at exactly this child position.
   */
  private static final int COLLAPSED_CHILD_COUNT = 5;
  private final DotsActivity context;
  /**
   * Registered on every child adapter, so a change inside a group (for example an app row
   * changing) redraws the whole expandable list.
   */
  private final DataSetObserver childAdapterObserver;
  /**
   * Every edition and article search is run through this helper, so close can cancel them in one
   * call.
   */
  private final AsyncHelper asyncHelper = new AsyncHelper();

  /**
   * One result group; new instances start as searching, which shows a single loading row until
   * setupList runs.
   */
  private static class ResultView {
    public ListAdapter childListAdapter;
    /**
     * Extra rows appended after the primary adapter; only the top editions group has one set in
     * this adapter.
     */
    public ListAdapter secondaryChildListAdapter;
    public int titleResource;
    public boolean searching = true;
    // Set true to show the "empty" text. This is switched to false iff results are added.
    public boolean empty = false;
    public boolean resultsAreExpanded = false;
    /**
     * A snapshot of the query and search generation at creation, compared by isCurrentResult to
     * drop stale replies.
     */
    public String currentQuery = null;
    public int generation;

    /**
     * Indexes the primary adapter first, then the secondary one; with 3 primary rows, position 4
     * maps to secondary item 1. Must only be called once childListAdapter is set, that is, when
     * neither searching nor empty.
     */
    public Object getChildItem(int position) {
      if (position < childListAdapter.getCount()) {
        return childListAdapter.getItem(position);
      }
      if (secondaryChildListAdapter != null) {
        return secondaryChildListAdapter.getItem(position - childListAdapter.getCount());
      }
      return null;
    }

    /**
     * Counts both adapters; 30 primary rows plus 20 secondary rows give 50, which getChildrenCount
     * may still cut to 6.
     */
    public int getResultCount() {
      if (searching || empty) {
        return 1; // Show the loading/empty view.
      }

      int size = childListAdapter.getCount();
      if (secondaryChildListAdapter != null) {
        size += secondaryChildListAdapter.getCount();
      }

      return size;
    }

    /**
     * Uses the same primary-then-secondary split as getChildItem, and -1 when a position falls
     * past both.
     */
    public long getChildItemId(int position) {
      if (position < childListAdapter.getCount()) {
        return childListAdapter.getItemId(position);
      }
      if (secondaryChildListAdapter != null) {
        return secondaryChildListAdapter.getItemId(position - childListAdapter.getCount());
      }
      return -1;
    }

    /**
     * Delegates to whichever adapter owns the position, passing convertView on; null is returned
     * only when the position overruns a group that has no secondary adapter.
     */
    public View getChildView(int position, View convertView, ViewGroup parent) {
      if (position < childListAdapter.getCount()) {
        return childListAdapter.getView(position, convertView, parent);
      }
      if (secondaryChildListAdapter != null) {
        return secondaryChildListAdapter.getView(position - childListAdapter.getCount(),
            convertView, parent);
      }
      return null;
    }
  };

  private String currentQuery = null;
  /**
   * Incremented on every search, so even a repeated identical query gets a new generation and
   * earlier callbacks are ignored.
   */
  private int searchGeneration = 0;
  private final SearchResultListView parent;
  /**
   * The groups, in display order; group index equals position in this list.
   */
  private final List<ResultView> results = Lists.newArrayList();
  // Track whether an edition was added so we can request a full sync on close.
  private boolean wasEditionAdded = false;

  public SearchResultListViewAdapter(DotsActivity context, SearchResultListView parent) {
    this.context = context;
    this.parent = parent;
    childAdapterObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        notifyDataSetChanged();
      }

      @Override
      public void onInvalidated() {
        notifyDataSetChanged();
      }
    };
  }

  /**
   * Renders article results as post summaries, reusing a recycled view when one is given, and
   * showing date, author and edition name.
   */
  private static class SearchPostAdapter extends ArrayAdapter<PostSummaryResult> {
    private final PostSummaryView.Builder postViewBuilder = PostSummaryView.newBuilder()
        .setShowDateAndAuthor(true).setShowEditionName(true);

    public SearchPostAdapter(Context context, List<PostSummaryResult> postsList) {
      super(context, 0, postsList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      PostSummaryResult psr = getItem(position);
      PostSummaryView postView;
      if (convertView != null) {
        postView = postViewBuilder.build(convertView);
      } else {
        postView = postViewBuilder.build(getContext(), parent);
      }
      postView.bindPostSummaryToView(psr.getSummary());
      return postView.getView();
    }
  }

  /**
   * Detaches the shared observer before dropping groups, so old adapters can no longer trigger
   * redraws of this list.
   */
  private void clearResults() {
    for (ResultView result : results) {
      if (result.childListAdapter != null) {
        result.childListAdapter.unregisterDataSetObserver(childAdapterObserver);
      }
      if (result.secondaryChildListAdapter != null) {
        result.secondaryChildListAdapter.unregisterDataSetObserver(childAdapterObserver);
      }
    }
    results.clear();
  }

  /**
   * Creating the view does not add it to results; callers decide whether the group is shown up
   * front or only once it has rows.
   */
  private ResultView makeLoadingView(int resourceId) {
    ResultView result = new ResultView();
    result.titleResource = resourceId;
    result.currentQuery = currentQuery;
    result.generation = searchGeneration;
    return result;
  }

  /**
   * Ends the searching state and installs the adapter. An empty reply discards the adapter and
   * either marks the group empty or promotes a waiting secondary adapter. Groups already in
   * results (isEdition true) are only refreshed, while others are appended and expanded only when
   * size is positive.
   */
  private void setupList(ResultView result, boolean isEdition, ListAdapter listAdapter, int size) {
    result.searching = false;
    result.empty = false;
    if (size == 0) {
      listAdapter.unregisterDataSetObserver(childAdapterObserver);
      if (result.secondaryChildListAdapter == null) {
        result.empty = true;
      } else {
        result.childListAdapter = result.secondaryChildListAdapter;
        result.secondaryChildListAdapter = null;
      }
    } else {
      result.childListAdapter = listAdapter;
    }
    if (isEdition || size <= 0) {
      // No results. Perhaps a results group already exists. There is no need to display an empty
      // group. Just notify data set changed and return.
      notifyDataSetChanged();
      return;
    }
    results.add(result);
    // Expands the group just appended, which is always at the last index.
    parent.expandGroup(results.size() - 1);
    notifyDataSetChanged();
  }

  /**
   * True only at child position 5 of a collapsed group while several groups exist; positions past
   * the row count are rejected earlier by positionIsValid.
   */
  private boolean isMoreRow(ResultView resultView, int childPosition) {
    return results.size() > 1 && !resultView.resultsAreExpanded && childPosition == COLLAPSED_CHILD_COUNT;
  }

  private void setupAppsList(EditionSearchResponse editionSearchResponse, ResultView result,
      boolean isEdition) {
    ListAdapter listAdapter = new AppRowAdapter(context, editionSearchResponse, this);
    listAdapter.registerDataSetObserver(childAdapterObserver);
    // The response's result count decides between an empty and a filled group.
    setupList(result, isEdition, listAdapter, editionSearchResponse.getResultCount());
  }

  private void setupArticleList(PostSummaryResults response, ResultView result) {
    ListAdapter listAdapter = new SearchPostAdapter(context, response.getSummaryList());
    listAdapter.registerDataSetObserver(childAdapterObserver);
    // In magazines mode the article group is added up front, so passing isMagazines as isEdition
    // stops it from being added twice.
    setupList(result, DotsDepend.isMagazines(), listAdapter, response.getSummaryCount());
  }

  /**
   * Shared by the approved-editions and web-feed requests; a failure is handled as an empty
   * response so the loading row always ends.
   */
  private UiThreadErrorHandledCallback<SyncResponseData> createCallbackForList(
      final ResultView result, final boolean isEdition) {
    return new UiThreadErrorHandledCallback<SyncResponseData>(context) {
      @Override
      public void onSuccessUi(SyncResponseData responseData) {
        if (isCurrentResult(result)) {
          setupAppsList(responseData.getEditionSearchResponse(), result, isEdition);
        }
      }

      @Override
      public void onExceptionUi(Throwable e) {
        if (isCurrentResult(result)) {
          if (e instanceof OfflineSyncException) {
            Toast.makeText(context, R.string.edition_search_offline, Toast.LENGTH_SHORT).show();
          }
          setupAppsList(EditionSearchResponse.newBuilder().build(), result, isEdition);
        }
      }
    };
  }

  /**
   * Looks up the post in the local store on the database-read queue; a stored post opens its
   * replica format if it has one, else the post itself, and a post not stored locally opens a
   * preview.
   */
  private void showItem(final PostSummaryResult psr) {
    final String appId = psr.getSummary().getAppId();
    final String postId = psr.getSummary().getPostId();

    new QueueTask(Queue.DATABASE_READ) {
      @Override
      protected void doInBackground() {
        PostResult post = new DotsResolverAdapter(context.getContentResolver()).getPostResult(
            appId, postId);
        if (post != null) {
          AltFormat altFormat = PostUtil.getReplicaAltFormat(post.getPost());
          if (altFormat != null) {
            PostUtil.showAltFormat(context, altFormat, appId);
          } else {
            DotsDepend.navigator().showPost(context, post.getPost());
          }
        } else {
          DotsDepend.navigator().showPostPreview(context, postId, appId, false);
        }
      }
    }.execute();
  }

  /**
   * Each ResultView records the query and search generation that were current when it was
   * created. Callbacks from an earlier search compare unequal here and are dropped, so late
   * responses never touch the current groups. Objects.equal also treats two null queries as equal.
   */
  private boolean isCurrentResult(ResultView result) {
    return result.generation == searchGeneration
        && Objects.equal(result.currentQuery, currentQuery);
  }

  private void showQuerySearch() {
    // Requests are only batched here; nothing is sent until execute is called below.
    SyncResponseHandlerExecutor executor = new SyncResponseHandlerExecutor(makeRequestHeader());

    // Clearing before the generation bump means no old group survives into the new search.
    clearResults();
    searchGeneration++;

    if (!DotsDepend.isMagazines()) {
      // Added right away so the editions group shows a loading row while its requests run.
      final ResultView topEditionsResult = makeLoadingView(R.string.editions);
      results.add(topEditionsResult);
      executor.addEditionSearchRequest(makeEditionSearchRequest(currentQuery, null,
          EditionApproval.APPROVED_CURRENTS, 30, false),
          createCallbackForList(topEditionsResult, true));

      // This happens concurrently with the above request, not waiting for it to
      // complete. This is on purpose for showing results sooner - the AppsList returned below will
      // either show the results after the first request, or will be stored in a secondary slot and
      // wait for the first request to finish.
      executor.addEditionSearchRequest(SyncNodes.makeEditionSearchRequest(currentQuery, null,
          DotsShared.EditionApproval.UNAPPROVED_CURRENTS, 20, false),
          new UiThreadErrorHandledCallback<SyncResponseData>(context) {
        @Override
        public void onSuccessUi(SyncResponseData responseData) {
          // The check uses topEditionsResult because this reply's rows merge into that group
          // instead of forming their own.
          if (isCurrentResult(topEditionsResult)) {
            EditionSearchResponse editionSearchResponse = responseData.getEditionSearchResponse();
            if (editionSearchResponse.getResultCount() > 0) {
              ListAdapter listAdapter = new AppRowAdapter(context, editionSearchResponse,
                  SearchResultListViewAdapter.this);
              listAdapter.registerDataSetObserver(childAdapterObserver);
              // While the main reply is pending or has rows, these rows wait as the secondary
              // adapter, and setupList promotes them if the main reply turns out empty. If the
              // main reply already came back empty, they become the group's rows directly.
              if (topEditionsResult.searching || !topEditionsResult.empty) {
                topEditionsResult.secondaryChildListAdapter = listAdapter;
                notifyDataSetChanged();
              } else {
                setupList(topEditionsResult, true, listAdapter, editionSearchResponse.getResultCount());
              }
            }
          }
        }
      });

      // Web-category editions use a view not yet in results, so this group appears only if the
      // reply has rows.
      executor.addEditionSearchRequest(makeEditionSearchRequest(currentQuery,
          DotsShared.Category.WEB.toString(), null, 50, false),
          createCallbackForList(makeLoadingView(R.string.feed_editions), false));

      // Executing with asyncHelper ties all three edition requests to its cancelAll in close.
      executor.execute(asyncHelper);
    }

    // Articles search
    final ResultView articleResult = makeLoadingView(R.string.articles);
    if (DotsDepend.isMagazines()) {
      results.add(articleResult);
    }
    DotsDepend.dotsStore().searchPosts(currentQuery, null, asyncHelper,
        new ErrorHandledCallback<PostSummaryResults>() {
          @Override
          public void onSuccess(final PostSummaryResults response) {
            // Adapter state and notifications are changed only on the UI thread, matching the
            // edition callbacks above.
            context.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (isCurrentResult(articleResult)) {
                  setupArticleList(response, articleResult);
                }
              }
            });
          }

          @Override
          public void onException(final Throwable e) {
            // Only offline failures give feedback. On failure the article group is set up empty.
            context.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (isCurrentResult(articleResult)) {
                  if (e instanceof OfflineSyncException) {
                    Toast.makeText(context, R.string.edition_search_offline,
                        Toast.LENGTH_SHORT).show();
                  }
                  // An empty result reuses the normal path, so setupList ends the loading state
                  // and picks empty or hidden.
                  setupArticleList(PostSummaryResults.newBuilder().build(), articleResult);
                }
              }
            });
          }
        });
  }

  public void setQuery(String query) {
    this.currentQuery = query;
    showQuerySearch();
    // Notifies at once so the list redraws with the new loading groups before any reply arrives.
    notifyDataSetChanged();
  }

  @Override
  public void onNewEditionSubscription(String appId) {
    // Indicate that a sync will be required.
    wasEditionAdded = true;
  }

  @Override
  public int getGroupCount() {
    return results.size();
  }

  private boolean positionIsValid(int groupPosition) {
    return groupPosition >= 0 && groupPosition < results.size();
  }

  private boolean positionIsValid(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition)) {
      return false;
    }
    return childPosition >= 0 && childPosition < getChildrenCount(groupPosition);
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // Guards against positions the list may request just after results was cleared or rebuilt.
    if (!positionIsValid(groupPosition)) {
      return 0;
    }
    ResultView result = results.get(groupPosition);
    int size = result.getResultCount();
    // Example: 12 rows in one of three groups give 6 children, five results and the "more" row;
    // with a single group all 12 show.
    if (results.size() > 1 && !result.resultsAreExpanded && size > COLLAPSED_CHILD_COUNT) {
      // Plus extra for the "go to more" row.
      return COLLAPSED_CHILD_COUNT + 1;
    }
    return size;
  }

  @Override
  public Object getGroup(int groupPosition) {
    if (!positionIsValid(groupPosition)) {
      return null;
    }
    return results.get(groupPosition);
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition, childPosition)) {
      return null;
    }
    ResultView result = results.get(groupPosition);
    // Placeholder rows have no item, so their stable child id is returned in place of one.
    if (result.searching || result.empty || isMoreRow(result, childPosition)) {
      return getChildId(groupPosition, childPosition);
    }
    return result.getChildItem(childPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    if (!positionIsValid(groupPosition)) {
      return -1;
    }
    // The group's title string resource doubles as its stable id, so groups sharing a title would
    // share an id.
    return results.get(groupPosition).titleResource;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition, childPosition)) {
      return -1;
    }
    ResultView result = results.get(groupPosition);
    // Loading, empty and "more" rows get fixed resource ids; the order here matches getChildView
    // and getChildType.
    if (result.searching) {
      return R.id.loadingChildId;
    }
    if (result.empty) {
      return R.id.emptyChildId;
    }
    if (isMoreRow(result, childPosition)) {
      return R.id.moreChildId;
    }
    return result.getChildItemId(childPosition);
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    if (!positionIsValid(groupPosition)) {
      return convertView;
    }
    // Header setup is done only on first inflation, since recycled headers already have their
    // height and hidden parts set.
    if (convertView == null) {
      convertView = LayoutInflater.from(context)
          .inflate(R.layout.currents_home_add_editions_header_row, null);
      ViewManipulation.of(convertView).setMinimumHeight()
          .toDimension(R.dimen.currents_home_row_height);
      convertView.findViewById(R.id.seeAllResults).setVisibility(View.GONE);
      convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
    }
    String title = context.getString(results.get(groupPosition).titleResource);
    WidgetUtil.fastSetText(((TextView) convertView.findViewById(R.id.title)),
        Strings.nullToEmpty(title).toUpperCase(Locale.getDefault()));
    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    if (!positionIsValid(groupPosition, childPosition)) {
      return convertView;
    }
    ResultView result = results.get(groupPosition);
    if (result.searching) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.loading_row, null);
      }
      return convertView;
    }
    if (result.empty) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.empty_row, null);
      }
      TextView text = (TextView) convertView.findViewById(R.id.text);
      // Shows the query in use now, which matches the group because stale groups are cleared on
      // each new query.
      text.setText(context.getString(R.string.search_empty_for_query, currentQuery));
      return convertView;
    }
    if (isMoreRow(result, childPosition)) {
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.more_row, null);
      }
      TextView text = (TextView) convertView.findViewById(R.id.text);
      text.setText(context.getString(R.string.goto_more, context.getString(result.titleResource)));
      return convertView;
    }
    return result.getChildView(childPosition, convertView, parent);
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition, childPosition)) {
      return false;
    }
    ResultView result = results.get(groupPosition);
    if (isMoreRow(result, childPosition)) {
      return true;
    }
    // Only article rows open on click; app rows, loading rows and empty rows are not selectable.
    if (result.childListAdapter != null && result.childListAdapter instanceof SearchPostAdapter) {
      return true;
    }
    return false;
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
      int childPosition, long id) {
    if (!positionIsValid(groupPosition, childPosition)) {
      return false;
    }
    ResultView resultView = results.get(groupPosition);
    if (isMoreRow(resultView, childPosition)) {
      // Expand the list.
      resultView.resultsAreExpanded = true;
      notifyDataSetChanged();
      return true;
    } else if (isChildSelectable(groupPosition, childPosition)) {
      // Reads the primary adapter directly, which holds every row of an article group because only
      // the top editions group ever gets a secondary adapter.
      showItem((PostSummaryResult) resultView.childListAdapter.getItem(childPosition));
      return true;
    }
    return false;
  }

  @Override
  public int getChildTypeCount() {
    return 5;
  }

  @Override
  public int getChildType(int groupPosition, int childPosition) {
    if (!positionIsValid(groupPosition, childPosition)) {
      return -1;
    }
    ResultView result = results.get(groupPosition);
    if (result.searching) {
      return CHILD_TYPE_LOADING;
    }
    if (result.empty) {
      return CHILD_TYPE_EMPTY;
    }
    if (isMoreRow(result, childPosition)) {
      return CHILD_TYPE_MORE;
    }
    // Type is chosen by the primary adapter's class, so a group's rows all share one type.
    if (result.childListAdapter instanceof SearchPostAdapter) {
      return CHILD_TYPE_POST;
    }
    return CHILD_TYPE_APP;
  }

  @Override
  public void close() {
    if (wasEditionAdded) {
      // The receiver is made on the calling thread, before the sync request runs on the
      // database-write queue.
      final ResultReceiver receiver = context.makeDefaultResultReceiver();
      new QueueTask(Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          DotsDepend.syncUtil().requestFullSync(false, receiver);
        }
      }.execute();
    }
    // Cancels pending searches before detaching adapters, so late replies are not applied after
    // close.
    asyncHelper.cancelAll();
    clearResults();
  }
}
