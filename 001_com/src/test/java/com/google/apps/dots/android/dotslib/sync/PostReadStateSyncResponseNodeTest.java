/*
 * Checks read-state sync in both directions against the test server. titlesWhere queries every
 * post, refreshes the title-to-id map as a side effect, and returns the titles whose given column
 * is 1. The test syncs, marks one post read locally, and marks another read in the server's state.
 * It then checks that only the local one is dirty, syncs again, and expects both sides to hold
 * both reads with nothing dirty.
 */
package com.google.apps.dots.android.dotslib.sync;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.server.UserState;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class PostReadStateSyncResponseNodeTest {
  /** The app's post ids by title, as titlesWhere last read them. */
  private final Map<String, String> ids = new HashMap<>();

  /** The titles of the app's posts whose column is 1. */
  private Set<String> titlesWhere(Columns column) {
    Set<String> titles = new HashSet<>();
    try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
        DotsContentUris.posts(), new String[] {Columns.POST_ID_COLUMN.name,
            Columns.POST_TITLE_COLUMN.name, column.name}, null, null, null)) {
      while (cursor.moveToNext()) {
        ids.put(cursor.getString(1), cursor.getString(0));
        if (cursor.getInt(2) == 1) {
          titles.add(cursor.getString(1));
        }
      }
    }
    return titles;
  }

  private static void sync() {
    // No receiver is passed, so completion is left to settling.
    DotsDepend.syncUtil().requestFullSync(true, null);
    Device.settle();
  }

  @Test
  public void localReadStatesGoUpOnceAndStatesReadElsewhereComeDown() {
    DotsDepend.authHelper().setAccount(Device.ACCOUNT);
    sync();
    // Called only to fill ids; its result is not needed.
    titlesWhere(Columns.IS_READ_COLUMN);
    DotsDepend.postReadStateSyncableContent().saveReadStateToPost(
        ids.get("Night market doubles in size"), true, true);
    UserState state = Device.server.getState();
    // The server state is shared with the server's thread, so it is changed under its lock.
    synchronized (state) {
      // Read on another device.
      state.readPostIds.add(ids.get("Harbour reopens after storm repairs"));
    }
    Device.settle();
    // After settling, only the local read is dirty, and the server-side read has not yet been
    // pulled down.
    assertEquals(Set.of("Night market doubles in size"), titlesWhere(Columns.READ_DIRTY_COLUMN));

    sync();
    Set<String> read =
        Set.of("Night market doubles in size", "Harbour reopens after storm repairs");
    synchronized (state) {
      // The upload has reached the server, which now lists both posts as read.
      assertEquals(read, Host.titles(state.readPostIds));
    }
    assertEquals(read, titlesWhere(Columns.IS_READ_COLUMN));
    // Uploaded read states are no longer marked dirty.
    assertEquals(Set.of(), titlesWhere(Columns.READ_DIRTY_COLUMN));
  }
}
