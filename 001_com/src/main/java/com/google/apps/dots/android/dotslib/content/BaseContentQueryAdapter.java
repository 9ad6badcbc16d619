package com.google.apps.dots.android.dotslib.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.Timing;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A content query adapter that queries content when a content change is observed. Note that this
 * implementation does not support delta / partial updates.
 * 
 * This class should be subclassed to provide translation between extended content values and UI
 * views.
 */
public class BaseContentQueryAdapter implements ListAdapter, SpinnerAdapter, Closeable {

  private final ContentResolver resolver;
  protected final Context appContext;
  protected final AsyncHelper asyncHelper = new AsyncHelper();

  private Logd logd;

  private boolean isDataDirty;
  private boolean isAutoquerying;
  private boolean autoQueryPaused;
  private ContentQuery contentQuery;
  private String primaryKey;
  private int primaryKeyType;
  private final Set<DataSetObserver> observers;
  private ImmutableMap<Long, ExtendedContentValues> resultsMap = ImmutableMap.of();
  private ExtendedContentValues[] results = new ExtendedContentValues[0];
  private boolean hasQueriedOnce;
  private boolean logTiming;
  private boolean logDetailedTiming;
  private Object synchronousQueryLock;

  private DotsAsyncTask.Queue queue = DotsAsyncTask.Queue.DATABASE_READ;

  protected static class ContentResults {
    public final ExtendedContentValues[] results;
    public final ImmutableMap<Long, ExtendedContentValues> resultsMap;
    public final int insertCount;
    public final int deleteCount;
    public final int updateCount;
    public final int moveCount;

    public ContentResults(List<ExtendedContentValues> results, ImmutableMap<Long, ExtendedContentValues> resultsMap,
        int insertCount, int deleteCount, int updateCount, int moveCount) {
      // The list is copied into a new array, so later changes to the list do not reach the
      // adapter.
      this.results = new ExtendedContentValues[results.size()];
      results.toArray(this.results);
      this.resultsMap = resultsMap;
      this.insertCount = insertCount;
      this.deleteCount = deleteCount;
      this.updateCount = updateCount;
      this.moveCount = moveCount;
    }
  }

  private static long getIdFromContentValue(ExtendedContentValues cv, String primaryKey, int primaryKeyType) {
    long id = 0;
    // Type 1 unboxes the Long, so a null key value throws NullPointerException. Type 0 gives every
    // row the id 0. Any other type, including the -1 set for a null Columns, throws.
    if (primaryKeyType == 1) {
      id = cv.getAsLong(primaryKey);
    } else if (primaryKeyType == 3) {
      id = StringUtil.getLongHash(cv.getAsString(primaryKey));
    } else if (primaryKeyType == 0) {
      // This is an intentional NOOP, as we want to use the default ID of 0.
    } else {
      throw new UnsupportedOperationException("Unsupported key type: " + primaryKeyType);
    }
    return id;
  }

  /**
   * Used only to build the duplicate-key error message; it mirrors the branches of
   * getIdFromContentValue.
   */
  private static String getStringIdFromContentValue(ExtendedContentValues cv, String primaryKey, int primaryKeyType) {
    String stringId = null;
    if (primaryKeyType == 1) {
      stringId = cv.getAsLong(primaryKey).toString();
    } else if (primaryKeyType == 3) {
      stringId = cv.getAsString(primaryKey);
    } else if (primaryKeyType == 0) {
      stringId = "null";
    } else {
      throw new UnsupportedOperationException("Unsupported key type: " + primaryKeyType);
    }
    return stringId;
  }

  private static long[] makeArray(Collection<Long> collection) {
    int i = 0;
    long[] array = new long[collection.size()];
    for (Long val : collection) {
      array[i++] = val;
    }
    return array;
  }

  private class ContentAsyncTask extends ResultAsyncTask<ContentResults> {

    private final ContentQuery localContentQuery;
    private final String localPrimaryKey;
    private final int localPrimaryKeyType;
    private final ImmutableMap<Long, ExtendedContentValues> oldResultsMap;
    private final ExtendedContentValues[] oldResults;

    public ContentAsyncTask() {
      // The queue is read when the task is created, so setQueryQueue affects only tasks started
      // afterwards.
      super(BaseContentQueryAdapter.this.queue);
      // Cache local versions of all the class-level variables that we read - that way, they
      // are "fresh" at the time of query before any modifications can happen.
      localContentQuery = contentQuery;
      localPrimaryKey = primaryKey;
      localPrimaryKeyType = primaryKeyType;
      oldResultsMap = resultsMap;
      oldResults = results;
    }

