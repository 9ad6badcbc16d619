package com.google.apps.dots.android.dotslib.widget.magazines;

import android.view.View;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;

/**
 * Context for a native body presenter and the widgets or features that it instantiates.
 */
public interface NativeBodyContext {
  String getAppId();

  EventDispatcher getEventDispatcher();

  AsyncHelper getAsyncHelper();

  float getLetterboxScale();

  /**
   * Called by a widget when it is detached from its window, as MediaPartView does.
   */
  void onDestroyed(View view);
}
