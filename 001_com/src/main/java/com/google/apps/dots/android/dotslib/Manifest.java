package com.google.apps.dots.android.dotslib;

/**
 * Gives static classes access to manifest permissions for static initialization purposes.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Kept as a constant so static initializers can use the permission name without a Context.
     */
    public static final String C2D_MESSAGE = "com.google.android.apps.currents.permission.C2D_MESSAGE";
  }
}
