package com.google.apps.dots.android.currents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.widget.DotsWebView;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import java.util.Base64;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a reader does on the device, over {@link Device}: start the app, open posts, tap. */
public final class Reader {
  private Reader() {}

  /** A new user's start from the launcher, to the home screen. */
  public static DotsActivity start() {
    Application app = RuntimeEnvironment.getApplication();
    DotsActivity home = (DotsActivity) Device.run(
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    settle();
    return home;
  }

  /**
   * The stand-in's object id of a short path (README, content server): "tech" an application,
   * "tech/news" a section, "tech/news/chip" a post.
   */
  public static String id(String path) {
    String[] names = path.split("/");
    ObjectIdProto.Type[] types = {ObjectIdProto.Type.APPLICATION, ObjectIdProto.Type.SECTION,
        ObjectIdProto.Type.POST};
    ObjectIdProto.Builder id = ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.APP_FAMILY)
        .setValue(names[0]);
    for (int i = 0; i < names.length; i++) {
      id = ObjectIdProto.newBuilder().setType(types[i]).setValue(names[i]).setParentId(id);
    }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(id.build().toByteArray());
  }

  /** Taps a post's tile: opens the post as the home's tiles do. */
  public static void tap(DotsActivity from, String post) {
    String[] names = post.split("/");
    DotsDepend.navigator().showPost(from, id(post), id(names[0]), id(names[0] + "/" + names[1]));
  }

  /** Taps a post's tile and returns the screen it leads to. */
  public static Activity open(DotsActivity from, String post) {
    tap(from, post);
    return follow();
  }

  /**
   * Settles the device until the app's background queues are idle too, as a reader waits for the
   * screen to fill (a minute at most).
   */
  public static void settle() {
    long end = System.currentTimeMillis() + 60000;
    do {
      Device.settle();
    } while (busy() && System.currentTimeMillis() < end);
  }

  private static boolean busy() {
    for (DotsAsyncTask.Queue queue : DotsAsyncTask.Queue.values()) {
      ThreadPoolExecutor executor = (ThreadPoolExecutor) queue.getExecutor();
      if (executor != null && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty())) {
        return true;
      }
    }
    return false;
  }

  /** Starts the activity of the app that the app asked for last, as the host does. */
  public static Activity follow() {
    settle();
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = shadowOf(app).getNextStartedActivity();
    try {
      Activity screen = Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
          .setup().get();
      settle();
      return screen;
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /** The page an edition screen shows. */
  public static View page(Activity edition) {
    return Host.views(edition.getWindow().getDecorView(), PagedWidgetList.class).get(0)
        .getCurrentView();
  }

  /** What the script of the shown article calls (stubs/server/data/synced/webview.html). */
  public static DotsWebView.AppBridge script(Activity edition) {
    WebView article = Host.views(page(edition), DotsWebView.class).get(0);
    return (DotsWebView.AppBridge) shadowOf(article).getJavascriptInterface("dots_bridge");
  }

  /**
   * The user leaves the app: no screen of it stays visible. The host here keeps every screen it
   * started, so each counts as stopped.
   */
  public static void leave() {
    while (DotsApplication.isVisible()) {
      DotsApplication.setVisible(false);
    }
    settle();
  }
}
