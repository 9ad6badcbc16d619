/*
 * Keeps an in-memory list of magazine editions, each joined with its app family name, and keeps
 * that list current. Content observers on editions and app families, plus a listener on the
 * archived-magazines preference, all lead to update(). update() reads the joined rows on a
 * database-read queue and swaps the new list in on the handler's thread. Per-app sync callbacks
 * replace single entries in place instead of reloading. register() starts these sources and
 * unregister() stops them, and listeners learn of changes through a delayed runnable. Static
 * helpers build and release icon bitmap holders for a list of entries.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import static com.google.apps.dots.android.dotslib.provider.DotsContentUris.appFamilies;
import static com.google.apps.dots.android.dotslib.provider.DotsContentUris.editions;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.ArchiveMode;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.Disposable;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.SyncManager.AppSyncState;
import com.google.apps.dots.android.dotslib.util.SyncManager.ApplicationUpdateListener;
import com.google.apps.dots.android.dotslib.util.SyncManager.GlobalSyncState;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager.CacheName;
import com.google.apps.dots.android.dotslib.widget.CachedBitmapHolder;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a list of available apps.
 */
public class MagazinesHomeAppList implements ApplicationUpdateListener {
  /**
   * Delay handed to notifyRunnable before listeners are told of a change.
   */
  private static final int REFRESH_DELAY = 200;

  /**
   * Immutable snapshot of one edition row plus its sync state. equals and hashCode cover all ten
   * fields, so update() can detect an unchanged list by comparing lists with equals.
   */
  public static class Entry {
    public final String id;
    public final String name;
    public final String iconId;
    public final AppSyncState syncState;
    public final ArchiveMode archiveMode;
    public final long publicationDate;
    public final long lastUserVisitedTime;
    public final long firstAvailableClientTime;
    public final String familyId;
    public final String familyName;

    public Entry(String id, String name, String iconId, AppSyncState syncState,
        ArchiveMode archiveMode, long publicationDate, long lastUserVisitedTime,
        long firstAvailableClientTime, String familyId, String familyName) {
      this.id = id;
      this.name = name;
      this.iconId = iconId;
      this.syncState = syncState;
      this.archiveMode = archiveMode;
      this.publicationDate = publicationDate;
      this.lastUserVisitedTime = lastUserVisitedTime;
      this.firstAvailableClientTime = firstAvailableClientTime;
      this.familyId = familyId;
      this.familyName = familyName;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null || !(obj instanceof Entry)) {
        return false;
      }
      Entry o = (Entry) obj;
      return Objects.equal(id, o.id) && Objects.equal(name, o.name)
          && Objects.equal(iconId, o.iconId) && Objects.equal(syncState, o.syncState)
          && Objects.equal(archiveMode, o.archiveMode)
          && publicationDate == o.publicationDate
          && lastUserVisitedTime == o.lastUserVisitedTime
          && firstAvailableClientTime == o.firstAvailableClientTime
          && Objects.equal(familyId, o.familyId) && Objects.equal(familyName, o.familyName);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(id, name, iconId, syncState, archiveMode, publicationDate,
          lastUserVisitedTime, firstAvailableClientTime, familyId, familyName);
    }

    public int getLatestProgressPermille() {
      return syncState.progressPermille;
    }

