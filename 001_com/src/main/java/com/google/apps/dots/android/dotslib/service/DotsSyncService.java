/*
 * Runs sync requests as an Android service: each start intent carries a sync URI, which is turned
 * into a sync node wrapped in a SyncNodeProcessor and enqueued on one SyncProcessorQueue.
 * onStartCommand hands every intent to a one-thread scheduled executor, which calls handleIntent;
 * handleIntent dispatches on the URI match to a schedule method, and most of these cancel queued
 * work before enqueuing. A fixed-rate Timer polls the global sync state every tick, re-requests
 * pending syncs with doubling backoff, and logs when the queue seems stuck. After each processor
 * finishes, a shutdown check is scheduled TTL later, and it stops the service once both the
 * executor and the sync queue are idle. Static helpers build request intents and set up
 * ContentResolver periodic sync for the account.
 */
package com.google.apps.dots.android.dotslib.service;

import static com.google.common.base.Preconditions.checkNotNull;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.format.DateUtils;

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.sync.BaseSyncNode;
import com.google.apps.dots.android.dotslib.sync.BlastAttachmentSync;
import com.google.apps.dots.android.dotslib.sync.CleanUpSync;
import com.google.apps.dots.android.dotslib.sync.DotsSyncUris;
import com.google.apps.dots.android.dotslib.sync.EditionContentSync;
import com.google.apps.dots.android.dotslib.sync.FullSync;
import com.google.apps.dots.android.dotslib.sync.InitialSingleEditionSync;
import com.google.apps.dots.android.dotslib.sync.LibrarySync;
import com.google.apps.dots.android.dotslib.sync.PreferredSectionsSync;
import com.google.apps.dots.android.dotslib.sync.SavedPostsSync;
import com.google.apps.dots.android.dotslib.sync.SyncNodeProcessor;
import com.google.apps.dots.android.dotslib.sync.SyncProcessorQueue;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.sync.TranslationSync;
import com.google.apps.dots.android.dotslib.sync.UploadAnalyticsEventsSync;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.SyncManager.GlobalSyncStateUpdate;
import com.google.apps.dots.android.dotslib.util.SyncManager.PendingSync;
import com.google.apps.dots.android.dotslib.util.SyncManager.SyncPhase;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Intent Service responsible for syncing content.
 *
 * <p>
 * This service can be started with simple intents that describe the type of sync to perform. These
 * will be enqueued and run serially. If the service is started without network connectivity, the
 * request will be ignored and a result enqueued immediately.
 *
 * <p>
 * This currently also implements a simple timer based execution to handle backoff behavior.
 */
public class DotsSyncService extends Service {
  /**
   * Returned by onBind, so a bound client gets a direct reference to the running service instance.
   */
  public class MyBinder extends Binder {
    public DotsSyncService getService() {
      return DotsSyncService.this;
    }
  }

  /**
   * Scheduled on the executor TTL after a processor finishes, so the idle check runs on the same
   * single thread as SyncRequest and never overlaps intent handling.
   */
  private class ShutdownRequest implements Runnable {
    @Override
    public void run() {
      handleShutdownRequest();
    }
  }

  /**
   * Moves an intent and its start id onto the executor thread, so handleIntent runs off the main
   * thread and requests run one at a time.
   */
  private class SyncRequest implements Runnable {
    private final Intent intent;
    private final int startId;

    public SyncRequest(int startId, Intent intent) {
      this.startId = startId;
      this.intent = intent;
    }

    @Override
    public void run() {
      handleIntent(intent, startId);
    }
  }

  // Legal result codes.
  public static final int RESULT_SUCCESS = 1;
  /**
   * scheduleSync uses this to cancel a processor at once when there is no connectivity.
   */
  public static final int RESULT_OFFLINE = 2;
  public static final int RESULT_ERROR = 3;
  public static final int RESULT_CANCELLED = 4;
  public static final int RESULT_FORBIDDEN = 5;
  public static final int RESULT_NO_SPACE = 6;
  public static final int RESULT_AUTH_ERROR = 7;
  public static final int RESULT_UPGRADE_REQUIRED = 8;
  public static final int RESULT_NETWORK_ERROR = 9;
  public static final int RESULT_LOW_SPACE = 10;

