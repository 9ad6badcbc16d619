/*
 * Turns media-button and becoming-noisy broadcasts into audio commands through AudioUtil. Each
 * initial key-down maps to stop, play/pause, next, previous, pause or play. A second play/pause or
 * headset-hook press soon after the last handled press skips to the next item instead. Ordered
 * media-button broadcasts are then aborted.
 */
package com.google.apps.dots.android.dotslib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.google.apps.dots.android.dotslib.util.AudioUtil;

/**
 * Receives and processes media button key presses sent from other apps in the
 * MediaSession
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
  /**
   * Static so the time survives across receiver instances, since a broadcast may reach a fresh
   * one. It holds the event time of the last handled key-down, or 0 after a double-press skip.
   */
  private static long mLastClickTime = 0;

  @Override
  public void onReceive(Context context, Intent intent) {
    String intentAction = intent.getAction();
    // Fires when output is about to become noisy, such as on headphone unplug, so playback pauses.
    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
      AudioUtil.pauseAudio(context);
    } else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
      KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      if (event != null) {
        final int keyCode = event.getKeyCode();
        final int keyAction = event.getAction();
        final long eventTime = event.getEventTime();
        // Only handle the initial down event; a quick second play/pause press
        // skips to the next item.
        if (keyAction == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
          // Example: play/pause at 1000 toggles playback and records 1000; another at 1200 is
          // under 300 apart, so it skips ahead and resets the time to 0, which keeps a third press
          // from chaining. Any handled key records its time, so NEXT followed by PLAY_PAUSE within
          // 300 also skips.
          if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
              && eventTime - mLastClickTime < 300) {
            AudioUtil.nextAudio(context);
            mLastClickTime = 0;
          } else {
            switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
              AudioUtil.cancelAudio(context);
              break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
              AudioUtil.togglePlayPauseAudio(context);
              break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
              AudioUtil.nextAudio(context);
              break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
              AudioUtil.previousAudio(context);
              break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
              AudioUtil.pauseAudio(context);
              break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
              AudioUtil.playAudio(context);
              break;
            default:
              break;
            }
            mLastClickTime = eventTime;
          }
        }
        
        // Runs for every media-button event that carries a key event, up events and repeats
        // included, so lower-priority receivers never get them.
        if (isOrderedBroadcast()) {
          abortBroadcast();
        }
      }
    }
  }

}
