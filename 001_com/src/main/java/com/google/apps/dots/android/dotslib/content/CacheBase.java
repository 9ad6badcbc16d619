/*
 * Provides a size-bounded in-memory cache of objects by string key. Subclasses supply load for one
 * key and refreshKeys for a batch, and put results in the cache through putValue. The async
 * getInternal methods serve cache hits directly and run load or refreshKeys on the configured
 * queue for misses, then hand the results to a callback. The synchronous variants do the same work
 * on the caller's thread. In both list forms, any key still absent after refreshing comes back as
 * null at its position.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.util.Log;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Superclass for content caches.
 */
public abstract class CacheBase {
  private static boolean ENFORCE_STRICT_ACCESS_MAGAZINES;
  private static boolean ENFORCE_STRICT_ACCESS_CURRENTS;

  private static final Logd LOGD = Logd.get(CacheBase.class);

  protected final Context appContext;
  private final DotsAsyncTask.Queue queue;
  /**
   * Guava cache that evicts once maximumEntries is exceeded. The removal listener logs both
   * evictions and explicit invalidations when logEvents is set.
   */
  protected final Cache<String, Object> cache;
  protected final String logTag;
  protected boolean logEvents = false;
  protected final int maximumEntries;

  protected CacheBase(Context appContext, DotsAsyncTask.Queue queue, int maximumEntries) {
    this.appContext = appContext.getApplicationContext();
    this.queue = queue;
    this.maximumEntries = maximumEntries;
    this.logTag = getClass().getSimpleName();

    cache = CacheBuilder.newBuilder()
        .concurrencyLevel(3)
        .maximumSize(maximumEntries)
        .removalListener(new RemovalListener<String, Object>() {

          @Override
          public void onRemoval(RemovalNotification<String, Object> notification) {
            if (logEvents) {
              Log.i(logTag, "Evicted: " + notification.getKey());
            }
          }
        })
        .build();
  }

  /**
   * On a hit, the callback runs on the caller's thread before this returns. On a miss, load runs
   * on the queue and the callback runs there, receiving null if load found nothing.
   */
  private void getValue(final String id, AsyncHelper helper, final DotsSimpleCallback<Object> callback) {
    Preconditions.checkNotNull(id);
    Object result = tryGet(id);
    if (result != null) {
      callback.onResult(result);
    } else {
      new QueueTask(queue) {
        @Override
        public void doInBackground() {
          callback.onResult(load(id));
        }
      }.execute(helper);
    }
  }

  private void mainThreadReadCheck() {
    // Strict main thread access is not enforced in either build.
    boolean magazines = DotsDepend.isMagazines();
    boolean skipCheck = magazines || !magazines;
    Preconditions.checkState(skipCheck || !AndroidUtil.isMainThread(appContext));
  }

  /**
   * getIfPresent never loads; misses are left for the caller to fill.
   */
  private Object tryGet(String id) {
    Object result = cache.getIfPresent(id);
    if (logEvents) {
      if (result != null) {
        Log.i(logTag, "HIT for key: " + id);
      } else {
        Log.i(logTag, "MISS for key: " + id);
      }
    }
    return result;
  }

  /**
   * Removes all entries from the cache.
   */
  public void clear() {
    cache.invalidateAll();
    if (logEvents) {
      Log.i(logTag, "FLUSH");
    }
  }

  /**
   * Removes the entries specified by the provided ids from the cache.
   */
  public void clear(Iterable<String> ids) {
    for (String id : ids) {
      clear(id);
    }
  }

  /**
   * Removes the entry specified by the provided id from the cache.
   */
  public void clear(final String id) {
    // With logging on, the current value is read first so that a flush is logged only when
    // something was actually present.
    if (logEvents) {
      Object current = cache.getIfPresent(id);
      cache.invalidate(id);
      if (current != null) {
        Log.i(logTag, "FLUSH for id: " + id);
      }
    } else {
      cache.invalidate(id);
    }
  }

