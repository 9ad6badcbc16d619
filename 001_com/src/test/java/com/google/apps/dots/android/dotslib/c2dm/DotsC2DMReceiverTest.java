/*
 * Checks how the app handles the push service's registration and message intents. deliver() starts
 * the app's service with its package set and the package name as category, then settles. A
 * C2dmMessage travels Base64-encoded in the "payload" extra of a RECEIVE intent. In order, the
 * test checks that the registration id reaches the server, that SYNC_NOW pulls a read state set
 * only on the server, and that two NOTIFY_NEW_APP messages for one family share notification 2,
 * the second retitled with a count.
 */
package com.google.apps.dots.android.dotslib.c2dm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.server.UserState;
import com.google.protos.dots.DotsShared.C2dmMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device's push service delivers registrations and messages to the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class)
public class DotsC2DMReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private void deliver(Intent intent) {
    // The package name is added as category as well as package, matching how these intents are
    // targeted at one app.
    app.startService(intent.setPackage(app.getPackageName()).addCategory(app.getPackageName()));
    Device.settle();
  }

  private void deliver(C2dmMessage message) {
    // DEFAULT Base64 keeps padding and may wrap lines.
    deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload",
        Base64.encodeToString(message.toByteArray(), Base64.DEFAULT)));
  }

  @Test
  public void pushRegistersSyncsAndNotifies() {
    // Launching first fills the local posts table that the queries below read.
    Device.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    UserState state = Device.server.getState();
    deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION")
        .putExtra("registration_id", "registration-1"));
    // Server threads write the state, so it is read under its lock.
    synchronized (state) {
      assertEquals("registration-1", state.c2dmRegistrationId);
    }

    // The user read a post elsewhere; a push makes the app sync it now.
    String postId;
    String appId;
    try (Cursor posts = app.getContentResolver().query(DotsContentUris.posts(),
        new String[] {Columns.POST_ID_COLUMN.name, Columns.APP_ID_COLUMN.name}, null, null, null)) {
      // Takes the first post row; with no rows, getString would throw.
      posts.moveToFirst();
      postId = posts.getString(0);
      appId = posts.getString(1);
    }
    synchronized (state) {
      // Only the server records the read, so the local flag can change only through the sync the
      // push triggers.
      state.readPostIds.add(postId);
    }
    deliver(C2dmMessage.newBuilder().setType(C2dmMessage.Type.SYNC_NOW).build());
    try (Cursor read = app.getContentResolver().query(DotsContentUris.posts(),
        new String[] {Columns.IS_READ_COLUMN.name}, Columns.POST_ID_COLUMN.name + "=?",
        new String[] {postId}, null)) {
      read.moveToFirst();
      // The read flag is stored as the integer 1.
      assertEquals(1, read.getInt(0));
    }

    // The family id comes from the app summary cache, so the message names a family the app knows.
    String appFamilyId = DotsDepend.appSummaryCache().get(appId).getAppFamilyId();
    deliver(C2dmMessage.newBuilder().setType(C2dmMessage.Type.NOTIFY_NEW_APP).setAppId(appId)
        .setAppFamilyId(appFamilyId).setAppTitle("Evening edition").build());
    // Looked up by id 2; the second notice below must land under the same id to replace this one.
    Notification notification = shadowOf(
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(2);
    // The title is the family's name from the cache, not the app title sent in the message.
    assertEquals(DotsDepend.appFamilySummaryCache().get(appFamilyId).getName(),
        shadowOf(notification).getContentTitle().toString());
    assertEquals(CurrentsHomeActivity.class.getName(), shadowOf(notification.contentIntent)
        .getSavedIntent().getComponent().getClassName());

    // A second new issue gathers both into one notice that counts them.
    deliver(C2dmMessage.newBuilder().setType(C2dmMessage.Type.NOTIFY_NEW_APP)
        .setAppId("late-issue").setAppFamilyId(appFamilyId).setAppTitle("Late edition").build());
    notification = shadowOf(
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(2);
    // The title is formatted with a count of 2.
    assertEquals(app.getString(R.string.new_multi_magazine_downloadable_notification_title, 2),
        shadowOf(notification).getContentTitle().toString());
  }
}
