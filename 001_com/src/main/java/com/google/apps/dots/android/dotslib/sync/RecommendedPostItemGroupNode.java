/*
 * Refreshes which posts of one app are recommended. syncSelf first queues an update that clears
 * the recommended flag on every post with this app id, then delegates to the base node. Each
 * insert key is a post id, and that post is set back to recommended. All updates go into the
 * ContentOperations passed in by the caller, and this class never executes them.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

import java.io.InputStream;
import java.util.List;

/**
 * Set all posts for a given app to not-recommended and mark the posts that appear in the sync as
 * recommended.
 */
public class RecommendedPostItemGroupNode extends ItemGroupNode {

  public RecommendedPostItemGroupNode(Context context, ContentOperations operations, String appId,
      SyncResponseData data) {
    super(context, data);
    this.operations = operations;
    this.appId = appId;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.RECOMMENDED_POST;
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected void processDeletes(List<String> deletes) {
    // Deletes are only logged and change nothing.
    LOGD.w("Unexpected RECOMMENDED_POST delete");
  }

  @Override
  protected void processInsert(String key, InputStream dataStream) {
    String postId = key;
    // Mark this post as recommended
    ContentValues contentValues = new ContentValues();
    contentValues.put(Columns.IS_RECOMMENDED_COLUMN.name, 1);
    operations.update(DatabaseConstants.Posts.getUriForPost(postId), contentValues, null, null);
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    // Set all posts for the app to not recommended
    ContentValues contentValues = new ContentValues();
    contentValues.put(Columns.IS_RECOMMENDED_COLUMN.name, 0);
    SelectionBuilder where = new SelectionBuilder();
    where.whereEquals(Columns.APP_ID_COLUMN, appId);
    operations.update(DatabaseConstants.Posts.contentUri(), contentValues, where.getSelection(),
        where.getSelectionArgs());
    // The reset is queued before delegating, and it must stay ahead of the per-post updates in
    // operations; otherwise it would clear the marks made by processInsert.
    return super.syncSelf();
  }

  private final ContentOperations operations;
  private final String appId;
  private static final Logd LOGD = Logd.get(RecommendedPostItemGroupNode.class);
}
