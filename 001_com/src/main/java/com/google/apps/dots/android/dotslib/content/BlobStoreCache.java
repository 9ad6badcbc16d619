/*
 * Caches protobuf messages read from a BlobStore under keys of the form "rootId:objectId". load
 * splits the key, reads one blob through the shared builder, and stores any non-null result with
 * putValue. When only an object id is given, makeKey derives the root id from the APPLICATION part
 * of that object id. clearApp drops every cached key under one root.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.util.Pair;

import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.MessageLite;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Cache for BlobStore reads, parameterized by type. Note that the cache key is determined by
 * rootId and objectId, not objectId alone.
 */
public class BlobStoreCache<T extends MessageLite> extends CacheBase {

  final BlobStore.BlobType blobType;
  /**
   * One builder serves every read. load is synchronized so that reads never use it at the same
   * time, and it is cleared after each read.
   */
  final MessageLite.Builder builder;
  final BlobStore blobStore;

  protected BlobStoreCache(Context appContext, BlobStore blobStore, int cacheSize, BlobStore.BlobType blobType, MessageLite.Builder builder) {
    super(appContext, DotsAsyncTask.Queue.DISK, cacheSize);
    this.blobType = blobType;
    this.builder = builder;
    this.blobStore = blobStore;
  }

  public void clear(final String exchangeId, final String objectId) {
    clear(makeKey(exchangeId, objectId));
  }

  /**
   * Matching on the prefix including the colon means root "ab" does not clear keys under root
   * "abc". The key set is read first, and the entries are invalidated afterwards.
   */
  public void clearApp(final String exchangeId) {
    List<String> filteredKeys = Lists.newArrayList();
    for (String key : cache.asMap().keySet()) {
      if (key.startsWith(exchangeId + ":")) {
        filteredKeys.add(key);
      }
    }
    clear(filteredKeys);
  }

  @Override
  protected synchronized Object load(String id) {
    Pair<String, String> rootIdAndObjectId = splitKey(id);
    MessageLite blob = blobStore.read(rootIdAndObjectId.first, rootIdAndObjectId.second, blobType, builder);
    // Clears the builder even when the read returned null, so the next read starts empty.
    builder.clear();
    if (blob != null) {
      putValue(id, blob);
    }
    return blob;
  }

  protected String makeKey(String objectId) {
    Preconditions.checkState(!Strings.isNullOrEmpty(objectId));
    String rootId = ObjectId.findIdOfType(objectId, DotsShared.ObjectIdProto.Type.APPLICATION);
    Preconditions.checkNotNull(rootId);
    return makeKey(rootId, objectId);
  }

  protected String makeKey(String rootId, String objectId) {
    Preconditions.checkState(!Strings.isNullOrEmpty(objectId));
    // A null root id falls back to the single-argument makeKey, which derives the root and
    // requires that one is found.
    return rootId == null ? makeKey(objectId) : rootId + ":" + objectId;
  }

  protected List<String> makeKeys(String rootId, List<String> objectIds) {
    List<String> keys = Lists.newArrayListWithCapacity(objectIds.size());
    for (String objectId : objectIds) {
      keys.add(makeKey(rootId, objectId));
    }
    return keys;
  }

  protected List<String> makeKeys(List<String> objectIds) {
    List<String> keys = Lists.newArrayListWithCapacity(objectIds.size());
    for (String objectId : objectIds) {
      keys.add(makeKey(objectId));
    }
    return keys;
  }

  /**
   * The list holds full cache keys as CacheBase passes them, not bare object ids. Each key is
   * loaded with its own read.
   */
  @Override
  protected void refreshKeys(List<String> objectIds) {
    // Individual loads.
    for (String objectId : objectIds) {
      load(objectId);
    }
  }

  /**
   * Splits on ":", so "r:o" gives ("r", "o").
   */
  protected Pair<String, String> splitKey(String key) {
    String[] parts = key.split(":");
    return Pair.create(parts[0], parts[1]);
  }
}
