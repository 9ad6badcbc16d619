/*
 * Applies a POST item group to the saved-post cache. Each delete unsaves that post id, and each
 * insert reads one PostResult from the stream and adds it as a saved post. When the group is done,
 * the cache commits its dirty values and removes deletable dirty entities. The cache instance is
 * fetched from DotsDepend when the node is created.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SavedPostItemGroupNode extends ItemGroupNode {

  public SavedPostItemGroupNode(Context context, SyncResponseData data) {
    super(context, data);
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
  protected void processDeletes(List<String> deletes) {
    LOGD.i("Received %d deletes: %s", deletes.size(), deletes);
    for (String postId : deletes) {
      savedPostCache.unsavePost(postId, false);
    }
  }

  @Override
  protected void processDone() {
    savedPostCache.commitDirtyValues(false, false);
    savedPostCache.removeDeletableDirtyEntities();
  }

  @Override
  protected void processInsert(String postId, InputStream inputStream) throws SyncException {
    LOGD.i("Received insert: %s", postId);
    SyncProtoData syncProtoData;
    try {
      // readSingle is given a PostResult builder, and its proto is cast to PostResult below; a
      // read failure becomes a SyncException, and nothing is added to the cache.
      syncProtoData = SyncProtoData.readSingle(inputStream, DotsShared.PostResult.newBuilder());
    } catch (IOException e) {
      throw new SyncException("Failed to parse post result");
    }
    DotsShared.PostResult postResult = (DotsShared.PostResult) syncProtoData.proto;
    savedPostCache.addSavedPostFromSavedPostSync(postResult);
  }

  private final SavedPostCache savedPostCache = DotsDepend.savedPostCache();

  private static final Logd LOGD = Logd.get(SavedPostItemGroupNode.class);
}
