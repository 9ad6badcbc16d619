/*
 * Tests the screensaver dream under Robolectric by starting it the way the dream manager does and
 * then driving its window with touches. startDream pauses the choreographer so frames follow the
 * looper clock, builds the service, replaces its dream manager with a proxy that records the
 * window intent, attaches it through its binder, and builds the dream activity from the recorded
 * intent. pass moves the looper clock forward while giving background threads real time. The first
 * test waits for post titles to show as tiles, checks that a drag and an edge tap open nothing,
 * then taps a tile and opens its article preview. The second checks the zero-state logo's timing.
 */
package com.google.apps.dots.android.app.screensaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.os.SystemClock;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.MotionEvent;
import android.view.View;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.currents.screensaver.TileDreamView;
import com.google.apps.dots.android.currents.screensaver.ZeroStateView;
import com.google.apps.dots.android.dotslib.activity.ArticlePreviewActivity;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** The system starts the app's daydream while the device charges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class)
public class ScreensaverTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Lets time pass on the screen while the dream's background threads work. */
  private static void pass(int seconds) throws InterruptedException {
    // Each second is five steps of 200 ms looper time plus 50 ms real sleep, so pass(1) advances
    // 1000 ms and waits 250 ms of wall time.
    for (int i = 0; i < seconds * 5; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      Thread.sleep(50);
    }
  }

  /** Starts the dream as the dream manager does: it binds, attaches, and opens its window. */
  private Activity startDream() throws Exception {
    // Frames come when the clock passes them, as on a screen, not all at once.
    ShadowChoreographer.setPaused(true);
    // With frames paused, a frame runs only when the looper clock passes the next 16 ms mark,
    // about 60 per second.
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    Screensaver dream = Robolectric.buildService(Screensaver.class).create().get();
    List<Intent> windows = new ArrayList<>();
    // Reflection replaces the private mDreamManager so the dream's manager calls reach the proxy
    // below.
    Field manager = DreamService.class.getDeclaredField("mDreamManager");
    manager.setAccessible(true);
    manager.set(dream, Proxy.newProxyInstance(IDreamManager.class.getClassLoader(),
        new Class<?>[] {IDreamManager.class}, (proxy, method, args) -> {
          // startDreamActivity carries the intent for the dream's window, which is kept so the
          // activity can be built from it.
          if (method.getName().equals("startDreamActivity")) {
            windows.add((Intent) args[0]);
          }
          // Every other call returns true where a boolean is expected and null otherwise.
          return method.getReturnType() == boolean.class ? (Object) true : null;
        }));
    // Binding with the dream service action and calling attach mirrors the dream manager; the
    // callback ignores the result.
    IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)))
        .attach(new Binder(), false, false, new IRemoteCallback.Stub() {
          @Override
          public void sendResult(Bundle data) {}
        });
    // Idling runs the attach work posted to the main looper, so windows holds the intent before
    // get(0) reads it.
    shadowOf(Looper.getMainLooper()).idle();
    return Robolectric.buildActivity(DreamActivity.class, windows.get(0)).setup().get();
  }

  @Test
  public void dreamShowsTilesAndOpensTheTappedArticle() throws Exception {
    // The app is launched first; the posts table is read afterwards to learn which texts are post
    // titles.
    Device.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    Set<String> titles = new HashSet<>();
    try (Cursor posts = app.getContentResolver().query(DotsContentUris.posts(),
        new String[] {Columns.POST_TITLE_COLUMN.name}, null, null, null)) {
      while (posts.moveToNext()) {
        titles.add(posts.getString(0));
      }
    }
    Activity window = startDream();
    List<String> shown = new ArrayList<>();
    // Up to 20 seconds pass; shown keeps only texts that are stored titles, and the loop ends once
    // three tiles show.
    for (int i = 0; i < 20 && shown.size() < 3; i++) {
      pass(1);
      shown = Device.texts(window);
      shown.retainAll(titles);
    }
    assertTrue(shown.size() >= 3);
    // The grid fills and stops moving tiles in.
    pass(5);

    // Tap a story's tile, then the detail's open button.
    View tile = Screen.find(window.getWindow().getDecorView(), shown.get(0));
    // Parents are climbed until the grandparent is a TileDreamView, leaving tile a direct child of
    // the grid.
    while (!(tile.getParent().getParent() instanceof TileDreamView)) {
      tile = (View) tile.getParent();
    }
    View grid = (View) tile.getParent();
    // Tiles move by translation, so the tile's center in the dream view adds the grid's and the
    // tile's X translation to half the width; y uses only the tile's Y translation.
    float x = grid.getTranslationX() + tile.getTranslationX() + tile.getWidth() / 2f;
    float y = tile.getTranslationY() + tile.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    View dreamView = (View) grid.getParent();
    // Pressing the tile and dragging off it, then tapping the edge between tiles, opens nothing.
    dreamView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    // The move and the up land 200 px below the press, so the gesture ends away from where it
    // began.
    dreamView.dispatchTouchEvent(
        MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y + 200, 0));
    dreamView.dispatchTouchEvent(
        MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y + 200, 0));
    // edge is the tile's left border in the dream view's coordinates.
    float edge = grid.getTranslationX() + tile.getTranslationX();
    dreamView.dispatchTouchEvent(
        MotionEvent.obtain(now + 200, now + 200, MotionEvent.ACTION_DOWN, edge, y, 0));
    dreamView.dispatchTouchEvent(
        MotionEvent.obtain(now + 200, now + 250, MotionEvent.ACTION_UP, edge, y, 0));
    pass(2);
    // The grid still being visible after two seconds shows neither gesture opened a detail.
    assertEquals(View.VISIBLE, grid.getVisibility());
    // x is recomputed because the grid may have moved during the pass.
    x = grid.getTranslationX() + tile.getTranslationX() + tile.getWidth() / 2f;
    now = SystemClock.uptimeMillis();
    dreamView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    dreamView.dispatchTouchEvent(
        MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    // The open button is polled once a second for up to 30 seconds.
    for (int i = 0; i < 30 && window.findViewById(R.id.screensaver_open) == null; i++) {
      pass(1);
    }
    window.findViewById(R.id.screensaver_open).performClick();
    Intent preview = shadowOf(app).getNextStartedActivity();
    // The preview's postId must map back to the tapped tile's title.
    assertEquals(ArticlePreviewActivity.class.getName(), preview.getComponent().getClassName());
    try (Cursor post = app.getContentResolver().query(DotsContentUris.posts(),
        new String[] {Columns.POST_TITLE_COLUMN.name}, Columns.POST_ID_COLUMN.name + "=?",
        new String[] {preview.getStringExtra("postId")}, null)) {
      post.moveToFirst();
      assertEquals(shown.get(0), post.getString(0));
    }
    // Running the preview checks that it opens without an exception.
    Device.run(preview);
  }

  @Test
  public void zeroStateLogoWaitsForItsLayout() {
    // The logo's first move comes before it is laid out; the next move waits its delay.
    shadowOf(Looper.getMainLooper()).idle();
    // reset is called on a view that was never laid out.
    new ZeroStateView(app).reset();
    // runOneTask runs the first move; isIdle is then true only if no task is due now, so a delayed
    // next move passes and an immediate repost fails.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
  }
}
