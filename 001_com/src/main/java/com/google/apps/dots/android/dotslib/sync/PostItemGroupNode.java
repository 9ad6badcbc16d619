/*
 * Stores POST items of a sync response as post rows plus post-result blobs, and removes them on
 * delete. Each insert parses one PostResult, derives a featured flag from its section and primary
 * image, and writes the row through the shared ContentOperations. Posts in the saved-post cache
 * are upserted and kept from deletion, while deletes only mark them deletable. processDone flags
 * the app's sync state as having new posts when any item was inserted.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.NoSpaceLeftException;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Handle posts.
 */
public class PostItemGroupNode extends ItemGroupNode {

  private static final Logd LOGD = Logd.get(PostItemGroupNode.class);

  private final Uri dirUri;
  private final SyncManager.AppSyncStateUpdate syncStateUpdate;
  private final ContentOperations operations;
  private final SavedPostCache savedPostCache;
  private final String appId;
  /**
   * Read once at construction; a post is featured only when its primary image reaches this size in
   * both width and height.
   */
  private final int minimumFeaturedImageSize;

  public PostItemGroupNode(Context context, String appId,
      SyncManager.AppSyncStateUpdate syncStateUpdate, SyncResponseData responseData,
      ContentOperations operations) {
    super(context, responseData);
    this.appId = appId;
    this.syncStateUpdate = syncStateUpdate;
    this.operations = operations;
    dirUri = DatabaseConstants.Posts.contentUri();
    savedPostCache = DotsDepend.savedPostCache();
    minimumFeaturedImageSize = DotsDepend.util().getMinimumFeaturedImageSize();
  }

  /**
   * VIDEOS and SOCIAL posts and posts without a primary image are never featured. Otherwise the
   * image needs an attachment id and both sides at the minimum; e.g. with a minimum of 300, a
   * 400x250 image gives false.
   */
  private boolean evaluateForCategoryFeatured(DotsShared.Post post) {
    DotsShared.PostSummary summary = post.getSummary();
    if (summary.getSectionType() == DotsShared.Section.SectionType.VIDEOS) {
      return false;
    } else if (summary.getSectionType() == DotsShared.Section.SectionType.SOCIAL) {
      return false;
    } else if (summary.hasPrimaryImage()) {
      DotsShared.Item.Value.Image primaryImage = summary.getPrimaryImage();
      return primaryImage.hasAttachmentId()
          && primaryImage.getWidth() >= minimumFeaturedImageSize
          && primaryImage.getHeight() >= minimumFeaturedImageSize;
    }
    return false;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.POST;
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected void processDeletes(List<String> postIds) {
    for (String postId : postIds) {
      Uri uri = Uri.withAppendedPath(dirUri, postId);
      if (savedPostCache.isPostSaved(postId)) {
        // Saved posts keep their row and are only marked deletable; in both branches the stored
        // post-result blob is removed below.
        savedPostCache.markSavedPostDeletable(uri, operations);
      } else {
        // Not cached.
        operations.delete(uri, null, null);
      }

      // Delete the postResult immediately.
      DotsDepend.blobStore().delete(appId, postId, BlobStore.BlobType.POST_RESULT);
    }
  }

  @Override
  protected void processDone() {
    // Only ever sets the flag to true; a pass with no inserts leaves it as it was.
    if (responseData.getCurrentInsertCount() > 0) {
      syncStateUpdate.setHasNewPosts(true);
    }
  }

  @Override
  protected void processInsert(String key, InputStream inputStream) throws SyncException {
    // Parse post.
    SyncProtoData data = null;
    try {
      data = SyncProtoData.readSingle(inputStream, DotsShared.PostResult.newBuilder());
    } catch (IOException e) {
      throw new SyncException("Failed to parse post result");
    }
    DotsShared.PostResult postResult = (DotsShared.PostResult) data.proto;
    DotsShared.Post post = postResult.getPost();
    String postId = post.getPostId();
    // Check post has a post id
    if (Strings.isNullOrEmpty(postId)) {
      LOGD.w("Received a post with a missing postId in appId: %s", appId);
      return;
    }

    ContentValues cv = DatabaseConstants.Posts.toContentValues(postResult);
    cv.put(Columns.FEATURED_COLUMN.name, evaluateForCategoryFeatured(post) ? 1 : 0);

    // A saved post is written with upsert and marked not deletable, undoing a deletable mark set
    // by processDeletes.
    if (savedPostCache.isPostSaved(postId)) {
      savedPostCache.markSavedPostNotDeletable(cv);
      operations.upsert(dirUri, cv);
    }
    else {
      operations.insert(dirUri, cv);
    }
    try {
      // Stored under the post's own app id and id. Running out of space is rethrown as a
      // SyncException wrapping the cause, and other IO errors as a ParsingSyncException.
      DotsDepend.blobStore().store(post.getAppId(), post.getPostId(), BlobStore.BlobType.POST_RESULT, null, data.data);
    } catch (NoSpaceLeftException e) {
      throw new SyncException(e);
    } catch (IOException e) {
      throw new ParsingSyncException("Failed to save post result");
    }
  }
}
