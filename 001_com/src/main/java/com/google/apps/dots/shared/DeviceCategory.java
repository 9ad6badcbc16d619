/*
 * Groups devices as phone or two tablet sizes; isTablet merges both tablets.
 */
package com.google.apps.dots.shared;

/**
 * Categories of devices.
 */
public enum DeviceCategory {
  PHONE,
  SMALL_TABLET,
  NORMAL_TABLET;

  public boolean isTablet() {
    return this == SMALL_TABLET || this == NORMAL_TABLET;
  }
}
