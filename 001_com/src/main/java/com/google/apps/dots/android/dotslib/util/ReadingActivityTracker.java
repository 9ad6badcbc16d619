package com.google.apps.dots.android.dotslib.util;

import java.util.BitSet;

/**
 * Utility class to track the pages the user has viewed in the current session for logging purposes.
 */
public class ReadingActivityTracker {

  private static final Logd LOGD = Logd.get(ReadingActivityTracker.class);

  // 20 pages may be too many or too few by default, but if the session grows larger, BitSet will
  // automatically resize.
  private BitSet currentPages = new BitSet(20);
  private int pagesRead;

  /**
   * @return The number of pages read since the last call to {@link #resetPagesRead()}.
   */
  public int getPagesRead() {
    return pagesRead;
  }

  /**
   * Registers a pager page for metrics, if this page hasn't been registered before. Does not
   * increment {@code pagesRead} if {@code page < 0}.
   */
  public void onViewPage(int page) {
    // Only the registered pages are cleared; pagesRead is kept, so pages seen again afterwards
    // count again.
    if (page < 0) {
      // A negative page clears the set of registered pages.
      resetCurrentPages();
    } else if (!currentPages.get(page)) {
      pagesRead++;
      currentPages.set(page);
    }

    LOGD.d("onViewPage(%d); pagesRead: %d", page, pagesRead);
  }

  /**
   * Discards all registered pages.
   */
  public void resetCurrentPages() {
    currentPages.clear();
  }

  /**
   * Resets the value of {@code pagesRead} to 0. Does not affect {@code currentPages}.
   */
  public void resetPagesRead() {
    // Pages registered before this call still will not count when viewed again.
    pagesRead = 0;
  }
}
