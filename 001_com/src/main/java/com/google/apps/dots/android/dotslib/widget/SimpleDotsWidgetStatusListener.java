package com.google.apps.dots.android.dotslib.widget;

/**
 * A {@link DotsWidgetStatusListener} implementation that does nothing. Override just the methods
 * you need.
 */
public class SimpleDotsWidgetStatusListener implements DotsWidgetStatusListener {

  /**
   * The page index and count are ignored here. Subclasses that track progress override this one
   * method.
   */
  @Override public void updatePageNumber(int i, int pageCount,
      boolean closestPageIndexIsFractional) {}
  @Override public void onLoadStart(String id) {}
  @Override public void onLoadComplete() {}
  @Override public void setIsOverScrolling(boolean overScrolling) {}
  @Override public void navigateForward() {}
  @Override public void navigateBackward() {}

}
