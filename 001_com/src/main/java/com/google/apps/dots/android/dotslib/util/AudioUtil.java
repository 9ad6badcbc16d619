/*
 * Static helpers that drive the audio player service by sending it explicit intents, each carrying
 * an action string and sometimes an extra such as the item, a seek amount or a result receiver.
 * Actions that may need the network (next, previous and starting a new item) first check
 * connectivity and show a short toast instead of sending when offline; play, pause, toggle, seek
 * and cancel are sent regardless. getFirstAudioItem builds the AudioItem that startAudio passes
 * on.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Type;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.Audio;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;

/**
 * Contains static utility methods for performing audio-related tasks via the {@link android.app.Service}.
 */
public class AudioUtil {

  public static void cancelAudio(Context context) {
    sendAudioAction(context, "com.google.apps.dots.android.dotslib.service.AudioPlayerService.CANCEL");
  }

  /**
   * Asks the audio player service to send its current status to the given receiver.
   */
  public static void getAudioStatus(Context context, ResultReceiver receiver) {
    // The service answers through this receiver; AudioReceiver uses it to fetch the state when it
    // registers.
    Preconditions.checkNotNull(receiver);
    Intent intent = new Intent(context, AudioPlayerService.class);
    intent.setAction("com.google.apps.dots.android.dotslib.service.AudioPlayerService.STATUS");
    intent.putExtra("com.google.apps.dots.android.dotslib.extra.RESULT_RECEIVER", receiver);
    context.startService(intent);
  }

  /**
   * @return The first audio item of the post, using its original uri, or null if there is none.
   */
  public static AudioItem getFirstAudioItem(PostResult postResult, String defaultAppId) {
    Post post = postResult.getPost();
    for (Item item : post.getItemList()) {
      if (item.getType() == Type.AUDIO) {
        for (Value value : item.getValueList()) {
          // Items are scanned in post order and the method returns at the first value carrying
          // audio, so later audio items and values are ignored.
          if (value.hasAudio()) {
            Audio audio = value.getAudio();
            // An explicit defaultAppId takes precedence over the post's own app id.
            String appId = defaultAppId == null ? post.getAppId() : defaultAppId;
            return new AudioItem(audio.getOriginalUri(), post.getPostId(), post.getSectionId(), appId);
          }
        }
      }
    }
    return null;
  }

  public static void nextAudio(Context context) {
    // Checked before building the intent, so nothing reaches the service while offline.
    if (DotsDepend.connectivityManager().isConnected()) {
      sendAudioAction(context, "com.google.apps.dots.android.dotslib.service.AudioPlayerService.NEXT");
    } else {
      showOfflineToast(context);
    }
  }

  public static void pauseAudio(Context context) {
    sendAudioAction(context, "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PAUSE");
  }

  public static void playAudio(Context context) {
    sendAudioAction(context, "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PLAY");
  }

  public static void previousAudio(Context context) {
    if (DotsDepend.connectivityManager().isConnected()) {
      sendAudioAction(context, "com.google.apps.dots.android.dotslib.service.AudioPlayerService.PREVIOUS");
    } else {
      showOfflineToast(context);
    }
  }

  public static void seekAudio(Context context, int amountMs) {
    Intent intent = new Intent(context, AudioPlayerService.class);
    intent.setAction("com.google.apps.dots.android.dotslib.service.AudioPlayerService.SEEK");
    // The amount is passed in milliseconds under the "progress" extra key.
    intent.putExtra("progress", amountMs);
    context.startService(intent);
  }

  private static void sendAudioAction(Context context, String action) {
    Intent intent = new Intent(context, AudioPlayerService.class);
    intent.setAction(action);
    // startService delivers the intent to the service, starting the service first if it is not
    // already running.
    context.startService(intent);
  }

  private static void showOfflineToast(Context context) {
    // Shared feedback for the connectivity-gated actions, using the wait-until-online string.
    Toast.makeText(context, R.string.wait_until_online, Toast.LENGTH_SHORT).show();
  }

  public static void startAudio(Context context, AudioItem item) {
    if (DotsDepend.connectivityManager().isConnected()) {
      Intent intent = new Intent(context, AudioPlayerService.class);
      intent.setAction("com.google.apps.dots.android.dotslib.service.AudioPlayerService.SET");
      // AudioItem is Parcelable, so the whole item travels inside the intent under the
      // "audio_item" key.
      intent.putExtra("audio_item", item);
      context.startService(intent);
    } else {
      showOfflineToast(context);
    }
  }

  public static void togglePlayPauseAudio(Context context) {
    sendAudioAction(context, "com.google.apps.dots.android.dotslib.service.AudioPlayerService.TOGGLE_PLAY_PAUSE");
  }
}
