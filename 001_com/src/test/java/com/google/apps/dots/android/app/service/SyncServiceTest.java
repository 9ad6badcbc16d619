/*
 * Tests the sync adapter service under Robolectric by binding it as the sync framework does and
 * calling startSync with the system uid. sync waits on a latch that onFinished counts down,
 * settling up to 20 times, and device sets the active network and a sticky battery broadcast. With
 * charge-only syncing turned on, mobile data and an unplugged Wi-Fi device each finish without
 * starting a service or storing posts, and Wi-Fi on USB power then stores posts for the account.
 */
package com.google.apps.dots.android.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Process;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The sync framework starts the app's sync adapter for the device's Google account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class)
public class SyncServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Asks the adapter for a sync as the system does, and waits until it reports back. */
  private void sync(ISyncAdapter adapter) throws Exception {
    CountDownLatch finished = new CountDownLatch(1);
    // The calling uid is set to the system's, the caller the adapter sees when the framework
    // starts a sync.
    ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    adapter.startSync(new ISyncContext.Stub() {
      @Override
      public void sendHeartbeat() {}

      @Override
      public void onFinished(SyncResult result) {
        finished.countDown();
      }
    }, DotsContentUris.contentAuthority(), Device.ACCOUNT, new Bundle());
    // At most 20 settles; the assert below fails if onFinished never ran.
    for (int i = 0; i < 20 && finished.getCount() > 0; i++) {
      Device.settle();
    }
    assertEquals(0, finished.getCount());
  }

  /** The device's state: Wi-Fi or mobile data, charging or not. */
  private void device(int network, int plugged) {
    // network is a ConnectivityManager type constant, reported as connected and available.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            network, 0, true, NetworkInfo.State.CONNECTED));
    // A sticky broadcast is returned to any later registration for ACTION_BATTERY_CHANGED, so the
    // plug state stays readable; EXTRA_PLUGGED of 0 means not plugged in.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
  }

  private int posts() {
    // Counts every stored post, with no projection or selection.
    try (Cursor cursor = app.getContentResolver().query(DotsContentUris.posts(), null, null, null,
        null)) {
      return cursor.getCount();
    }
  }

  @Test
  public void syncRunsTheFullSyncWhereWifiAndChargingSettingsAllow() throws Exception {
    // Binding with the SyncAdapter action returns the adapter's binder, wrapped as the system
    // would.
    ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
        Robolectric.buildService(SyncService.class).create().get()
            .onBind(new Intent("android.content.SyncAdapter")));
    DotsDepend.prefs().setSyncOnlyIfCharging(true);
    // Wi-Fi only (the default) on mobile data; then charging only, on Wi-Fi but not charging.
    device(ConnectivityManager.TYPE_MOBILE, BatteryManager.BATTERY_PLUGGED_AC);
    sync(adapter);
    device(ConnectivityManager.TYPE_WIFI, 0);
    sync(adapter);
    // Neither refused sync started any service.
    assertNull(shadowOf(app).peekNextStartedService());
    assertEquals(0, posts());

    // USB power counts as charging here, so with Wi-Fi both settings allow the sync.
    device(ConnectivityManager.TYPE_WIFI, BatteryManager.BATTERY_PLUGGED_USB);
    sync(adapter);
    // The full sync signs in the test account and stores posts.
    assertEquals(Device.ACCOUNT, DotsDepend.prefs().getAccount());
    assertTrue(posts() > 0);
  }
}
