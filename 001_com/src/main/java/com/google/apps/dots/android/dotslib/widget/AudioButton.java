/*
 * Shows a playback indicator driven by status updates from the audio player service. An
 * AudioReceiver, registered only while the view is attached, passes each update Bundle to
 * evaluateAudioState, which sets visibility and switches three meter images between animated and
 * inactive backgrounds. Every visibility change also toggles the enabled state, so the button can
 * be used only while shown, and it starts hidden and disabled until an update arrives.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.apps.dots.android.dotslib.util.AudioReceiver;

public class AudioButton extends FrameLayout {

  private final AudioReceiver audioReceiver;
  private final View rootView;

  public AudioButton(Context context) {
    this(context, null);
  }

  public AudioButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AudioButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.rootView = LayoutInflater.from(context).inflate(R.layout.audio_button, this, true);
    // Since inflate with attachToRoot true returns the parent, rootView is this view, and setting
    // it INVISIBLE goes through the override below, which also disables it.
    rootView.setEnabled(false);
    rootView.setVisibility(View.INVISIBLE);
    setId(R.id.audio_button);

    audioReceiver = new AudioReceiver() {
      @Override
      protected void onReceiveUpdate(Bundle data) {
        evaluateAudioState(data);
      }
    };
  }

  /**
   * Each call replaces all three backgrounds, so every PLAYING update starts the animations again
   * from their first frame; the casts need the audio_meter_animation resources to be animation
   * lists, or a ClassCastException follows.
   */
  private void enableAudioAnimation(boolean enabled) {
    ImageView audioMeter1 = (ImageView) rootView.findViewById(R.id.audio_meter_1);
    ImageView audioMeter2 = (ImageView) rootView.findViewById(R.id.audio_meter_2);
    ImageView audioMeter3 = (ImageView) rootView.findViewById(R.id.audio_meter_3);
    AnimationDrawable animFrame;
    if (enabled) {
      audioMeter1.setBackgroundResource(R.drawable.audio_meter_animation_1);
      audioMeter2.setBackgroundResource(R.drawable.audio_meter_animation_2);
      audioMeter3.setBackgroundResource(R.drawable.audio_meter_animation_3);
      animFrame = (AnimationDrawable) audioMeter1.getBackground();
      animFrame.start();
      animFrame = (AnimationDrawable) audioMeter2.getBackground();
      animFrame.start();
      animFrame = (AnimationDrawable) audioMeter3.getBackground();
      animFrame.start();
    } else {
      audioMeter1.setBackgroundResource(R.drawable.indicator_playing_peak_meter_3_inactive);
      audioMeter2.setBackgroundResource(R.drawable.indicator_playing_peak_meter_6_inactive);
      audioMeter3.setBackgroundResource(R.drawable.indicator_playing_peak_meter_4_inactive);
    }
  }

  private void evaluateAudioState(Bundle data) {
    // A Bundle without a status key reads as STATUS_EMPTY, and any status not matched below hides
    // the button and stops the animation.
    switch (data.getInt("status", AudioPlayerService.STATUS_EMPTY)) {
      case AudioPlayerService.STATUS_PLAYING:
        setVisibility(View.VISIBLE);
        enableAudioAnimation(true);
        break;
      case 0:
      case AudioPlayerService.STATUS_PREPARED:
      case AudioPlayerService.STATUS_PAUSED:
        setVisibility(View.VISIBLE);
        enableAudioAnimation(false);
        break;
      default:
        setVisibility(View.INVISIBLE);
        enableAudioAnimation(false);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registering on attach and unregistering on detach keeps updates from reaching a view that is
    // off screen and keeps the receiver from staying registered after the view is gone.
    audioReceiver.register(getContext());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    audioReceiver.unregister(getContext());
  }

  /**
   * The constructor and evaluateAudioState both change visibility through this method, so the
   * enabled state follows every change they make.
   */
  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // the button is enabled only while visible
    if (visibility == View.VISIBLE) {
      setEnabled(true);
    } else {
      setEnabled(false);
    }
  }
}
