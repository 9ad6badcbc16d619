package com.google.apps.dots.android.dotslib.util;

/**
 * Standard provider interface.
 *
 * <p>Provides an interface for, well, providing objects. This is, admittedly, a single method
 * interface which doesn't really stand alone and do anything on its own. But, it allows us to
 * pass around objects which provide state without exposing the object which provides the state.
 * This highlights the interface dependency and keeps classes from growing dependencies on objects
 * which aren't really needed.
 */

public interface Provider<T> {

  /** Provides a reference for the given type of object. */
  T get();
}
