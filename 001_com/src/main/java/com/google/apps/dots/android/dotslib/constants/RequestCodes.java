package com.google.apps.dots.android.dotslib.constants;

/**
 * Class containing request codes used by Activities launched for results.
 */
public class RequestCodes {

  /**
   * Must stay distinct from other request codes handled by the same caller, so that results can be
   * told apart.
   */
  public static final int SUBSCRIBE = 100;
}
