/*
 * Post summary adapter over the saved-for-later posts, newest saved first. It fills each loaded
 * row with the saved-post edition's app design and section and a post summary from the cache.
 * Every row reports unread, whatever its stored read state.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.protos.dots.DotsShared;

/**
 * PostSummaryAdapter for posts saved for later.
 */
public class SavedPostEditionSummaryAdapter extends BasePostSummaryAdapter {

  public SavedPostEditionSummaryAdapter(Context appContext) {
    super(appContext);
    // The query is set up before summary loading is turned off; onLoadContentValues fills in the
    // summary for each row instead.
    initQuery();
    setLoadPostSummaries(false);
  }

  @Override
  public boolean isPostRead(int position) {
    return false;
  }

  @Override
  protected ContentQuery makeContentQuery() {
    SelectionBuilder selectionBuilder =
        new SelectionBuilder().whereEquals(Columns.IS_SAVED_FOR_LATER_COLUMN, "1");

    return new ContentQuery(DatabaseConstants.Posts.contentUri(), getDefaultProjection(),
        selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(),
        Columns.SAVED_FOR_LATER_TIME_COLUMN + " DESC");
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues contentValues) {
    super.onLoadContentValues(contentValues);

    // Same keys that PostSummaryList reads, so these rows carry their design, section and summary
    // objects in the same layout.
    contentValues.put("_appDesign", SavedPostCache.getSavedPostEditionAppDesign(appContext));
    contentValues.put("_section", SavedPostCache.getSavedPostEditionSection(appContext));

    String postId = contentValues.getAsString(Columns.POST_ID_COLUMN.name);
    // Looked up by post id under the fixed key "SavedPostEditionApp"; the result is stored as is,
    // without a null check.
    DotsShared.PostSummary postSummary =
        DotsDepend.postSummaryCache().get(postId, "SavedPostEditionApp");

    contentValues.put("_postSummary", postSummary);
  }
}