    /**
     * An entry counts as new only while its visit time is still zero.
     */
    public boolean isNew() {
      return lastUserVisitedTime == 0;
    }
  }

  /**
   * Replaced wholesale in onPostExecute, and edited in place by applicationUpdated. getEntries
   * hands out this same list object.
   */
  private List<Entry> entries = Lists.newArrayList();
  /**
   * Set by the first reload that delivers a list and never cleared afterwards.
   */
  private boolean initialized = false;
  /**
   * True when the latest reload skipped at least one archived row because the preference hides
   * archived titles.
   */
  private boolean hasHiddenEntries;
  private final Context context;
  private final Handler handler;
  private final LocalPreferences prefs;
  private final ContentObserver observer;
  /**
   * A HashSet, so adding the same listener twice keeps one copy, and notification order is not
   * fixed.
   */
  private final Set<AppListListener> listeners = Sets.newHashSet();

  /**
   * Calls notifyListeners through the handler after REFRESH_DELAY. Every change path goes through
   * notifyListenersRateLimited rather than calling listeners directly.
   */
  private final DelayedRunnable notifyRunnable;

  private final ContentQuery query;

  private final Runnable prefListener;
  /**
   * Non-null only between registerPrefListener and unregisterPrefListener.
   */
  private Disposable prefListenerHandle;

  public MagazinesHomeAppList(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
    Preconditions.checkNotNull(this.handler);
    this.prefs = DotsDepend.prefs();
    this.query = createQuery();
    // Each content change reported to this observer starts a full reload through update().
    this.observer = new ContentObserver(handler) {
      @Override
      public void onChange(boolean selfChange) {
        update();
      }
    };
    this.notifyRunnable = new DelayedRunnable(handler, new Runnable() {
      @Override
      public void run() {
        notifyListeners();
      }
    });
    // Posts update() to the handler instead of calling it inline, so this path starts a reload
    // from the handler's thread like the others do.
    this.prefListener = new Runnable() {
      @Override
      public void run() {
        MagazinesHomeAppList.this.handler.post(new Runnable() {
          @Override
          public void run() {
            update();
          }
        });
      }
    };
    this.prefListenerHandle = null;
  }

  /**
   * The LEFT OUTER JOIN keeps editions that have no matching family row. For those rows the family
   * name column comes back null, and getEntriesSortedByAppFamilyName treats that null as "".
   */
  private ContentQuery createQuery() {
    final String editionsAlias = "editions";
    final String appFamiliesAlias = "appFamilies";
    return new ContentQuery("SELECT " + editionsAlias + "." + Columns.APP_ID_COLUMN + ", "
        + editionsAlias + "." + Columns.APP_NAME_COLUMN + ", " + editionsAlias + "."
        + Columns.APP_ICON_ID_COLUMN + ", " + editionsAlias + "." + Columns.APP_FAMILY_ID_COLUMN
        + ", " + editionsAlias + "." + Columns.ARCHIVE_MODE_COLUMN + ", " + editionsAlias + "."
        + Columns.LAST_USER_VISITED_TIME_COLUMN + ", " + editionsAlias + "."
        + Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN + ", " + editionsAlias + "."
        + Columns.PUBLICATION_DATE_COLUMN + ", " + appFamiliesAlias + "."
        + Columns.APP_FAMILY_NAME_COLUMN + " FROM " + editionsAlias + " LEFT OUTER JOIN "
        + appFamiliesAlias + " ON " + editionsAlias + "." + Columns.APP_FAMILY_ID_COLUMN + " = "
        + appFamiliesAlias + "." + Columns.APP_FAMILY_ID_COLUMN, null, null);
  }

  /**
   * Helpers for callers of getAppThumbs, which acquires none of the holders it returns.
   */
  public static void releaseAll(List<CachedBitmapHolder> bitmaps) {
    for (int i = 0; i < bitmaps.size(); i++) {
      bitmaps.get(i).release();
    }
  }

  public static void acquireAll(List<CachedBitmapHolder> bitmaps) {
    for (int i = 0; i < bitmaps.size(); i++) {
      bitmaps.get(i).acquire();
    }
  }

  /**
   * Returns a list of bitmap holders for app icons that reuses as many objects in {@code existing}
   * as possible, keeping the same order. Other holders in {@code existing} are released.
   * <p>
   * Does not actually acquire any of the returned holders; that is left up to the client.
   */
  public static List<CachedBitmapHolder> getAppThumbs(List<CachedBitmapHolder> existing,
      List<Entry> entries, Transform transform, CacheName cacheName) {
    // Transform to a map to pluck individual entries.
    Map<String, CachedBitmapHolder> map = Maps.newHashMap();
    // If two holders share an attachment id, the later one replaces the earlier one in the map,
    // and the earlier one is released.
    for (int i = 0; i < existing.size(); i++) {
      CachedBitmapHolder holder = existing.get(i);
      // Keyed by attachment id, which the loop below matches against each entry's iconId.
      CachedBitmapHolder previous = map.put(holder.getAttachmentId(), holder);
      // The identity check keeps a holder that appears twice in existing from being released while
      // it is still kept in the map.
      if (previous != null && previous != holder) {
        previous.release();
      }
    }

    // Fetch entries, reusing as many holders as we can.
    List<CachedBitmapHolder> ordered = Lists.newArrayListWithExpectedSize(entries.size());
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      // remove makes each holder reusable by at most one entry. For example, if entries A and B
      // both have iconId "x" and existing holds one "x" holder, A reuses it and B gets a new
      // holder.
      CachedBitmapHolder holder = map.remove(entry.iconId);
      if (holder != null) {
        // Found a reusable holder
        ordered.add(holder);
      } else {
        // Generate new holder
        holder = new CachedBitmapHolder(entry.iconId, cacheName, transform);
        ordered.add(holder);
      }
    }

    // Now go through the map and release whatever wasn't reused
    for (CachedBitmapHolder holder : map.values()) {
      holder.release();
    }

    return ordered;
  }

  /**
   * Interface implemented by listeners to find out when the app list's content changes.
   */
  public interface AppListListener {
    public abstract void onChange();
  }

  public void addListener(AppListListener listener) {
    listeners.add(listener);
  }

  public void removeListener(AppListListener listener) {
    listeners.remove(listener);
  }

  private void notifyListeners() {
    for (AppListListener listener : listeners) {
      listener.onChange();
    }
  }

  private void notifyListenersRateLimited() {
    // Don't notify too often.
    notifyRunnable.postDelayed(REFRESH_DELAY, 0);
  }

  /**
   * Sync listeners cover only the entries loaded at this moment. onPostExecute re-registers them
   * each time the list is replaced.
   */
  public void register() {
    context.getContentResolver().registerContentObserver(editions(), true /* forDescendents */,
        observer);
    context.getContentResolver().registerContentObserver(appFamilies(), true /* forDescendents */,
        observer);
    registerForSyncUpdates();
    registerPrefListener();
  }

  public void unregister() {
    // A single call removes the observer from both URIs it was registered for.
    context.getContentResolver().unregisterContentObserver(observer);
    unregisterForSyncUpdates();
    unregisterPrefListener();
  }

  private void registerForSyncUpdates() {
    SyncManager syncManager = DotsDepend.syncManager();
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      syncManager.registerApplicationUpdateListener(entry.id, this);
    }
  }

  private void unregisterForSyncUpdates() {
    SyncManager syncManager = DotsDepend.syncManager();
    for (int i = 0; i < entries.size(); i++) {
      syncManager.unregisterApplicationUpdateListener(entries.get(i).id, this);
    }
  }

  private void registerPrefListener() {
    // Disposing the old handle first means calling register twice still leaves only one preference
    // registration.
    if (prefListenerHandle != null) {
      prefListenerHandle.dispose();
    }
    prefListenerHandle = prefs.registerListener(prefListener,
        new String[] { "showArchivedMagazines" });
  }

  private void unregisterPrefListener() {
    if (prefListenerHandle != null) {
      prefListenerHandle.dispose();
      prefListenerHandle = null;
    }
  }

  /**
   * Returns true once the list has been loaded at least once. This can be used by clients to show
   * placeholder content while nothing has been loaded yet.
   */
  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Returns true if archived magazines exist for which entries aren't in the list (e.g., because
   * {@link LocalPreferences#getShowArchivedMagazines} returns false).
   */
  public boolean hasHiddenEntries() {
    return hasHiddenEntries;
  }

  /**
   * Returns the live list, not a copy. Its items may be replaced by applicationUpdated, and the
   * list itself is swapped out by update().
   */
  public List<Entry> getEntries() {
    return entries;
  }

  private List<Entry> getEntriesSortedBy(Comparator<Entry> comparator) {
    // Sorting a copy leaves the order of entries untouched.
    ArrayList<Entry> result = Lists.newArrayList(entries);
    Collections.sort(result, comparator);
    return result;
  }

  public List<Entry> getEntriesSortedByLastUserVisitedTime() {
    return getEntriesSortedBy(new Comparator<Entry>() {
      @Override
      public int compare(Entry lhs, Entry rhs) {
        // Sorts newest first by the later of visit time and first-available time. For example, an
        // entry with visit time 0 and first-available 500 sorts ahead of one with visit time 300
        // and first-available 100, because 500 is greater than 300.
        return Longs.compare(Math.max(rhs.lastUserVisitedTime, rhs.firstAvailableClientTime),
            Math.max(lhs.lastUserVisitedTime, lhs.firstAvailableClientTime));
      }
    });
  }

  public List<Entry> getEntriesSortedByPublicationDate() {
    return getEntriesSortedBy(new Comparator<Entry>() {
      @Override
      public int compare(Entry lhs, Entry rhs) {
        // Arguments are reversed, so later publication dates come first.
        return Longs.compare(rhs.publicationDate, lhs.publicationDate);
      }
    });
  }

  public List<Entry> getEntriesSortedByAppFamilyName() {
    return getEntriesSortedBy(new Comparator<Entry>() {
      Collator collator = Collator.getInstance();

      @Override
      public int compare(Entry lhs, Entry rhs) {
        // Entries with the same family name, including two null names, sort newest first. Other
        // entries sort by collator order of the name, with a null name compared as "".
        if (Objects.equal(lhs.familyName, rhs.familyName)) {
          return Longs.compare(rhs.publicationDate, lhs.publicationDate);
        }
        return collator.compare(lhs.familyName != null ? lhs.familyName : "",
            rhs.familyName != null ? rhs.familyName : "");
      }
    });
  }

  /**
   * Runs the query on the DATABASE_READ queue. The results are applied in onPostExecute, which
   * receives the handler through execute.
   */
  public void update() {
    new QueueTask(Queue.DATABASE_READ) {
      List<Entry> newEntries;
      boolean hiddenEntries = false;

      @Override
      protected void doInBackground() {
        // Read once per reload. A change to the preference starts a new reload through
        // prefListener.
        boolean showArchivedTitles = prefs.getShowArchivedMagazines();
        // Pull some information about each app.
        Cursor cursor = query.query(context.getContentResolver());
        // Indexes are looked up by column name. getColumnIndex returns -1 for a missing column.
        final int appIdIndex = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
        final int appNameIndex = cursor.getColumnIndex(Columns.APP_NAME_COLUMN.name);
        final int appIconIdIndex = cursor.getColumnIndex(Columns.APP_ICON_ID_COLUMN.name);
        final int appArchiveModeIndex = cursor.getColumnIndex(Columns.ARCHIVE_MODE_COLUMN.name);
        final int publicationDateIndex =
            cursor.getColumnIndex(Columns.PUBLICATION_DATE_COLUMN.name);
        final int appLastUserVisitedTimeIndex =
            cursor.getColumnIndex(Columns.LAST_USER_VISITED_TIME_COLUMN.name);
        final int appFirstAvailableClientTimeIndex =
            cursor.getColumnIndex(Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name);
        final int appFamilyIdIndex = cursor.getColumnIndex(Columns.APP_FAMILY_ID_COLUMN.name);
        final int appFamilyNameIndex =
            cursor.getColumnIndex(Columns.APP_FAMILY_NAME_COLUMN.name);

        DotsDepend.appSummaryCache();

        newEntries = Lists.newArrayList();
        while (cursor.moveToNext()) {
          String appId = cursor.getString(appIdIndex);
          // When archived titles are hidden, archived rows are skipped and only their existence is
          // recorded.
          if (!showArchivedTitles
              && ArchiveMode.valueOf(cursor.getInt(appArchiveModeIndex)) == ArchiveMode.ARCHIVED) {
            hiddenEntries = true;
            continue;
          }
          newEntries
              .add(new Entry(appId, cursor.getString(appNameIndex), cursor
                  .getString(appIconIdIndex), DotsDepend.syncManager().getAppSyncState(appId),
                  ArchiveMode.valueOf(cursor.getInt(appArchiveModeIndex)), cursor
                      .getLong(publicationDateIndex), cursor.getLong(appLastUserVisitedTimeIndex),
                  cursor.getLong(appFirstAvailableClientTimeIndex), cursor
                      .getString(appFamilyIdIndex), cursor.getString(appFamilyNameIndex)));
        }
        cursor.close();
        // After the first load, an unchanged list becomes null. onPostExecute then skips
        // re-registration and only checks whether the hidden flag changed.
        if (newEntries.equals(entries) && initialized) {
          newEntries = null;
        }
      }

      @Override
      protected void onPostExecute() {
        if (newEntries != null) {
          // Update app sync listeners.
          unregisterForSyncUpdates();
          entries = newEntries;
          initialized = true;
          hasHiddenEntries = hiddenEntries;
          registerForSyncUpdates();

          // Notify listeners.
          notifyListenersRateLimited();
        } else if (hiddenEntries != hasHiddenEntries) {
          hasHiddenEntries = hiddenEntries;
          notifyListenersRateLimited();
        }
      }
    }.execute(null, handler);
  }

  /**
   * Called when an app's sync state changes. Updates the matching entry on the handler's thread
   * and notifies listeners if its sync state differs.
   */
  @Override
  public void applicationUpdated(final AppSyncState appSyncState, GlobalSyncState globalState) {
    // Posting to the handler keeps every change to entries on the handler's thread, the same
    // thread onPostExecute uses.
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < entries.size(); i++) {
          Entry entry = entries.get(i);
          if (Objects.equal(entry.id, appSyncState.appId)) {
            // Because Entry is immutable, a changed sync state is stored by building a new Entry
            // that copies every other field.
            if (!Objects.equal(entry.syncState, appSyncState)) {
              entries.set(i, new Entry(entry.id, entry.name, entry.iconId, appSyncState,
                  entry.archiveMode, entry.publicationDate, entry.lastUserVisitedTime,
                  entry.firstAvailableClientTime, entry.familyId, entry.familyName));
              notifyListenersRateLimited();
            }
            // Only the first entry with a matching id is examined.
            break;
          }
        }
      }
    });
  }
}
