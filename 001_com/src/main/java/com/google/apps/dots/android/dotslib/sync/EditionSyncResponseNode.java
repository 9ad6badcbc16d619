/*
 * Handles one edition's sync response. processResponse reads the response header and adds child
 * nodes in order: an optional reset node, one node per item group, and a final save node. The
 * children share three things: the ContentOperations batch, the AppSyncStateUpdate, and the
 * application design builder that get() creates lazily. SaveAppDesignNode builds the design and
 * writes it to the blob store. onFinish then runs the queued database writes and records the sync
 * state inside one provider transaction, while onCancel discards the queued writes. Outside
 * magazines, if the edition is open for reading, the response is skipped and onFinish writes
 * nothing.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;

/**
 * Parses sync response entries and syncs them to the database.
 */
public class EditionSyncResponseNode extends SyncResponseNode implements Provider<DotsShared.ApplicationDesign.Builder> {
  private static final Logd LOGD = Logd.get(EditionSyncResponseNode.class);

  private final String appId;
  private final Context context;
  private final ContentOperations operations;
  private final SyncManager.AppSyncStateUpdate syncStateUpdate;
  private final SavedPostCache savedPostCache;

  /**
   * Stays null until a child calls get(). SaveAppDesignNode builds and stores a design only when
   * this is non-null, so if no child touched the design, the blob store is not written.
   */
  private DotsShared.ApplicationDesign.Builder appDesignBuilder;
  /**
   * First holds the cached design loaded by get(), then the design built in SaveAppDesignNode.
   * onFinish puts it back into the app design cache only when it is non-null.
   */
  private DotsShared.ApplicationDesign appDesign;
  /**
   * Set only when processResponse skips an edition that is being read; it turns onFinish into a
   * no-op.
   */
  private boolean skipped;

  public EditionSyncResponseNode(Context context, SyncResponseHandler responseHandler, String appId) {
    super(responseHandler, appId);
    this.context = context.getApplicationContext();
    this.appId = appId;
    this.syncStateUpdate = new SyncManager.AppSyncStateUpdate(appId);
    // Child nodes queue their database writes on this shared batch, and onFinish applies them all
    // at once, so a cancel can drop them before anything is written.
    operations = new ContentOperations(context.getContentResolver());
    savedPostCache = DotsDepend.savedPostCache();
  }

  @Override
  public DotsShared.ApplicationDesign.Builder get() {
    // On the first call, the builder is seeded from the cached design for appId, or left empty
    // when the cache has none. Later calls return the same builder, so every design group node and
    // the reset node edit one shared design.
    if (appDesignBuilder == null) {
      appDesign = DotsDepend.appDesignCache().get(appId);
      appDesignBuilder = DotsShared.ApplicationDesign.newBuilder();
      if (appDesign != null) {
        appDesignBuilder.mergeFrom(appDesign);
      }
    }
    return appDesignBuilder;
  }

  @Override
  protected void onCancel() {
    // Drops the queued writes so that nothing gathered for a cancelled response is executed.
    operations.clear();
  }

