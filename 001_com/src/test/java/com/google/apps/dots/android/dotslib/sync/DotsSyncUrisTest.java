/*
 * Checks that DotsSyncUris round-trips sync flags and parameters on a URI. A plain full sync URI
 * has no flags, priority -1 and no primary app ids; once each is set, the URI still matches FULL
 * and returns every value. The test also checks that edition URIs carry their app id and that
 * setPriority and getAppId reject bad input.
 */
package com.google.apps.dots.android.dotslib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import com.google.apps.dots.android.currents.NewProcess;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class)
public class DotsSyncUrisTest {
  @Test
  public void parametersSurviveTheSyncUri() {
    Uri full = DotsSyncUris.fullSyncUri();
    assertFalse(DotsSyncUris.isUserInitiated(full) || DotsSyncUris.isSkipLibrary(full)
        || DotsSyncUris.isOneByOne(full));
    assertEquals(-1, DotsSyncUris.getPriority(full));
    assertNull(DotsSyncUris.getPrimaryAppIds(full));

    // The setters nest, each taking the URI the previous one returned, so every mark must survive
    // the ones applied after it.
    Uri marked = DotsSyncUris.setPriority(DotsSyncUris.setPrimaryAppIds(
        DotsSyncUris.markOneByOne(DotsSyncUris.markSkipLibrary(
            DotsSyncUris.markAsUserInitiated(full))), List.of("a", "b")),
        DotsSyncUris.HIGH_PRIORITY);
    assertEquals(DotsSyncUris.FULL, DotsSyncUris.match(marked));
    assertTrue(DotsSyncUris.isUserInitiated(marked) && DotsSyncUris.isSkipLibrary(marked)
        && DotsSyncUris.isOneByOne(marked));
    assertEquals(List.of("a", "b"), DotsSyncUris.getPrimaryAppIds(marked));
    assertEquals(DotsSyncUris.HIGH_PRIORITY, DotsSyncUris.getPriority(marked));
    // A priority of 4 is rejected.
    assertThrows(IllegalArgumentException.class, () -> DotsSyncUris.setPriority(full, 4));

    // Edition content and image URIs both carry the app id, and the required-images mark reads
    // back.
    Uri content = DotsSyncUris.markIncludeRequiredImages(DotsSyncUris.editionContentSyncUri("app"));
    assertTrue(DotsSyncUris.includeRequiredImages(content));
    assertEquals("app", DotsSyncUris.getAppId(content));
    assertEquals("app", DotsSyncUris.getAppId(DotsSyncUris.editionImagesSyncUri("app")));
    // A full sync URI has no app id, so asking for one throws.
    assertThrows(IllegalArgumentException.class, () -> DotsSyncUris.getAppId(full));
  }
}
