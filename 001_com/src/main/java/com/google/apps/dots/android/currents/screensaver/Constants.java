package com.google.apps.dots.android.currents.screensaver;

import android.util.Log;

/** Configuration settings. */
interface Constants {

  // Static image tiling
  // images smaller than this are not indexed
  int MIN_IMAGE_WIDTH = 500;
  int MIN_IMAGE_HEIGHT = 200;

  /**
   * Durations are in milliseconds; base plus the full variable part gives 500 + 500 = 1000, equal
   * to INTRO_DURATION_MAX.
   */
  int INTRO_DURATION_BASE = 500;
  int INTRO_DURATION_VAR = 500; // max additional duration
  int INTRO_DURATION_MAX = 1000;

  int SHIFT_DURATION = 500; // duration to shift each moving tile
  int SHIFT_WAIT_DURATION = 200; // time to wait between each mover's departure

  int TILE_DETAIL_BACKGROUND = 0xFF000000; // black
  int TILE_REVERSE_BACKGROUND = 0xFF000000; // also, black

  // Maximum number of stories to index the first time
  int INDEX_INITIAL_CUTOFF = 10;
  // Maximum number of stories to index after the first time
  int INDEX_FULL_CUTOFF = 1000;
  // Approximate, desired size of the index
  int INDEX_DESIRED_SIZE = 400;

  int WIDE_IMAGE_WIDTH = 900;

  int TRANSITION_TO_DETAIL_DURATION = 200;
  int DETAIL_PAN_DURATION = 10000; // time to pan the main photo
  int DETAIL_LABEL_WAIT_DURATION = 1000;
  int DETAIL_LABEL_FADE_IN_DURATION = 500;
  int DETAIL_FADE_IN_DURATION = 500;
  int DETAIL_FADE_OUT_DURATION = 400;

  // Stories with shorter text than this are treated as photo stories
  int PHOTO_STORY_CHARCOUNT = 100;
  int TALL_STORY_CHARCOUNT = 500;

  int CACHE_PURGE_FREQ = 10;

  // Pack Cubes
  int PAN_SPEED = 100;
  int FLING_VELOCITY_THRESHOLD =
      -500;

  // Paint Palette
  int IDLE_TIMEOUT = 30000; // 30 seconds

  static final boolean SPEW = false;

  static final boolean DEBUG = false;

  /**
   * Tags each line with the calling class's simple name.
   */
  static class ScreensaverLog {
    private final String tag;

    private ScreensaverLog(Class<?> clazz) {
      tag = clazz.getSimpleName();
    }

    static ScreensaverLog get(Class<?> clazz) {
      return new ScreensaverLog(clazz);
    }

    /**
     * Does nothing unless debug is true, so a false flag also skips the String.format cost.
     */
    void d(boolean debug, String message, Object... args) {
      if (debug) {
        // Formats only when arguments are given, so a message with a bare % but no args is logged
        // as written.
        if (args != null && args.length > 0) {
          message = String.format(message, args);
        }
        Log.d(tag, message);
      }
    }

    void w(String message, Object... args) {
      if (args != null && args.length > 0) {
        message = String.format(message, args);
      }
      Log.w(tag, message);
    }
  }
}
