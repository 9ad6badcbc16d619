/*
 * Keeps an in-memory sync status for each app and one global sync status, writes part of each
 * app's status to the editions content provider, and passes changes on to registered listeners.
 * Per-app states are loaded from the provider once, by a background read queued in the constructor
 * or on first access, whichever takes the manager's monitor first. Callers change state through
 * the AppSyncStateUpdate and GlobalSyncStateUpdate builders; fields left null are not touched, and
 * listeners hear of an update only when some value actually changed. The getters hand out copies,
 * so stored state changes only through the update methods. The manager's monitor guards the state,
 * each listener collection has its own lock, and callbacks run after those locks are released.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.ApplicationSummaryCache;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SyncManager manages the current state of application syncing and notifies
 * registered listeners when the global or per-application state changes.
 */
public class SyncManager {
  private static final Logd LOGD = Logd.get(SyncManager.class);

  /**
   * The six persisted columns read back by loadAppStatesFromCursor; isSyncing and
   * allowMeteredDownload are never stored, so after a load they start as false.
   */
  private static final String[] QUERY_COLUMNS = {
      Columns.APP_ID_COLUMN.name,
      Columns.IS_APP_SYNCED_ONCE.name,
      Columns.LAST_SYNC_CLIENT_TIME_COLUMN.name,
      Columns.HAS_NEW_POSTS_COLUMN.name,
      Columns.PROGRESS_PERMILLE_COLUMN.name,
      Columns.SYNC_REQUEST_CLIENT_TIME_COLUMN.name,
    };

  /**
   * Template for a fresh global state; it is only ever copied, never handed out or mutated itself.
   */
  private static final GlobalSyncState DEFAULT_GLOBAL_STATE = new GlobalSyncState(SyncPhase.NOT_SYNCING,
      PendingSync.NONE, null, 0);

  private final Context appContext;
  private final Set<GlobalUpdateListener> globalStateListeners = Sets.newHashSet();
  private final Multimap<String, ApplicationUpdateListener> appListeners = HashMultimap.create();
  /**
   * Guarded by the manager's monitor and keyed by app id; values are replaced whole by
   * updateAppSyncState rather than mutated in place.
   */
  private final Map<String, AppSyncState> syncStates = Maps.newHashMap();
  /**
   * Set once the provider rows are merged into syncStates; clearGlobalAndAppStates resets it so
   * the next lookup reloads from the database.
   */
  private final AtomicBoolean syncStatesLoaded = new AtomicBoolean();
  private final ApplicationSummaryCache appSummaryCache;
  
  private GlobalSyncState globalState = DEFAULT_GLOBAL_STATE.copy();
  private boolean hasNewContent;
  /**
   * Progress and phase of the most recent user-triggered sync, kept apart from globalState so they
   * survive a later background phase; reset when the pending sync stops being FULL_USER.
   */
  private int lastUserSyncProgressPermille = 0;
  private SyncPhase lastUserSyncPhase = SyncPhase.NOT_SYNCING;
  
