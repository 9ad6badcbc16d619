/*
 * Parses each HANDSHAKE item as a SyncHandshake and applies its settings. A default sync interval
 * within range updates the stored frequency and the periodic sync schedule, synced files are
 * updated when a resource flag enables it, and the breaking story categories are stored. Delete
 * items are only logged.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Sync node that parses Handshake items and stores their settings in preferences.
 */
public class HandshakeItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(HandshakeItemGroupNode.class);
  /**
   * Cap the max sync frequency to 50 years.
   */
  private static final int MAX_SYNC_FREQUENCY_MINUTES = 50 * 365 * 24 * 60;

  private final LocalPreferences prefs;

  public HandshakeItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
    prefs = DotsDepend.prefs();
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected void processDeletes(List<String> itemIds) {
    LOGD.w("Unexpected HANDSHAKE delete");
  }

  @Override
  protected void processInsert(String itemId, InputStream inputStream) throws SyncException {
    DotsShared.SyncHandshake syncHandshake;
    try {
      syncHandshake = DotsShared.SyncHandshake.parseFrom(inputStream);
    } catch (IOException e) {
      // A handshake that cannot be parsed makes the item fail with an OfflineSyncException.
      throw new OfflineSyncException("Failed to parse SyncHandshake.");
    }

    if (syncHandshake.hasDefaultSyncIntervalMinutes()) {
      int minutes = syncHandshake.getDefaultSyncIntervalMinutes();
      // Zero or negative values are ignored. The upper bound also keeps minutes * 60 within int
      // range: 26,280,000 minutes × 60 = 1,576,800,000, which is below 2,147,483,647.
      if (minutes > 0 && minutes < MAX_SYNC_FREQUENCY_MINUTES) {
        int seconds = minutes * 60;
        // The preference is rewritten and periodic sync rescheduled only when the value actually
        // changes; for example, 30 minutes becomes 1800 seconds.
        if (prefs.getDefaultSyncFrequencySeconds() != seconds) {
          prefs.setDefaultSyncFrequencySeconds(seconds);
          // Adjust the system syncing behavior If necessary.
          DotsSyncService.updatePeriodicSync(context, prefs);
        }
      }
    }

    // Synced files are updated from the handshake only when the boolean resource enables it.
    if (DotsDepend.getBooleanResource(R.bool.enable_synced_files_update)) {
      // Update the synced files from the handshake.
      DotsDepend.fileSynchronizer().updateFromHandshake(syncHandshake);
    }

    // Store the available breaking story categories.
    prefs.setAvailableBreakingStoryCategories(syncHandshake.getCategoryList());
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.HANDSHAKE;
  }

}