    private void startTiming(String tag, boolean isDetail) {
      if (isDetail && logDetailedTiming || !isDetail && logTiming) {
        Timing.start(BaseContentQueryAdapter.this.getClass().getSimpleName() + " - " + tag);
      }
    }

    private void stopTiming(String tag, boolean isDetail) {
      if (isDetail && logDetailedTiming || !isDetail && logTiming) {
        Timing.stop(BaseContentQueryAdapter.this.getClass().getSimpleName() + " - " + tag);
      }
    }

    @Override
    protected ContentResults doInBackground() {
      logd().d("doInBackground");
      startTiming("total", false);
      startTiming("query", true);
      onBeforeQuery();
      Cursor cursor = localContentQuery.query(resolver);
      stopTiming("query", true);
      ContentResults results = null;
      List<ExtendedContentValues> newResults = null;
      boolean readyForCleanup = false;
      try {
        startTiming("read", true);
        // Cancellation is checked between stages. A cancelled task skips the remaining work and
        // returns null, so it never builds results from a half-read cursor.
        if (!isCancelled()) {
          // Turn the cursor into a list of ExtendedContentValues.
          newResults = Lists.newArrayListWithCapacity(cursor.getCount());
          while (cursor.moveToNext()) {
            ExtendedContentValues cv = new ExtendedContentValues(cursor.getColumnCount());
            cv.readCursorRow(cursor);
            onLoadContentValues(cv);
            if (keepResult(cv)) {
              newResults.add(cv);
            }
          }
          // Set only after every row has been read. The later stages run only on a complete list.
          readyForCleanup = true;
        }
      } finally {
        // The cursor is closed even if reading is skipped or a subclass hook throws.
        cursor.close();
        stopTiming("read", true);
      }
      if (readyForCleanup && !isCancelled()) {
        startTiming("filter", true);
        newResults = filterResults(newResults);
        stopTiming("filter", true);
      }
      if (readyForCleanup && !isCancelled()) {
        startTiming("build", true);
        results = buildContentResults(localPrimaryKey, localPrimaryKeyType,
            newResults, oldResultsMap, oldResults);
        stopTiming("build", true);
        if (results == null) {
          logd().i("No data changes");
        } else {
          logd().i("Got data changes: %d inserts, %d deletes, %d moves, %d updates", results.insertCount,
              results.deleteCount, results.moveCount, results.updateCount);
        }
      }

      stopTiming("total", false);
      return results;
    }

    @Override
    protected void onPostExecute(ContentResults results) {
      // On the first query an empty or unchanged result still has to be applied. That sets
      // hasQueriedOnce and tells observers that data exists, even if there are zero rows.
      if (results == null && !hasQueriedOnce) {
        // Need to ensure that we have 0 values - the adapter always needs a value,
        // even if we didn't plan for it and didn't get results.

        results = new ContentResults(Lists.<ExtendedContentValues> newArrayList(),
            ImmutableMap.<Long, ExtendedContentValues> builder().build(), 0, 0, 0, 0);

      }
      if (results != null) {
        updateResults(results);
      }
      // Wakes the thread blocked in queryOnceSynchronously. This runs whether or not the result
      // changed anything.
      if (synchronousQueryLock != null) {
        synchronized (synchronousQueryLock) {
          synchronousQueryLock.notify();
          synchronousQueryLock = null;
        }
      }
    }
  }

