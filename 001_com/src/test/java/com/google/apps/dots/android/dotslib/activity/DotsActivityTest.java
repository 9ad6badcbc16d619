/*
 * Checks that an upgrade-required answer starts the upgrade screen only while an activity is
 * showing. A local HTTP server answers every request with the upgrade-required header.
 * fetchFromServer asks the shared client for a resource and expects an
 * UpgradeRequiredSyncException. Setup points DotsDepend at this test's Application by reflection,
 * and teardown clears the interceptor's process-wide flag, so later tests depend on both running
 * around each test.
 */
package com.google.apps.dots.android.dotslib.activity;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.http.UpgradeRequiredResponseInterceptor;
import com.google.apps.dots.android.dotslib.sync.UpgradeRequiredSyncException;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DotsActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;

  @Before
  public void startServer() throws Exception {
    // DotsDepend is set up once per process, with the Application of the first test; each test
    // here has its own, which is where started screens are recorded.
    Field appContext = DotsDepend.class.getDeclaredField("appContext");
    appContext.setAccessible(true);
    appContext.set(null, app);
    // Port 0 picks a free loopback port, which is read back when the URL is built.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      exchange.getResponseHeaders().add(
          UpgradeRequiredResponseInterceptor.UPGRADE_REQUIRED_HEADER_NAME, "true");
      // The answer is 200 with no body; only the header marks it as upgrade-required.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServerAndForgetUpgrade() throws Exception {
    server.stop(0);
    // The flag lives for the process; later tests share this one.
    Field flag = UpgradeRequiredResponseInterceptor.class.getDeclaredField("upgradeRequired");
    flag.setAccessible(true);
    // The flag is reset to false so that the tests that follow do not start with an upgrade
    // already required.
    flag.set(null, false);
  }

  private void fetchFromServer() throws Exception {
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
    try {
      // The request runs asynchronously, and waiting at most ten seconds turns a hang into a
      // failure. Reaching fail means the fetch succeeded.
      DotsDepend.dotsClient().asyncGetResource(url, false, null, null).get(10, SECONDS);
      fail();
    } catch (ExecutionException e) {
      // The cause, not the wrapping ExecutionException, must be the upgrade exception.
      assertEquals(UpgradeRequiredSyncException.class, e.getCause().getClass());
    }
  }

  @Test
  public void upgradeRequiredAnswerStartsUpgradeScreenOnlyWhileAppIsVisible() throws Exception {
    fetchFromServer();
    // With no activity set up, the fetch fails but no screen is started.
    assertNull(shadowOf(app).getNextStartedActivity());

    ActivityController<DotsActivity> controller =
        Robolectric.buildActivity(DotsActivity.class).setup();
    try {
      fetchFromServer();
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals(UpgradeRequiredActivity.class.getName(), started.getComponent().getClassName());
    } finally {
      // The activity is torn down in finally so that a visible activity does not carry over into
      // later tests.
      controller.pause().stop().destroy();
    }
  }
}
