/*
 * Reads the app's data as another app would, through a ContentResolver pointed at the authority
 * made of the package name plus ".exported". The helpers build such URIs, run queries and decode
 * streamed images. The first test launches the app, then chains ids: a post row with a primary
 * image gives the app, post and image ids that the blob-id, blob and attachment reads use in turn.
 * The second test checks that unknown paths, queries on stream paths, streams on table paths and
 * inserts are all refused.
 */
package com.google.apps.dots.android.currents.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.protos.dots.DotsShared.PostResult;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Another app reads the app's content through its exported provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class)
public class CurrentsExportedContentProviderTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every read and write in both tests goes through this resolver, so each one reaches the
   * provider by its URI rather than by a direct call.
   */
  private final ContentResolver resolver = app.getContentResolver();

  private Uri uri(String path) {
    return Uri.parse("content://" + app.getPackageName() + ".exported/" + path);
  }

  private Cursor query(String path, String selection) {
    return resolver.query(uri(path), null, selection, null, null);
  }

  private Bitmap image(String path) throws IOException {
    try (InputStream in = resolver.openInputStream(uri(path))) {
      return BitmapFactory.decodeStream(in);
    }
  }

  @Test
  public void answersEditionsPostsBlobsAndScaledAttachments() throws Exception {
    // The app is launched first so that the queries below have editions and posts to return.
    Device.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    try (Cursor editions = query("edition", null)) {
      assertEquals(3, editions.getCount());
    }
    String appId;
    String postId;
    String imageId;
    // The selection keeps only posts with a primary image, so the first row gives an image id that
    // the attachment reads can use.
    try (Cursor posts = query("posts", "primaryImageId IS NOT NULL")) {
      posts.moveToFirst();
      appId = posts.getString(posts.getColumnIndexOrThrow("appId"));
      postId = posts.getString(posts.getColumnIndexOrThrow("postId"));
      imageId = posts.getString(posts.getColumnIndexOrThrow("primaryImageId"));
    }
    // Listing the blob ids of type pr for the app must yield this post's id first.
    try (Cursor blobIds = query("blob_ids/pr/" + appId, null)) {
      blobIds.moveToFirst();
      assertEquals(postId, blobIds.getString(0));
    }
    try (InputStream in = resolver.openInputStream(uri("blob/pr/" + appId + "/" + postId))) {
      // The blob stream is a serialized PostResult whose post carries the same id.
      assertEquals(postId, PostResult.parseFrom(in).getPost().getPostId());
    }
    assertTrue(image("att/" + imageId + "?noplaceholder").getWidth() > 0);
    // The 640x400 image fits the size asked for, and never exceeds 600x600.
    Bitmap scaled = image("attachment/" + imageId + "?w=100&h=50");
    // Fitting 640x400 into 100x50 takes the smaller factor, min(100/640, 50/400) = 0.125, which
    // gives 80x50.
    assertEquals("80x50", scaled.getWidth() + "x" + scaled.getHeight());
    Bitmap capped = image("attachment/" + imageId + "/1000x1000");
    // A 1000x1000 request is first held to 600x600, so the factor is min(600/640, 600/400) =
    // 0.9375, which gives 600x375.
    assertEquals("600x375", capped.getWidth() + "x" + capped.getHeight());
  }

  @Test
  public void refusesWhatItDoesNotExport() {
    for (String path : new String[] {"foo", "posts/1", "blob/pr/a/b", "attachment/a"}) {
      // The path is the assertion's message and names the one that was accepted; blob and
      // attachment paths are refused as queries just as an unknown path is.
      assertThrows(path, IllegalArgumentException.class, () -> query(path, null));
    }
    // A table path such as edition has no stream to open.
    assertThrows(IllegalArgumentException.class, () -> resolver.openInputStream(uri("edition")));
    // Inserts from outside throw UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.insert(uri("posts"), new ContentValues()));
  }
}