  /**
   * Does all the processing necessary to turn a set of ExtendedContentValues into a ContentResults
   * object. This will iterate through the list and convert it into an array and map for use by
   * subclasses.
   * 
   * This also calculates the number of inserted, moved, deleted, and changed.
   */
  protected ContentResults buildContentResults(String primaryKey, int primaryKeyType,
      List<ExtendedContentValues> newValues,
      ImmutableMap<Long, ExtendedContentValues> oldResultsMap, ExtendedContentValues[] oldResults) {

    // Build all the state we need to calculate the final values.
    final ImmutableMap.Builder<Long, ExtendedContentValues> newResultsMap =
        ImmutableMap.builder();
    final List<Long> insertedIds = Lists.newLinkedList();
    final Set<Long> deletedIds = Sets.newHashSet(oldResultsMap.keySet());
    final List<Long> changedIds = Lists.newLinkedList();
    final List<Long> movedIds = Lists.newLinkedList();

    // Calculate the properties we'll need to figure out if the dataset changed.
    for (int i = 0; i < newValues.size(); i++) {
      ExtendedContentValues cv = newValues.get(i);
      long id = getIdFromContentValue(cv, primaryKey, primaryKeyType);
      // Ids are not checked for duplicates here. A repeated id is no longer in deletedIds on its
      // second occurrence, so it counts as an insert, which makes the result "changed". build()
      // then throws IllegalArgumentException, which the catch below reports.
      newResultsMap.put(id, cv);
      if (deletedIds.remove(id)) {
        // An existing id can be both changed (equality check fails) and moved (position differs).
        ExtendedContentValues oldCv = oldResultsMap.get(id);
        if (!areContentValuesEqual(oldCv, cv)) {
          changedIds.add(id);
        }
        // Identity, not equality: the row counts as unmoved only if the old array held this same
        // old object at the same index. For example, old [A, B, C] becoming [X, A, B, C] reports 1
        // insert and 3 moves.
        if (i >= oldResults.length || oldResults[i] != oldCv) {
          // We can misreport this when the dataset changes at the beginning,
          // but at least we'll report it *correctly* when scrolling to view older
          // data at different times.
          // This is a good-enough approximation for most use-cases.
          movedIds.add(id);
        }
      } else {
        insertedIds.add(id);
      }
    }

    // Returning null means no results are applied. onPostExecute then keeps the previous arrays
    // and sends no notification, unless this is the first query.
    boolean changed = insertedIds.size() > 0 || deletedIds.size() > 0 || changedIds.size() > 0
        || movedIds.size() > 0;
    ContentResults results;
    if (changed) {
      try {
        results = new ContentResults(newValues, newResultsMap.build(),
            insertedIds.size(), deletedIds.size(), changedIds.size(), movedIds.size());
      } catch (IllegalArgumentException e) {
        Set<Long> idDupes = Sets.newHashSet();
        Set<String> stringIdDupes = Sets.newHashSet();
        for (int i = 0; i < newValues.size(); i++) {
          ExtendedContentValues cv = newValues.get(i);
          long id = getIdFromContentValue(cv, primaryKey, primaryKeyType);
          if (idDupes.contains(id)) {
            stringIdDupes.add(getStringIdFromContentValue(cv, primaryKey, primaryKeyType));
          }
          idDupes.add(id);
        }
        throw new IllegalArgumentException("Primary Key: " + primaryKey +
            "  Primary Key Type: " + primaryKeyType +
            "  Query: " + contentQuery.toString() +
            "  Original Message: " + e.getMessage() +
            "  Duplicate String Keys: " + stringIdDupes.toString(), e);
      }
    } else {
      // No changes? No need for a results.
      results = null;
    }
    return results;
  }

  // Base adapter methods
  public BaseContentQueryAdapter(Context context) {
    // Holding the application context rather than the caller's context keeps an activity from
    // being retained by the adapter.
    appContext = context.getApplicationContext(); // Want to be careful about leakage.
    resolver = appContext.getContentResolver();
    Preconditions.checkState(DotsDepend.util().isMainThread());
    observers = Sets.newHashSet();
  }

