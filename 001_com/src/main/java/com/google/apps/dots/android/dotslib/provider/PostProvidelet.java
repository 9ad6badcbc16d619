/*
 * Handles posts-table queries, inserts, updates and deletes for BaseProvidelet, first narrowing
 * the SelectionBuilder by the id each URI type carries, then letting the superclass run the SQL.
 * Writes pass a null notify set to the superclass and add their own notify URIs instead: one per
 * affected post plus one per distinct section and application, with those ids derived from each
 * post id. Deletes and unkeyed bulk updates read the matching post ids before writing, since
 * afterwards the rows may be gone or no longer match.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.provider.database.DotsSqliteDatabase;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Handles Posts-related database accesses.
 */
public class PostProvidelet extends BaseProvidelet {

  public PostProvidelet(Context context, Provider<DotsDatabase> databaseProvider) {
    super(context, databaseProvider, "posts", DotsDatabase.PrimaryKeys.POSTS);
  }

  @Override
  public int deleteInTransaction(int uriType, DotsSqliteDatabase db, Uri uri,
      SelectionBuilder selection, Set<Uri> notifyUris) {
    // For ALL_POSTS the ids are read before the delete because the rows are gone afterwards;
    // queryInTransaction adds no clause for ALL_POSTS, so the same selection drives both the
    // lookup and the delete.
    List<String> postIds;
    switch (uriType) {
      case DotsContract.POST_ITEM:
        String postId = DatabaseConstants.Posts.extractPostId(uri);
        selection.whereEquals(Columns.POST_ID_COLUMN, postId);
        postIds = ImmutableList.of(postId);
        break;
      case DotsContract.ALL_POSTS:
        postIds = getMatchingPostIds(uriType, db, uri, selection);
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    // The null notify set keeps the superclass from adding URIs of its own; post, section and app
    // URIs are added here only when rows were actually deleted.
    int count = super.deleteInTransaction(uriType, db, uri, selection, null);
    logDelete(uri, count);
    if (count > 0) {
      notifyUris.addAll(createPostNotifyUris(db, uri, postIds));
    }
    return count;
  }

  @Override
  public Cursor queryInTransaction(int uriType, DotsSqliteDatabase db, Uri uri,
      String[] projection, SelectionBuilder selection, String sortOrder) {
    // Each case adds an equality clause on the id taken from the URI; ALL_POSTS keeps the caller's
    // selection as is, and any other type is rejected.
    switch (uriType) {
      case DotsContract.APPLICATION_POSTS: {
        String appId = DatabaseConstants.Posts.extractApplicationId(uri);
        selection.where(Columns.APP_ID_COLUMN + " = ?", appId);
        break;
      }
      case DotsContract.POST_ITEM: {
        String postId = DatabaseConstants.Posts.extractPostId(uri);
        selection.where(Columns.POST_ID_COLUMN + " = ?", postId);
        break;
      }
      case DotsContract.ALL_POSTS: {
        break;
      }
      case DotsContract.SECTION_POSTS: {
        String sectionId = DatabaseConstants.Posts.extractSectionId(uri);
        selection.where(Columns.SECTION_ID_COLUMN + " = ?", sectionId);
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    return super.queryInTransaction(uriType, db, uri, projection, selection, sortOrder);
  }

  @Override
  public int updateInTransaction(int uriType, DotsSqliteDatabase db, Uri uri,
      ContentValues values, SelectionBuilder selection, Set<Uri> notifyUris) {
    List<String> postIds;
    switch (uriType) {
      case DotsContract.POST_ITEM: {
        String postId = DatabaseConstants.Posts.extractPostId(uri);
        selection.whereEquals(Columns.POST_ID_COLUMN, postId);
        postIds = ImmutableList.of(postId);
        break;
      }
      case DotsContract.ALL_POSTS: {
        // A post id in the values names the post directly and saves a query; otherwise the ids of
        // every row the selection matches are collected before the update changes them.
        String postId = values.getAsString(Columns.POST_ID_COLUMN.name);
        if (Strings.isNullOrEmpty(postId)) {
          postIds = getMatchingPostIds(uriType, db, uri, selection);
        } else {
          postIds = ImmutableList.of(postId);
        }
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    int count = super.updateInTransaction(uriType, db, uri, values, selection, null);
    logUpdate(uri, count);

    // Observers are notified only when rows changed and the written values include at least one of
    // the columns listed below; writes to other columns stay silent.
    if (count > 0) {
      // Only update notifyUris if certain columns have changed.
      if (values.containsKey(Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN.name) ||
          values.containsKey(Columns.POST_EXTERNAL_RESOLVED_URL_COLUMN.name) ||
          values.containsKey(Columns.POST_EXTERNAL_CREATED_TIME.name) ||
          values.containsKey(Columns.POST_UPDATED_COLUMN.name) ||
          values.containsKey(Columns.POST_TITLE_COLUMN.name) ||
          values.containsKey(Columns.IS_VISIBLE_IN_GOTO_MENU_COLUMN.name) ||
          values.containsKey(Columns.IS_READ_COLUMN.name) ||
          values.containsKey(Columns.IS_SAVED_FOR_LATER_COLUMN.name) ||
          values.containsKey(Columns.IS_POPULAR_COLUMN.name) ||
          values.containsKey(Columns.IS_RECOMMENDED_COLUMN.name) ||
          values.containsKey(Columns.TRANSLATION_CODE_COLUMN.name)) {
        notifyUris.addAll(createPostNotifyUris(db, uri, postIds));
      }
    }

    return count;
  }

  @Override
  public Uri insertInTransaction(int uriType, DotsSqliteDatabase db, Uri uri,
      ContentValues values, Set<Uri> notifyUris) {
    String postId;
    switch (uriType) {
      case DotsContract.POST_ITEM:
        postId = DatabaseConstants.Posts.extractPostId(uri);
        break;
      case DotsContract.ALL_POSTS:
        postId = values.getAsString(Columns.POST_ID_COLUMN.name);
        break;
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
    // Inserting requires a post id from the URI or the values; a missing one throws
    // IllegalStateException before anything is written.
    Preconditions.checkState(!Strings.isNullOrEmpty(postId));
    ImmutableList<String> postIds = ImmutableList.of(postId);
    Uri resultUri = super.insertInTransaction(uriType, db, uri, values, null);

    // A null result from the superclass means no row was inserted, so no notifications are sent.
    if (resultUri != null) {
      notifyUris.addAll(createPostNotifyUris(db, uri, postIds));
    }
    return resultUri;
  }

  /**
   * Gets the ids of the posts that match the given uri and selection.
   */
  private List<String> getMatchingPostIds(int uriType, DotsSqliteDatabase db, Uri uri,
      SelectionBuilder selection) {
    List<String> result = Lists.newLinkedList();
    String[] projection = new String[] { Columns.POST_ID_COLUMN.name };
    // Only the post id column is requested, and the cursor is closed even if reading fails.
    Cursor cursor = queryInTransaction(uriType, db, uri, projection, selection, null);
    try {
      int i = cursor.getColumnIndex(Columns.POST_ID_COLUMN.name);
      while (cursor.moveToNext()) {
        result.add(cursor.getString(i));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Creates a collection of notify uris for the given posts: one for each post, plus one for each
   * distinct section and application the posts belong to.
   */
  private Collection<Uri> createPostNotifyUris(DotsSqliteDatabase db, Uri uri,
      List<String> postIds) {
    // Example: three posts from one section of one application yield five URIs, namely three post
    // URIs, one section URI and one application URI. Each URI carries the triggering URI's encoded
    // query unchanged.
    Preconditions.checkNotNull(postIds);
    Collection<Uri> notifyUris = Lists.newLinkedList();
    Set<String> processedSections = Sets.newHashSet();
    Set<String> processedApps = Sets.newHashSet();
    for (String postId : postIds) {
      // Notify uri for post.
      notifyUris.add(DatabaseConstants.Posts.contentUri().buildUpon()
          .appendEncodedPath(postId).encodedQuery(uri.getEncodedQuery()).build());

      // Notify uri for section.
      String sectionId = ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.SECTION);
      // Section and app ids come from the post id itself via ObjectId.findIdOfType, so no database
      // lookup is needed; the sets stop each from being added twice.
      if (!processedSections.contains(sectionId)) {
        notifyUris.add(DatabaseConstants.Posts.sectionPostsContentUri().buildUpon()
            .appendEncodedPath(sectionId).encodedQuery(uri.getEncodedQuery()).build());
        processedSections.add(sectionId);
      }

      // Notify uri for app.
      String appId = ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.APPLICATION);
      if (!processedApps.contains(appId)) {
        notifyUris.add(DatabaseConstants.Posts.applicationPostsContentUri().buildUpon()
            .appendEncodedPath(appId).encodedQuery(uri.getEncodedQuery()).build());
        processedApps.add(appId);
      }
    }
    return notifyUris;
  }
}
