package com.google.apps.dots.android.dotslib.widget;

/**
 * A view that accepts named events, such as "focus", "blur" or "pageview", from the view that
 * holds it. Containers pass each event on to their children that support events.
 */
public interface EventSupport {
  /**
   * The arguments depend on the event; a receiver may ignore them.
   */
  void notify(String eventName, Object... args);
}
