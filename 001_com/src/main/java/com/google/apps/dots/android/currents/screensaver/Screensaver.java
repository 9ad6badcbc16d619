/*
 * Runs one dream session. On attach it goes fullscreen, bright and interactive, then builds a
 * cache over this app's own package, an adapter over that cache and the tile view, and asks the
 * view to restart. A configuration change requests another restart, and stopping the dream stops
 * the view and clears the cache. The onExit callback handed to the view and adapter lets a tap
 * finish the dream.
 */
package com.google.apps.dots.android.currents.screensaver;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.service.dreams.DreamService;

/**
 * Overall controller for the screensaver. Instantiates and connects all the major module instances
 * and controls the life cycle of each DreamService session.
 */

@TargetApi(JELLY_BEAN_MR1)
public class Screensaver extends DreamService {

  private TileDreamView tileDreamView;

  private CurrentsCache cache;

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    setFullscreen(true);
    setScreenBright(true);
    // Interactive mode lets touches reach the tiles instead of waking the device.
    setInteractive(true);

    final Runnable onExit = new Runnable() {
      @Override
      public void run() {
        finish();
      }
    };

    cache = new CurrentsCache(this, new CurrentsClient(this, getPackageName()));
    tileDreamView = new TileDreamView(this, new CurrentsCacheAdapter(this, cache), onExit);
    setContentView(tileDreamView);
    tileDreamView.pendRestart();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Null until the service has been attached to a window.
    if (tileDreamView != null) {
      tileDreamView.pendRestart();
    }
  }

  @Override
  public void onDreamingStopped() {
    super.onDreamingStopped();
    if (tileDreamView != null) {
      tileDreamView.stop();
    }
    if (cache != null) {
      cache.clear();
    }
  }

}
