/*
 * Exercises DotsSyncService's queue through the sync URIs the app requests. The sync helper
 * requests each URI at high priority through syncUtil, settles after each request, and returns
 * result codes keyed by the path after "/sync/", in request order. The first test launches the app
 * to get an edition, runs every sync kind and expects success, then removes the network and
 * expects a full sync to report offline. The second cancels the service's own timer, runs its
 * timer task by hand with a pending full user sync, and records each tick on which a service was
 * started.
 */
package com.google.apps.dots.android.dotslib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.sync.DotsSyncUris;
import com.google.apps.dots.android.dotslib.util.SyncManager.GlobalSyncStateUpdate;
import com.google.apps.dots.android.dotslib.util.SyncManager.PendingSync;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's sync queue: each kind of sync it asks for, and what each reports back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class)
public class DotsSyncServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Requests each sync as SyncUtil does and returns the result codes, by path. */
  private Map<String, Integer> sync(Uri... uris) {
    Map<String, Integer> results = new LinkedHashMap<>();
    for (Uri uri : uris) {
      // For example, "/sync/edition_content/x" becomes "edition_content/x", matching the keys of
      // the expected map.
      String path = uri.getPath().substring("/sync/".length());
      // The null placeholder fixes each path's place in request order, and any sync that never
      // reports stays null and fails the comparison.
      results.put(path, null);
      DotsDepend.syncUtil().requestSync(uri, DotsSyncUris.HIGH_PRIORITY, new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
          // The receiver was given no Handler, so it may run on another thread; the lock guards
          // the shared map.
          synchronized (results) {
            results.put(path, resultCode);
          }
        }
      });
      Device.settle();
    }
    synchronized (results) {
      return results;
    }
  }

  @Test
  public void eachSyncReportsItsResult() {
    // Launching the app populates the editions table that the query below reads.
    Device.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    String appId;
    try (Cursor editions = app.getContentResolver().query(DotsContentUris.editions(),
        new String[] {Columns.APP_ID_COLUMN.name}, null, null, null)) {
      editions.moveToFirst();
      // Uses the first edition's app id, so at least one edition must exist after launch.
      appId = editions.getString(0);
    }
    Map<String, Integer> expected = new LinkedHashMap<>();
    for (String path : new String[] {"library", "full", "edition_content/" + appId,
        "edition_images/" + appId, "translation/" + appId, "savedPosts", "preferredSections",
        "analytics", "cleanup"}) {
      expected.put(path, DotsSyncService.RESULT_SUCCESS);
    }
    Map<String, Integer> results = sync(DotsSyncUris.librarySyncUri(), DotsSyncUris.fullSyncUri(),
        DotsSyncUris.editionContentSyncUri(appId), DotsSyncUris.editionImagesSyncUri(appId),
        DotsSyncUris.translationSyncUri(appId), DotsSyncUris.savedPostSyncUri(),
        DotsSyncUris.preferredSectionSyncUri(), DotsSyncUris.analyticsSyncUri(),
        DotsSyncUris.cleanupSyncUri(), DotsSyncUris.cancelSyncUri());
    // The cancel request either ends before the queue it cancels, or with it.
    assertTrue(Set.of(DotsSyncService.RESULT_SUCCESS, DotsSyncService.RESULT_CANCELLED)
        .contains(results.remove("cancel")));
    // Map equality compares entries only, so this check depends on every sync reporting success,
    // not on the order of the entries.
    assertEquals(expected, results);

    // With no active network the service reports a full sync as offline instead of running it.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    assertEquals(Map.of("full", DotsSyncService.RESULT_OFFLINE),
        sync(DotsSyncUris.fullSyncUri()));
  }

  /**
   * Ticks of the service's timer with a user's full sync pending: each resumed sync doubles the
   * number of ticks skipped before the next, and past the limit the pending sync is dropped.
   */
  @Test
  public void pendingSyncBacksOffUntilDropped() throws Exception {
    // An account and an auth token let a full user sync resume from the timer.
    DotsDepend.prefs().setAccount(Device.ACCOUNT);
    DotsDepend.prefs().setAuthToken("token");
    DotsSyncService service = Robolectric.buildService(DotsSyncService.class).create().get();
    Field timer = DotsSyncService.class.getDeclaredField("syncTimer");
    timer.setAccessible(true);
    ((Timer) timer.get(service)).cancel();
    Method timerTask = DotsSyncService.class.getDeclaredMethod("getTimerTask");
    timerTask.setAccessible(true);
    // getTimerTask is private, so reflection fetches the same task the timer would run.
    TimerTask tick = (TimerTask) timerTask.invoke(service);
    DotsDepend.syncManager().updateGlobalSyncState(
        new GlobalSyncStateUpdate().setPendingSync(PendingSync.FULL_USER));

    // Drains service starts left from the app's start, so that each start counted below comes from
    // a tick.
    while (shadowOf(app).getNextStartedService() != null) {
      // The app's start asked for push registration.
    }
    List<Integer> syncTicks = new ArrayList<>();
    for (int i = 1; i <= 140; i++) {
      tick.run();
      // A started service on a tick means that tick resumed the pending sync.
      if (shadowOf(app).getNextStartedService() != null) {
        syncTicks.add(i);
      }
    }
    // The gaps are 2, 3, 5, 9, 17, 33 and 65, so 1, 2, 4, 8, 16, 32 and 64 ticks are skipped
    // between resumes, each gap doubling the one before.
    assertEquals(List.of(1, 3, 6, 11, 20, 37, 70, 135), syncTicks);
    // By tick 140 the pending sync has been given up and cleared.
    assertEquals(PendingSync.NONE, DotsDepend.syncManager().getGlobalState().pendingSync);
  }
}
