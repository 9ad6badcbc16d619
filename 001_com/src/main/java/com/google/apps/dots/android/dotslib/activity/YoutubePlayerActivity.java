/*
 * Plays a YouTube video, whose id comes from the intent's VIDEO_ID extra, in a full-size
 * YouTubePlayerView. Initialization is asynchronous. On success the video loads, unless the player
 * was restored, and an analytics event is tracked from the optional appId, sectionId and postId
 * extras. On a recoverable failure the library's error dialog is shown, and onActivityResult
 * initializes again. Leaving fullscreen forces portrait orientation.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.protos.dots.DotsShared;

public class YoutubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnFullscreenListener,
    YouTubePlayer.OnInitializedListener {
  private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";
  public static final String VIDEO_ID = "videoId";
  private static final int RECOVERY_DIALOG_REQUEST = 1;
  /**
   * SENSOR_PORTRAIT exists only from API level 9, so older devices get fixed portrait.
   */
  private static final int PORTRAIT_ORIENTATION =
      (Build.VERSION.SDK_INT < 9) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
  private YouTubePlayerView playerView;
  private String videoId;

  private void sendAnalyticsEvent(final String appFamilyId,
                                  final AnalyticsEventBuilder.AnalyticsEventProvider provider) {
    // The app id passed in is reduced to its APP_FAMILY-typed id through ObjectId before
    // DotsActivity.track records the event.
    DotsActivity.track(ObjectId.findIdOfType(appFamilyId, DotsShared.ObjectIdProto.Type.APP_FAMILY), provider);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only the recovery dialog's request code triggers a retry. The result code is ignored, so
    // even a cancelled recovery initializes again.
    if (requestCode == RECOVERY_DIALOG_REQUEST) {
      // Retry initialization if user performed a recovery action
      playerView.initialize(DEVELOPER_KEY, this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Black background while the player loads.
    RelativeLayout baseLayout = new RelativeLayout(this);
    baseLayout.setBackgroundColor(Color.BLACK);
    setContentView(baseLayout);

    // Video to play, passed in the intent extras.
    videoId = getIntent().getExtras().getString(VIDEO_ID);

    playerView = new YouTubePlayerView(this);
    // One of the two OnInitializedListener callbacks below fires later.
    playerView.initialize(DEVELOPER_KEY, this);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    playerView.setLayoutParams(params);
    baseLayout.addView(playerView);
  }

  @Override
  public void onFullscreen(boolean isFullscreen) {
    // Return to portrait when leaving fullscreen
    if (!isFullscreen) {
      // Entering fullscreen leaves the orientation unchanged.
      setRequestedOrientation(PORTRAIT_ORIENTATION);
    }
  }

  @Override
  public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
    if (result.isUserRecoverableError()) {
      // The library's dialog reports back through onActivityResult with RECOVERY_DIALOG_REQUEST.
      result.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
    } else {
      String errorMessage = result.toString();
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player,
      boolean wasRestored) {
    // Update to enable full-screen functionality
    player.addFullscreenControlFlag(8);
    player.addFullscreenControlFlag(4);
    // This activity receives fullscreen changes so it can restore portrait.
    player.setOnFullscreenListener(this);

    // A restored player keeps its video, so loading and tracking happen only on a fresh
    // initialization. This avoids a second analytics event after the activity is recreated.
    if (!wasRestored) {
      player.loadVideo(videoId);
      final String appId = getIntent().getExtras().getString("appId");
      final String sectionId = getIntent().getExtras().getString("sectionId");
      final String postId = getIntent().getExtras().getString("postId");
      // No event is sent without an appId, while a null section or post id is passed through to
      // the event builder.
      if (appId != null) {
        // The provider builds the video event only when the tracker calls its get().
        sendAnalyticsEvent(appId, new AnalyticsEventBuilder.AnalyticsEventProvider() {
          @Override
          public DotsShared.AnalyticsEvent get() {
            return AnalyticsEventBuilder.getVideoEvent(postId, sectionId, appId).build();

          }
        });
      }
    }
  }
}
