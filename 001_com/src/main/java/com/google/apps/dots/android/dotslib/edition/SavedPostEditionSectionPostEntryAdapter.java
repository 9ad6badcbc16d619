/*
 * Lists the posts flagged as saved for later, newest saved first, as the post entries of the
 * saved-post edition's section. The query ignores the supplied section and selects every post
 * whose saved-for-later column equals "1", sorted by save time descending. Post summaries are not
 * loaded along with the rows.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Supplier;
import com.google.protos.dots.DotsShared;

/**
 * This Adapter lists the posts saved for later, most recently saved first.
 */
public class SavedPostEditionSectionPostEntryAdapter extends SectionPostEntryAdapter {

  public SavedPostEditionSectionPostEntryAdapter(Context appContext,
      Supplier<DotsShared.Section> sectionSupplier) {
    super(appContext, sectionSupplier, false);
    setLoadPostSummaries(false);
  }

  @Override
  protected ContentQuery makeContentQuery() {
    Uri contentUri = DatabaseConstants.Posts.contentUri();
    SelectionBuilder selectionBuilder =
        new SelectionBuilder().whereEquals(Columns.IS_SAVED_FOR_LATER_COLUMN, "1");

    return new ContentQuery(contentUri, getDefaultProjection(), selectionBuilder.getSelection(),
        selectionBuilder.getSelectionArgs(), Columns.SAVED_FOR_LATER_TIME_COLUMN + " DESC");
  }
}