  private static final Logd LOGD = Logd.get(DotsSyncService.class);
  /**
   * Passed to queue.shutdownNow in destroyQueue.
   */
  private static final long SHUTDOWN_TIMEOUT_MS = 10 * DateUtils.SECOND_IN_MILLIS;
  /**
   * Idle delay before the shutdown check: 5 minutes, or 300,000 ms.
   */
  private static final long TTL = 5 * DateUtils.MINUTE_IN_MILLIS;

  // Jittter is uniform in range: [-SYNC_JITTER seconds, SYNC_JITTER seconds]
  private static final double SYNC_JITTER = 2 * DateUtils.MINUTE_IN_MILLIS / 1000;
  /**
   * Both the first delay and the period of the sync timer, so backoff counts are in 5-second
   * ticks.
   */
  private static final long SYNC_INTERVAL = 5 * DateUtils.SECOND_IN_MILLIS;

  // How long does the queue have to be stuck before it's indicative of a real problem?
  private static final long QUEUE_STUCK_THRESHOLD_MS = 20 * DateUtils.SECOND_IN_MILLIS;
  /**
   * The timer clears a pending sync once the multiplier exceeds twice this, 128; doubling from 1
   * reaches 256 after eight triggered syncs.
   */
  private static final int MAX_SYNC_BACKOFF_MULTIPLIER = 64;

  /**
   * One day in seconds, used as the periodic sync frequency for magazines with no editions.
   */
  private static final long SYNC_INTERVAL_MAGAZINES_NO_CONTENT_SECONDS = 24 * 60 * 60; // 86,400

  private final IBinder binder = new MyBinder();

  private SyncProcessorQueue queue;
  private ScheduledThreadPoolExecutor executor;
  /**
   * Set in onDestroy before teardown so a timer tick that is still running does no sync work.
   */
  private boolean destroyed;
  private Timer syncTimer;
  private DotsConnectivityManager connectivityManager;
  private SyncUtil syncUtil;
  private SyncManager syncManager;
  /**
   * Ticks to skip after the next triggered sync; it doubles each time the timer triggers a sync,
   * and a tick that keeps no value resets it to 1.
   */
  private int syncBackoffMultiplier = 1;
  /**
   * Ticks left to skip before the pending sync is requested again; syncOrBackoff counts it down.
   */
  private int syncBackoffCounter = 0;
  /**
   * Keeps a second callback from starting while one is still running.
   */
  private boolean inSyncTimerCallback;
  /**
   * Stuck time seen on the previous tick; a smaller value now means the queue has started moving
   * again.
   */
  private long lastQueueStuckMs;
  /**
   * Warning threshold that doubles after each warning: 20 s, then 40 s, then 80 s while the queue
   * stays stuck.
   */
  private long queueStuckThresholdMs = QUEUE_STUCK_THRESHOLD_MS;

  /**
   * Creates a sync request intent handled by {@link DotsSyncService}. The uri will be used to
   * determine what and how to sync.
   */
  public static Intent createIntent(Context context, Uri uri, ResultReceiver receiver) {
    // Context and uri must be non-null; the receiver is stored without a check.
    checkNotNull(context, "missing context");
    checkNotNull(uri, "missing uri");
    // Explicit component intent; handleIntent accepts only this action string and throws on any
    // other non-null action.
    Intent intent = new Intent("com.google.apps.dots.android.dotslib.action.SYNC",
        DotsContentUris.contentUri(), context, DotsSyncService.class);
    // handleIntent reads the URI back under this same key.
    intent.putExtra("com.google.apps.dots.android.dotslib.extra.SYNC_URI", uri);
    intent.putExtra("com.google.apps.dots.android.dotslib.extra.RESULT_RECEIVER", receiver);
    return intent;
  }

  /**
   * The timer is cancelled first so no further ticks poll the queue; then the queue is shut down
   * with its timeout, and then the executor.
   */
  private void destroyQueue() {
    syncTimer.cancel();
    queue.shutdownNow(SHUTDOWN_TIMEOUT_MS);
    executor.shutdownNow();
  }

