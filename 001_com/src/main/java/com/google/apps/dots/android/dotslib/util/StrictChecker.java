package com.google.apps.dots.android.dotslib.util;

/**
 * Reports disk and database I/O done on the main thread. Callers bracket each I/O call with
 * start and finish; off the main thread both do nothing.
 */
public class StrictChecker {

  private static final Logd LOGD = Logd.get(StrictChecker.class);

  public enum IOType {
    BLOBSTORE_READ,
    BLOBSTORE_WRITE,
    PREFS_READ,
    PREFS_WRITE,
    DB_READ,
    DB_WRITE
  }

  private final AndroidUtil util;
  // Touched only on the main thread.
  private IOType currentType;
  private long startNs;

  public StrictChecker(AndroidUtil util) {
    this.util = util;
  }

  public void start(IOType type) {
    if (util.isMainThread()) {
      currentType = type;
      startNs = System.nanoTime();
    }
  }

  /**
   * Logs the type and duration of the I/O begun by the matching start, if it ran on the main
   * thread.
   */
  public void finish() {
    if (currentType != null && util.isMainThread()) {
      LOGD.w("%s on the main thread took %d ms", currentType,
          (System.nanoTime() - startNs) / 1000000);
      currentType = null;
    }
  }
}
