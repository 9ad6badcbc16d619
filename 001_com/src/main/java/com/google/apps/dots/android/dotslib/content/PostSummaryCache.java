/*
 * Caches only the summary part of stored posts, keyed by edition card id and post id. The get
 * overloads build keys with makeKey or makeKeys and use the base cache's synchronous or callback
 * lookups. On a miss, load reads the full PostResult blob and keeps only its summary. This is why
 * the constructor passes a PostResult builder although the cached values are PostSummary.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.util.Pair;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.protos.dots.DotsShared;

import java.util.List;

public class PostSummaryCache extends BlobStoreCache<DotsShared.PostSummary> {

  private static final int MAX_ENTRIES = 512;

  public PostSummaryCache(Context context, BlobStore blobStore) {
    super(context, blobStore, MAX_ENTRIES, BlobStore.BlobType.POST_RESULT,
        DotsShared.PostResult.newBuilder());
  }

  /**
   * Post id comes first here, but makeKey takes the card id first, matching the order splitKey
   * returns in load.
   */
  public DotsShared.PostSummary get(String postId, String editionCardId) {
    return getInternalSynchronous(makeKey(editionCardId, postId));
  }

  public List<DotsShared.PostSummary> get(List<String> postIds, String editionCardId) {
    return getInternalSynchronous(makeKeys(editionCardId, postIds));
  }

  public void get(String postId, String editionCardId, AsyncHelper asyncHelper,
      DotsSimpleCallback<DotsShared.PostSummary> callback) {
    getInternal(makeKey(editionCardId, postId), asyncHelper, callback);
  }

  public void get(List<String> postIds, String editionCardId, AsyncHelper asyncHelper,
      DotsSimpleCallback<List<DotsShared.PostSummary>> callback) {
    getInternal(makeKeys(editionCardId, postIds), asyncHelper, callback);
  }

  @Override
  protected synchronized Object load(String key) {
    Pair<String, String> cardIdAndPostId = splitKey(key);
    String cardId = cardIdAndPostId.first;
    // Saved-post editions are read from the saved blob type, as in the result cache.
    BlobStore.BlobType blobType = SavedPostCache.isSavedPostEdition(cardId)
        ? BlobStore.BlobType.SAVED_POST_RESULT : BlobStore.BlobType.POST_RESULT;
    DotsShared.PostResult postResult = (DotsShared.PostResult) blobStore.read(cardId,
        cardIdAndPostId.second, blobType, builder);
    // Clears the shared builder so the next read starts empty; synchronized stops two loads on
    // this instance from using it at the same time.
    builder.clear();
    DotsShared.PostSummary postSummary = null;
    // The summary is taken from the stored PostResult.
    if (postResult != null) {
      postSummary = postResult.getPost().getSummary();
      // Only the summary is cached, not the full result; a missing blob leaves the cache unchanged
      // and returns null.
      putValue(key, postSummary);
    }
    return postSummary;
  }

  /**
   * @see #makeKey(String, String)
   */
  public void put(String key, DotsShared.PostSummary postSummary) {
    // Stores directly without the blob store, so the key must be built as makeKey(editionCardId,
    // postId) builds it.
    cache.put(key, postSummary);
  }

}
