/*
 * Builds an intent, either the launcher's or a VIEW intent parsed from the start.uri property, and
 * hands it to Device.run. Device.run starts the resolved activity and each one the app starts in
 * turn until the app rests, then returns the last one built. The test prints that screen's class
 * and visible texts, then saves the window as a PNG.
 */
package com.google.apps.dots.android.currents;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import com.google.apps.dots.android.dotslib.util.Logd;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: runs the app from its launcher (or from the intent given by -Dstart.uri,
 * a VIEW link) against the content-server stand-in, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  @Test
  public void start() throws IOException {
    // Boolean.getBoolean reads a system property, so only -Dstart.log=true turns logging on;
    // Robolectric's ShadowLog output then goes to standard out.
    if (Boolean.getBoolean("start.log")) {
      ShadowLog.stream = System.out;
      Logd.enableAll();
    }
    // An empty default selects the launcher path, and any non-empty value is parsed as a URI.
    String uri = System.getProperty("start.uri", "");
    Intent intent = uri.isEmpty()
        ? RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
        : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    // The returned activity is the last one Device.run built, which may be one the app went on to
    // start rather than the one this intent names.
    Activity screen = Device.run(intent);
    System.out.println("Screen: " + screen.getClass().getName());
    for (String text : Device.texts(screen)) {
      System.out.println("  " + text);
    }
    View window = screen.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw produce
    // real pixels.
    Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
        Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(picture));
    // The path is relative to the working directory, so the target folder must already exist.
    try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start-screen.png");
  }
}
