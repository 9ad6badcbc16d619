// Stand-in for the YouTube Android Player API's YouTubePlayerView (outside library, not served by
// any registry). The player is the device's: it lives in the YouTube app, so initialisation
// succeeds only when that package is installed.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * A view showing the cued video's id in place of the video. A tap toggles fullscreen, which is
 * reported to the player's fullscreen listener.
 */
public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {
  private static final String TAG = "YouTubePlayerView";
  private static final String SERVICE_PACKAGE = "com.google.android.youtube";

  public YouTubePlayerView(Context context) {
    super(context);
  }

  /**
   * Reports to the listener at once. Without the YouTube app the failure offers its store page
   * as recovery, when the device can open one.
   */
  public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
    PackageManager pm = getContext().getPackageManager();
    try {
      pm.getApplicationInfo(SERVICE_PACKAGE, 0);
    } catch (PackageManager.NameNotFoundException e) {
      Intent store = new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + SERVICE_PACKAGE));
      listener.onInitializationFailure(this, new YouTubeInitializationResult("SERVICE_MISSING",
          store.resolveActivity(pm) != null ? store : null));
      return;
    }
    listener.onInitializationSuccess(this, new Player(), false);
  }

  private class Player implements YouTubePlayer, View.OnClickListener {
    private OnFullscreenListener fullscreenListener;
    /** Kept for the player's own controls, which the stand-in does not draw. */
    private int controlFlags;
    private boolean fullscreen;

    @Override
    public void loadVideo(String videoId) {
      Log.i(TAG, "Cued video " + videoId);
      setText(videoId);
      setOnClickListener(this);
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
      fullscreenListener = listener;
    }

    @Override
    public void addFullscreenControlFlag(int controlFlag) {
      controlFlags |= controlFlag;
    }

    @Override
    public void onClick(View view) {
      fullscreen = !fullscreen;
      if (fullscreenListener != null) {
        fullscreenListener.onFullscreen(fullscreen);
      }
    }
  }
}
