/*
 * Runs a full sync as two phases of child nodes, then clears the pending-sync flag. Phase 1 syncs
 * the library, then edition content (either one request per edition or one batched request), then
 * uploads, read state, cleanup and a first image pass. Phase 2 syncs images again when content
 * download is allowed. Each phase's progress is split into 1000 permille: a do-nothing placeholder
 * weighted startingOffset comes first, and the real work gets the remaining 1000 − startingOffset,
 * so a resumed user sync starts at its saved progress. The content nodes fill appIds, and the
 * image nodes reuse it; newAppIds gathers never-synced editions for the magazine notifications
 * sent in onFinish.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;
import android.database.Cursor;

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.service.MagazinesUserContentService;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A {@link SyncNode} that implements the workflow to do a "full sync" of the library and all
 * editions synced to the Android client.
 */

public class FullSync extends BaseSyncNode {

  private final Context context;
  private final boolean isMagazines;
  private final SyncManager syncManager;
  private final List<String> primaryAppIds;
  /**
   * Not final: the content nodes assign it, and SyncEditionImages fills it itself when phase 1 was
   * skipped.
   */
  private List<String> appIds;
  /**
   * Filled only by SyncEditionContentOneByOne. In batched mode it stays empty, so onFinish
   * notifies about nothing.
   */
  private final Set<String> newAppIds;
  private final boolean isContentDownloadAllowed;
  private final boolean isUserInitiated;

  public FullSync(Context context, boolean editionContentOneByOne, boolean skipLibrarySync, List<String> primaryAppIds) {
    super();
    this.context = context;
    this.primaryAppIds = primaryAppIds == null ? new ArrayList<String>() : primaryAppIds;
    syncManager = DotsDepend.syncManager();
    newAppIds = Sets.newHashSet();
    isMagazines = DotsDepend.isMagazines();
    isContentDownloadAllowed = DotsDepend.connectivityManager().isContentDownloadAllowed();
    // Only a FULL_USER pending sync counts as user-initiated; resuming and the user progress
    // phases depend on this.
    isUserInitiated = syncManager.getGlobalState().pendingSync == SyncManager.PendingSync.FULL_USER;


    // A user sync that was interrupted during the image phase resumes there and skips phase 1.
    boolean resumeImagePhase = false;
    int startingSyncPermille = 0;
    if (isUserInitiated) {
      // For example, a user sync that stopped during images at 600 permille skips phase 1 and
      // starts phase 2 with a 600 placeholder. A sync that stopped during content at 300 starts
      // phase 1 with a 300 placeholder, and phase 2 then starts at 0, which is raised to 10.
      switch(syncManager.getLastUserSyncProgressPhase()) {
        case SYNCING_USER_IMAGES:
          resumeImagePhase = true;
          startingSyncPermille = syncManager.getLastUserSyncProgressPermille();
          break;
        case SYNCING_USER_CONTENT:
          startingSyncPermille = syncManager.getLastUserSyncProgressPermille();
          break;
        default:
          break;
      }
    }

    if (!resumeImagePhase) {
      addChild(new SyncPhase1(startingSyncPermille, editionContentOneByOne, skipLibrarySync));
      // Resetting to zero makes images start from the beginning after phase 1 used the saved
      // offset.
      startingSyncPermille = 0;
    }

    addChild(new SyncPhase2(startingSyncPermille));

    // Since we are explicitly kicking this off, let the SyncState reflect that.
    addChild(new UpdateSyncState().setPendingSync(SyncManager.PendingSync.NONE));
  }

  private class SyncPhase1 extends BaseSyncNode {
    public SyncPhase1(int startingOffset, boolean editionContentOneByOne, boolean skipLibrarySync) {
      super();
      String description = context.getString(R.string.syncing_all_editions);
      // User syncs report separate content and image phases, which the constructor reads back to
      // resume; background syncs report one shared phase.
      SyncManager.SyncPhase phase = isUserInitiated ?
          SyncManager.SyncPhase.SYNCING_USER_CONTENT : SyncManager.SyncPhase.SYNCING_BACKGROUND;
      enableStatusUpdates(
          description,
          phase,
          true,
          null);
      // For example, with an offset of 300, the placeholder takes 300 of the 1000 and the real
      // phase 1 work spans the other 700.
      addChild(startingOffset, new BaseSyncNode());
      addChild(1000-startingOffset, new SyncPhase1Wrapped(editionContentOneByOne, skipLibrarySync));
    }
  }