  @Override
  protected void onFinish() {
    if (!skipped) {
      // The queued writes, the sync-state update and the design cache put all happen between
      // startTransaction and commitTransaction.
      DotsContentProvider.startTransaction(context);
      operations.execute();
      long now = System.currentTimeMillis();
      syncStateUpdate.setLastClientUpdateTime(now);
      DotsDepend.syncManager().updateAppSyncState(syncStateUpdate);
      if (appDesign != null) {
        DotsDepend.appDesignCache().put(appId, appDesign);
      }
      DotsContentProvider.commitTransaction(context);
      // The flag is a Boolean that stays null unless a child set it; null is treated like false.
      Boolean hasNewPosts = syncStateUpdate.getHasNewPosts();
      if (hasNewPosts != null && hasNewPosts) {
        DotsDepend.syncManager().setHasNewContent(true);
      }
    }
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    // Outside magazines, an edition currently open in EditionActivity gets no children at all,
    // which avoids changing content under the reader.
    if (!DotsDepend.isMagazines() && appId.equals(EditionActivity.getCurrentlyReadingAppId())) {
      LOGD.i("Skipping response because the edition is being read: %s", appId);
      skipped = true;
      return;
    }

    // The reset node is added before the group nodes, so the form, section, attachment and role
    // lists are cleared first and then refilled by the design groups of this same response.
    if (responseData.getEditionSnapshotResponse().getResetEdition()) {
      addChild(new ResetEditionNode());
    }

    DotsSync.SyncResponseHeader.EditionSnapshotResponse esr = responseData.getEditionSnapshotResponse();
    // The && operators bind tighter than ||, so the edition is pending when either the topic or
    // the translation is marked pending.
    boolean isPending = esr.hasPendingTopic() && esr.getPendingTopic().getPending() ||
        esr.hasPendingTranslation() && esr.getPendingTranslation().getPending();

    // For example, a pending translation sets isAppSyncedOnce to false. FullSync later reads this
    // flag to decide whether an edition counts as new.
    syncStateUpdate.setIsAppSyncedOnce(!isPending);

    for (int i = 0; i < responseData.getGroupCount(); i++) {
      DotsSync.SyncResponseHeader.ItemGroup.Type groupType = responseData.getGroupType(i);
      switch (groupType) {
        case APPLICATION:
        case FORM:
        case SECTION:
        case MEDIA_LIBRARY_ATTACHMENT:
          // All four design group types use AppDesignSyncNode, with this node passed as the
          // Provider of the shared design builder.
          addChild(new AppDesignSyncNode(context, responseData, this, groupType, operations));
          break;
        case HANDSHAKE:
          addChild(new HandshakeItemGroupNode(context, responseData));
          break;
        case POST:
          addChild(new PostItemGroupNode(context, appId, syncStateUpdate, responseData, operations));
          break;
        case POPULAR_POST:
          addChild(new PopularPostItemGroupNode(context, operations, appId, responseData));
          break;
        case RECOMMENDED_POST:
          addChild(new RecommendedPostItemGroupNode(context, operations, appId, responseData));
          break;
        default:
          LOGD.w("Unexpected group type in sync response: %s", groupType);
          // An unknown group type still gets a node that consumes its items instead of failing the
          // response.
          addChild(new SkipItemGroupNode(context, responseData));
          break;
      }
    }
    // Add a node to save the app design at the end.
    addChild(new SaveAppDesignNode(responseData.getEditionSnapshotResponse().getSnapshotState()));
  }

  private class ResetEditionNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Called for its side effect: it makes sure appDesignBuilder exists, loaded from the cache,
      // before its lists are cleared.
      EditionSyncResponseNode.this.get();
      // Clear edition root elements.
      appDesignBuilder.clearForm();
      appDesignBuilder.clearSection();
      appDesignBuilder.clearAttachmentIds();
      appDesignBuilder.clearUserRoles();
      // Saved posts for the edition are cleaned up using the same operations batch that onFinish
      // executes.
      savedPostCache.cleanUpForRemovedApp(appId, operations);
      return super.syncSelf();
    }
  }

  private class SaveAppDesignNode extends BaseSyncNode {
    private final String snapshotState;

    public SaveAppDesignNode(String snapshotState) {
      this.snapshotState = snapshotState;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // A null builder means no child touched the design; in that case only the snapshot state
      // below is recorded.
      if (appDesignBuilder != null) {
        DotsShared.ApplicationSummary cachedAppSummary = DotsDepend.appSummaryCache().get(appId);
        // The reset node clears user roles, so roles are taken from the cached app summary
        // whenever it has them.
        if (cachedAppSummary != null && cachedAppSummary.hasUserRoles()) {
          appDesignBuilder.setUserRoles(cachedAppSummary.getUserRoles());
        }
        try {
          appDesign = appDesignBuilder.build();
          DotsDepend.blobStore().store(appId, appId, BlobStore.BlobType.APP_DESIGN, appDesign, null);
        } catch (IOException e) {
          throw new SyncException("Failed to save application design", e);
        }
      }
      ContentValues contentValues = new ContentValues();
      // The snapshot state is queued on the shared batch even when no design was saved; it is
      // applied in onFinish.
      contentValues.put(Columns.SNAPSHOT_STATE_COLUMN.name, snapshotState);
      Uri uri = DatabaseConstants.Editions.getApplicationUri(appId);
      operations.update(uri, contentValues, null, null);

      return super.syncSelf();
    }
  }
}
