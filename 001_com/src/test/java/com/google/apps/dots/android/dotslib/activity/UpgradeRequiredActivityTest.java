/*
 * Checks that a server asking for a newer client sends the app to UpgradeRequiredActivity, and
 * keeps it there. The test copies the server's sample data into a temporary folder and appends a
 * minimum version to server.textproto. It then restarts the content server on the same port and
 * launches the app. After that it restarts the server on the unmodified data and starts again,
 * expecting the upgrade screen anyway. This works because UpgradeRequiredResponseInterceptor keeps
 * a static upgradeRequired flag. @After clears the flag so later tests in the same JVM start
 * without it.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import com.google.apps.dots.android.app.activity.CurrentsStartActivity;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.http.UpgradeRequiredResponseInterceptor;
import com.google.apps.dots.server.ContentServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class UpgradeRequiredActivityTest {
  /**
   * Holds the modified copy, so the shared sample data directory is never written.
   */
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /** The flag lasts for the app's process, which here is the test JVM. */
  @After
  public void endProcess() {
    // The field is set by name through reflection, so renaming it makes this fail at run time.
    ReflectionHelpers.setStaticField(UpgradeRequiredResponseInterceptor.class, "upgradeRequired",
        false);
  }

  @Test
  public void serverAskingForUpgradeStopsApiCallsAndTellsTheUser() throws IOException {
    Application app = RuntimeEnvironment.getApplication();
    // The same launcher intent serves both starts.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The sample data of a server that asks version 1 clients to upgrade.
    Path data = new File("../stubs/server/data").toPath();
    // Files.walk yields the root first and each directory before its entries, so each directory
    // exists before its files are copied into it. REPLACE_EXISTING lets the root replace the
    // folder's existing empty root.
    try (Stream<Path> files = Files.walk(data)) {
      // Casting the method reference to Iterable allows a plain for-each, so an IOException from
      // Files.copy propagates, which a forEach lambda would not allow.
      for (Path file : (Iterable<Path>) files::iterator) {
        Files.copy(file, folder.getRoot().toPath().resolve(data.relativize(file).toString()),
            StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // Only APPEND is given, so the copied settings are kept and this line is added after them.
    // Without CREATE, the write fails if server.textproto is absent from the data.
    Files.writeString(folder.getRoot().toPath().resolve("server.textproto"),
        "minimum_upgrade_version: 2\n", StandardOpenOption.APPEND);
    // The server only sees the appended line once it is started on the modified folder.
    restartServer(folder.getRoot());
    // Device.run returns the activity the launch ends on.
    Activity notice = Device.run(launcher);
    assertEquals(UpgradeRequiredActivity.class, notice.getClass());
    assertEquals(app.getString(R.string.upgrade_required_long_message),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

    // Started again, the app makes no api call, though the server would now answer it.
    restartServer(data.toFile());
    // setup() drives the start activity through its lifecycle, and settle lets pending work finish
    // before the recorded start is checked.
    Robolectric.buildActivity(CurrentsStartActivity.class, launcher).setup();
    Device.settle();
    assertEquals(UpgradeRequiredActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  /** Restarts the stand-in on its port with this data. */
  private static void restartServer(File data) throws IOException {
    // The port is read before stop so the new server listens where the app already points.
    // Device.server is shared static state that later code reads.
    int port = Device.server.getPort();
    Device.server.stop();
    Device.server = ContentServer.start(port, data);
  }
}
