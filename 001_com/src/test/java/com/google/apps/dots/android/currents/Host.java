package com.google.apps.dots.android.currents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a user's session beyond {@link Device}: time passing (frames, animations,
 * timers), taps on what the screen shows, moving between screens with their lifecycles, and a web
 * engine that runs a page's script as far as the app can see it.
 */
public final class Host {
  /** Starts the app from its launcher and returns the home screen. */
  public static Activity start() {
    Application app = RuntimeEnvironment.getApplication();
    return Device.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  /**
   * Lets a second and a half pass in frames of 100 ms; after each, waits for the app's background
   * queues and the services it starts (the device clock goes on meanwhile).
   */
  public static void pass() {
    for (int i = 0; i < 15; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // Quiet means three checks in a row find nothing to do.
      for (int wait = 0, quiet = 0; quiet < 3 && wait < 2000; wait++) {
        quiet = busy() ? 0 : quiet + 1;
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
          Device.settle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  private static boolean busy() {
    for (DotsAsyncTask.Queue queue : DotsAsyncTask.Queue.values()) {
      ThreadPoolExecutor executor = (ThreadPoolExecutor) queue.getExecutor();
      if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
        return true;
      }
    }
    return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
  }

  /** The innermost list row or clickable view showing the text, preferring one on screen. */
  public static View find(View root, String text) {
    View found = null;
    for (View view : views(root, View.class)) {
      if ((view.getParent() instanceof AdapterView || view.hasOnClickListeners())
          && texts(view).contains(text) && (found == null || view.isShown() || !found.isShown())) {
        found = view;
      }
    }
    if (found == null) {
      throw new AssertionError("Nothing shows \"" + text + "\" in " + texts(root));
    }
    return found;
  }

  /** Taps a list row or a view, then lets the app settle. */
  public static void tap(View view) {
    if (view.getParent() instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) view.getParent();
      int position = list.getPositionForView(view);
      list.performItemClick(view, position, list.getItemIdAtPosition(position));
    } else {
      view.performClick();
    }
    pass();
  }

  public static void tap(Activity activity, String text) {
    tap(find(activity.getWindow().getDecorView(), text));
  }

  /** Picks an item of the activity's options menu. */
  public static void menu(Activity activity, int itemId) {
    if (!((DotsActivity) activity).getOptionsMenu().performIdentifierAction(itemId, 0)) {
      throw new AssertionError("Menu item not handled: " + itemId);
    }
    pass();
  }

  /** Follows the screen the app started from {@code from}, which goes to the background. */
  public static Activity follow(Activity from) {
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (next == null) {
      throw new AssertionError("No screen started from " + from);
    }
    controller(from).pause().stop();
    Activity top = Device.run(next);
    pass();
    return top;
  }

  /** Presses back on {@code top} and returns to {@code below}. */
  public static void back(Activity top, Activity below) {
    top.onBackPressed();
    controller(top).pause().stop().destroy();
    controller(below).restart().resume();
    pass();
  }

  /** The titles of posts the app holds, by id. */
  public static Set<String> titles(Collection<String> postIds) {
    Set<String> titles = new TreeSet<>();
    try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
        DotsContentUris.posts(), new String[] {Columns.POST_ID_COLUMN.name,
            Columns.POST_TITLE_COLUMN.name}, null, null, null)) {
      while (cursor.moveToNext()) {
        if (postIds.contains(cursor.getString(0))) {
          titles.add(cursor.getString(1));
        }
      }
    }
    return titles;
  }

  /** Drags a finger across a view from one x to another. */
  public static void swipe(View view, float fromX, float toX) {
    long start = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(
        MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 200, 0));
    for (int i = 1; i <= 10; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE,
          fromX + (toX - fromX) * i / 10, 200, 0));
    }
    view.dispatchTouchEvent(
        MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, toX, 200, 0));
    pass();
  }

  /** The texts of the page that the screen's (first) view pager shows. */
  public static List<String> shownPage(Activity activity) {
    ViewPager pager = views(activity.getWindow().getDecorView(), ViewPager.class).get(0);
    for (int i = 0; i < pager.getChildCount(); i++) {
      if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
        return texts(pager.getChildAt(i));
      }
    }
    throw new AssertionError("No page at " + pager.getScrollX());
  }

  private static ActivityController<?> controller(Activity activity) {
    return ReflectionHelpers.getField(shadowOf(activity), "controller");
  }

  public static <T extends View> List<T> views(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        found.addAll(views(((ViewGroup) root).getChildAt(i), type));
      }
    }
    return found;
  }

  /** All texts under a view, shown or not. */
  public static List<String> texts(View root) {
    List<String> texts = new ArrayList<>();
    for (TextView view : views(root, TextView.class)) {
      texts.add(view.getText().toString());
    }
    return texts;
  }

  /**
   * Loads the page of a web view as far as its script goes: the script announces itself to the
   * app's bridge. Returns the JavaScript the app then runs in the page, in order.
   */
  public static List<String> loadPage(WebView view) {
    Object bridge = shadowOf(view).getJavascriptInterface("dots_bridge");
    ReflectionHelpers.callInstanceMethod(bridge, "onScriptLoad");
    pass();
    return ((WebEngine) Shadow.extract(view)).scripts;
  }

  /** Records the JavaScript the app runs in its web views; use with @Config(shadows = ...). */
  @Implements(WebView.class)
  public static class WebEngine extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
      super.loadUrl(url);
      if (url.startsWith("javascript:")) {
        scripts.add(url.substring("javascript:".length()));
      }
    }
  }
}
