/*
 * Base class that binds a preference UI element to a stored setting. initialize registers a
 * listener for prefKey that calls update on each change, then calls update once so the UI starts
 * from the current value.
 */
package com.google.apps.dots.android.dotslib.preference;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Disposable;

public abstract class PreferenceInitializer {

  protected final String prefKey;
  protected Disposable prefListenerHandler;

  public PreferenceInitializer(String prefKey) {
    this.prefKey = prefKey;
  }

  protected void initialize() {
    Runnable listener = new Runnable() {

      @Override
      public void run() {
        update();
      }
    };
    prefListenerHandler = DotsDepend.prefs().registerListener(listener, prefKey);
    update();
  }

  protected abstract void update();
}
