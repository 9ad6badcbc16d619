/*
 * Checks how SyncNodes.makeEditionSearchRequest maps a category name. FEATURED and RECOMMENDED set
 * search flags, with no category or query, while a name like science_tech becomes a Category
 * value.
 */
package com.google.apps.dots.android.dotslib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protos.dots.DotsShared.Category;
import com.google.protos.dots.DotsShared.EditionApproval;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSearchRequest;
import org.junit.Test;

/** The edition searches of the add-editions, library and search screens. */
public class EditionSearchRequestTest {
  @Test
  public void curationsAreFlagsAndOtherCategoriesNameTheirCategory() {
    // The count of 3 and the true flag come back as getCount and getFilterOutSubscriptions.
    EditionSearchRequest featured = SyncNodes.makeEditionSearchRequest(
        null, "FEATURED", EditionApproval.APPROVED_CURRENTS, 3, true);
    assertTrue(featured.getSearchFeatured());
    assertFalse(featured.hasCategory() || featured.hasQuery());
    assertTrue(featured.getFilterOutSubscriptions());
    assertEquals(3, featured.getCount());
    assertTrue(SyncNodes.makeEditionSearchRequest(null, "RECOMMENDED", null, 3, true)
        .getSearchRecommended());
    EditionSearchRequest science =
        SyncNodes.makeEditionSearchRequest("", "science_tech", null, 50, false);
    assertEquals(Category.SCIENCE_TECH, science.getCategory());
    assertFalse(science.hasQuery() || science.hasApproval() || science.getSearchFeatured());
  }
}
