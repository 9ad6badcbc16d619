/*
 * IOException that carries only a detail message and nothing more.
 */
package com.google.apps.dots.android.dotslib.http;

import java.io.IOException;

public class UpgradeRequiredException extends IOException {
  public UpgradeRequiredException(String detailMessage) {
    super(detailMessage);
  }
}
