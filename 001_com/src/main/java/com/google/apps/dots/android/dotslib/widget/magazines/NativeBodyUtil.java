package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.RectF;

import com.google.protos.dots.DotsNativeBody;

public class NativeBodyUtil {

  /**
   * Gets the major version from a NativeBody version number.
   */
  public static int getMajorVersion(int version) {
    // Versions encode major * 1000 + minor; 3002 gives major 3 and minor 2.
    return version / 1000;
  }

  /**
   * Gets the minor version from a NativeBody version number.
   */
  public static int getMinorVersion(int version) {
    return version % 1000;
  }

  /** Highest supported major version of the Native Body system. */
  public static final int SUPPORTED_MAJOR_VERSION = 3;

  /**
   * Returns true if {@code version} represents a supported Native Body version.
   */
  public static boolean isSupportedVersion(int version) {
    // Any minor is accepted: 3999 passes, 4000 does not.
    return getMajorVersion(version) <= SUPPORTED_MAJOR_VERSION;
  }

  /**
   * Fills and returns outRect, converting x, y, width and height into edges.
   */
  public static RectF toRectF(DotsNativeBody.Rectangle rect, RectF outRect) {
    outRect.set(rect.getX(), rect.getY(), rect.getX() + rect.getWidth(),
        rect.getY() + rect.getHeight());
    return outRect;
  }
}
