/*
 * Runs the app's background sync as an Android sync adapter service. The system binds, gets the
 * lazily built adapter's binder, and calls onPerformSync on a worker thread. That method checks
 * network policy and the selected account, asks the sync utility for a full sync, and blocks on a
 * semaphore until the result callback releases it or 300 seconds pass.
 */
package com.google.apps.dots.android.dotslib.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.Logd;

import java.util.Calendar;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SyncService extends Service {
  private static final Logd LOGD = Logd.get(SyncService.class);
  private SyncAdapter syncAdapter;
  
  /**
   * Built on first bind and reused afterwards, so every bind returns the same adapter binder.
   */
  private SyncAdapter getSyncAdapter() {
    if (syncAdapter == null) {
      syncAdapter = new SyncAdapter(this);
    }
    return syncAdapter;
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    return getSyncAdapter().getSyncAdapterBinder();
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  /*
   * The SyncAdapter needs to be a thread-safe object, since it is only
   * instantiated once, and multiple calls on multiple threads call into it at
   * once.
   */
  class SyncAdapter extends AbstractThreadedSyncAdapter {
    public SyncAdapter(Context context) {
      // The true flag makes the framework handle initialization requests itself by marking the
      // account syncable.
      super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
        SyncResult syncResult) {
      if (!DotsDepend.connectivityManager().isBackgroundSyncAllowed()) {
        LOGD.i("Ignoring background sync, network conditions don't allow.");
        return;
      }
      LocalPreferences prefs = DotsDepend.prefs();
      // While an initial sync is still pending, try to pick an account so the account check below
      // can pass.
      if (prefs.getNeedsSync()) {
        DotsDepend.authHelper().maybeSelectSingleAccountSynchronous();
      }
      
      // Only the account chosen in preferences is synced; requests for any other device account
      // return without work.
      if (prefs.getAccount() == null || !account.equals(prefs.getAccount())) {
        return; // no account selected or account is different
      }

      LOGD.ii("Starting background sync (%tT)", Calendar.getInstance());
      // Starts with no permits, so the wait below blocks until onReceiveResult releases one.
      final Semaphore semaphore = new Semaphore(0);
      
      // Start the sync
      DotsDepend.syncUtil().requestFullSync(false, new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
          switch (resultCode) {
          case DotsSyncService.RESULT_SUCCESS:
            LOGD.i("background sync succeeded");
            break;
          case DotsSyncService.RESULT_CANCELLED:
            LOGD.i("background sync cancelled");
            break;
          default:
            LOGD.w("background sync error (%d)", resultCode);
          }
          semaphore.release();
        }
      });

      // Wait on background sync.
      try {
        // The wait is capped at 300 seconds and its boolean outcome is not checked, so a timeout
        // also reaches the finished log.
        semaphore.tryAcquire(300, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        LOGD.w("sync service interrupted");
      }

      LOGD.ii("sync service finished (%tT)", Calendar.getInstance());
    }
  };
}
