package com.google.apps.dots.shared;

/**
 * Used to look up orientation-specific values.
 */
public enum Orientation {
  /**
   * Lookups treat every value other than PORTRAIT as landscape.
   */
  PORTRAIT,
  LANDSCAPE
}
