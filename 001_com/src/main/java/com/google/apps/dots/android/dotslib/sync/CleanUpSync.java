package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.BlobstoreCapacity;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Cleans up old/orphaned files
 */
public class CleanUpSync extends BaseSyncNode {
  private static final Logd LOGD = Logd.get(CleanUpSync.class);
  private final Context context;
  private final BlobstoreCapacity cleanupCapacity;
  private final BlobStore blobStore;

  /**
   * A null capacity is replaced by BlobstoreCapacity(0, 0), so cleanupCapacity is never null when
   * DeleteAppContentNode passes it to hasCapacity.
   */
  public CleanUpSync(Context context, BlobstoreCapacity cleanupCapacity) {
    this.context = context;
    this.blobStore = DotsDepend.blobStore();
    this.cleanupCapacity = cleanupCapacity != null ? cleanupCapacity : new BlobstoreCapacity(0, 0);
  }

  /**
   * Get the set of all locally subscribed appIds, and downloaded appIds. As a side effect, always
   * add the post edition.
   *
   * @param subscribedAppIds will be filled with all locally subscribed (and saved post) appIds.
   * @param downloadAppIds the locally downloaded appIds, in reverse query order.
   * @param deleteContentAppIds locally subscribed app ids that are not downloaded and shouldn't be
   */
  private void getAppIds(Set<String> subscribedAppIds, List<String> downloadAppIds,
                         Set<String> deleteContentAppIds) {
    // Rows come back in the order FullSync uses for edition sync; that order decides the order of
    // downloadAppIds once it is reversed below.
    Uri fullEditionSyncQuery = DatabaseConstants.Sql.createCustomSqlUri(
            FullSync.getOrderedEditionSyncQuery(context));
    Cursor cursor = context.getContentResolver().query(fullEditionSyncQuery, null, null, null,
        null);
    // Both column indexes are looked up once, before the loop, and reused for every row.
    int appIdIndex = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
    int archiveModeIndex = cursor.getColumnIndex(Columns.ARCHIVE_MODE_COLUMN.name);
    try {
      while (cursor.moveToNext()) {
        String appId = cursor.getString(appIdIndex);
        subscribedAppIds.add(appId);
        // Every row goes into subscribedAppIds. DOWNLOAD rows also go to downloadAppIds,
        // DONT_DOWNLOAD and ARCHIVED rows to deleteContentAppIds, and any other mode adds nothing
        // more.
        switch (DatabaseConstants.ArchiveMode.valueOf(cursor.getInt(archiveModeIndex))) {
          case DOWNLOAD:
            downloadAppIds.add(appId);
            break;
          case DONT_DOWNLOAD:
          case ARCHIVED:
            deleteContentAppIds.add(appId);
            break;
        }
      }
    } finally {
      cursor.close();
    }
    // Reverse the query order.
    Collections.reverse(downloadAppIds);

    // Always add the post edition.
    subscribedAppIds.add("SavedPostEditionApp");
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // Any blobs of editions that are not locally subscribed (or the saved posts edition) can be
    // deleted.
    Set<String> subscribedAppIds = Sets.newHashSet();
    // A list rather than a set because order matters here: getAppIds reverses it in place.
    List<String> downloadAppIds = Lists.newLinkedList();
    Set<String> deleteContentAppIds = Sets.newHashSet();
    getAppIds(subscribedAppIds, downloadAppIds, deleteContentAppIds);
    // Sync states are kept only for subscribed editions plus the saved post edition.
    DotsDepend.syncManager().deleteUnusedSyncStates(subscribedAppIds);
    // The same collections are shared by every child node; downloadAppIds becomes BlobCleanUp's
    // unpinnedAppIds.
    SyncNode blobCleanUp = new BlobCleanUp(subscribedAppIds, downloadAppIds, deleteContentAppIds);
    addChild(blobCleanUp);

    // Seek out and destroy any orphan attachments (ones for post results that no longer exist).
    addChild(new UnusedAttachmentCleanup(subscribedAppIds));

    // Delete old versions/prefixes of blobstores.
    addChild(new OldAttachmentAndBlobCleanUp());
    return super.syncSelf();
  }