  private class SyncPhase2 extends BaseSyncNode {
    public SyncPhase2(int startingOffset) {
      super();
      // When content download is not allowed, phase 2 has no children and adds no work.
      if (isContentDownloadAllowed) {
        String description = context.getString(R.string.syncing_images);
        SyncManager.SyncPhase phase = isUserInitiated ?
            SyncManager.SyncPhase.SYNCING_USER_IMAGES : SyncManager.SyncPhase.SYNCING_BACKGROUND;
        enableStatusUpdates(
            description,
            phase,
            true,
            null);
        // Keeps at least a 10 permille placeholder; for example, an offset of 0 becomes 10,
        // leaving 990 for the image sync.
        if (startingOffset < 10) {
          startingOffset = 10;
        }
        addChild(startingOffset, new BaseSyncNode());
        addChild(1000-startingOffset, new SyncEditionImages(true /* isPhase2 */));
      }
    }
  }

  private class SyncPhase1Wrapped extends BaseSyncNode {
    public SyncPhase1Wrapped(boolean editionContentOneByOne, boolean skipLibrarySync) {
      super();
      if (!skipLibrarySync) {
        addChild(new LibrarySync(context));
      }

      if (editionContentOneByOne) {
        // Edition content gets weight 10.0 within the wrapped phase, so its progress share is
        // larger than that of children added without a weight.
        addChild(10.0F, new SyncEditionContentOneByOne());
      } else {
        addChild(10.0F, new SyncAllEditionContent());
      }

      // Placed right after the content sync so that magazines announce new content before the
      // slower uploads, cleanup and image steps.
      addChild(new BaseSyncNode() {
        @Override
        protected SyncNode syncSelf() throws SyncException {
          maybeNotifyUserContentService();
          return super.syncSelf();
        }
      });
      addChild(new UploadAnalyticsEventsSync(context));
      if (!DotsDepend.isMagazines()) {
        addChild(new SavedPostsSync(context));
        addChild(new UpsertPostReadStateSync(context));
      }
      addChild(4.0F, new CleanUpSync(context, null));
      addChild(new CheckpointNode(context));
      if (isContentDownloadAllowed) {
        // This first image pass has isPhase2 false, so SyncEditionImages runs it without checking
        // whether background sync is allowed.
        addChild(10.0F, new SyncEditionImages(false /* isPhase2 */));
      }
    }
  }

  /**
   * Returns the app ids in the order in which they should be synced, with the
   * {@link #primaryAppIds} first.
   */
  private List<String> getEditionSyncAppIds() {
    // Gets edition ids in the order produced by getOrderedEditionSyncQuery; only the app id column
    // is read.
    Cursor c = context.getContentResolver().query(
        DatabaseConstants.Sql.createCustomSqlUri(getOrderedEditionSyncQuery(context)), null, null,
        null, null);
    List<String> appIds = Lists.newArrayListWithCapacity(c.getCount());
    int appIdColumn = c.getColumnIndex(Columns.APP_ID_COLUMN.name);
    while (c.moveToNext()) {
      appIds.add(c.getString(appIdColumn));
    }

    // Move the primary app ids to the front.
    List<String> sortedAppIds = Lists.newArrayListWithCapacity(c.getCount());
    c.close();
    // For example, a query result of [a, b, c] with primaryAppIds [c, x] gives [c, a, b]. x is
    // ignored because it has no edition row, and a primary id is moved only once, since it is
    // removed from the remaining list.
    for (String primaryAppId : primaryAppIds) {
      if (appIds.contains(primaryAppId)) {
        sortedAppIds.add(primaryAppId);
        appIds.remove(primaryAppId);
      }
    }
    sortedAppIds.addAll(appIds);
    return sortedAppIds;
  }

  public static String getOrderedEditionSyncQuery(Context context) {
    // Default sort: by app summary type, then by position in the subscriptions table.
    String defaultSort = "editions." + Columns.APP_SUMMARY_TYPE_COLUMN
        + " ASC, "
        + "subscriptions" + "." + Columns.POSITION_COLUMN + " ASC";

    // Magazines sort by the latest of the sync request, last visit and first available times.
    String magazinesSortColumn = "MAX("
        + "editions" + "." + Columns.SYNC_REQUEST_CLIENT_TIME_COLUMN + ", "
        + "editions" + "." + Columns.LAST_USER_VISITED_TIME_COLUMN + ", "
        + "editions" + "." + Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN
        + ") AS magazines_sort";

    // The left outer join keeps editions that have no matching subscription row. The
    // magazines_sort alias is selected so that ORDER BY can refer to it.
    return "SELECT editions." + Columns.APP_ID_COLUMN
        + ", " + "editions" + "." + Columns.ARCHIVE_MODE_COLUMN
        + ", " + magazinesSortColumn
        + " FROM " + "editions"
        + " LEFT OUTER JOIN " + "subscriptions"
        + " ON " + "subscriptions" + "." + Columns.APP_FAMILY_ID_COLUMN
        + " = " + "editions" + "." + Columns.APP_FAMILY_ID_COLUMN
        + " ORDER BY " + (DotsDepend.isMagazines() ? "magazines_sort DESC" : defaultSort);
  }