  @SuppressWarnings("unchecked")
  protected <T> void getInternal(final String id, AsyncHelper helper, final DotsSimpleCallback<T> callback) {
    getValue(id, helper, new DotsSimpleCallback<Object>() {

      @Override
      public void onResult(Object object) {
        if (callback != null) {
          callback.onResult((T) object);
        }
      }
    });
  }

  @SuppressWarnings({"unchecked"})
  protected <T> void getInternal(final List<String> ids, AsyncHelper helper, final DotsSimpleCallback<List<T>> callback) {
    // sanity check
    if (ids.size() > maximumEntries) {
      // Only a warning. The background load below splits the misses into chunks no larger than the
      // cache.
      LOGD.w("Requesting %d cached values, cache size is %d", ids.size(), maximumEntries);
    }

    // results lines up with ids, and indices[k] is the position in ids of remainingIds[k]. For
    // example, ids [a, b, c] with only b cached gives results [null, B, null], indices [0, 2] and
    // remainingIds [a, c].
    final List<Object> results = Lists.newArrayListWithCapacity(ids.size());
    final List<Integer> indices = Lists.newArrayList();
    final List<String> remainingIds = Lists.newArrayList();

    for (int i = 0; i < ids.size(); ++i) {
      String id = ids.get(i);
      Object result = tryGet(id);
      results.add(result);
      if (result == null) {
        indices.add(i);
        remainingIds.add(id);
      }
    }

    // Load whatever isn't cached yet.
    if (remainingIds.isEmpty()) {
      callback.onResult((List<T>) results);
    } else {
      new QueueTask(queue) {
        private void getMissingData(int start, int end) {
          // Refresh the needed data.
          if (start == 0 && end == ids.size()) {
            refreshKeys(remainingIds);
          } else {
            refreshKeys(remainingIds.subList(start, end));
          }

          // Update the results.
          for (int i = start; i < end; ++i) {
            Object result = tryGet(remainingIds.get(i));
            results.set(indices.get(i), result);
          }
        }

        @Override
        public void doInBackground() {
          // Chunks are at most maximumEntries long and are read back before the next chunk loads.
          // For example, a size of 10 and 25 misses gives the chunks [0,10), [10,20) and [20,25).
          for (int i = 0; i < remainingIds.size(); i += maximumEntries) {
            getMissingData(i, Math.min(i + maximumEntries,  remainingIds.size()));
          }
          // Runs on the background queue. Positions whose keys are still absent after refreshing
          // stay null.
          callback.onResult((List<T>) results);
        }

      }.execute(helper);
    }
  }

  @SuppressWarnings("unchecked")
  protected <T> T getInternalSynchronous(String id) {
    Preconditions.checkNotNull(id);
    mainThreadReadCheck();
    Object result = tryGet(id);
    if (result == null) {
      result = load(id);
    }
    return (T) result;
  }

  @SuppressWarnings({"unchecked"})
  protected <T> List<T> getInternalSynchronous(List<String> ids) {
    mainThreadReadCheck();

    final List<Object> results = Lists.newArrayListWithCapacity(ids.size());
    final List<Integer> indices = Lists.newArrayList();
    final List<String> remainingIds = Lists.newArrayList();

    for (int i = 0; i < ids.size(); ++i) {
      String id = ids.get(i);
      Object result = tryGet(id);
      results.add(result);
      if (result == null) {
        indices.add(i);
        remainingIds.add(id);
      }
    }

    // Load whatever isn't cached yet.
    if (!remainingIds.isEmpty()) {
      // All misses are refreshed in one call here, not in chunks as in the async version.
      refreshKeys(remainingIds);
      // Update the results.
      for (int i = 0; i < indices.size(); ++i) {
        Object result = tryGet(remainingIds.get(i));
        results.set(indices.get(i), result);
      }
    }
    return (List<T>) results;
  }

  protected abstract Object load(String keyId);

  /**
   * Subclass load and refreshKeys implementations call this so that the following tryGet finds
   * their results.
   */
  protected void putValue(String id, Object value) {
    cache.put(id, value);
  }

  protected abstract void refreshKeys(List<String> ids);

  public void setLogEvents(boolean logEvents) {
    this.logEvents = logEvents;
  }
}
