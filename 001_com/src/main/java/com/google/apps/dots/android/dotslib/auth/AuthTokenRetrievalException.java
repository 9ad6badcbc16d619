/*
 * Checked IOException signalling that an auth token could not be fetched; create wraps the
 * underlying failure either as the cause or, on older platforms, as message text.
 */
package com.google.apps.dots.android.dotslib.auth;

import android.os.Build;

import com.google.apps.dots.android.dotslib.feedback.CrashInfo;

import java.io.IOException;

/**
 * Used to indicate that we tried, but failed, to get the auth token.
 */
public class AuthTokenRetrievalException extends IOException {

  public AuthTokenRetrievalException(String detailMessage) {
    super(detailMessage);
  }

  private AuthTokenRetrievalException(Throwable throwable) {
    super(throwable);
  }

  public static AuthTokenRetrievalException create(Throwable throwable) {
    // The IOException constructor taking a cause exists only from API level 9, so older devices
    // get the stack trace string as the message.
    if (Build.VERSION.SDK_INT >= 9) {
      return new AuthTokenRetrievalException(throwable);
    } else {
      return new AuthTokenRetrievalException(new CrashInfo(throwable).stackTrace);
    }
  }
}