  /** Deletes all old versions of the blobstore. */
  private class OldAttachmentAndBlobCleanUp extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Only stores whose names start with "blobs." but not with the current prefix and version
      // are removed, so the live store and unrelated files stay. Each is removed with its whole
      // directory tree.
      for (File file : BlobStore.getPossibleStores(context.getApplicationContext())) {
        String fileName = file.getName();
        if (fileName.startsWith("blobs.") && !fileName.startsWith(
            blobStore.getBlobstorePrefixWithVersion())) {
          addChild(new DeleteFileNode(file, true));
        }
      }
      return super.syncSelf();
    }
  }

  /** Represents a file deletion for a single attachment. */
  private class AttachmentDeletion extends BaseSyncNode {
    private final String appId;
    private final String attachmentId;

    public AttachmentDeletion(String appId, String attachmentId) {
      this.appId = appId;
      this.attachmentId = attachmentId;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      DotsDepend.attachmentStore().deleteAttachment(appId, attachmentId);
      return super.syncSelf();
    }
  }

  /** Scans and cleans up attachment for a single app. */
  private class UnusedAttachmentCleanupForApp extends BaseSyncNode {
    private final String appId;

    public UnusedAttachmentCleanupForApp(String appId) {
      this.appId = appId;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Post ids are read once into a set before the attachment scan.
      Set<String> postIds =
          Sets.newHashSet(blobStore.getBlobIds(appId, BlobStore.BlobType.POST_RESULT));
      for (String attachmentId : blobStore.getBlobIds(appId, BlobStore.BlobType.ATTACHMENT)) {
        String postId = AttachmentUtil.getAttachmentObjectId(attachmentId,
            DotsShared.ObjectIdProto.Type.POST);
        // An attachment is deleted only when its id names a post and that post has no POST_RESULT
        // blob. Ids that name no post give null and are kept.
        if (postId != null && !postIds.contains(postId)) {
          addChild(new AttachmentDeletion(appId, attachmentId));
        }
      }
      return super.syncSelf();
    }
  }

  /** Scans all apps and cleans up orphaned attachments. */
  private class UnusedAttachmentCleanup extends BaseSyncNode {
    public UnusedAttachmentCleanup(Collection<String> appIds) {
      // One child per app id, created in the constructor; this includes SavedPostEditionApp.
      for (String appId : appIds) {
        addChild(new UnusedAttachmentCleanupForApp(appId));
      }
    }
  }

  /** Deletes all post blobs in a single app that aren't in the validPostIds set. */
  private class DeleteUnreferencedPostsInApp extends BaseSyncNode {
    private final String appId;
    private final BlobStore.BlobType blobType;
    private final Set<String> validPostIds;

    public DeleteUnreferencedPostsInApp(String appId, Set<String> validPostIds,
        BlobStore.BlobType blobType) {
      this.appId = appId;
      this.validPostIds = validPostIds;
      this.blobType = blobType;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Blobs are deleted directly in this loop rather than through child nodes.
      for (String postId : blobStore.getBlobIds(appId, blobType)) {
        if (!validPostIds.contains(postId)) {
          blobStore.delete(appId, postId, blobType);
        }
      }
      return super.syncSelf();
    }
  }

  /** Gather up all the postIds that are still referenced and delete the rest from the blobstore. */
  private class DeleteUnreferencedPostsNode extends BaseSyncNode {
    private final Collection<String> allAppIds;

    public DeleteUnreferencedPostsNode(Collection<String> appIds) {
      this.allAppIds = appIds;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Get ALL the posts when cleaning up, so we know which postIds are still valid.
      ContentResolver resolver = context.getContentResolver();
      Cursor cursor = resolver.query(DatabaseConstants.Posts.contentUri(),
          new String[] { Columns.POST_ID_COLUMN.name, Columns.IS_SAVED_FOR_LATER_COLUMN.name }, null,
          null, null);
      // When the query returns null, nothing is deleted: without the full post list no blob can be
      // judged unreferenced.
      if (cursor != null) {
        Set<String> validPostIds;
        Set<String> validSavePostIds;
        // Build up validPostIds and validSavePostIds
        try {
          validPostIds = Sets.newHashSetWithExpectedSize(cursor.getCount());
          validSavePostIds = Sets.newHashSet();
          int postIdIndex = cursor.getColumnIndex(Columns.POST_ID_COLUMN.name);
          int isSavedForLaterIndex = cursor.getColumnIndex(Columns.IS_SAVED_FOR_LATER_COLUMN.name);
          while (cursor.moveToNext()) {
            // Only the value 1 counts as saved. A saved post is still a post of its edition, so it
            // goes into validPostIds as well as validSavePostIds.
            boolean isSavedForLater = cursor.getInt(isSavedForLaterIndex) == 1;
            String postId = cursor.getString(postIdIndex);
            validPostIds.add(postId);
            if (isSavedForLater) {
              validSavePostIds.add(postId);
            }
          }
        } finally {
          cursor.close();
        }
        // Delete any unreferenced posts in apps edition blobs.
        for (String appId : allAppIds) {
          // allAppIds includes SavedPostEditionApp, so that edition also gets a POST_RESULT pass.
          addChild(new DeleteUnreferencedPostsInApp(appId, validPostIds,
              BlobStore.BlobType.POST_RESULT));
        }
        // Delete any unsaved posts in the saved post edition.
        LOGD.i("DeleteUnreferencedPostsInApp %s", validSavePostIds);
        addChild(new DeleteUnreferencedPostsInApp("SavedPostEditionApp",
          validSavePostIds, BlobStore.BlobType.SAVED_POST_RESULT));
      }
      return super.syncSelf();
    }
  }

  /** Deletes app content if we are running low on space or if it is not downloaded. */
  private class DeleteAppContentNode extends BaseSyncNode {
    private final String appId;
    private final boolean forceDelete;

    public DeleteAppContentNode(String appId, boolean forceDelete) {
      this.appId = appId;
      this.forceDelete = forceDelete;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Space is checked when this node runs, not when it is queued, so deletions made earlier in
      // the same run can leave later unpinned editions untouched.
      boolean lowBlobStoreSpace = !blobStore.hasCapacity(cleanupCapacity);
      if (forceDelete || lowBlobStoreSpace) {
        if (lowBlobStoreSpace) {
          LOGD.i("Deleting app: %s because running low on space", appId);
          // Setting DONT_DOWNLOAD sends this edition to deleteContentAppIds on the next cleanup,
          // so it is not downloaded again. A forced delete leaves the archive mode as it is.
          SubscriptionUtil.setArchiveMode(
              context, appId, DatabaseConstants.ArchiveMode.DONT_DOWNLOAD, false /* sync */,
              false /* runImmediately*/);
        }
        // Only design, attachment and post result files are removed; SAVED_POST_RESULT blobs are
        // left alone.
        addChild(blobStore.getDeleteAppFilesSyncNode(appId, BlobStore.BlobType.APP_DESIGN));
        addChild(blobStore.getDeleteAppFilesSyncNode(appId, BlobStore.BlobType.ATTACHMENT));
        addChild(blobStore.getDeleteAppFilesSyncNode(appId, BlobStore.BlobType.POST_RESULT));
      }
      return super.syncSelf();
    }
  }

  private class BlobCleanUp extends BaseSyncNode {
    private final Collection<String> allAppIds;
    private final List<String> unpinnedAppIds;
    private final Collection<String> deleteContentAppIds;

    public BlobCleanUp(Collection<String> allAppIds, List<String> unpinnedAppIds,
                       Collection<String> deleteContentAppIds) {
      this.allAppIds = allAppIds;
      this.unpinnedAppIds = unpinnedAppIds;
      this.deleteContentAppIds = deleteContentAppIds;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      for (String appId : blobStore.getAppIds(allAppIds)) {
        addChild(blobStore.getDeleteAppFilesSyncNode(appId));
      }
      // Forced deletions are queued before the unpinned editions, whose content goes only when
      // space is low.
      for (String appId : deleteContentAppIds) {
        addChild(new DeleteAppContentNode(appId, true /* forceDelete */));
      }
      for (String appId : unpinnedAppIds) {
        addChild(new DeleteAppContentNode(appId, false /* forceDelete */));
      }
      // Post pruning is queued after the per-edition deletions.
      addChild(new DeleteUnreferencedPostsNode(allAppIds));
      return super.syncSelf();
    }
  }
}
