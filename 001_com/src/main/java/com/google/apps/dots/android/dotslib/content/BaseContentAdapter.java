/*
 * Base for list adapters that refresh when content at registered URIs changes. Subclasses call
 * registerContentUri for each URI. Each observer it creates calls onContentChange, which by
 * default calls notifyDataSetChanged, and close unregisters all of them. finalize checks that
 * close ran before the adapter was collected.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.widget.BaseAdapter;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.util.Set;

public abstract class BaseContentAdapter extends BaseAdapter implements Closeable {

  protected final Logd logd = Logd.get(getClass());
  protected final Context appContext;
  private final Set<ContentObserver> contentObservers = Sets.newHashSet();

  protected BaseContentAdapter(Context context) {
    // The application context is used so that registered observers and the adapter do not hold on
    // to an activity.
    appContext = context.getApplicationContext();
  }

  @Override
  public void close() {
    unregisterContentUris();
  }

  @Override
  protected void finalize() throws Throwable {
    // Throws IllegalStateException if the adapter is collected while observers are still
    // registered, that is, without close having been called.
    Preconditions.checkState(contentObservers.isEmpty());
    super.finalize();
  }

  public Context getAppContext() {
    return appContext;
  }

  protected void onContentChange(Uri uri, boolean selfChange) {
    notifyDataSetChanged();
  }

  protected void registerContentUri(final Uri uri, boolean notifyForDescendents) {
    // new Handler() binds to the calling thread's looper, so registration must happen on a thread
    // that has one, and onChange runs there.
    ContentObserver contentObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
        onContentChange(uri, selfChange);
      }};
    appContext.getContentResolver().registerContentObserver(uri, notifyForDescendents, contentObserver);
    contentObservers.add(contentObserver);
  }

  protected void unregisterContentUris() {
    for (ContentObserver contentObserver : contentObservers) {
      appContext.getContentResolver().unregisterContentObserver(contentObserver);
    }
    // Clearing the set after unregistering makes a second close harmless and satisfies the check
    // in finalize.
    contentObservers.clear();
  }
}
