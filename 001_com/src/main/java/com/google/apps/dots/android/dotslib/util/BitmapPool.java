package com.google.apps.dots.android.dotslib.util;

import android.graphics.Bitmap;

/**
 * A pool of reusable bitmaps. Bitmaps go back through releaseBitmap, and purge drops them all.
 */
public interface BitmapPool {
  /**
   * Releases the bitmaps held by the pool.
   */
  void purge();

  /**
   * Returns a bitmap to the pool so that it can be reused.
   */
  void releaseBitmap(Bitmap bitmap);

  /**
   * @return A bitmap with the given width, height and config.
   */
  Bitmap getPoolBitmap(int width, int height, Bitmap.Config config);
}
