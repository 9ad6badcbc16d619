/*
 * Requests a full sync with the account set and waits for its result. Afterwards it checks that
 * the content provider holds the editions and posts that the content server serves.
 */
package com.google.apps.dots.android.dotslib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class FullSyncTest {
  @Test
  public void fullSyncFillsTheProviderFromTheContentServer() {
    DotsDepend.authHelper().setAccount(Device.ACCOUNT);
    // 0 marks that no result has arrived yet.
    final int[] result = {0};
    DotsDepend.syncUtil().requestFullSync(true, new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        result[0] = resultCode;
      }
    });
    // Settles at most 40 times, stopping early once the receiver has set a code; if none arrives,
    // the check below fails on 0.
    for (int i = 0; i < 40 && result[0] == 0; i++) {
      Device.settle();
    }

    // The sync must report result code 1.
    assertEquals(1, result[0]);
    Set<String> editions = column(DotsContentUris.editions(), Columns.APP_NAME_COLUMN.name);
    assertTrue(editions.toString(), editions.contains("World Desk"));
    assertTrue(editions.toString(), editions.contains("Circuit Weekly"));
    Set<String> posts = column(DotsContentUris.posts(), Columns.POST_TITLE_COLUMN.name);
    assertTrue(posts.toString(), posts.contains("Night market doubles in size"));
    // Posts must span more than one section.
    assertTrue(column(DotsContentUris.posts(), Columns.SECTION_ID_COLUMN.name).size() > 1);
  }

  /**
   * Collects the distinct values of one column across all rows of the URI, since the HashSet drops
   * duplicates.
   */
  private static Set<String> column(Uri uri, String column) {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    Set<String> values = new HashSet<>();
    try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, null)) {
      while (cursor.moveToNext()) {
        values.add(cursor.getString(0));
      }
    }
    return values;
  }
}
