package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.service.MagazinesUserContentService;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Utility for requesting syncs. Also provides convenience methods for starting syncs.
 */
public final class SyncUtil {

  private final Context appContext;
  private final LocalPreferences prefs;

  public SyncUtil(Context context, LocalPreferences prefs) {
    // The application context is kept so no shorter-lived context is held.
    this.appContext = context.getApplicationContext();
    this.prefs = prefs;
  }

  public void cancelSync(boolean isUserInitiated, ResultReceiver resultReceiver) {
    Uri uri = DotsSyncUris.cancelSyncUri();
    if (isUserInitiated) {
      uri = DotsSyncUris.markAsUserInitiated(uri);
    }
    requestSync(uri, DotsSyncUris.HIGH_PRIORITY, resultReceiver);
  }

  /**
   * Wait until the sync service picks the cancellation request, but for no longer than two
   * seconds.
   */
  public void cancelSyncNow(boolean isUserInitiated) {
    cancelSyncNow(isUserInitiated, 2000);
  }

  /**
   * Wait until the sync service picks the cancellation request, but for no longer than the given
   * timeout.
   */
  public void cancelSyncNow(boolean isUserInitiated, int timeout) {
    // With a null handler, onReceiveResult runs on whichever thread delivers the result.
    ResultReceiver cancelReceiver = new ResultReceiver(null) {

      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Same monitor as the outer block, since this is the receiver.
        synchronized (this) {
          notify();
        }
      }
    };
    synchronized (cancelReceiver) {
      // Sent while holding the monitor, so the notify cannot happen before wait releases it. With
      // no account nothing is sent, and the wait runs the full timeout.
      cancelSync(isUserInitiated, cancelReceiver);
      try {
        // This object is notified once the sync service reports a result. If
        // that takes too long, just return.
        cancelReceiver.wait(timeout);
      } catch (InterruptedException e) {
        // Restore the interrupt status for the caller.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Request syncing of generic analytics.
   */
  public void requestAnalyticsSync() {
    requestSync(DotsSyncUris.analyticsSyncUri(), DotsSyncUris.LOW_PRIORITY, null);
  }

  /**
   * Request a cleanup sync.
   */
  public void requestCleanupSync() {
    requestSync(DotsSyncUris.cleanupSyncUri(), DotsSyncUris.HIGH_PRIORITY, null);
  }
  /**
   * Request syncing the given edition's content.
   */
  public void requestEditionContentSync(String importantAppId, boolean includeRequiredImages,
      ResultReceiver resultReceiver) {
    // Throws IllegalStateException with the app id as message for a null or fake id.
    Preconditions.checkState(!ObjectId.isNullOrFakeAppId(importantAppId), importantAppId);
    Uri uri = DotsSyncUris.editionContentSyncUri(importantAppId);
    if (includeRequiredImages) {
      uri = DotsSyncUris.markIncludeRequiredImages(uri);
    }
    requestSync(uri, DotsSyncUris.HIGH_PRIORITY, resultReceiver);
  }

  /**
   * Request syncing the given edition's images.
   */
  public void requestEditionImageSync(String importantAppId, ResultReceiver resultReceiver) {
    Preconditions.checkState(!ObjectId.isNullOrFakeAppId(importantAppId), importantAppId);
    requestSync(DotsSyncUris.editionImagesSyncUri(importantAppId), DotsSyncUris.HIGH_PRIORITY,
        resultReceiver);
  }

  /**
   * Request a full sync.
   *
   * @param isUserInitiated indicate if this sync is user initiated
   */
  public void requestFullSync(boolean isUserInitiated, ResultReceiver resultReceiver) {
    requestFullSync(isUserInitiated, false, null, resultReceiver);
  }

  public void requestFullSync(boolean isUserInitiated, boolean skipLibrarySync,
      List<String> primaryAppIds, ResultReceiver resultReceiver) {
    Uri uri = DotsSyncUris.fullSyncUri();

    if (isUserInitiated) {
      uri = DotsSyncUris.markAsUserInitiated(uri);
    }
    if (skipLibrarySync) {
      uri = DotsSyncUris.markSkipLibrary(uri);
    }
    if (DotsDepend.isMagazines()) {
      // In magazines, each app is synced separately.
      uri = DotsSyncUris.markOneByOne(uri);
    }

    if (primaryAppIds != null) {
      // When null, no primary app ids are set on the uri.
      uri = DotsSyncUris.setPrimaryAppIds(uri, primaryAppIds);
    }
    requestSync(uri, DotsSyncUris.HIGH_PRIORITY, resultReceiver);
  }

  /**
   * Sync library content necessary for displaying library.
   */
  public void requestLibrarySync(ResultReceiver resultReceiver) {
    requestSync(DotsSyncUris.librarySyncUri(), DotsSyncUris.HIGH_PRIORITY, resultReceiver);
  }

  /**
   * Sync the preferredSections.
   */
  public void requestPreferredSectionsSync() {
    requestSync(DotsSyncUris.preferredSectionSyncUri(), DotsSyncUris.LOW_PRIORITY, null);
  }

  /**
   * Sync the savedPosts.
   */
  public void requestSavedPostsSync() {
    requestSync(DotsSyncUris.savedPostSyncUri(), DotsSyncUris.LOW_PRIORITY, null);
  }

  public void requestSync(Uri uri, int priority) {
    requestSync(uri, priority, null);
  }

  /**
   * Requests syncing nodes corresponding to the given {@link Uri} with the given priority. If the
   * account is unset, then it will not set the sync request.
   */
  public void requestSync(Uri uri, int priority, ResultReceiver resultReceiver) {
    // If there is no account set, just refuse to set the sync request.
    if (prefs.getAccount() != null) {
      // Update the priority in the uri.
      uri = DotsSyncUris.setPriority(uri, priority);
      Intent intent = DotsSyncService.createIntent(appContext, uri, resultReceiver);
      appContext.startService(intent);
    }
  }

  /**
   * Start a minimal sync (retrieve only the library).
   */
  public void startBasicInitialSync() {
    requestLibrarySync(new ResultReceiver(null) {

      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Only result code 1 is acted on; other codes are ignored.
        switch (resultCode) {
          case DotsSyncService.RESULT_SUCCESS:
            // Content ready.
            if (DotsDepend.isMagazines()) {
              MagazinesUserContentService.notifyContentChanged(appContext);
            }
            break;
        }
      }
    });
  }
}
