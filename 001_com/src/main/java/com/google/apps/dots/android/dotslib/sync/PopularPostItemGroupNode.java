/*
 * Applies a POPULAR_POST item group for one app by flagging post rows as popular. syncSelf first
 * issues an update that clears the flag on every post of the app, then hands over to the base
 * node. Each inserted item key is a post id whose row gets the flag set to 1, and the item stream
 * is not read. Deletes change nothing and are only logged.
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

public class PopularPostItemGroupNode extends ItemGroupNode {

  private static final Logd LOGD = Logd.get(PopularPostItemGroupNode.class);

  private final ContentOperations operations;
  private final String appId;

  public PopularPostItemGroupNode(Context context, ContentOperations operations,
      String appId, SyncResponseData responseData) {
    super(context, responseData);
    this.operations = operations;
    this.appId = appId;
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    return DotsSync.SyncResponseHeader.ItemGroup.Type.POPULAR_POST;
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  protected void processDeletes(List<String> deleteItems) {
    // Nobody should be deleting Popular Posts.
    LOGD.w("Unexpected POPULAR_POST delete");
  }

  @Override
  protected void processInsert(String item, InputStream inputStream) {
    ContentValues cv = new ContentValues();
    cv.put(Columns.IS_POPULAR_COLUMN.name, 1);
    // Only updates an existing post row; an id with no row is not created here.
    operations.update(DatabaseConstants.Posts.getUriForPost(item), cv, null, null);
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    ContentValues cv = new ContentValues();
    cv.put(Columns.IS_POPULAR_COLUMN.name, 0);
    SelectionBuilder builder = new SelectionBuilder();
    // Limited to this node's app id, so popular flags of other apps are kept.
    builder.whereEquals(Columns.APP_ID_COLUMN, appId);
    operations.update(DatabaseConstants.Posts.contentUri(), cv, builder.getSelection(), builder.getSelectionArgs());
    return super.syncSelf();
  }

}