  private class SyncEditionImages extends BaseSyncNode {
    private final boolean isPhase2;
    public SyncEditionImages(boolean isPhase2) {
      this.isPhase2 = isPhase2;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // appIds is still null when a resumed sync skipped phase 1; in that case it is queried here.
      if (appIds == null) {
        appIds = getEditionSyncAppIds();
      }
      // Outside magazines, phase 2 images are only synced when background sync is allowed.
      if (!isPhase2 || isMagazines ||
          DotsDepend.connectivityManager().isBackgroundSyncAllowed()) {
        addChild(new BlastAttachmentSync(context, appIds, isPhase2));
      }
      return super.syncSelf();
    }
  }

  /**
   * Syncs the content of each edition with its own {@link EditionContentSync} node.
   */
  private class SyncEditionContentOneByOne extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Always queries again, replacing any earlier list, so later image nodes use the order from
      // this run.
      appIds = getEditionSyncAppIds();
      for (String appId : appIds) {
        SyncManager.AppSyncState appSyncState = syncManager.getAppSyncState(appId);
        // When the connection does not allow content download, only editions whose state allows
        // metered download are synced.
        if (!isContentDownloadAllowed && !appSyncState.allowMeteredDownload) {
          continue;
        }
        if (shouldDownloadContent(appId)) {
          addChild(new EditionContentSync(context, appId, true));
          // isAppSyncedOnce is read before this sync's response updates it, so editions never
          // synced before are recorded as new.
          boolean isNewApp = !appSyncState.isAppSyncedOnce;
          if (isNewApp) {
            newAppIds.add(appId);
          }
        }
      }
      return super.syncSelf();
    }
  }

  private class SyncAllEditionContent extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // The blob store space check is added before the batched request, so it runs first.
      addChild(new CheckBlobstoreSpaceNode(context, EditionContentSync.getBlobstoreCapacity(context), true));
      appIds = getEditionSyncAppIds();
      // One header carries a snapshot request for each downloadable edition. Outside magazines, it
      // also carries a read-state request for every edition, whatever its archive mode.
      DotsSync.SyncRequestHeader.Builder headerBuilder = SyncNodes.makeRequestHeader();

      // All editions are requested in one batch.
      for (String appId : appIds) {
        if (shouldDownloadContent(appId)) {
          DotsSync.SyncRequestHeader.EditionSnapshotRequest editionSnapshotRequest = SyncNodes.makeEditionSnapshotRequest(
              context, appId);
          headerBuilder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setEditionSnapshotRequest(editionSnapshotRequest));
        }

        if (!DotsDepend.isMagazines()) {
          headerBuilder.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder().setPostReadStateRequest(
              SyncNodes.makePostReadStateRequestForApp(appId)));
        }
      }


      // buildPartial builds the header without the protobuf check that required fields are set.
      addChild(new BlastSyncNode(headerBuilder.buildPartial(), context));
      return super.syncSelf();
    }
  }

  private boolean shouldDownloadContent(String appId) {
    // Reads the edition's stored archive mode integer, converts it with ArchiveMode.valueOf, and
    // lets shouldDownload decide.
    return DatabaseConstants.ArchiveMode.valueOf(ContentUtil.queryInt(
        context, appId, DatabaseConstants.Editions.contentUri(), Columns.ARCHIVE_MODE_COLUMN.name)).shouldDownload();
  }

  private void maybeNotifyUserContentService() {
    // The has-new-content flag is cleared in syncSelf and set by EditionSyncResponseNode when a
    // response reported new posts, so magazines notify only about content from this run.
    if (isMagazines && syncManager.getHasNewContent()) {
      MagazinesUserContentService.notifyContentChanged(context);
    }
  }

  @Override
  protected void onCancel() {
    // A cancelled sync still announces whatever new content it stored before stopping.
    maybeNotifyUserContentService();
  }

  @Override
  protected void onFinish() {
    maybeNotifyUserContentService();
    super.onFinish();
    // Editions are announced as ready only in magazines, only when the initial archive mode
    // downloads content, only when notifications are on, and only while the app is not visible.
    if (isMagazines) {
      // Notify the user about newly synced editions when the initial archive mode downloads content.
      if (DotsDepend.prefs().getInitialArchiveMode() == DatabaseConstants.ArchiveMode.DOWNLOAD &&
          Notifications.notificationsEnabled() && !DotsApplication.isVisible()) {
        for (String appId : newAppIds) {
          if (Notifications.isNotifiableAppInFamily(appId)) {
            Notifications.notifyAppReadyForReading(context, DotsDepend.navigator(), appId);
          }
        }
      }
    }
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // Cleared at the start so that only responses from this run can set the flag checked by
    // maybeNotifyUserContentService.
    syncManager.setHasNewContent(false);
    return super.syncSelf();
  }
}
