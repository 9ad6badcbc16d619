package com.google.apps.dots.android.dotslib.widget;

/**
 * Interface for view widgets whose content can be delayed-loaded.
 */
public interface DelayedContentWidget {
  /**
   * Progress of a widget's delayed content, as reported by getDelayedLoadingState.
   */
  public static enum DelayedLoadState {
    NOT_LOADED,
    LOADING,
    LOADED
  }

  DelayedLoadState getDelayedLoadingState();
  void loadDelayedContents(Runnable onComplete);
}
