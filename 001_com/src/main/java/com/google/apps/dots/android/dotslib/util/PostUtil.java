/*
 * Reads and writes post data from the app design, post result and post summary caches, the blob
 * store and the posts content provider. Lookups that start from the app design cache fall back to
 * a cached post result's preview context when the design has no answer. Image and alternate-format
 * helpers read items from a post loaded through getPostById. The stored page fraction is written
 * by setPageFractionForPost, read back by getPageFractionForPost, and a replica alternate format
 * is turned into a starting fraction by showAltFormat.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;

import java.util.List;

public class PostUtil {

  /**
   * An empty or null appId skips the design cache and goes straight to the post result cache.
   */
  public static DotsShared.Application getAppForPost(String appId, String postId) {
    DotsShared.ApplicationDesign appDesign =
        Strings.isNullOrEmpty(appId) ? null : DotsDepend.appDesignCache().get(appId);
    if (appDesign == null) {
      // If the app isn't in the cache, let's see if we have the post result for this post.
      // If we do, then we can get the app from the preview context of the post result.
      DotsShared.PostResult result = DotsDepend.postResultCache().get(postId, appId);
      return (result == null) ? null : result.getPreviewContext().getApplication();
    }
    return appDesign.getApplication();
  }

  /**
   * Returns a List<String> of ordered post IDs that are in a fully downloaded section.
   * 
   * @param context
   *          The application context
   * @param section
   *          A Section proto that represents a fully downloaded section.
   * @return a List<String> of ordered post IDs.
   */
  public static List<String> getOrderedPostsInSection(Context context,
      DotsShared.Section section) {
    String[] projection = new String[] {
      Columns.POST_ID_COLUMN.name
    };
    Uri postsUri = DatabaseConstants.Posts.getUriForSection(section);
    SelectionBuilder selectionBuilder =
        DatabaseConstants.Posts.getSelectionForSection(section, false);
    String selection = selectionBuilder.getSelection();
    String[] selectionArgs = selectionBuilder.getSelectionArgs();
    String order = DatabaseConstants.Posts.getSortOrderForSection(section);
    ContentQuery query =
        new ContentQuery(postsUri, projection, selection, selectionArgs, order);
    Cursor postsInOrder = query.query(context.getContentResolver());
    // The list is sized from the row count, and posts are added in the cursor's sort order from
    // getSortOrderForSection.
    List<String> postIds = Lists.newArrayListWithCapacity(postsInOrder.getCount());
    int postIdIndex = postsInOrder.getColumnIndex(Columns.POST_ID_COLUMN.name);
    while (postsInOrder.moveToNext()) {
      postIds.add(postsInOrder.getString(postIdIndex));
    }
    postsInOrder.close();
    return postIds;
  }

  /**
   * Getting the page fraction for a post.
   * 
   * @param postId
   *          the post ID
   * @return The page fraction associated with the most recently viewed post. Otherwise zero.
   */
  public static float getPageFractionForPost(Context context, String postId) {
    Preconditions.checkNotNull(context);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(postId));

    final String[] LOCATION_PROJECTION = new String[] {
      Columns.POST_PAGE_FRACTION.name
    };
    final String WHERE_QUERY = Columns.POST_ID_COLUMN.name + "=?";
    final String[] WHERE_ARGS = new String[] {
      postId
    };
    // Matches rows by post id; if several rows match, only the first row's fraction is returned.
    Cursor cursor = context.getApplicationContext().getContentResolver().query(
        DatabaseConstants.Posts.contentUri(), LOCATION_PROJECTION, WHERE_QUERY, WHERE_ARGS, null);
    try {
      if (cursor.moveToFirst()) {
        return cursor.getFloat(0);
      }
    } finally {
      cursor.close();
    }

    // Reached when no row matches the post id, so unknown posts start at the top.
    return 0f;
  }

  public static DotsShared.Post getPostById(String appId, String postId) {
    DotsShared.PostResult result = (DotsShared.PostResult) DotsDepend.blobStore()
        .read(appId, postId, BlobStore.BlobType.POST_RESULT, DotsShared.PostResult.newBuilder());
    if (result != null && result.hasPost()) {
      return result.getPost();
    }
    return null;
  }

  public static DotsShared.Item.Value.Image getPostImage(String appId, String postId, String imageType) {
    List<DotsShared.Item.Value.Image> images =
        getPostImages(getPostById(appId, postId), imageType);
    // A non-null list always holds at least one image, because getPostImages builds it only when
    // the item has values.
    return (images != null) ? images.get(0) : null;
  }

  /**
   * Returns the images of a post's item, or null if the item has none.
   */
  public static List<DotsShared.Item.Value.Image> getPostImages(DotsShared.Post post, String imageType) {
    List<DotsShared.Item.Value.Image> values = null;
    if (post != null) {
      // Looks up the item named by imageType and takes the image of every value, in order.
      DotsShared.Item item = ItemUtil.getItem(post, imageType);
      if (item != null && item.getValueCount() > 0) {
        values = Lists.newArrayList();
        for (DotsShared.Item.Value eachItem : item.getValueList()) {
          values.add(eachItem.getImage());
        }
      }
    }
    return values;
  }

  public static AltFormat getReplicaAltFormat(DotsShared.Post post) {
    if (post != null) {
      DotsShared.Item altFormatItem = ItemUtil.getItem(post, "altFormat");
      if (altFormatItem != null && altFormatItem.getValueCount() > 0) {
        // Only the first value of the altFormat item is checked; a post counts as having a replica
        // only if that value targets a POST in REPLICA format.
        DotsShared.Item.Value.AltFormat altFormat = altFormatItem.getValue(0).getAltFormat();
        if (altFormat != null && altFormat.getType() == DotsShared.ObjectIdProto.Type.POST
            && altFormat.getFormat() == DotsShared.Item.Value.AltFormat.PostFormat.REPLICA) {
          return altFormat;
        }
      }
    }
    return null;
  }

  public static AltFormat getReplicaAltFormat(String appId, String postId) {
    return getReplicaAltFormat(getPostById(appId, postId));
  }

  /**
   * Falls back to the post result's preview section when either id is missing or the design cache
   * has no such section.
   */
  public static DotsShared.Section getSectionForPost(String appId, String currentSectionId, String postId) {
    DotsShared.Section section = (Strings.isNullOrEmpty(appId) || Strings.isNullOrEmpty(currentSectionId)) ? null
        : DotsDepend.appDesignCache().getSection(appId, currentSectionId);
    if (section == null) {
      // Let's see if we have a postResult for this postId.
      final DotsShared.PostResult result = DotsDepend.postResultCache().get(postId, appId);
      if (result != null) {
        section = result.getPreviewContext().getSection();
      }
    }
    return section;
  }
  
  /**
   * Setting the page fraction for a post.
   * 
   * @param context
   *          The context
   * @param postId
   *          the post ID
   * @param pageFraction
   *          the page fraction of the post
   */
  public static void setPageFractionForPost(Context context, final String postId,
      final float pageFraction, boolean asynchronous) {
    Preconditions.checkNotNull(context);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(postId));

    // The runnable keeps the application context rather than the passed one, so a queued write
    // does not keep that context alive.
    final Context appContext = context.getApplicationContext();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        ContentValues values = new ContentValues();
        values.put(Columns.POST_PAGE_FRACTION.name, pageFraction);
        SelectionBuilder builder = new SelectionBuilder()
        .whereEquals(Columns.POST_ID_COLUMN, postId);
        appContext.getContentResolver().update(DatabaseConstants.Posts.contentUri(),
            values, builder.getSelection(), builder.getSelectionArgs());
      }
    };

    // When asynchronous, the update runs on the DATABASE_WRITE queue and this method returns
    // before the row changes; otherwise it blocks until the update is done.
    if (asynchronous) {
      QueueTask.make(DotsAsyncTask.Queue.DATABASE_WRITE, runnable).execute();
    } else {
      runnable.run();
    }
  }

  /** Shows an alternative format for a post using the app's navigator. */
  public static void showAltFormat(DotsActivity dotsActivity, AltFormat altFormat, String appId) {
    Navigator navigator = DotsDepend.navigator();
    if (altFormat.getType() == DotsShared.ObjectIdProto.Type.POST) {
      DotsShared.PostSummary postSummary = DotsDepend.postSummaryCache().get(altFormat.getObjectId(), appId);
      // If the target post has no cached summary, nothing is shown.
      if (postSummary != null) {
        float pageFraction = 0;
        if (altFormat.getFormat() == AltFormat.PostFormat.REPLICA) {
          // Index 0 gives (0 + 0.5) / 2 = 0.25 and index 1 gives 0.75.
          pageFraction = (altFormat.getIndex() + 0.5f) / 2;
        }
        navigator.showPost(dotsActivity, postSummary.getAppId(), postSummary.getSectionId(),
            postSummary.getPostId(), PageLocation.fromFraction(pageFraction), false, true, null);
      }
    } else if (altFormat.getType() == DotsShared.ObjectIdProto.Type.SECTION) {
      // Any type other than POST or SECTION is ignored.
      navigator.showSection(dotsActivity, appId, altFormat.getObjectId());
    }
  }
}
