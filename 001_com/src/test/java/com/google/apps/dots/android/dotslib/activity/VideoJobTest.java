/*
 * Checks that video posts open in the right player and do not open offline. Setup registers a
 * YouTube package and a media info provider that records each data source a media player receives
 * and reports it as playable. One post opens YoutubePlayerActivity; the other opens
 * StreamingVideoPlayerActivity with an attachment URL that its MediaView plays. With the active
 * network removed, tapping a video post starts nothing and shows the wait-until-online dialog
 * instead.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.currents.Reader;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.widget.MediaView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class VideoJobTest {
  @Test
  public void videoPostsPlayInTheirPlayersOnlineOnly() {
    Application app = RuntimeEnvironment.getApplication();
    // The device has the YouTube app, which the YouTube player needs, and plays any stream.
    PackageInfo youtube = new PackageInfo();
    // Only the package name is set, which is what lookups by name in the shadow package manager
    // match on.
    youtube.packageName = "com.google.android.youtube";
    shadowOf(app.getPackageManager()).installPackage(youtube);
    List<DataSource> streams = new ArrayList<>();
    // Robolectric calls this for each data source a media player is given. MediaInfo(60000, 0)
    // means a 60 s duration and no preparation delay, so the player prepares at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      streams.add(source);
      return new ShadowMediaPlayer.MediaInfo(60000, 0);
    });
    DotsActivity home = Reader.start();

    Activity player = Reader.open(home, "tech/videos/launch");
    assertTrue(player instanceof YoutubePlayerActivity);
    assertTrue(Device.texts(player).contains("M7lc1UVf-VE"));

    player = Reader.open(home, "tech/videos/demo");
    assertTrue(player instanceof StreamingVideoPlayerActivity);
    // The stand-in serves the stream as the attachment demo.mp4.
    String url = player.getIntent().getStringExtra(StreamingVideoPlayerActivity.VIDEO_URL);
    // The URL doubles as the failure message. The pattern takes the base URL, then any id ending
    // ":demo.mp4", optional underscores, and "/original". The base URL goes in unescaped, so its
    // dots match any character.
    assertTrue(url, url.matches(
        Device.server.getBaseUrl() + "/producer/attachment/.*:demo\\.mp4_*/original"));
    // The player gets its media player once the screen is up.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(Host.views(player.getWindow().getDecorView(), MediaView.class).get(0).isPlaying());
    // streams.get(0) is the first source any media player received in this test, compared with the
    // URL in DataSource form.
    assertEquals(DataSource.toDataSource(url), streams.get(0));

    // A null active network makes the connectivity shadow report no connection.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    // tap is used rather than open because no activity should start; settle runs the tap's work
    // before the check.
    Reader.tap(home, "tech/videos/launch");
    Reader.settle();
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(app.getString(R.string.wait_until_online),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }
}
