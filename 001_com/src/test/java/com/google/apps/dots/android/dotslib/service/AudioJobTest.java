/*
 * Drives podcast playback from an article through the AudioPlayerService and its control bar,
 * notification and headset events. The helpers find the service's newest ACTION_UPDATE_STATE
 * broadcast and compare its status, post and previous/next flags. settle runs the app's pending
 * work, then advances the main looper half a second so a fresh state has been broadcast. The test
 * plays an episode, seeks, steps through the section with the bar's buttons, leaves the app to
 * inspect the notification, and then pauses twice: once by a media button and once by a
 * noisy-audio broadcast.
 */
package com.google.apps.dots.android.dotslib.service;

import static com.google.apps.dots.android.currents.Reader.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.currents.Reader;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.apps.dots.android.dotslib.util.AudioUtil;
import com.google.apps.dots.android.dotslib.widget.AudioControlBar;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class AudioJobTest {
  private static final String EPISODE_12 = "tech/podcast/episode-12";
  private static final String EPISODE_11 = "tech/podcast/episode-11";

  /** The last state the player service broadcast. */
  private static Bundle state() {
    // Robolectric keeps every broadcast sent, so scanning from the end finds the most recent state
    // update.
    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    for (int i = sent.size() - 1; i >= 0; i--) {
      if (AudioPlayerService.ACTION_UPDATE_STATE.equals(sent.get(i).getAction())) {
        return sent.get(i).getExtras();
      }
    }
    // Returns null when no state has been broadcast yet, which makes assertState fail with a
    // NullPointerException.
    return null;
  }

  private static void assertState(int status, String post, boolean hasPrevious, boolean hasNext) {
    Bundle state = state();
    assertEquals(status, state.getInt(AudioPlayerService.EXTRA_STATUS));
    // The broadcast item holds the post id, so the readable path is turned into that id for the
    // comparison.
    assertEquals(id(post), ((AudioItem) state.getParcelable("audio_item")).postId);
    assertEquals(hasPrevious, state.getBoolean(AudioPlayerService.EXTRA_HAS_PREVIOUS));
    assertEquals(hasNext, state.getBoolean(AudioPlayerService.EXTRA_HAS_NEXT));
  }

  /** Runs what the app started, and its player's next progress report, due every half second. */
  private static void settle() {
    Reader.settle();
    // Advancing the looper clock by 500 ms lets the player's next periodic progress report fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  @Test
  public void podcastPlaysThroughItsSectionFromTheArticle() {
    // Every media source reports a length of 600000 ms, so the later seek to 300000 lands halfway
    // and within range.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    Application app = RuntimeEnvironment.getApplication();
    Activity article = Reader.open(Reader.start(), EPISODE_12);
    // The article's play link hands the episode's audio to the app.
    Reader.script(article).openAudio(AudioUtil.getFirstAudioItem(
        DotsDepend.postResultCache().get(id(EPISODE_12), id("tech")), null).audioUri);
    // Playback starts on episode 12, the newest, so it has no previous episode but does have a
    // next one.
    settle();
    assertState(AudioPlayerService.STATUS_PLAYING, EPISODE_12, false, true);
    AudioControlBar bar =
        Host.views(article.getWindow().getDecorView(), AudioControlBar.class).get(0);
    assertTrue(bar.isShowing());
    TextView title = bar.findViewById(R.id.title);
    assertEquals("Episode 12: Building in the open", title.getText().toString());

    // Seeks to 300000 ms.
    AudioUtil.seekAudio(article, 300000);
    settle();
    // The check uses at-least because playback keeps advancing past the seek point while settling.
    assertTrue(state().getInt(AudioPlayerService.EXTRA_PROGRESS) >= 300000);

    // The bar's buttons move along the section's episodes, newest first, and stop at its ends.
    View next = bar.findViewById(R.id.next_button);
    View previous = bar.findViewById(R.id.previous_button);
    // On the newest episode, previous changes nothing.
    previous.performClick();
    settle();
    assertState(AudioPlayerService.STATUS_PLAYING, EPISODE_12, false, true);
    next.performClick();
    settle();
    // Next moves to episode 11, the section's last, which clears hasNext and sets hasPrevious; the
    // bar's title follows.
    assertState(AudioPlayerService.STATUS_PLAYING, EPISODE_11, true, false);
    assertEquals("Episode 11: The quiet release", title.getText().toString());
    // Pressing next on the last episode leaves it playing.
    next.performClick();
    settle();
    assertState(AudioPlayerService.STATUS_PLAYING, EPISODE_11, true, false);
    previous.performClick();
    settle();
    assertState(AudioPlayerService.STATUS_PLAYING, EPISODE_12, false, true);

    // Out of the app, a notification keeps the episode and opens its post.
    Reader.leave();
    Notification notification = shadowOf(
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audioNotification);
    // The notification's content intent is the one that opens the post, so its postId extra names
    // the episode still loaded.
    Intent post = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(id(EPISODE_12), post.getStringExtra("postId"));

    // A headset's pause key and a headset pulled out both pause.
    app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
    settle();
    // The pause key pauses playback but keeps the episode and its neighbour flags.
    assertState(AudioPlayerService.STATUS_PAUSED, EPISODE_12, false, true);
    // playAudio resumes the paused episode, so the noisy-audio case below starts from a playing
    // state.
    AudioUtil.playAudio(app);
    settle();
    assertState(AudioPlayerService.STATUS_PLAYING, EPISODE_12, false, true);
    // The platform sends ACTION_AUDIO_BECOMING_NOISY when a headset is unplugged, and the service
    // pauses on it.
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    settle();
    assertState(AudioPlayerService.STATUS_PAUSED, EPISODE_12, false, true);
  }
}
