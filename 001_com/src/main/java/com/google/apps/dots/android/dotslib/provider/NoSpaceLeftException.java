/*
 * Marks an IOException as caused by a full device: detect recognizes the system's "No space left
 * on device" message text, treating a null message as empty, and create wraps the original
 * failure, keeping it as the cause on API 9 and later or else embedding its stack trace text in
 * the message.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.annotation.TargetApi;
import android.os.Build;

import com.google.apps.dots.android.dotslib.feedback.CrashInfo;
import com.google.common.base.Strings;

import java.io.IOException;

/**
 * Custom IOException that indicates that the operation failed because no space is left on the
 * device.
 */
public class NoSpaceLeftException extends IOException {

  public NoSpaceLeftException(String detailMessage) {
    super(detailMessage);
  }

  @TargetApi(9)
  private NoSpaceLeftException(Throwable cause) {
    super(cause);
  }

  public static NoSpaceLeftException create(Throwable t) {
    if (Build.VERSION.SDK_INT >= 9) {
      return new NoSpaceLeftException(t);
    } else {
      CrashInfo crashInfo = new CrashInfo(t);
      return new NoSpaceLeftException(crashInfo.stackTrace);
    }
  }

  public static boolean detect(IOException e) {
    return e != null && Strings.nullToEmpty(e.getMessage())
        .contains("No space left on device");
  }
}