  /**
   * removePeriodicSync matches on account, authority and extras, so Bundle.EMPTY here must match
   * the extras passed to addPeriodicSync.
   */
  private static void disablePeriodicSync(LocalPreferences localPrefs) {
    LOGD.d("Disabling periodic sync");
    Account account = localPrefs.getAccount();
    ContentResolver.setSyncAutomatically(account, DotsContentUris.contentAuthority(), false);
    ContentResolver.removePeriodicSync(account, DotsContentUris.contentAuthority(), Bundle.EMPTY);
    ContentResolver.cancelSync(account, DotsContentUris.contentAuthority());
  }

  /**
   * Any priority value other than medium or high, including a missing one, maps to LOW.
   */
  private SyncNodeProcessor.Priority getPriority(Uri uri) {
    SyncNodeProcessor.Priority priority;
    switch (DotsSyncUris.getPriority(uri)) {
      case DotsSyncUris.MEDIUM_PRIORITY:
        priority = SyncNodeProcessor.Priority.MEDIUM;
        break;
      case DotsSyncUris.HIGH_PRIORITY:
        priority = SyncNodeProcessor.Priority.HIGH;
        break;
      default:
        priority = SyncNodeProcessor.Priority.LOW;
    }
    return priority;
  }

  private TimerTask getTimerTask() {
    return new TimerTask() {
      @Override
      public void run() {
        if (inSyncTimerCallback) {
          return;
        }
        inSyncTimerCallback = true;
        SyncManager.GlobalSyncState globalState = syncManager.getGlobalState();
        LOGD.v("Sync timer callback - pending sync: %s, phase: %s", globalState.pendingSync,
            globalState.phase);

        // If the app is in the foreground at any point, reset the sync backoff.
        if (DotsDepend.isMagazines() && DotsApplication.isVisible()) {
          LOGD.v("--> Resetting backoff because in foreground");
          // Zeroing the counter lets the next eligible tick request a sync at once.
          syncBackoffCounter = 0;
          syncBackoffMultiplier = 1;
        }

        // The update's returned state replaces globalState, so the chain below sees NONE; with 256
        // pending, this tick falls to "nothing to do" unless an earlier branch matches, and that
        // resets the multiplier to 1.
        if (globalState.pendingSync != PendingSync.NONE
            && syncBackoffMultiplier > MAX_SYNC_BACKOFF_MULTIPLIER * 2) {
          // That backoff is too high, clear the pending sync and try again.
          LOGD.v("--> Clearing pending sync because backoff hit the limit");
          globalState = syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
              .setPendingSync(PendingSync.NONE));
          syncBackoffCounter = 0;
        }

        // Example: a stuck time of 20,000 ms meets the 20 s threshold, logs once, and raises the
        // threshold to 40,000 ms, so the next warning comes only at 40 s.
        final long stuckMs = queue.getStuckMs();
        if (stuckMs >= queueStuckThresholdMs) {
          LOGD.w("Queue has been stuck for %d ms", stuckMs);
          LOGD.w(queue.getStackTrace());
          queueStuckThresholdMs *= 2;
        } else if (stuckMs < lastQueueStuckMs) {
          // The queue just stopped being stuck. Reset thesholdMs to give us some room
          queueStuckThresholdMs = QUEUE_STUCK_THRESHOLD_MS;
        }
        // Saved for the unstuck check on the next tick.
        lastQueueStuckMs = stuckMs;

        // Backoff resets unless a branch below keeps or changes it.
        int newSyncBackoffMultiplier = 1;

        // A tick that keeps no value leaves newSyncBackoffMultiplier at 1, so this branch also
        // resets the backoff.
        if (destroyed) {
          LOGD.v("--> Ignoring because sync service is being destroyed");
        } else if (!queue.isFinished()) {
          LOGD.v("--> Ignoring because queue isn't empty");
          newSyncBackoffMultiplier = syncBackoffMultiplier;
        } else if (!connectivityManager.isConnected()) {
          LOGD.v("--> Ignoring because not connected");
          newSyncBackoffMultiplier = syncBackoffMultiplier;
        } else if (!DotsDepend.authHelper().hasAuthToken()) {
          LOGD.v("--> Ignoring because auth token is missing");
          newSyncBackoffMultiplier = syncBackoffMultiplier;
        } else if (globalState.pendingSync == PendingSync.FULL_USER
            && !(globalState.phase == SyncPhase.SYNCING_USER_CONTENT
                || globalState.phase == SyncPhase.SYNCING_USER_IMAGES)) {
          // This is the normal timer based behavior for if we're not in the middle of
          // a user initiated sync
          newSyncBackoffMultiplier = syncOrBackoff(PendingSync.FULL_USER);
        } else if (globalState.pendingSync == PendingSync.FULL_BACKGROUND
            && globalState.phase == SyncPhase.NOT_SYNCING) {
          // A background sync also needs the connectivity manager's consent; when it is refused,
          // the multiplier goes back to 1 but the counter is not touched.
          if (connectivityManager.isBackgroundSyncAllowed()) {
            newSyncBackoffMultiplier = syncOrBackoff(PendingSync.FULL_BACKGROUND);
          } else {
            LOGD.v("--> Ignoring because connectivity rules don't permit");
          }
        } else if (globalState.pendingSync == PendingSync.ANALYTICS
            && globalState.phase == SyncPhase.NOT_SYNCING) {
          // Analytics is retried only while no sync phase is active.
          newSyncBackoffMultiplier = syncOrBackoff(PendingSync.ANALYTICS);
        } else {
          LOGD.v("--> Ignoring because nothing to do");
        }
        inSyncTimerCallback = false;
        // Example: with multiplier 4 and counter 0, syncOrBackoff requests a sync, sets the
        // counter to 4 and returns 8; the next four ticks count 3, 2, 1, 0 and keep 8, and the
        // fifth tick syncs again.
        if (syncBackoffMultiplier != newSyncBackoffMultiplier) {
          LOGD.v("Changing backoff multipler from %d to %d", syncBackoffMultiplier,
              newSyncBackoffMultiplier);
          syncBackoffMultiplier = newSyncBackoffMultiplier;
        }
      }
    };
  }

  /**
   * The executor queue also holds delayed ShutdownRequests, so while a later one is still
   * scheduled this check does nothing; only the last one scheduled can stop the service.
   */
  private void handleShutdownRequest() {
    // If current Intents present, short circuit the shutdown
    final boolean isQueueEmpty = executor.getQueue().isEmpty();
    if (isQueueEmpty && queue.isFinished()) {
      LOGD.d("handleShutdownRequet(): shutting down");
      // stopSelf with no start id stops the service even if newer starts came in, and onDestroy
      // then tears down the queue and timer.
      stopSelf();
    }
  }

  /**
   * The anonymous subclass sends every processor completion to onProcessorFinished, which
   * schedules the idle check.
   */
  private void initQueue() {
    queue = new SyncProcessorQueue(this) {
      @Override
      public void onProcessorFinished(SyncNodeProcessor processor) {
        DotsSyncService.this.onProcessorFinished();
      }
    };
    // One thread at minimum priority, so submitted requests and shutdown checks never run at the
    // same time.
    executor = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setPriority(
        Thread.MIN_PRIORITY).setNameFormat("DotsSyncService-%d").build());
  }

  /**
   * Download is allowed when the global connectivity rules permit it, or when this app's sync
   * state allows metered download.
   */
  private boolean isContentDownloadAllowedForApp(String appId) {
    return connectivityManager.isContentDownloadAllowed()
        || syncManager.getAppSyncState(appId).allowMeteredDownload;
  }

  public static boolean isPeriodicSyncEnabled(LocalPreferences localPrefs) {
    return ContentResolver.getSyncAutomatically(localPrefs.getAccount(),
        DotsContentUris.contentAuthority());
  }

  /**
   * An unmatched URI throws; because onStartCommand uses submit, the exception is held in the
   * returned Future and not thrown on the executor thread.
   */
  private void onHandleSyncIntent(Intent intent, int startId, Uri uri) {
    LOGD.i("Received sync intent: %s", uri);
    switch (DotsSyncUris.match(uri)) {
      case DotsSyncUris.LIBRARY:
        scheduleLibrarySync(intent, startId, uri);
        break;
      case DotsSyncUris.EDITION_CONTENT:
        scheduleEditionContentSync(intent, startId, uri);
        break;
      case DotsSyncUris.EDITION_IMAGES:
        scheduleEditionImagesSync(intent, startId, uri);
        break;
      case DotsSyncUris.FULL:
        scheduleFullSync(intent, startId, uri);
        break;
      case DotsSyncUris.CANCEL:
        scheduleCancel(intent, startId, uri);
        break;
      case DotsSyncUris.CLEANUP:
        scheduleCleanupSync(intent, startId, uri);
        break;
      case DotsSyncUris.ANALYTICS:
        scheduleAnalyticsSync(intent, startId, uri);
        break;
      case DotsSyncUris.INITIAL_SINGLE_EDITION:
        scheduleInitialSingleEditionSync(intent, startId, uri);
        break;
      case DotsSyncUris.TRANSLATION:
        scheduleTranslationSync(intent, startId, uri);
        break;
      case DotsSyncUris.PREFERRED_SECTIONS:
        schedulePreferredSectionsSync(intent, startId, uri);
        break;
      case DotsSyncUris.SAVED_POSTS:
        scheduleSavedPostsSync(intent, startId, uri);
        break;
      default:
        throw new IllegalArgumentException("unsupported uri: " + uri);
    }
  }

  /**
   * Scheduling on an executor that has been shut down would be rejected, so the check is skipped
   * during teardown.
   */
  private void onProcessorFinished() {
    if (!executor.isShutdown()) {
      executor.schedule(new ShutdownRequest(), TTL, TimeUnit.MILLISECONDS);
    }
  }

  private void scheduleAnalyticsSync(Intent intent, int startId, Uri uri) {
    SyncManager.GlobalSyncState globalState = syncManager.getGlobalState();
    // While a full sync is pending, an analytics request is dropped and no processor is created
    // for it.
    if (globalState.pendingSync == PendingSync.NONE
        || globalState.pendingSync == PendingSync.ANALYTICS) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
          .setPendingSync(PendingSync.ANALYTICS));
      UploadAnalyticsEventsSync sync = new UploadAnalyticsEventsSync(this);
      scheduleSync(new SyncNodeProcessor(getPriority(uri), sync, intent, startId), true);
    }
  }

  /**
   * A user-initiated cancel also clears the pending state, so the timer stops retrying; the empty
   * BaseSyncNode gives the request a processor that carries its intent and start id, and
   * queue.cancel() is called after it has been enqueued.
   */
  private void scheduleCancel(Intent intent, int startId, Uri uri) {
    if (DotsSyncUris.isUserInitiated(uri)) {
      // Clear the pending sync state.
      LOGD.v("Cancelling pending syncs");
      syncManager.updateGlobalSyncState(
          new GlobalSyncStateUpdate().setPendingSync(PendingSync.NONE));
    }
    scheduleSync(new SyncNodeProcessor(getPriority(uri), new BaseSyncNode(), intent, startId),
        false);
    queue.cancel();
  }

  private void scheduleCleanupSync(Intent intent, int startId, Uri uri) {
    CleanUpSync sync = new CleanUpSync(this, null);
    scheduleSync(new SyncNodeProcessor(getPriority(uri), sync, intent, startId), true);
  }

  private void scheduleEditionContentSync(Intent intent, int startId, Uri uri) {
    String appId = DotsSyncUris.getAppId(uri);
    // Skip the sync when content download isn't allowed for this app.
    if (isContentDownloadAllowedForApp(appId)) {
      // Whether required images are included is read from the URI.
      EditionContentSync sync = new EditionContentSync(this, appId,
          DotsSyncUris.includeRequiredImages(uri));
      scheduleSync(new SyncNodeProcessor(getPriority(uri), sync, intent, startId), true);
    }
  }

  /**
   * Uses the same per-app download gate as the content sync and passes a one-item app list.
   */
  private void scheduleEditionImagesSync(Intent intent, int startId, Uri uri) {
    String appId = DotsSyncUris.getAppId(uri);
    if (isContentDownloadAllowedForApp(appId)) {
      BlastAttachmentSync sync = new BlastAttachmentSync(this, Lists.newArrayList(appId), false);
      scheduleSync(new SyncNodeProcessor(getPriority(uri), sync, intent, startId), true);
    }
  }

  /**
   * A user-initiated request sets FULL_USER; a background request sets FULL_BACKGROUND only if
   * FULL_USER is not pending, so it never downgrades a user sync. The sync is scheduled in either
   * case.
   */
  private void scheduleFullSync(Intent intent, int startId, Uri uri) {
    if (DotsSyncUris.isUserInitiated(uri)) {
      syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
          .setPendingSync(PendingSync.FULL_USER));
    } else {
      // If we aren't currently doing a user-initiated sync, do a background sync.
      boolean userSyncPending =
          syncManager.getGlobalState().pendingSync == PendingSync.FULL_USER;
      if (!userSyncPending) {
        syncManager.updateGlobalSyncState(new GlobalSyncStateUpdate()
            .setPendingSync(PendingSync.FULL_BACKGROUND));
      }
    }
    // One-by-one mode, skipping the library and the primary app ids all come from the URI.
    FullSync sync = new FullSync(this, DotsSyncUris.isOneByOne(uri),
        DotsSyncUris.isSkipLibrary(uri), DotsSyncUris.getPrimaryAppIds(uri));
    scheduleSync(new SyncNodeProcessor(getPriority(uri), sync, intent, startId), true);
  }

  private void scheduleInitialSingleEditionSync(Intent intent, int startId, Uri uri) {
    InitialSingleEditionSync sync = new InitialSingleEditionSync(this, null);
    scheduleSync(new SyncNodeProcessor(getPriority(uri), sync, intent, startId), true);
  }

  private void scheduleLibrarySync(Intent intent, int startId, Uri uri) {
    LibrarySync sync = new LibrarySync(this);
    scheduleSync(new SyncNodeProcessor(getPriority(uri), sync, intent, startId), true);
  }

  private void schedulePreferredSectionsSync(Intent intent, int startId, Uri uri) {
    PreferredSectionsSync sync = new PreferredSectionsSync(this);
    scheduleSync(new SyncNodeProcessor(getPriority(uri), sync, intent, startId), true);
  }

  private void scheduleSavedPostsSync(Intent intent, int startId, Uri uri) {
    SavedPostsSync sync = new SavedPostsSync(this);
    scheduleSync(new SyncNodeProcessor(getPriority(uri), sync, intent, startId), true);
  }

  /**
   * Every caller except scheduleCancel passes true. The queue is cancelled even when offline. An
   * offline processor never reaches the queue's finish callback, so the shutdown check is
   * scheduled here directly.
   */
  private void scheduleSync(SyncNodeProcessor processor, boolean cancelQueued) {
    if (cancelQueued) {
      queue.cancel();
    }
    if (!connectivityManager.isConnected()) {
      processor.cancel(RESULT_OFFLINE);
      onProcessorFinished();
    } else {
      queue.enqueue(processor);
    }
  }

  private void scheduleTranslationSync(Intent intent, int startId, Uri uri) {
    TranslationSync sync = new TranslationSync(this, uri);
    scheduleSync(new SyncNodeProcessor(getPriority(uri), sync, intent, startId), true);
  }

  /**
   * Does a sync for the given pendingSync if no backoff, or backs off if we still have ticks left.
   * Returns what the new backoff multiplier should be, for this invocation.
   */
  private int syncOrBackoff(PendingSync pendingSync) {
    int newSyncBackoffMultiplier;
    if (syncBackoffCounter > 0) {
      // Active backoff counting
      syncBackoffCounter--;
      LOGD.v("--> Ignoring %s because of backoff: %d", pendingSync, syncBackoffCounter);
      newSyncBackoffMultiplier = syncBackoffMultiplier;
    } else {
      // Backoff hasn't been set or has expired, initiate a sync.
      LOGD.v("--> Resuming %s", pendingSync);
      switch (pendingSync) {
        case FULL_USER:
          syncUtil.requestFullSync(true, null);
          break;
        case FULL_BACKGROUND:
          syncUtil.requestFullSync(false, null);
          break;
        case ANALYTICS:
          syncUtil.requestAnalyticsSync();
          break;
        default:
            // no-op
      }
      // The counter becomes the current multiplier, which is the number of ticks to skip, and the
      // returned multiplier doubles for the next round.
      syncBackoffCounter = syncBackoffMultiplier;
      newSyncBackoffMultiplier = 2 * syncBackoffMultiplier;
    }
    return newSyncBackoffMultiplier;
  }

  /**
   * Sync the provided account with the user's sync preference for that account..
   *
   * <p>The preference value will determine whether or not periodic syncing will be enabled for the
   * account.
   */
  public static void updatePeriodicSync(Context context, LocalPreferences localPrefs) {
    // With sync turned off in preferences, auto sync and the periodic entry are removed.
    if (!localPrefs.getSyncEnabled()) {
      disablePeriodicSync(localPrefs);
    } else {
      // Timeout is in seconds, the unit addPeriodicSync expects.
      long timeout = localPrefs.getDefaultSyncFrequencySeconds();

      // Sync less often if there are no editions.
      if (DotsDepend.isMagazines() && SubscriptionUtil.getEditionCount(context) == 0) {
        timeout = SYNC_INTERVAL_MAGAZINES_NO_CONTENT_SECONDS;
      }
      // Calculate some jitter and apply it.
      double jitter = SYNC_JITTER * (2 * Math.random() - 1);
      // SYNC_JITTER is 120, because 120,000 / 1000 is computed in integer arithmetic, so jitter
      // lies in [-120, 120) seconds. Example: 3600 becomes a value from 3480 to 3719 after the
      // cast truncates.
      timeout = (long) (timeout + jitter);
      LOGD.d("Updating periodic sync (%d)", timeout);

      // A preference of 120 seconds or less can give a non-positive timeout; in that case only an
      // error is logged and the existing periodic sync is left unchanged.
      if (timeout > 0) {
        Account account = localPrefs.getAccount();
        ContentResolver.setSyncAutomatically(account, DotsContentUris.contentAuthority(), true);
        // Bundle.EMPTY must match the extras used by removePeriodicSync.
        ContentResolver.addPeriodicSync(account, DotsContentUris.contentAuthority(), Bundle.EMPTY,
            timeout);
      } else {
        LOGD.e("Attempted to set a negative sync frequency! (%d)", timeout);
      }
    }
  }

  /**
   * Runs on the executor thread; an intent with a null action is ignored without error.
   */
  protected void handleIntent(Intent intent, int startId) {
    String action = intent.getAction();
    if (action != null) {
      if ("com.google.apps.dots.android.dotslib.action.SYNC".equals(action)) {
        // The URI comes from the extra that createIntent sets.
        Uri uri = intent.getExtras()
            .getParcelable("com.google.apps.dots.android.dotslib.extra.SYNC_URI");
        checkNotNull(uri, "Sync requests must include uri");
        onHandleSyncIntent(intent, startId, uri);
      } else {
        throw new IllegalArgumentException("Unable to handle action: " + action);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * The dependencies and the queue must be set before the timer starts, since every tick reads
   * syncManager, queue and connectivityManager; the first tick runs after 5 s.
   */
  @Override
  public void onCreate() {
    LOGD.d("onCreate()");
    super.onCreate();
    connectivityManager = DotsDepend.connectivityManager();
    syncManager = DotsDepend.syncManager();
    syncUtil = DotsDepend.syncUtil();
    initQueue();
    destroyed = false;
    syncTimer = new Timer("DotsSyncTimer");
    syncTimer.scheduleAtFixedRate(getTimerTask(), SYNC_INTERVAL, SYNC_INTERVAL);
  }

  @Override
  public void onDestroy() {
    // Set before destroyQueue so any tick that is still running skips its work.
    destroyed = true;
    LOGD.d("onDestroy()");
    destroyQueue();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Requests run in arrival order on the single executor thread; START_NOT_STICKY means the
    // system does not recreate the service after it is killed.
    executor.submit(new SyncRequest(startId, intent));
    return START_NOT_STICKY;
  }
}