  public SyncManager(Context context, ApplicationSummaryCache appSummaryCache) {
    this.appContext = context.getApplicationContext();
    this.appSummaryCache = appSummaryCache;
    // Preloads app states off the caller's thread; the flag check inside the monitor keeps this
    // from loading a second time if getAppSyncStateInternal already did.
    new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
      @Override
      public void doInBackground() {
        synchronized (SyncManager.this) {
          if (!syncStatesLoaded.get()) {
            loadAppStates();
            syncStatesLoaded.set(true);
          }
        }
      }
    }.execute();
  }

  /**
   * Lazily loads the database on first use, then returns a copy of the stored state. An unknown
   * app id gets a default state that is also stored, so later lookups see the same entry.
   */
  private AppSyncState getAppSyncStateInternal(String appId) {
    AppSyncState state;
    synchronized (SyncManager.this) {
      if (!syncStatesLoaded.get()) {
        loadAppStates();
        syncStatesLoaded.set(true);
      }
      state = syncStates.get(appId);
      if (state == null) {
        state = new AppSyncState(appId);
        syncStates.put(appId, state);
      }
      state = state.copy();
    }
    return state;
  }

  /**
   * A null cursor from the resolver leaves syncStates unchanged and the caller still marks the
   * states as loaded.
   */
  private void loadAppStates() {
    ContentResolver resolver = appContext.getContentResolver();
    Cursor c = resolver.query(DotsContentUris.editions(), QUERY_COLUMNS, null, null, null);
    if (c != null) {
      try {
        loadAppStatesFromCursor(c);
      } finally {
        c.close();
      }
    }
  }

  /**
   * Booleans are stored as integers, where only 1 counts as true. Rows are gathered into a local
   * map first and then merged with put, so entries already in syncStates for apps without a row
   * are kept, while rows with the same app id replace them.
   */
  private void loadAppStatesFromCursor(Cursor c) {
    int appIdColIndex = c.getColumnIndex(Columns.APP_ID_COLUMN.name);
    int isAppSyncedOnceColIndex = c.getColumnIndex(Columns.IS_APP_SYNCED_ONCE.name);
    int lastSyncCTColIndex = c.getColumnIndex(Columns.LAST_SYNC_CLIENT_TIME_COLUMN.name);
    int hasNewPostsColIndex = c.getColumnIndex(Columns.HAS_NEW_POSTS_COLUMN.name);
    int progressPermilleColIndex = c.getColumnIndex(Columns.PROGRESS_PERMILLE_COLUMN.name);
    int syncRequestCTColIndex = c.getColumnIndex(Columns.SYNC_REQUEST_CLIENT_TIME_COLUMN.name);

    Map<String, AppSyncState> loadedStates = Maps.newHashMap();
    while (c.moveToNext()) {
      String appId = c.getString(appIdColIndex);
      AppSyncState state = new AppSyncState(appId);
      state.isAppSyncedOnce = c.getInt(isAppSyncedOnceColIndex) == 1;
      state.lastClientUpdateTime = c.getLong(lastSyncCTColIndex);
      state.hasNewPosts = c.getInt(hasNewPostsColIndex) == 1;
      state.progressPermille = c.getInt(progressPermilleColIndex);
      state.syncRequestClientTime = c.getLong(syncRequestCTColIndex);
      loadedStates.put(appId, state);
    }
    c.close();

    synchronized (SyncManager.this) {
      for (String appId : loadedStates.keySet()) {
        syncStates.put(appId, loadedStates.get(appId));
      }
    }
  }

  /**
   * Listeners are copied under the set's lock and called outside it, so a callback may register or
   * unregister listeners without concurrent modification or holding the lock during the callback.
   */
  private void notifyGlobalListeners(GlobalSyncState state) {
    Collection<GlobalUpdateListener> listenersCopy;
    // copy the current set of listeners
    synchronized (globalStateListeners) {
      listenersCopy = Lists.newArrayList(globalStateListeners);
    }
    // then loop and update the listeners
    for (GlobalUpdateListener listener : listenersCopy) {
      listener.globalStateUpdated(state);
    }
  }

  public AppSyncState getAppSyncState(String appId) {
    return getAppSyncStateInternal(appId);
  }

  public void deleteAppSyncState(String appId) {
    synchronized (SyncManager.this) {
      syncStates.remove(appId);
    }
  }

  /**
   * Clears memory only; listeners are not told and the database rows stay, so the next app lookup
   * reloads them.
   */
  public void clearGlobalAndAppStates() {
    synchronized (SyncManager.this) {
      globalState = DEFAULT_GLOBAL_STATE.copy();
      syncStates.clear();
      syncStatesLoaded.set(false);
    }
  }

  /**
   * Iterates over a snapshot of the keys so entries can be removed from the map during the loop.
   */
  public void deleteUnusedSyncStates(Set<String> followedOrInstalledAppIds) {
    synchronized (SyncManager.this) {
      for (String appId : Lists.newArrayList(syncStates.keySet())) {
        if (!followedOrInstalledAppIds.contains(appId)) {
          syncStates.remove(appId);
        }
      }
    }
  }

  public GlobalSyncState getGlobalState() {
    synchronized (SyncManager.this) {
      return globalState.copy();
    }
  }

  public void setHasNewContent(boolean hasNewContent) {
    this.hasNewContent = hasNewContent;
  }
  
  public boolean getHasNewContent() {
    return hasNewContent;
  }

  public int getLastUserSyncProgressPermille() {
    synchronized (SyncManager.this) {
      return lastUserSyncProgressPermille;
    }
  }

  public SyncPhase getLastUserSyncProgressPhase() {
    synchronized (SyncManager.this) {
      return lastUserSyncPhase;
    }
  }

  /**
   * Listens to updates of a specific application with the given app id.
   */
  public void registerApplicationUpdateListener(String appId, ApplicationUpdateListener listener) {
    // HashMultimap keeps each (appId, listener) pair once, so registering the same pair twice has
    // no extra effect.
    synchronized (appListeners) {
      appListeners.put(appId, listener);
      LOGD.d("Registered app update listener, count: %d", appListeners.size());
    }
  }

  /**
   * A null or empty id collection is ignored; otherwise the listener is registered under every id
   * it contains.
   */
  public void registerApplicationUpdateListener(Collection<String> appIds,
      ApplicationUpdateListener listener) {
    if (appIds == null || appIds.isEmpty()) {
      return;
    }
    synchronized (appListeners) {
      for (String appId : appIds) {
        appListeners.put(appId, listener);
      }
      LOGD.d("Registered app update listeners, count: %d", appListeners.size());
    }
  }

  public void registerGlobalUpdateListener(GlobalUpdateListener listener) {
    synchronized (globalStateListeners) {
      globalStateListeners.add(listener);
      LOGD.d("Registered global update listener, count: %d", globalStateListeners.size());
    }
  }

  public void unregisterApplicationUpdateListener(String appId, ApplicationUpdateListener listener) {
    synchronized (appListeners) {
      appListeners.remove(appId, listener);
      LOGD.d("Unregistered app update listener, count: %d", appListeners.size());
    }
  }

  /**
   * Removing a pair that was never registered does nothing; a null or empty collection returns at
   * once.
   */
  public void unregisterApplicationUpdateListener(Collection<String> appIds,
      ApplicationUpdateListener listener) {
    if (appIds == null || appIds.isEmpty()) {
      return;
    }
    synchronized (appListeners) {
      for (String appId : appIds) {
        appListeners.remove(appId, listener);
      }
      LOGD.d("Unregistered app update listeners, count: %d", appListeners.size());
    }
  }

  public void unregisterGlobalUpdateListener(GlobalUpdateListener listener) {
    synchronized (globalStateListeners) {
      globalStateListeners.remove(listener);
      LOGD.d("Unregistered global update listener, count: %d", globalStateListeners.size());
    }
  }

  /**
   * Works on a copy of the stored state, compares each non-null update field to it, and then
   * stores the copy back. Persisted fields go into a single ContentValues that is written after
   * the monitor is released; isSyncing and allowMeteredDownload change only memory. Listeners for
   * this app id receive the new state and a copy of the global state taken under the same lock.
   */
  public void updateAppSyncState(AppSyncStateUpdate update) {
    boolean didUpdate = false;
    AppSyncState appState;
    ContentValues values = null;
    GlobalSyncState state;
    synchronized (SyncManager.this) {
      appState = getAppSyncStateInternal(update.appId);
      // The Boolean is unboxed for the comparison, so values are compared, not references; the
      // numeric fields below behave the same way.
      if (update.isSyncing != null && appState.isSyncing != update.isSyncing) {
        appState.isSyncing = update.isSyncing;
        didUpdate = true;
      }

      if (update.progressPermille != null && appState.progressPermille != update.progressPermille) {
        if (DotsDepend.isMagazines()) {
          // Analytics for download events.
          if (appState.progressPermille <= 1 && update.progressPermille > 1) {
            trackDownloading(update.appId, "downloadstarted");
          } else if (appState.progressPermille < 1000 && update.progressPermille >= 1000) {
            trackDownloading(update.appId, "downloadcompleted");
          }
        }

        appState.progressPermille = update.progressPermille;
        // Progress changes always reach memory and listeners, but reach the database only when the
        // caller asked for it.
        if (update.storeProgressInDb) {
          if (values == null) {
            values = new ContentValues();
          }
          values.put(Columns.PROGRESS_PERMILLE_COLUMN.name, update.progressPermille);
        }
        didUpdate = true;
      }

      if (update.lastClientUpdateTime != null
          && update.lastClientUpdateTime != appState.lastClientUpdateTime) {
        appState.lastClientUpdateTime = update.lastClientUpdateTime;
        if (values == null) {
          values = new ContentValues();
        }
        values.put(Columns.LAST_SYNC_CLIENT_TIME_COLUMN.name, update.lastClientUpdateTime);
        didUpdate = true;
      }

      if (update.isAppSyncedOnce != null
          && update.isAppSyncedOnce != appState.isAppSyncedOnce) {
        if (values == null) {
          values = new ContentValues();
        }
        appState.isAppSyncedOnce = update.isAppSyncedOnce;
        values.put(Columns.IS_APP_SYNCED_ONCE.name, appState.isAppSyncedOnce);
        didUpdate = true;
      }

      if (update.hasNewPosts != null 
          && update.hasNewPosts != appState.hasNewPosts) {
        if (values == null) {
          values = new ContentValues();
        }
        appState.hasNewPosts = update.hasNewPosts;
        values.put(Columns.HAS_NEW_POSTS_COLUMN.name, appState.hasNewPosts);
        didUpdate = true;
      }

      if (update.syncRequestClientTime != null
          && update.syncRequestClientTime != appState.syncRequestClientTime) {
        if (values == null) {
          values = new ContentValues();
        }
        appState.syncRequestClientTime = update.syncRequestClientTime;
        values.put(Columns.SYNC_REQUEST_CLIENT_TIME_COLUMN.name, appState.syncRequestClientTime);
        didUpdate = true;
      }

      if (update.allowMeteredDownload != null 
          && appState.allowMeteredDownload != update.allowMeteredDownload) {
        appState.allowMeteredDownload = update.allowMeteredDownload;
        // A metered-download change suppresses the listener notification.
        didUpdate = false;
      }

      // The app id is added only when something is persisted, so an update that changes nothing
      // persisted causes no write.
      if (values != null) {
        values.put(Columns.APP_ID_COLUMN.name, update.appId);
      }

      // Storing the copy replaces the old entry whole, so earlier copies held by callers keep the
      // old values.
      syncStates.put(appState.appId, appState);

      state = globalState.copy();
    }

    // The write happens outside the monitor, so the provider call does not block other readers of
    // the manager.
    if (values != null) {
      ContentResolver resolver = appContext.getContentResolver();
      Uri uri = DatabaseConstants.Editions.getApplicationUri(update.appId);
      resolver.update(uri, values, null, null);
    }

    LOGD.d("updateAppSyncState %s", appState);

    if (didUpdate) {
      // If we updated, we copy out the list of listeners and loop over them.
      Collection<ApplicationUpdateListener> listenersCopy;
      synchronized (appListeners) {
        listenersCopy = Lists.newArrayList(appListeners.get(update.appId));
      }

      for (ApplicationUpdateListener l : listenersCopy) {
        l.applicationUpdated(appState, state);
      }
    }
  }

  /**
   * Applies every non-null field that differs from the current global state and returns a copy of
   * the result, or null when nothing changed, in which case no listener is called.
   */
  public GlobalSyncState updateGlobalSyncState(GlobalSyncStateUpdate update) {
    boolean didUpdate = false;
    GlobalSyncState state = null;
    synchronized (SyncManager.this) {
      if (update.phase != null && globalState.phase != update.phase) {
        globalState.phase = update.phase;
        didUpdate = true;
      }

      if (update.pendingSync != null && globalState.pendingSync != update.pendingSync) {
        globalState.pendingSync = update.pendingSync;
        // Any pending sync other than a full user sync clears the remembered user-sync progress,
        // so it does not carry over to a later user sync.
        if (globalState.pendingSync != PendingSync.FULL_USER) {
          lastUserSyncProgressPermille = 0;
          lastUserSyncPhase = SyncPhase.NOT_SYNCING;
        }
        didUpdate = true;
      }

      if (update.message != null && !Objects.equal(globalState.message, update.message)) {
        globalState.message = update.message;
        // clearMessage sends an empty string because null means "leave unchanged"; the empty
        // string is turned into null here. Example: current "Syncing", update "" gives a null
        // message and a notification.
        if (globalState.message.length() == 0) {
          globalState.message = null;
        }
        didUpdate = true;
      }

      if (update.progressPermille != null
          && globalState.progressPermille != update.progressPermille) {
        globalState.progressPermille = update.progressPermille;
        didUpdate = true;

        // The phase is checked after any phase change in this same update, so an update setting
        // SYNCING_USER_CONTENT and 300 permille records 300 as the last user progress.
        if (globalState.phase == SyncPhase.SYNCING_USER_CONTENT
            || globalState.phase == SyncPhase.SYNCING_USER_IMAGES) {
          lastUserSyncProgressPermille = globalState.progressPermille;
          lastUserSyncPhase = globalState.phase;
        }
      }

      if (didUpdate) {
        state = globalState.copy();
      }
    }

    if (state != null) {
      LOGD.d("updateGlobalSyncState %s", state);
      notifyGlobalListeners(state);
    }

    return state;
  }

  /**
   * Logs a download event only when an app-family id can be pulled from the app id. The event is
   * built lazily by the provider, so the app summary is read from the cache when the event is
   * requested rather than now.
   */
  public void trackDownloading(final String appId, final String label) {
    if (appId != null) {
      final String editionId = ObjectId.findIdOfType(appId, DotsShared.ObjectIdProto.Type.APP_FAMILY);
      if (!Strings.isNullOrEmpty(editionId)) {
        DotsActivity.track(editionId, new AnalyticsEventBuilder.AnalyticsEventProvider() {
          @Override
          public DotsShared.AnalyticsEvent get() {
            DotsShared.ApplicationSummary app = appSummaryCache.get(appId);
            return AnalyticsEventBuilder.newEvent("general", "download", label, app, null, null, null, null).build();
          }});
      }
    }
  }

  public interface GlobalUpdateListener {
    void globalStateUpdated(GlobalSyncState globalState);
  }

  public interface ApplicationUpdateListener {
    public void applicationUpdated(AppSyncState appSyncState, GlobalSyncState state);
  }

  /**
   * Mutable holder of the global status; the manager keeps its own instance and gives out copies.
   */
  public static class GlobalSyncState {
    public SyncPhase phase;
    public PendingSync pendingSync;
    public String message;
    public int progressPermille;

    private GlobalSyncState(SyncPhase phase, PendingSync pendingSync,
        String message, int progressPermille) {
      this.phase = phase;
      this.pendingSync = pendingSync;
      this.message = message;
      this.progressPermille = progressPermille;
    }

    public GlobalSyncState copy() {
      return new GlobalSyncState(phase, pendingSync, message, progressPermille);
    }

    @Override
    public String toString() {
      return Objects.toStringHelper(this)
          .add("phase", phase)
          .add("message", message)
          .add("progressPermille", progressPermille)
          .add("pendingSync", pendingSync)
          .toString();
    }
  }

  /**
   * Builder of optional changes for updateGlobalSyncState; a field left null is not touched.
   */
  public static class GlobalSyncStateUpdate {
    private SyncPhase phase;
    private PendingSync pendingSync;
    private String message;
    private Integer progressPermille;

    public GlobalSyncStateUpdate setPhase(SyncPhase phase) {
      this.phase = phase;
      return this;
    }

    public GlobalSyncStateUpdate setPendingSync(PendingSync pendingSync) {
      this.pendingSync = pendingSync;
      return this;
    }

    public GlobalSyncStateUpdate setMessage(String message) {
      this.message = message;
      return this;
    }
    
    /**
     * Uses the empty string as the request to clear, since a null message already means no change.
     */
    public GlobalSyncStateUpdate clearMessage() {
      this.message = "";
      return this;
    }

    /**
     * Clamps to the permille range, so 1200 becomes 1000 and -5 becomes 0.
     */
    public GlobalSyncStateUpdate setProgressPermille(int progress) {
      this.progressPermille = DotsMathUtil.clamp(progress, 0, 1000);
      return this;
    }
  }

  public enum SyncPhase {
    NOT_SYNCING, SYNCING_BACKGROUND, SYNCING_USER_CONTENT, SYNCING_USER_IMAGES
  }

  public enum PendingSync {
    NONE, FULL_BACKGROUND, FULL_USER, ANALYTICS
  }

  /**
   * Per-app status; persisted fields mirror the editions columns in QUERY_COLUMNS, while isSyncing
   * and allowMeteredDownload live only in memory.
   */
  public static class AppSyncState {
    public final String appId;
    public long lastClientUpdateTime;
    public boolean isSyncing;
    public int progressPermille;
    public boolean isAppSyncedOnce;
    public boolean hasNewPosts;
    public long syncRequestClientTime;
    public boolean allowMeteredDownload;

    private AppSyncState(String appId) {
      this.appId = appId;
    }

    /**
     * Copies every field so the stored state and the copy can change independently.
     */
    public AppSyncState copy() {
      AppSyncState state = new AppSyncState(appId);
      state.lastClientUpdateTime = lastClientUpdateTime;
      state.isSyncing = isSyncing;
      state.progressPermille = progressPermille;
      state.isAppSyncedOnce = isAppSyncedOnce;
      state.hasNewPosts = hasNewPosts;
      state.syncRequestClientTime = syncRequestClientTime;
      state.allowMeteredDownload = allowMeteredDownload;
      return state;
    }

    /**
     * Hashes the same eight fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
      return Objects.hashCode(appId, lastClientUpdateTime, isSyncing, progressPermille,
          isAppSyncedOnce, hasNewPosts, syncRequestClientTime, allowMeteredDownload);
    }

    @Override
    public boolean equals(Object otherObj) {
      if (otherObj == null || !(otherObj instanceof AppSyncState)) {
        return false;
      }

      AppSyncState other = (AppSyncState) otherObj;
      return Objects.equal(appId, other.appId)
          && lastClientUpdateTime == other.lastClientUpdateTime
          && isSyncing == other.isSyncing
          && progressPermille == other.progressPermille
          && isAppSyncedOnce == other.isAppSyncedOnce
          && hasNewPosts == other.hasNewPosts
          && syncRequestClientTime == other.syncRequestClientTime
          && allowMeteredDownload == other.allowMeteredDownload;
    }

    @Override
    public String toString() {
      return Objects.toStringHelper(this)
          .add("appId", appId)
          .add("lastClientUpdateTime", lastClientUpdateTime)
          .add("isSyncing", isSyncing)
          .add("progressPermille", progressPermille)
          .add("isAppSyncedOnce", isAppSyncedOnce)
          .add("hasNewPosts", hasNewPosts)
          .add("syncRequestClientTime", syncRequestClientTime)
          .add("allowMeteredDownload", allowMeteredDownload)
          .toString();
    }
  }

  /**
   * Builder of optional changes for updateAppSyncState; each boxed field left null leaves that
   * part of the app state untouched.
   */
  public static class AppSyncStateUpdate {
    private final String appId;
    private Long lastClientUpdateTime; // optional
    private Boolean isSyncing; // optional
    private Integer progressPermille; // optional
    /**
     * Only read when progressPermille is set; it decides whether the new progress is also written
     * to the database.
     */
    private boolean storeProgressInDb;
    private Boolean isAppSyncedOnce; // optional
    private Boolean hasNewPosts; // optional
    private Long syncRequestClientTime; // optional
    private Boolean allowMeteredDownload; // optional

    public AppSyncStateUpdate(String appId) {
      this.appId = appId;
    }

    public Long getSyncRequestClientTime() {
      return syncRequestClientTime;
    }
    
    public Boolean getHasNewPosts() {
      return hasNewPosts;
    }
    
    public Boolean getAllowMeteredDownload() {
      return allowMeteredDownload;
    }

    public AppSyncStateUpdate setLastClientUpdateTime(long lastClientUpdateTime) {
      this.lastClientUpdateTime = lastClientUpdateTime;
      return this;
    }

    public AppSyncStateUpdate setIsSyncing(boolean isSyncing) {
      this.isSyncing = isSyncing;
      return this;
    }

    /**
     * Sets and clamps the provided progress value to [0, 1000]
     *
     * @param permille 0 - 1000
     * @return this update
     */
    public AppSyncStateUpdate setProgressPermille(int permille, boolean storeProgressInDb) {
      this.progressPermille = DotsMathUtil.clamp(permille, 0, 1000);
      this.storeProgressInDb = storeProgressInDb;
      return this;
    }

    public AppSyncStateUpdate setIsAppSyncedOnce(boolean isAppSyncedOnce) {
      this.isAppSyncedOnce = isAppSyncedOnce;
      return this;
    }
    
    public AppSyncStateUpdate setHasNewPosts(boolean hasNewPosts) {
      this.hasNewPosts = hasNewPosts;
      return this;
    }

    /**
     * Takes a boxed Long so a caller can pass null, which leaves the stored request time
     * unchanged.
     */
    public AppSyncStateUpdate setSyncRequestClientTime(Long syncRequestClientTime) {
      this.syncRequestClientTime = syncRequestClientTime;
      return this;
    }
    
    public AppSyncStateUpdate setAllowMeteredDownload(boolean allowMeteredDownload) {
      this.allowMeteredDownload = allowMeteredDownload;
      return this;
    }
  }
}
