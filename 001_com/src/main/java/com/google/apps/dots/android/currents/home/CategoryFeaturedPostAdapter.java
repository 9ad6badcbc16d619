/*
 * Queries the posts content provider for one random unread featured post within a set of app ids,
 * and when a row loads, attaches its primary image bitmap under BITMAP_KEY. keepResult drops any
 * row without that bitmap, so a post with no primary image, no stored attachment, a null bitmap or
 * an image with alpha is discarded. Queries run on the NETWORK_IMAGES queue. setCategoryAndAppIds
 * rebuilds the query and reruns it when auto-querying is on.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.provider.AttachmentStore;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Provides a random unread featured post from a set of apps. Only posts whose primary image
 * loads as a non-null, non-transparent bitmap are kept.
 */
public class CategoryFeaturedPostAdapter extends BasePostSummaryAdapter {
    /**
     * Extra key in a row's content values; it holds the Bitmap set in onLoadContentValues.
     */
    public static final String BITMAP_KEY = "_bitmap";
    private final AttachmentStore attachmentStore = DotsDepend.attachmentStore();
    private DotsCategory category;
    private List<String> appIds;

    public CategoryFeaturedPostAdapter(Context context) {
        super(context);
        setQueryQueue(DotsAsyncTask.Queue.NETWORK_IMAGES);
    }

    /**
     * Returns null for invalid positions; kept rows carry a bitmap because keepResult filters out
     * the rest.
     */
    public Bitmap getBitmap(int position) {
        if (!isPositionValid(position)) {
            return null;
        }
        ExtendedContentValues cv = getContentValues(position);
        return (Bitmap) cv.get(BITMAP_KEY);
    }

    @Override
    protected boolean keepResult(ExtendedContentValues postValues) {
        return super.keepResult(postValues) && postValues.get(BITMAP_KEY) != null;
    }

    @Override
    protected ContentQuery makeContentQuery() {
        // With no category or no app ids, the IN filter gets an empty list.
        List<String> filterAppIds = appIds;
        if (category == null || appIds == null || appIds.isEmpty()) {
            filterAppIds = ImmutableList.of();
        }
        SelectionBuilder selection = new SelectionBuilder();
        selection.whereEquals(Columns.IS_READ_COLUMN, "0");
        selection.whereEquals(Columns.FEATURED_COLUMN, "1");
        selection.whereIn(Columns.APP_ID_COLUMN, filterAppIds);
        // The sort clause RANDOM() LIMIT 1 makes the query return at most one randomly chosen
        // matching row.
        return new ContentQuery(
                DatabaseConstants.Posts.contentUri(),
                getDefaultProjection(),
                selection.getSelection(),
                selection.getSelectionArgs(),
                "RANDOM() LIMIT 1");
    }

    @Override
    protected void onLoadContentValues(ExtendedContentValues postValues) {
        super.onLoadContentValues(postValues);
        // The base load runs first; the summary is then taken from the _postSummary value.
        DotsShared.PostSummary postSummary = (DotsShared.PostSummary) postValues.get("_postSummary");
        String primaryImageId = null;
        if (postSummary != null && postSummary.hasPrimaryImage()) {
            primaryImageId = postSummary.getPrimaryImage().getAttachmentId();
        }
        if (primaryImageId != null) {
            // Fetches the stored attachment for the post's app; a bitmap with alpha is not stored,
            // so only opaque images are kept.
            TransformAttachment attachment = attachmentStore.getAttachment(postSummary.getAppId(),
                    primaryImageId, null, true);
            if (attachment != null) {
                TransformAttachment.TransformedBitmap transformedBitmap = attachment.getBitmap();
                if (transformedBitmap != null && !attachment.hasAlpha()) {
                    postValues.put(BITMAP_KEY, transformedBitmap.bitmap);
                }
            }
        }
    }

    /**
     * Rebuilds the query for the new filter and runs it once when auto-querying; returns this for
     * chaining.
     */
    public CategoryFeaturedPostAdapter setCategoryAndAppIds(DotsCategory category, List<String> appIds) {
        this.category = category;
        this.appIds = appIds;
        initQuery();
        if (isAutoQuerying()) {
            queryOnce();
        }
        return this;
    }
}
