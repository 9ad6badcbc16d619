/*
 * Applies a server post read-state response to the local post rows. When the response carries an
 * app id, the listed posts are treated as the full read set: they become read and every other post
 * of that app becomes unread. Without one, each listed state is applied to its own post. Updates
 * go to a ContentOperations built on the context's resolver and are executed in onFinish inside a
 * content provider transaction.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.util.List;

public class PostReadStateSyncResponseNode extends SyncResponseNode {

  private static final Logd LOGD = Logd.get(PostReadStateSyncResponseNode.class);

  private final ContentOperations operations;
  private final Context context;
  private final DotsSync.SyncRequestHeader.PostReadStateRequest request;

  public PostReadStateSyncResponseNode(Context context, SyncResponseHandler responseHandler,
      DotsSync.SyncRequestHeader.PostReadStateRequest request) {
    super(responseHandler, request.getContext());
    this.context = context.getApplicationContext();
    this.request = request;
    operations = new ContentOperations(context.getContentResolver());
  }

  private void markAllReadPostsRead(List<String> postIds, long clientTimeOfSync) {

    SelectionBuilder builder = (new SelectionBuilder())
        .whereIn(Columns.POST_ID_COLUMN, postIds)
        .whereEquals(Columns.READ_DIRTY_COLUMN, "0");

    ContentValues values = new ContentValues();
    values.put(Columns.IS_READ_COLUMN.name, 1);
    // Clears the saved time and dirty flag so the row counts as in step with the server.
    values.put(Columns.IS_READ_SAVED_TIME_COLUMN.name, 0);
    values.put(Columns.READ_DIRTY_COLUMN.name, 0);

    operations.update(DatabaseConstants.Posts.contentUri(), values, builder.getSelection(),
        builder.getSelectionArgs());
  }

  private void markAllUnreadPostsUnread(String appId, List<String> postIds, long clientTimeOfSync) {

    SelectionBuilder builder = (new SelectionBuilder())
        .whereEquals(Columns.APP_ID_COLUMN, appId)
        .whereNotIn(Columns.POST_ID_COLUMN, postIds)
        .whereEquals(Columns.READ_DIRTY_COLUMN, "0");

    ContentValues values = new ContentValues();
    values.put(Columns.IS_READ_COLUMN.name, 0);
    values.put(Columns.IS_READ_SAVED_TIME_COLUMN.name, 0);
    values.put(Columns.READ_DIRTY_COLUMN.name, 0);

    operations.update(DatabaseConstants.Posts.contentUri(), values, builder.getSelection(),
        builder.getSelectionArgs());
  }

  private void processPostIsRead(DotsShared.PostReadState postReadState, long clientTimeOfSync) {

    SelectionBuilder builder = (new SelectionBuilder())
        .whereLessThan(Columns.IS_READ_SAVED_TIME_COLUMN, clientTimeOfSync);

    ContentValues values = new ContentValues();
    // Any state other than READ leaves 0, so it is written as unread.
    int readState = 0;
    switch (postReadState.getState()) {
      case READ:
        readState = 1;
        break;
      case UNREAD:
        readState = 0;
        break;
    }
    values.put(Columns.IS_READ_COLUMN.name, readState);
    values.put(Columns.IS_READ_SAVED_TIME_COLUMN.name, 0);
    values.put(Columns.READ_DIRTY_COLUMN.name, 0);

    Uri uri = DatabaseConstants.Posts.getUriForPost(postReadState.getPostId());
    operations.update(uri, values, builder.getSelection(), builder.getSelectionArgs());
  }

  @Override
  protected void onFinish() {
    // The updates gathered during processing run between start and commit so they are applied
    // together.
    DotsContentProvider.startTransaction(context);
    operations.execute();
    DotsContentProvider.commitTransaction(context);
  }

  @Override
  public void processResponse(SyncResponseData responseData) throws IOException {
    DotsSync.SyncResponseHeader.PostReadStateResponse resp = responseData.getPostReadStateResponse();
    // A missing response is logged and nothing is changed.
    if (resp == null) {
      LOGD.w("Expected a PostIsReadResponse, didn't get one.");
      return;
    }
    List<String> postIds = Lists.newArrayList();
    // An empty app id counts as absent and falls back to per-post updates.
    if (resp.hasAppId() && !Strings.isNullOrEmpty(resp.getAppId())) {
      String appId = resp.getAppId();
      // All posts in resp.getPostReadStateList() are treated as read
      for (DotsShared.PostReadState postReadState : resp.getPostReadStateList()) {
        postIds.add(postReadState.getPostId());
      }
      // Both passes share the same id list, so every non-dirty post of the app ends up in exactly
      // one of them.
      markAllReadPostsRead(postIds, resp.getClientTimeOfSync());
      markAllUnreadPostsUnread(appId, postIds, resp.getClientTimeOfSync());
    } else {
      for (DotsShared.PostReadState postReadState : resp.getPostReadStateList()) {
        processPostIsRead(postReadState, resp.getClientTimeOfSync());
      }
    }
  }
}
