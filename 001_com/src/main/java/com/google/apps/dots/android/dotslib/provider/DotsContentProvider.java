/*
 * Routes every query, insert, update, delete and asset open to a providelet chosen from the Uri's
 * DotsContract match code, and adds per-thread transactions and deferred change notification
 * around those calls. Mutating providelets add affected Uris to the calling thread's pending set,
 * and notifyIfNeeded sends them through the ContentResolver and clears the set whenever that
 * thread has no open transaction. Callers drive transactions through the static startTransaction,
 * commitTransaction, cancelTransaction and checkpoint helpers, which reach the private methods of
 * the same name through call(). A transaction must be started before it is committed, and a thread
 * cannot start a second one while its first is open.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.FileNotFoundException;
import java.util.Set;

/**
 * ContentProvider for Dots data stored in a SQLite database. Dots data includes posts and
 * subscriptions.
 *
 * <p>
 * This class offers notification and transaction support. Mutations (inserts, updates, and
 * deletes) are delegated to a providelet chosen by the Uri. Change observers are notified of
 * the collected Uris only when no transaction is open on the current thread.
 *
 * <p>
 * The {@link #call(String, String, Bundle)} API is used to manage transactions within this provider
 * across multiple {@link ContentProvider} interactions.
 */
public abstract class DotsContentProvider extends ContentProvider {

  /**
   * Holds per-thread provider state for a given open transaction. Threads may only have a single
   * open transaction at a time.
   */
  private static class TransactionData {
    /**
     * {@code true} if this thread has an open transaction.
     */
    public boolean inTransaction;

    /**
     * URIs to notify change observers of once no transaction is open.
     */
    public Set<Uri> notifyUris = Sets.newHashSet();
  }

  /**
   * Method names accepted by call(); the static helpers send them and call() compares against them
   * with equals.
   */
  private static final String CANCEL_TRANSACTION_METHOD = "cancelTransaction";
  private static final String CHECKPOINT_METHOD = "checkpoint";
  private static final String COMMIT_TRANSACTION_METHOD = "commitTransaction";
  private static final String START_TRANSACTION_METHOD = "startTransaction";

