package com.google.apps.dots.android.dotslib.util;

/**
 * Interface implemented by class used as interactive listeners which need a way
 * to be unhooked when not being used.
 */
public interface Disposable {
  /**
   * Unhooks the implementer once it is no longer in use.
   */
  public void dispose();
}
