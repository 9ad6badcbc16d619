package com.google.apps.dots.android.dotslib.widget;

import com.google.apps.dots.android.dotslib.util.PageLocation;

/**
 * A page of content shown in a {@link PagedWidgetList}. The list positions it and listens to its
 * status.
 */
public interface DotsWidget {
  /**
   * Scrolls to the start of the content, or to its end when toEnd is true, as when the widget is
   * reached by going backward.
   */
  void scrollToEdge(boolean toEnd);

  void scrollToPageLocation(PageLocation pageLocation);

  /**
   * The listener replaces any earlier one.
   */
  void setStatusListener(DotsWidgetStatusListener statusListener);
}
