/*
 * Caches PostResult protos keyed by edition card id and post id, loading misses from the
 * BlobStore. The get overloads turn ids into keys with makeKey or makeKeys and pass them to the
 * base cache's synchronous or callback lookups. On a miss, load splits the key back into its
 * parts, reads the blob and stores any result with putValue.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.util.Pair;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.protos.dots.DotsShared;

import java.util.List;

public class PostResultCache extends BlobStoreCache<DotsShared.PostResult> {

  private static final int MAX_ENTRIES = 30;

  public PostResultCache(Context context, BlobStore blobStore) {
    super(context, blobStore, MAX_ENTRIES, BlobStore.BlobType.POST_RESULT,
        DotsShared.PostResult.newBuilder());
  }

  /**
   * Arguments arrive post id first, but makeKey takes the card id first, which matches first and
   * second from splitKey in load.
   */
  public DotsShared.PostResult get(String postId, String editionCardId) {
    return getInternalSynchronous(makeKey(editionCardId, postId));
  }

  public List<DotsShared.PostResult> get(List<String> postIds, String editionCardId) {
    return getInternalSynchronous(makeKeys(editionCardId, postIds));
  }

  public void get(String postId, String editionCardId, AsyncHelper asyncHelper,
      DotsSimpleCallback<DotsShared.PostResult> callback) {
    getInternal(makeKey(editionCardId, postId), asyncHelper, callback);
  }

  public void get(List<String> postIds, String editionCardId, AsyncHelper asyncHelper,
      DotsSimpleCallback<List<DotsShared.PostResult>> callback) {
    getInternal(makeKeys(editionCardId, postIds), asyncHelper, callback);
  }

  @Override
  protected synchronized Object load(String key) {
    Pair<String, String> cardIdAndPostId = splitKey(key);
    String cardId = cardIdAndPostId.first;
    // The card id alone picks the blob type, so saved-post editions are read from their own store.
    BlobStore.BlobType blobType = SavedPostCache.isSavedPostEdition(cardId)
        ? BlobStore.BlobType.SAVED_POST_RESULT : BlobStore.BlobType.POST_RESULT;
    DotsShared.PostResult postResult = (DotsShared.PostResult) blobStore.read(cardId,
        cardIdAndPostId.second, blobType, builder);
    // The builder is a shared field reused for every read, so it is cleared here; synchronized
    // keeps two loads on this instance from using it at once.
    builder.clear();
    if (postResult != null) {
      // A missing blob caches nothing and returns null.
      putValue(key, postResult);
    }
    return postResult;
  }

  /**
   * @see #makeKey(String, String)
   */
  public void put(String key, DotsShared.PostResult postResult) {
    // Writes straight into the cache without touching the blob store.
    cache.put(key, postResult);
  }

}
