package com.google.apps.dots.android.dotslib.feedback;

import android.app.ApplicationErrorReport;
import android.os.Parcel;

/**
 * The crash details of a throwable (exception class and message, where it was thrown, the full
 * stack trace), as the platform's crash reports record them. It is written to and read from a
 * Parcel so a crash can be handed to the report activity.
 */
public class CrashInfo extends ApplicationErrorReport.CrashInfo {

  public CrashInfo(Throwable throwable) {
    super(throwable);
  }

  public CrashInfo(Parcel in) {
    super(in);
  }
}
