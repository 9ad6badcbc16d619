package com.google.apps.dots.android.dotslib.widget;

/**
 * Receives the progress of a {@link DotsWidget}: loading, the page shown, over-scrolling past its
 * edges and requests to move on to a neighboring widget.
 */
public interface DotsWidgetStatusListener {
  /**
   * Reports the page shown, 0-based, out of pageCount. isFinalCount is false while the count may
   * still change, for example before the content is laid out.
   */
  void updatePageNumber(int pageNumber, int pageCount, boolean isFinalCount);

  /**
   * The widget started loading; the id, a title, may be null.
   */
  void onLoadStart(String id);

  void onLoadComplete();

  /**
   * True while the widget cannot follow the current drag because it is at its edge, so the
   * container may scroll instead.
   */
  void setIsOverScrolling(boolean overScrolling);

  /**
   * Asks to show the next widget, for example after a tap past the last page.
   */
  void navigateForward();

  /**
   * Asks to show the previous widget, for example after a tap before the first page.
   */
  void navigateBackward();
}