  @Override
  protected void finalize() throws Throwable {
    // The adapter is expected to be stopped, through stopAutoQuery or close, before it becomes
    // unreachable.
    Preconditions.checkState(!isAutoQuerying());
    super.finalize();
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  /**
   * Compares two ContentValues sets to see if they are equal. The default implementation uses the
   * equals() method of the ExtendedContentValues class, but subclasses can override this to perform
   * their own comparisons.
   */
  protected boolean areContentValuesEqual(ExtendedContentValues cv1, ExtendedContentValues cv2) {
    String[] equalityFields = equalityFields();
    // Only the listed fields decide whether a row counts as changed; rows that differ only in
    // other fields are not reported.
    if (equalityFields != null) {
      // If equalityFields is not null, compare only the specified fields.
      for (String field : equalityFields) {
        if (!cv1.equalsField(cv2, field)) {
          return false;
        }
      }
      return true;
    } else {
      return cv1.equals(cv2);
    }
  }

  protected void checkPosition(int position) {
    if (!isPositionValid(position)) {
      throw new IndexOutOfBoundsException();
    }
  }

  private AutoQueryContentObserver autoQueryContentObserver;

  private final Map<String, AutoQueryContentObserver> extraContentObservers = Maps.newHashMap();

  private class AutoQueryContentObserver extends ContentObserver {

    public final Uri contentUri;
    public final boolean requeryForDescendents;

    public AutoQueryContentObserver(Uri contentUri, boolean requeryForDescendents) {
      super(asyncHelper.handler);
      this.contentUri = contentUri;
      this.requeryForDescendents = requeryForDescendents;
    }

    @Override
    public void onChange(boolean selfChange) {
      // While paused, changes only mark the data dirty, and resumeAutoQuerying requeries once.
      // queryOnce checks for the main thread, so this handler has to deliver on it.
      if (!autoQueryPaused) {
        queryOnce();
      } else {
        isDataDirty = true;
      }
    }
  }

  /**
   * Adds a Content Uri to watch in addition to the query's own uri.
   */
  public BaseContentQueryAdapter addContentUriToWatch(Uri contentUri,
      boolean requeryForDescendents) {
    String key = makeQueryObserverKey(contentUri, requeryForDescendents);
    // While auto-query is off, the observer is only stored and gets registered later by
    // startAutoQuery. The key includes the descendents flag, so the same uri with both flags
    // yields two separate observers.
    if (!extraContentObservers.containsKey(key)) {
      AutoQueryContentObserver newObserver =
          new AutoQueryContentObserver(contentUri, requeryForDescendents);
      extraContentObservers.put(key, newObserver);
      if (autoQueryContentObserver != null) {
        resolver.registerContentObserver(contentUri, requeryForDescendents, newObserver);
      }
    }
    return this;
  }

  /**
   * Removes a Content Uri to be watched. You must use the same requeryForDescendents as was used
   * when added.
   */
  public BaseContentQueryAdapter removeContentUriToWatch(Uri contentUri,
      boolean requeryForDescendents) {
    String key = makeQueryObserverKey(contentUri, requeryForDescendents);
    ContentObserver value = extraContentObservers.remove(key);
    if (autoQueryContentObserver != null && value != null) {
      resolver.unregisterContentObserver(value);
    }
    return this;
  }

  private static String makeQueryObserverKey(Uri contentUri, boolean requeryForDescendents) {
    return contentUri.toString() + "?descendents=" + requeryForDescendents;
  }

  public BaseContentQueryAdapter clearContentUrisToWatch() {
    if (autoQueryContentObserver != null) {
      for (ContentObserver value : extraContentObservers.values()) {
        resolver.unregisterContentObserver(value);
      }
    }
    extraContentObservers.clear();
    return this;
  }

  @Override
  public void close() {
    stopAutoQuery();
    // Observers are cleared first, so the invalidation sent by updateResults(null) reaches no one.
    unregisterAllDataSetObservers();
    updateResults(null);
  }

  public boolean containsId(long id) {
    return resultsMap.get(id) != null;
  }

  public boolean containsPrimaryValue(Object value) {
    return containsId(valueToId(value));
  }

  public BaseContentQueryAdapter enableTiming(boolean detailed) {
    logTiming = true;
    logDetailedTiming = detailed;
    return this;
  }

  /**
   * Optional list of fields compared by areContentValuesEqual(); null compares the whole values.
   */
  protected String[] equalityFields() {
    return null;
  }

  /**
   * This method can be overridden by subclasses if they want to filter the result list before it is
   * added to the adapter. Unlike keepResult(), this method is called once with the entire list,
   * rather than once for each element.
   * 
   * This method defaults to simply passing through the list without filtering.
   */
  protected List<ExtendedContentValues> filterResults(List<ExtendedContentValues> list) {
    return list;
  }

  /**
   * May be overridden if the SpinnerAdapter wants a different dropdown representation.
   */
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return getView(position, convertView, parent);
  }

  public ExtendedContentValues getContentValues(int position) {
    // An out-of-range position returns null. A valid position never holds a null entry.
    return isPositionValid(position) ? Preconditions.checkNotNull(results[position]) : null;
  }

  public ExtendedContentValues getContentValues(long id) {
    return resultsMap.get(id);
  }

  @Override
  public int getCount() {
    return results.length;
  }

