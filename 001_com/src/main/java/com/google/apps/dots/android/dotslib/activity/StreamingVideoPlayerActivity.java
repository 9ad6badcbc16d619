/*
 * Plays a streamed video from the launching intent's VIDEO_URL extra, in a MediaView centred in a
 * RelativeLayout. onCreate builds the view, starts playback and sizes it with doLayout.
 * onConfigurationChanged calls doLayout again, so rotation switches between a full-screen layout
 * on black and a smaller 16:9 box on a translucent background.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.widget.MediaView;
import com.google.apps.dots.shared.Orientation;

public class StreamingVideoPlayerActivity extends DotsActivity {
  public static final String VIDEO_URL = "videoUrl";
  private DisplayMetrics metrics;
  private MediaView playerView;
  private RelativeLayout baseLayout;
  
  private void doLayout() {
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
    if (getOrientation() == Orientation.LANDSCAPE) {
      layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
      layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
      baseLayout.setBackgroundColor(Color.BLACK);
    } else {
      // Portrait uses 90% of the screen width stored in onCreate, with a 16:9 height. For example,
      // widthPixels 1080 gives 972 by 546, because the int division drops the fraction of 546.75.
      layoutParams.width = (int) (0.9 * metrics.widthPixels);
      layoutParams.height = layoutParams.width * 9 / 16;
      baseLayout.setBackgroundColor(getResources().getColor(R.color.translucent_offblack));
    }
  }

  @Override
  protected void setUpActionBar() {
    // No ActionBar for streaming video player.
  }

  @Override
  public int getActivityTheme() {
    return -1; // Don't set any theme.
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    doLayout();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    metrics = DotsDepend.util().getMetrics();

    baseLayout = new RelativeLayout(this);
    setContentView(baseLayout);

    playerView = new MediaView(this, asyncHelper);
    // The launching intent must carry extras with VIDEO_URL. Without extras, getExtras() returns
    // null and this line throws.
    String videoUrl = getIntent().getExtras().getString(VIDEO_URL);
    playerView.setVideoUri(Uri.parse(videoUrl));
    playerView.start();
    
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    playerView.setLayoutParams(params);
    baseLayout.addView(playerView);
    // Must follow setLayoutParams, since doLayout casts the view's params to
    // RelativeLayout.LayoutParams and edits them in place.
    doLayout();
  }
}
