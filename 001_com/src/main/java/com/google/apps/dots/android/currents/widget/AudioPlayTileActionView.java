/*
 * Shows a play, preparing or pause control for one post's audio and sends play or pause requests
 * through AudioUtil. An AudioReceiver, registered only while the view is attached to a window,
 * stores the item and status from each update. updateState picks the visible control from whether
 * that item matches this view's app and post ids. Tapping play either resumes the matching item or
 * looks up the post result and starts its first audio item.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.apps.dots.android.dotslib.util.AudioReceiver;
import com.google.apps.dots.android.dotslib.util.AudioUtil;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

/**
 * An audio play tile action that knows how to play audio associated with a post. Also displays
 * indicators for preparing (loading), playing, pausing an audio card.
 */
public class AudioPlayTileActionView extends TileActionViewBase {

  private final View playView;
  private final View pauseView;
  private final View preparingView;
  private final AsyncHelper asyncHelper = new AsyncHelper();
  /**
   * Last item and status reported by the receiver; null and 0 until the first update, so the play
   * control shows.
   */
  private AudioItem currentPlayingItem;
  private int audioStatus;
  private String postId;
  private String appId;

  private final AudioReceiver audioReceiver;

  public AudioPlayTileActionView(Context context) {
    this(context, null);
  }

  public AudioPlayTileActionView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AudioPlayTileActionView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater.from(context).inflate(R.layout.tile_action_play_audio, this, true);
    processDrawables(this);
    playView = findViewById(R.id.play);
    preparingView = findViewById(R.id.preparing);
    pauseView = findViewById(R.id.pause);
    playView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        play();
      }
    });
    pauseView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pause();
      }
    });

    audioReceiver = new AudioReceiver() {
      @Override
      protected void onReceiveUpdate(Bundle status) {
        // Every update overwrites both values, even when the item belongs to another post.
        currentPlayingItem = (AudioItem) status.getParcelable("audio_item");
        audioStatus = status.getInt("status");
        updateState();
      }
    };
  }

  private void play() {
    // Resumes only when this post's item is current and status is 3; otherwise starts it fresh
    // from the post result.
    if (isCurrentAudioItemMine() && audioStatus == 3) {
      AudioUtil.playAudio(getContext());
    } else if (postId != null) {
      // Captured now so a later setPostId does not change which app's audio is picked when the
      // result arrives.
      final String finalAppId = appId;
      DotsDepend.postResultCache().get(postId, appId, null,
          new AsyncHelperCallback<DotsShared.PostResult>(asyncHelper) {
            @Override
            public void onResultPosted(DotsShared.PostResult result) {
              if (result != null) {
                AudioItem item = AudioUtil.getFirstAudioItem(result, finalAppId);
                // A post without audio leaves playback unchanged.
                if (item != null) {
                  AudioUtil.startAudio(AudioPlayTileActionView.this.getContext(), item);
                }
              }
            }
          }
      );
    }
  }

  private boolean isCurrentAudioItemMine() {
    // Null-safe comparison of both ids, so two null ids count as equal.
    return (currentPlayingItem != null
        && Objects.equal(postId, currentPlayingItem.postId)
        && Objects.equal(appId, currentPlayingItem.appId));
  }

  private void pause() {
    AudioUtil.pauseAudio(getContext());
  }

  public void setPostId(String appId, String postId) {
    // An unchanged pair needs no redraw; appId comes first in the parameters.
    if (Objects.equal(postId, this.postId) && Objects.equal(appId, this.appId)) {
      return;
    }
    this.postId = postId;
    this.appId = appId;
    updateState();
  }

  private void updateState() {
    boolean showPlay = false;
    boolean showPreparing = false;
    boolean showPause = false;
    // A different or absent item shows play, whatever the status.
    if (!isCurrentAudioItemMine()) {
      showPlay = true;
    } else {
      switch (audioStatus) {
        // Status 0 shows the preparing indicator, like STATUS_PREPARED.
        case 0:
        case AudioPlayerService.STATUS_PREPARED:
          showPreparing = true;
          break;
        case AudioPlayerService.STATUS_PLAYING:
          showPause = true;
          break;
        default:
          showPlay = true;
          break;
      }
    }
    // INVISIBLE rather than GONE keeps each control's layout space.
    playView.setVisibility(showPlay ? VISIBLE : INVISIBLE);
    preparingView.setVisibility(showPreparing ? VISIBLE : INVISIBLE);
    pauseView.setVisibility(showPause ? VISIBLE : INVISIBLE);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Paired with unregister on detach, so updates arrive only while attached.
    audioReceiver.register(getContext());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    audioReceiver.unregister(getContext());
  }
}
