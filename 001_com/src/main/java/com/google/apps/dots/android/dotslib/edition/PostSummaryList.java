/*
 * Wraps an in-memory list of content-value rows as a PostSummaryCollection and reads each field by
 * position. convertPostSummary builds a row in the layout the getters expect: post id, title,
 * rendering hint and primary image id under column names, and the summary, app design and section
 * objects under the keys "_postSummary", "_appDesign" and "_section". Rows built that way start
 * unread and not featured. Most getters return null or false for a position outside 0 to size-1
 * instead of reaching the list.
 */
package com.google.apps.dots.android.dotslib.edition;

import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * A collection of PostSummaries along with their metadata.
 */
public class PostSummaryList implements PostSummaryCollection {
  /**
   * Held as given, not copied, so getCount and the range checks always read its current size.
   */
  private final List<ExtendedContentValues> results;

  public PostSummaryList(List<ExtendedContentValues> results) {
    this.results = results;
  }

  public static ExtendedContentValues convertPostSummary(DotsShared.PostSummary postSummary,
      DotsShared.ApplicationDesign appDesign, DotsShared.Section section) {
    ExtendedContentValues contentValues = new ExtendedContentValues();
    contentValues.put(Columns.POST_ID_COLUMN.name, postSummary.getPostId());
    contentValues.put("_postSummary", postSummary);
    contentValues.put("_appDesign", appDesign);
    contentValues.put("_section", section);
    // Read and featured flags start at 0, so isPostRead and isFeaturable report false for
    // converted rows until something overwrites these columns.
    contentValues.put(Columns.IS_READ_COLUMN.name, 0);
    contentValues.put(Columns.FEATURED_COLUMN.name, 0);
    contentValues.put(Columns.RENDERING_HINT_COLUMN.name, postSummary.getRenderingHint());
    contentValues.put(Columns.POST_TITLE_COLUMN.name, postSummary.getTitle());
    DotsShared.Item.Value.Image img = postSummary.getPrimaryImage();
    // With no image the column is left unset, so getPrimaryImageId has no stored id for this row.
    if (img != null) {
      contentValues.put(Columns.PRIMARY_IMAGE_ID_COLUMN.name, img.getAttachmentId());
    }
    return contentValues;
  }

  @Override
  public void close() {}

  @Override
  public DotsShared.ApplicationDesign getAppDesign(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    ExtendedContentValues contentValues = results.get(position);
    return (DotsShared.ApplicationDesign) contentValues.get("_appDesign");
  }

  @Override
  public ExtendedContentValues getContentValues(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    ExtendedContentValues cv = results.get(position);
    // A valid position that holds a null row fails here with NullPointerException rather than
    // being handed to the caller.
    Preconditions.checkNotNull(cv);
    return cv;
  }

  @Override
  public int getCount() {
    return results.size();
  }

  @Override
  public String getPostId(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return results.get(position).getAsString(Columns.POST_ID_COLUMN.name);
  }

  @Override
  public DotsShared.PostSummary getPostSummary(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    ExtendedContentValues contentValues = results.get(position);
    return (DotsShared.PostSummary) contentValues.get("_postSummary");
  }

  @Override
  public String getPrimaryImageId(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return (String) results.get(position).get(Columns.PRIMARY_IMAGE_ID_COLUMN.name);
  }

  @Override
  public String getRenderHint(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return (String) results.get(position).get(Columns.RENDERING_HINT_COLUMN.name);
  }

  @Override
  public DotsShared.Section getSection(int position) {
    // Unlike most getters here, the position is not range-checked and goes straight to the list.
    return (DotsShared.Section) results.get(position).get("_section");
  }

  @Override
  public String getTitle(int position) {
    if (!isPositionValid(position)) {
      return null;
    }
    return (String) results.get(position).get(Columns.POST_TITLE_COLUMN.name);
  }

  @Override
  public boolean isFeaturable(int position) {
    // Only a stored value of exactly 1 counts as featurable, and the position is not range-checked
    // before the lookup.
    return results.get(position).getAsInteger(Columns.FEATURED_COLUMN.name) == 1;
  }

  public boolean isPositionValid(int position) {
    // Upper bound is exclusive: with 3 rows, positions 0, 1 and 2 pass and 3 fails.
    return position >= 0 && position < results.size();
  }

  @Override
  public boolean isPostRead(int position) {
    // Any positive stored value counts as read; an invalid position short-circuits to false before
    // the lookup.
    return isPositionValid(position)
        && results.get(position).getAsInteger(Columns.IS_READ_COLUMN.name) > 0;
  }
}
