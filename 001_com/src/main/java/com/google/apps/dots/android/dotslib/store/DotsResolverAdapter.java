/*
 * Reads and writes post data for the store layer. Section summaries are found by asking the
 * content resolver for post ids only, which the shared post summary cache then turns into summary
 * protos. Full post results are read from and written to the blob store. A write stores the blob
 * first and then inserts a row built from the result at the posts URI. Summary reads are
 * serialized on the adapter instance.
 */
package com.google.apps.dots.android.dotslib.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A Dots repository. Reads and writes posts through the content resolver and the blob store.
 */
public class DotsResolverAdapter {

  /**
   * Supplied by the caller and used for every query and insert this adapter makes.
   */
  private final ContentResolver contentResolver;

  public DotsResolverAdapter(ContentResolver contentResolver) {
    this.contentResolver = contentResolver;
  }

  /**
   * Runs a one-column query and maps each row through fun, dropping rows where fun returns null.
   * With a null or empty cursor the result is an immutable empty list; otherwise it is a new list
   * sized to the row count. The cursor is closed before returning.
   */
  private <T> List<T> getCollection(Uri uri, String selection, String[] selectionArgs,
                                    String columnName, String sortOrder, Function<Cursor, T> fun) {
    Cursor cursor = query(uri, selection, selectionArgs, sortOrder, columnName);
    List<T> col = Collections.emptyList();
    // moveToFirst is false for an empty cursor, and the do-while needs a positioned first row
    // before its first apply.
    if (cursor != null && cursor.moveToFirst()) {
      col = Lists.newArrayListWithCapacity(cursor.getCount());
      do {
        T elem = fun.apply(cursor);
        if (elem != null) {
          col.add(elem);
        }
      } while (cursor.moveToNext());
    }
    safeClose(cursor);
    return col;
  }

  private List<DotsShared.PostSummary> getPostSummaries(Uri uri,
                                             SelectionBuilder selectionBuilder,
                                             String sortOrder) {
    // DotsStore builds a fresh adapter for each call, so this lock only orders calls that share
    // one instance.
    synchronized (this) {
      // Only the post id column is projected, so for three matching rows the result is a list of
      // three id strings in the section's sort order.
      List<String> ids = getCollection(uri, selectionBuilder.getSelection(),
          selectionBuilder.getSelectionArgs(), Columns.POST_ID_COLUMN.name, sortOrder,
          new Function<Cursor, String>() {
            @Override
            public String apply(Cursor input) {
              return input.getString(input.getColumnIndex(Columns.POST_ID_COLUMN.name));
            }
          });
      return DotsDepend.postSummaryCache().get(ids, null);
    }
  }

  private Cursor query(Uri contentUri, String selection, String[] selectionArgs, String sortOrder,
                       String columnName) {
    // The projection holds just columnName, so getColumnIndex in the mapping function finds that
    // one column.
    return contentResolver.query(contentUri, new String[] { columnName }, selection,
        selectionArgs, sortOrder);
  }

  public DotsShared.PostResult getPostResult(String appId, String postId) {
    // Reads the POST_RESULT blob keyed by appId and postId, parsing it with a fresh builder.
    // DotsStore treats a null result as not stored locally.
    return (DotsShared.PostResult) DotsDepend.blobStore().read(appId, postId,
        BlobStore.BlobType.POST_RESULT, DotsShared.PostResult.newBuilder());
  }

  private void safeClose(Cursor cursor) {
    if (cursor != null) {
      cursor.close();
    }
  }

  public List<DotsShared.PostSummary> getPostSummariesInSection(DotsShared.Section section) {
    // The URI, the selection and the sort order are all derived from the same section.
    return getPostSummaries(DatabaseConstants.Posts.getUriForSection(section),
        DatabaseConstants.Posts.getSelectionForSection(section, false),
        DatabaseConstants.Posts.getSortOrderForSection(section));
  }

  public void upsertPostResult(DotsShared.PostResult result, byte[] blob) throws IOException {
    DotsShared.Post post = result.getPost();
    // If storing the blob throws IOException, the method exits before the insert, so no row is
    // added without its blob.
    DotsDepend.blobStore().store(post.getAppId(), post.getPostId(), BlobStore.BlobType.POST_RESULT,
        result, blob);
    ContentValues cv = DatabaseConstants.Posts.toContentValues(result);
    contentResolver.insert(DotsContentUris.posts(), cv);
  }
}
