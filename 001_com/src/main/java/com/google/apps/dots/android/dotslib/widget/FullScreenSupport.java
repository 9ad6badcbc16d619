package com.google.apps.dots.android.dotslib.widget;

/**
 * An activity that can hide its chrome to show content full screen. Article scripts read and
 * toggle the state through the web view's bridge.
 */
public interface FullScreenSupport {
  boolean isFullScreen();

  void setFullScreen(boolean isFullScreen);
}