  /**
   * Sends a method name to the provider registered under the base content Uri.
   */
  @TargetApi(11)
  private static void callHelper(Context context, String method) {
    // ContentResolver.call exists from API 11; older platforms acquire a client and invoke call()
    // on the provider object directly, which needs getLocalContentProvider to return a
    // DotsContentProvider running in the caller's process.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      context.getContentResolver().call(DotsContentUris.contentUri(), method, null, null);
    } else {
      ContentProviderClient providerClient = context.getContentResolver()
          .acquireContentProviderClient(DotsContentUris.contentUri());
      DotsContentProvider provider = (DotsContentProvider) providerClient.getLocalContentProvider();
      provider.call(method, null, null);
      providerClient.release();
    }
  }

  /**
   * Created in onCreate; getProvidelet gives several match codes to one providelet, for example
   * postsProvidelet serves ALL_POSTS, APPLICATION_POSTS, POST_ITEM and SECTION_POSTS.
   */
  private Providelet analyticsEventProvidelet;
  private Providelet appFamilyProvidelet;
  /**
   * Held as the concrete type because getType calls its getContentType.
   */
  private AttachmentProvidelet attachmentsProvidelet;
  private Providelet breakingStorySubscriptionsProvidelet;
  private Providelet contentStateProvidelet;
  private Providelet editionsProvidelet;

  private Providelet postsProvidelet;

  private Providelet sqlProvidelet;
  // Underlying DotsDatabase.
  private Provider<DotsDatabase> databaseProvider;

  private Providelet subscriptionsProvidelet;

  /**
   * Held as the concrete type because getType calls its getContentType for SYNCED_FILE Uris.
   */
  private SyncedFileProvidelet syncedFileProvidelet;

  /**
   * Each thread gets its own TransactionData on first use, so the inTransaction flag and pending
   * Uris of one thread are not seen by another.
   */
  private final ThreadLocal<TransactionData> transactionDataProvider =
      new ThreadLocal<TransactionData>() {
        @Override
        protected TransactionData initialValue() {
          return new TransactionData();
        }
      };

  /**
   * Unlike commitTransaction, a cancel with no open transaction does nothing instead of failing
   * the state check in endTransaction.
   */
  private void cancelTransaction() {
    TransactionData transactionData = transactionDataProvider.get();
    if (transactionData.inTransaction) {
      endTransaction(false);
    }
  }

  /**
   * Cancels the current transaction for the current thread.
   */
  public static void cancelTransaction(Context context) {
    callHelper(context, CANCEL_TRANSACTION_METHOD);
  }

  /**
   * Runs the checkpoint of the current account's database; it neither reads nor changes the
   * per-thread transaction state.
   */
  private void checkpoint() {
    databaseProvider.get().getDatabase().checkpoint();
  }

  /**
   * Runs a database checkpoint through the provider.
   */
  public static void checkpoint(Context context) {
    callHelper(context, CHECKPOINT_METHOD);
  }

  private void commitTransaction() {
    endTransaction(true);
  }

  /**
   * Commits the current transaction for the current thread.
   */
  public static void commitTransaction(Context context) {
    callHelper(context, COMMIT_TRANSACTION_METHOD);
  }

  /**
   * Shared end of commit and cancel: success true marks the transaction successful before ending
   * it, false ends it without that mark.
   */
  private void endTransaction(boolean success) {
    TransactionData transactionData = transactionDataProvider.get();
    // Throws IllegalStateException if this thread has no open transaction, for example when a
    // commit is sent twice.
    Preconditions.checkState(transactionData.inTransaction);

    DotsSqliteDatabase db = databaseProvider.get().getDatabase();
    try {
      if (success) {
        db.setTransactionSuccessful();
      }
    } finally {
      // Runs even if setTransactionSuccessful throws, so the database transaction is ended;
      // clearing the flag before notifyIfNeeded is what lets the Uris gathered during the
      // transaction be sent now.
      db.endTransaction();
      transactionData.inTransaction = false;
      notifyIfNeeded();
    }
  }

  /**
   * UriMatcher.NO_MATCH is -1, so any unregistered Uri fails here with IllegalArgumentException
   * before a providelet is looked up.
   */
  private int getMatch(Uri uri) {
    int match = DotsContract.match(uri);
    if (match < 0) {
      throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return match;
  }

  /**
   * The match code is passed on with each call, so a providelet that owns several codes can tell
   * item and collection Uris apart, as EditionProvidelet does.
   */
  private Providelet getProvidelet(int match) {
    switch (match) {
      case DotsContract.ANALYTICS_EVENT_ITEM:
        return analyticsEventProvidelet;
      case DotsContract.ALL_ANALYTICS_EVENTS:
        return analyticsEventProvidelet;
      case DotsContract.ALL_APP_FAMILIES:
        return appFamilyProvidelet;
      case DotsContract.ALL_BREAKING_STORY_SUBSCRIPTIONS:
        return breakingStorySubscriptionsProvidelet;
      case DotsContract.ALL_EDITIONS:
        return editionsProvidelet;
      case DotsContract.ALL_POSTS:
        return postsProvidelet;
      case DotsContract.ALL_SUBSCRIPTIONS:
        return subscriptionsProvidelet;
      case DotsContract.APPLICATION_POSTS:
        return postsProvidelet;
      case DotsContract.APP_FAMILY_ITEM:
        return appFamilyProvidelet;
      case DotsContract.ATTACHMENT:
        return attachmentsProvidelet;
      case DotsContract.ATTACHMENT_TRANSFORM:
        return attachmentsProvidelet;
      case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
        return breakingStorySubscriptionsProvidelet;
      case DotsContract.CONTENT_STATE:
        return contentStateProvidelet;
      case DotsContract.EDITION_ITEM:
        return editionsProvidelet;
      case DotsContract.POST_ITEM:
        return postsProvidelet;
      case DotsContract.SECTION_POSTS:
        return postsProvidelet;
      case DotsContract.SQL:
        return sqlProvidelet;
      case DotsContract.SUBSCRIPTION_ITEM:
        return subscriptionsProvidelet;
      case DotsContract.SYNCED_FILE:
        return syncedFileProvidelet;
      // Reached for codes with no case here; the message carries no Uri because only the code is
      // known.
      default:
        throw new IllegalArgumentException("Unsupported uri: ");
    }
  }

  /**
   * Outside a transaction the pending Uris are sent and the set is emptied; inside one they keep
   * collecting until endTransaction calls this again. Because notifyUris is a set, three updates
   * to one edition inside a transaction produce a single notifyChange at commit.
   */
  private void notifyIfNeeded() {
    TransactionData tData = transactionDataProvider.get();
    if (!tData.inTransaction) {
      ContentResolver contentResolver = getContext().getContentResolver();
      for (Uri notifyUri : tData.notifyUris) {
        contentResolver.notifyChange(notifyUri, null /* observer */,
            false /* syncToNetwork */);
      }
      tData.notifyUris.clear();
    }
  }

  /**
   * The state check makes a nested start fail with IllegalStateException rather than begin a
   * second transaction on the same thread.
   */
  private void startTransaction() {
    TransactionData transactionData = transactionDataProvider.get();
    Preconditions.checkState(!transactionData.inTransaction);

    DotsSqliteDatabase db = databaseProvider.get().getDatabase();
    // The flag is set only after beginTransactionNonExclusive returns, so a failed begin leaves
    // the thread free to start again.
    db.beginTransactionNonExclusive();
    transactionData.inTransaction = true;
  }

  /**
   * Starts a transaction for the current thread.
   */
  public static void startTransaction(Context context) {
    callHelper(context, START_TRANSACTION_METHOD);
  }

  /**
   * Only bulkInsert tells its providelet whether it may notify: allowNotifications is false while
   * this thread has a transaction open, whereas delete, insert and update pass just the shared
   * set.
   */
  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    int match = getMatch(uri);
    Providelet providelet = getProvidelet(match);
    TransactionData tData = transactionDataProvider.get();
    Set<Uri> notifyUris = tData.notifyUris;
    boolean allowNotifications = !tData.inTransaction;
    int result = providelet.bulkInsert(match, uri, values, notifyUris, allowNotifications);
    // Each mutator ends this way: outside a transaction the Uris the providelet added are sent
    // now, inside one they stay queued for endTransaction.
    notifyIfNeeded();
    return result;
  }

  /**
   * Provides lightweight RPC style communication with the ContentProvider using the (manual)
   * transaction management API supported by this ContentProvider.
   */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // arg and extras are ignored and null is returned for every accepted method.
    if (START_TRANSACTION_METHOD.equals(method)) {
      startTransaction();
    } else if (COMMIT_TRANSACTION_METHOD.equals(method)) {
      commitTransaction();
    } else if (CANCEL_TRANSACTION_METHOD.equals(method)) {
      cancelTransaction();
    } else if (CHECKPOINT_METHOD.equals(method)) {
      checkpoint();
    } else {
      // Any other method name fails with IllegalStateException.
      Preconditions.checkState(false);
    }
    return null;
  }

  /**
   * The providelet receives this thread's pending set directly, whether or not a transaction is
   * open; notifyIfNeeded decides afterwards whether to send it.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int match = getMatch(uri);
    Providelet providelet = getProvidelet(match);
    Set<Uri> notifyUris = transactionDataProvider.get().notifyUris;
    int result = providelet.delete(match, uri, selection, selectionArgs, notifyUris);
    notifyIfNeeded();
    return result;
  }

  /**
   * Returns MIME types from the match code alone; attachment and synced-file types depend on the
   * individual Uri, so those providelets are asked. Unlike getMatch, an unmatched Uri reaches
   * default with the Uri in the message.
   */
  @Override
  public String getType(Uri uri) {
    final int match = DotsContract.match(uri);
    switch (match) {
      case DotsContract.ALL_APP_FAMILIES:
        return "vnd.android.cursor.dir/vnd.google.dots.appFamilies";
      case DotsContract.APP_FAMILY_ITEM:
        return "vnd.android.cursor.item/vnd.google.dots.appFamilies";
      case DotsContract.ALL_EDITIONS:
        return "vnd.android.cursor.dir/vnd.google.dots.editions";
      case DotsContract.ALL_SUBSCRIPTIONS:
        return "vnd.android.cursor.dir/vnd.google.dots.subscriptions";
      case DotsContract.ALL_BREAKING_STORY_SUBSCRIPTIONS:
        return "vnd.android.cursor.dir/vnd.google.dots.breaking_story_subscriptions";
      case DotsContract.EDITION_ITEM:
        return "vnd.android.cursor.item/vnd.google.dots.editions";
      case DotsContract.ALL_POSTS:
        return "vnd.android.cursor.dir/vnd.google.dots.posts";
      case DotsContract.SECTION_POSTS:
        return "vnd.android.cursor.dir/vnd.google.dots.posts";
      case DotsContract.APPLICATION_POSTS:
        return "vnd.android.cursor.dir/vnd.google.dots.posts";
      case DotsContract.POST_ITEM:
        return "vnd.android.cursor.item/vnd.google.dots.post";
      case DotsContract.ATTACHMENT:
      case DotsContract.ATTACHMENT_TRANSFORM:
        return attachmentsProvidelet.getContentType(uri);
      case DotsContract.SUBSCRIPTION_ITEM:
        return "vnd.android.cursor.item/vnd.google.dots.subscription";
      case DotsContract.BREAKING_STORY_SUBSCRIPTION_ITEM:
        return "vnd.android.cursor.item/vnd.google.dots.breaking_story_subscription";
      case DotsContract.ALL_ANALYTICS_EVENTS:
        return "vnd.android.cursor.dir/vnd.google.dots.analyticsEvents";
      case DotsContract.ANALYTICS_EVENT_ITEM:
        return "vnd.android.cursor.item/vnd.google.dots.analyticsEvent";
      case DotsContract.CONTENT_STATE:
        return "vnd.android.cursor.item/vnd.google.dots.content_state";
      case DotsContract.SQL:
        return "vnd.android.cursor.dir/vnd.google.dots.unspecified";
      case DotsContract.SYNCED_FILE:
        return syncedFileProvidelet.getContentType(uri);
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    int match = getMatch(uri);
    Set<Uri> notifyUris = transactionDataProvider.get().notifyUris;
    Uri result = getProvidelet(match).insert(match, uri, values, notifyUris);
    notifyIfNeeded();
    return result;
  }

  @Override
  public boolean onCreate() {
    Context context = getContext();
    // Called before DotsDepend.databaseProvider() is read; every database-backed providelet then
    // shares that one Provider, while the attachment and synced-file providelets are built without
    // it.
    setupDependencies(context);

    databaseProvider = DotsDepend.databaseProvider();

    analyticsEventProvidelet = new AnalyticsEventProvidelet(context, databaseProvider);
    appFamilyProvidelet = new AppFamilyProvidelet(context, databaseProvider);
    contentStateProvidelet = new ContentStateProvidelet(context, databaseProvider);
    editionsProvidelet = new EditionProvidelet(context, databaseProvider);
    attachmentsProvidelet = new AttachmentProvidelet(context);
    postsProvidelet = new PostProvidelet(context, databaseProvider);
    sqlProvidelet = new SqlProvidelet(context, databaseProvider);
    subscriptionsProvidelet = new SubscriptionProvidelet(context, databaseProvider);
    breakingStorySubscriptionsProvidelet =
        new BreakingStorySubscriptionProvidelet(context, databaseProvider);
    syncedFileProvidelet = new SyncedFileProvidelet();
    return true;
  }

  @TargetApi(11)
  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    // The provider itself is passed along with the match code, Uri and mode; no transaction or
    // notification state is touched.
    int match = getMatch(uri);
    return getProvidelet(match).openAssetFile(match, uri, mode, this);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    // Queries neither read transaction state nor queue notifications.
    int match = getMatch(uri);
    Providelet providelet = getProvidelet(match);
    return providelet.query(match, uri, projection, selection, selectionArgs, sortOrder);
  }

  /**
   * Hook for subclasses, called from onCreate with the provider's context before any providelet is
   * built.
   */
  protected abstract void setupDependencies(Context context);

  @Override
  public int update(
      Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int match = getMatch(uri);
    Set<Uri> notifyUris = transactionDataProvider.get().notifyUris;
    int result = getProvidelet(match)
        .update(match, uri, values, selection, selectionArgs, notifyUris);
    notifyIfNeeded();
    return result;
  }

}
