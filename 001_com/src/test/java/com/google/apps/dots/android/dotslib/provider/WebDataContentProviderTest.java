/*
 * Checks, through ContentResolver.getType, which URIs WebDataContentProvider accepts. Paths under
 * its content URI with an "internal" or "external" segment report application/octet-stream. The
 * bare base URI, a URI whose path is replaced from the start, and an unknown segment each throw
 * IllegalArgumentException.
 */
package com.google.apps.dots.android.dotslib.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;
import com.google.apps.dots.android.currents.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class WebDataContentProviderTest {
  @Test
  public void servesOnlyInternalAndExternalPathsUnderItsToken() {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    Uri base = WebDataContentProvider.contentUri();
    for (String segment : new String[] {"internal", "external"}) {
      assertEquals("application/octet-stream",
          resolver.getType(base.buildUpon().appendPath(segment).appendPath("a.html").build()));
    }
    // path("0") replaces the whole path of the base, so this URI has the same internal/a.html
    // ending but a different first segment.
    Uri otherToken = base.buildUpon().path("0").appendPath("internal").appendPath("a.html").build();
    // Each rejected URI must throw rather than return a null type.
    for (Uri uri : new Uri[] {base, otherToken, base.buildUpon().appendPath("other").build()}) {
      assertThrows(IllegalArgumentException.class, () -> resolver.getType(uri));
    }
  }
}