  @Override
  public Object getItem(int position) {
    return getContentValues(position);
  }

  @Override
  public long getItemId(int position) {
    // An out-of-range position gives Long.MIN_VALUE rather than throwing.
    return isPositionValid(position) ? getIdFromContentValue(results[position], primaryKey,
        primaryKeyType) : Long.MIN_VALUE;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  /**
   * Subclasses should provide the view. If the view is cached, the ExtendedContentValue should be
   * cached with it.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return null;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  public boolean hasQueriedOnce() {
    return hasQueriedOnce;
  }

  /**
   * This method should work as long as every record has a non-null primary key of a valid type.
   */
  @Override
  public boolean hasStableIds() {
    return true;
  }

  public boolean isAutoQuerying() {
    return isAutoquerying;
  }

  @Override
  public boolean isEmpty() {
    return results.length == 0;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  public boolean isPositionValid(int position) {
    return position >= 0 && position < results.length;
  }

  /**
   * Must produce the same ids as getIdFromContentValue: a String is hashed like key type 3, and a
   * Long or Integer is used directly like key type 1. Any other type throws.
   */
  public static long valueToId(Object primaryValue) {
    if (primaryValue instanceof String) {
      return StringUtil.getLongHash((String) primaryValue);
    } else if (primaryValue instanceof Long) {
      return ((Long) primaryValue).longValue();
    } else if (primaryValue instanceof Integer) {
      return ((Integer) primaryValue).longValue();
    } else {
      throw new UnsupportedOperationException();
    }
  }

  protected boolean keepResult(ExtendedContentValues cv) {
    return true;
  }

  public Logd logd() {
    if (logd == null) {
      logd = Logd.get(getClass());
    }
    return logd;
  }

  public void notifyDataSetChanged() {
    List<DataSetObserver> observersCopy;
    synchronized (observers) {
      // Observers are copied under the lock, so a callback can register or unregister an observer
      // without changing the set being iterated.
      observersCopy = Lists.newArrayList(observers);
    }
    for (DataSetObserver observer : observersCopy) {
      observer.onChanged();
    }
  }

  public void notifyDataSetInvalidated() {
    List<DataSetObserver> observersCopy;
    synchronized (observers) {
      observersCopy = Lists.newArrayList(observers);
    }
    for (DataSetObserver observer : observersCopy) {
      observer.onInvalidated();
    }
  }

  /**
   * Called by the Async Task before the query is run, which will help set up groundwork for
   * on-background tasks.
   */
  protected void onBeforeQuery() {
    // No Op
  }

  /**
   * Override and process the contentValues in some way. This will be called once for every content
   * value loaded by the query before it is stored in the list/map.
   */
  protected void onLoadContentValues(ExtendedContentValues cv) {
    // NOOP
  }

  public void pauseAutoQuerying() {
    autoQueryPaused = true;
  }

  public BaseContentQueryAdapter queryOnce() {
    logd().d("queryOnce");
    Preconditions.checkState(DotsDepend.util().isMainThread());
    startQueryTask();
    isDataDirty = false;
    return this;
  }

  public void queryOnceSynchronously(int milliseconds) {
    // Must run off the main thread, because the query is started on the main thread while this
    // thread blocks.
    Preconditions.checkState(!DotsDepend.util().isMainThread());
    synchronousQueryLock = new Object();
    // The lock is taken before posting. The main thread's notify needs the same monitor, so it
    // cannot run before wait() releases it, and no notification is lost. A value of 0 milliseconds
    // waits with no timeout.
    synchronized (synchronousQueryLock) {
      asyncHelper.post(new Runnable() {
        @Override
        public void run() {
          queryOnce();
        }
      });
      try {
        synchronousQueryLock.wait(milliseconds);
      } catch (InterruptedException e) {
        // Restore the interrupt status for the caller.
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    if (observer != null) {
      synchronized (observers) {
        observers.add(observer);
      }
    }
  }

  public void resumeAutoQuerying() {
    autoQueryPaused = false;
    // Does not requery if auto-query was stopped while paused.
    if (isDataDirty && isAutoquerying) {
      queryOnce();
    }
  }

  public BaseContentQueryAdapter setNullQuery() {
    return setQuery(null, null, true);
  }

  public BaseContentQueryAdapter setQuery(ContentQuery query, Columns primaryKey) {
    return setQuery(query, primaryKey, true);
  }

  public BaseContentQueryAdapter setQuery(ContentQuery query, Columns primaryKey,
      boolean clearCurrentResults) {
    return setQuery(query,
        primaryKey != null ? primaryKey.name : null,
        primaryKey != null ? primaryKey.type : -1,
        clearCurrentResults);
  }

  public BaseContentQueryAdapter setQuery(ContentQuery query, String primaryKey,
      int primaryKeyType) {
    return this.setQuery(query, primaryKey, primaryKeyType, true);
  }

  public BaseContentQueryAdapter setQuery(ContentQuery query, String primaryKey,
      int primaryKeyType, boolean clearCurrentResults) {
    // A call with the same query, key and type does nothing, even when clearCurrentResults is
    // true.
    if ((Objects.equal(query, contentQuery) && Objects.equal(primaryKey, this.primaryKey)
        && primaryKeyType == this.primaryKeyType)) {
      return this;
    }
    boolean wasQuerying = isAutoquerying;
    // Auto-query is stopped before the fields change, so observers and tasks belonging to the old
    // query are cancelled or unregistered. Each task snapshots the fields when it is created.
    // Auto-query is then restarted against the new query only if it was running before.
    stopAutoQuery();
    contentQuery = query;
    this.primaryKey = primaryKey;
    this.primaryKeyType = primaryKeyType;
    if (clearCurrentResults) {
      updateResults(null);
    }
    if (wasQuerying) {
      startAutoQuery();
    }
    return this;
  }

  public void setQueryQueue(DotsAsyncTask.Queue queue) {
    Preconditions.checkNotNull(queue);
    this.queue = queue;
  }

  public BaseContentQueryAdapter startAutoQuery() {
    logd().d("startAutoQuery");
    isAutoquerying = true;
    // Observers are registered only once, and only when there is a query. With a null query the
    // flag is set but nothing happens until setQuery restarts auto-query. If the query has neither
    // a uri nor a notification uri, firstNonNull throws.
    if (autoQueryContentObserver == null && contentQuery != null) {
      Uri querysourceUri =
          Objects.firstNonNull(contentQuery.getUri(), contentQuery.getNotificationUri());
      autoQueryContentObserver = new AutoQueryContentObserver(querysourceUri, true);
      resolver.registerContentObserver(querysourceUri,
          true, autoQueryContentObserver);
      for (AutoQueryContentObserver observer : extraContentObservers.values()) {
        resolver.registerContentObserver(observer.contentUri,
            observer.requeryForDescendents, observer);
      }
      // The first query runs right after registration, so the adapter starts out filled and does
      // not wait for a change notification.
      queryOnce();
    }
    return this;
  }

  protected void startQueryTask() {
    logd().d("startQueryTask %s", contentQuery);
    stopQueryTask(); // Only allow the latest copy of the async task.
    if (contentQuery != null) {
      new ContentAsyncTask().execute(asyncHelper);
    }
  }

  public BaseContentQueryAdapter stopAutoQuery() {
    isAutoquerying = false;
    if (autoQueryContentObserver != null) {
      // Pending tasks are cancelled before the observers are removed. The extra observers stay in
      // the map so that startAutoQuery can register them again.
      stopQueryTask();
      resolver.unregisterContentObserver(autoQueryContentObserver);
      for (ContentObserver observer : extraContentObservers.values()) {
        resolver.unregisterContentObserver(observer);
      }
      autoQueryContentObserver = null;
    }
    return this;
  }

  protected void stopQueryTask() {
    asyncHelper.cancelAll();
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    if (observer != null) {
      synchronized (observers) {
        observers.remove(observer);
      }
    }
  }

  private void unregisterAllDataSetObservers() {
    synchronized (observers) {
      observers.clear();
    }
  }

  /**
   * The results array and resultsMap are always replaced together. A null argument also resets
   * hasQueriedOnce, so the next query is treated as the first.
   */
  protected void updateResults(ContentResults contentResults) {
    if (contentResults == null) {
      // No more content.
      resultsMap = ImmutableMap.of();
      this.results = new ExtendedContentValues[0];
      hasQueriedOnce = false;
      notifyDataSetInvalidated();
    } else {
      this.resultsMap = contentResults.resultsMap;
      this.results = contentResults.results;
      hasQueriedOnce = true;
      notifyDataSetChanged();
    }
  }
}
