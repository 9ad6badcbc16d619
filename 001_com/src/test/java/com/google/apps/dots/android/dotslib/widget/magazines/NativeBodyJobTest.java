/*
 * Opens a native-body post in the reader and checks its parts: one scroll part, one image part, a
 * web part, and a PDF part. The web part's HTML is served through the app's content resolver, and
 * a link in it to another page of the post opens full screen in WebPartActivity. The PDF part
 * draws its page on a grey background. read() fetches the HTML a web view loaded by reopening that
 * view's last URL through the content resolver and waiting for the provider's background writer to
 * finish.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.currents.Reader;
import com.google.apps.dots.android.dotslib.activity.magazines.WebPartActivity;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class NativeBodyJobTest {
  /** The page a web view shows, as it reads it from the app. */
  private static String read(WebPartView view) throws Exception {
    // The provider fills its pipe from a background task; here the pipe is a file, read once the
    // task is done.
    ThreadPoolExecutor writers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    // Taken before the open, so the loop below ends at the first task completion on the shared
    // pool after this point.
    long written = writers.getCompletedTaskCount();
    AssetFileDescriptor file = RuntimeEnvironment.getApplication().getContentResolver()
        .openAssetFileDescriptor(Uri.parse(shadowOf(view).getLastLoadedUrl()), "r");
    // Polls every 20 ms with no time limit.
    while (writers.getCompletedTaskCount() == written) {
      Thread.sleep(20);
    }
    // The descriptor opened above is read only now, after that completion.
    try (InputStream in = file.createInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void nativeBodyPostShowsItsPartsWebPagesAndPdf() throws Exception {
    // Starts the reader and opens the post at the path world/top/skyline.
    Activity edition = Reader.open(Reader.start(), "world/top/skyline");
    View page = Reader.page(edition);
    assertTrue(page instanceof NativeBodyDotsWidget);
    assertEquals(1, Host.views(page, ScrollPartView.class).size());
    assertEquals(1, Host.views(page, ImagePartView.class).size());

    WebPartView story = Host.views(page, WebPartView.class).get(0);
    String text = read(story);
    assertTrue(text, text.contains("fortieth floor"));
    // A link to another page of the post opens it full screen.
    String floors = shadowOf(story).getLastLoadedUrl().replace("story.html", "floors.html");
    // Returning true means the client takes over the link instead of letting the inline view load
    // it. The full-screen activity started for it is then picked up.
    assertTrue(shadowOf(story).getWebViewClient().shouldOverrideUrlLoading(story, floors));
    Activity full = Reader.follow();
    assertTrue(full instanceof WebPartActivity);
    text = read(Host.views(full.getWindow().getDecorView(), WebPartView.class).get(0));
    assertTrue(text, text.contains("Floor by floor"));

    // The plan's page is drawn as paper on the part's grey.
    PdfPartView plan = Host.views(page, PdfPartView.class).get(0);
    assertTrue(plan.isLoadComplete());
    // Draws page 1. The top-left pixel must be the white paper, and the bottom-left pixel the
    // 0xffe0e0e0 grey around it.
    Bitmap drawn = plan.getBitmap(1);
    assertEquals(Color.WHITE, drawn.getPixel(0, 0));
    assertEquals(0xffe0e0e0, drawn.getPixel(0, drawn.getHeight() - 1));
  }
}
