/*
 * Tests the post list widget under Robolectric as a home screen host would use it. The first test
 * creates a widget, runs its configure activity, signs in from its empty view, loads rows through
 * bindList, taps the first row and checks that the opened post's stored title matches the row,
 * then presses refresh and checks the requested sync. The second test calls filterResults on two
 * rows directly and checks the order. bindList binds the collection service and loads the
 * factory's rows on another thread while it keeps the main looper idle.
 */
package com.google.apps.dots.android.app.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.android.internal.widget.IRemoteViewsFactory;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.app.activity.CurrentsStartActivity;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.sync.DotsSyncUris;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home screen hosts the post list widget. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class)
public class PostListAppWidgetTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Binds the widget's collection service as the host does and loads its rows. */
  private IRemoteViewsFactory bindList(int appWidgetId) throws Exception {
    // The widget id extra tells the service which widget's list it serves.
    Intent intent = new Intent(app, PostListAppWidgetService.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // onBind returns the factory's binder, and asInterface wraps it so the test calls the same
    // interface a host does.
    IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
        Robolectric.buildService(PostListAppWidgetService.class, intent).create().get()
            .onBind(intent));
    // The host calls the factory from a binder thread.
    Thread binder = new Thread(() -> {
      try {
        // Loading is run from a separate thread, not the test thread.
        factory.onDataSetChanged();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // The main looper is idled every 20 ms while the thread runs, so work the loading posts to the
    // main thread can run; a plain join would leave that work waiting.
    binder.start();
    while (binder.isAlive()) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    return factory;
  }

  @Test
  public void widgetSignsInListsPostsOpensThemAndRefreshes() throws Exception {
    // createWidget inflates the postlist layout for the provider and returns the new widget's id.
    int id = shadowOf(AppWidgetManager.getInstance(app))
        .createWidget(PostListAppWidgetProvider.class, R.layout.postlist);
    // The configure activity must end with RESULT_OK and hand back the same widget id.
    Activity configure = Device.run(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
    assertEquals(id, shadowOf(configure).getResultIntent()
        .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

    // Signed out, the widget asks to sign in; signing in from it does not open the reader.
    View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    assertEquals(app.getString(R.string.widget_not_signed_in),
        ((TextView) widget.findViewById(R.id.widget_empty_text)).getText().toString());
    // Clicking the empty view fires its pending intent, which must start the start activity;
    // running it saves the test account.
    widget.findViewById(R.id.empty_view).performClick();
    assertEquals(CurrentsStartActivity.class,
        Device.run(shadowOf(app).getNextStartedActivity()).getClass());
    assertEquals(Device.ACCOUNT, DotsDepend.prefs().getAccount());

    IRemoteViewsFactory list = bindList(id);
    assertTrue(list.getCount() > 0);
    // apply inflates the first row inside stack_items, giving a real view whose tag holds the
    // click response.
    View row = list.getViewAt(0).apply(app, widget.findViewById(R.id.stack_items));
    // A row carries only a fill-in response; the list's template PendingIntent is sent with the
    // row's fill-in intent merged in, as a host does on a tap.
    RemoteViews.RemoteResponse tap =
        (RemoteViews.RemoteResponse) row.getTag(com.android.internal.R.id.fillInIntent);
    ((PendingIntent) widget.findViewById(R.id.stack_items).getTag())
        .send(app, 0, tap.getLaunchOptions(row).first);
    // The opened edition intent carries the post's id in its postId extra.
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(EditionActivity.class.getName(), open.getComponent().getClassName());
    // The row's title must equal the title stored for that post id in the content provider.
    try (Cursor post = app.getContentResolver().query(DotsContentUris.posts(),
        new String[] {Columns.POST_TITLE_COLUMN.name}, Columns.POST_ID_COLUMN.name + "=?",
        new String[] {open.getStringExtra("postId")}, null)) {
      post.moveToFirst();
      assertEquals(post.getString(0),
          ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    // The refresh click is posted, so the looper is idled before the started service is peeked.
    widget.findViewById(R.id.appwidget_refresh_inactive).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Uri sync = shadowOf(app).peekNextStartedService()
        .getParcelableExtra("com.google.apps.dots.android.dotslib.extra.SYNC_URI");
    // The sync URI sent to the service must match the full sync and be marked as started by the
    // user.
    assertEquals(DotsSyncUris.FULL, DotsSyncUris.match(sync));
    assertTrue(DotsSyncUris.isUserInitiated(sync));
  }

  @Test
  public void newestPostComesFirst() {
    // Two posts an hour apart on 14 Nov 2025; their times in milliseconds do not fit an int.
    List<ExtendedContentValues> rows = new ArrayList<>();
    // The two times differ by 3,600,000 ms; the later one, ending in 5875008, must come first.
    for (long time : new long[] {1763082275008L, 1763085875008L}) {
      ExtendedContentValues row = new ExtendedContentValues();
      row.put(Columns.POST_EXTERNAL_CREATED_TIME.name, time);
      rows.add(row);
    }
    // filterResults is called directly with an empty intent, so no widget or provider is involved.
    List<ExtendedContentValues> sorted = new PostListRemoteViewsFactory(app, new Intent())
        .filterResults(rows);
    assertEquals(1763085875008L,
        (long) sorted.get(0).getAsLong(Columns.POST_EXTERNAL_CREATED_TIME.name));
  }
}
