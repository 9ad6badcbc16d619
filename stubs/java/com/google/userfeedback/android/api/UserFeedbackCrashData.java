// Stand-in for the Google Feedback client library's UserFeedbackCrashData (outside library, not
// served by any registry): the crash part of a feedback report, as UserFeedbackCrashBuilder made it.
package com.google.userfeedback.android.api;

/**
 * Read-only crash details.
 */
public class UserFeedbackCrashData {
  public final String exceptionClassName;
  public final String exceptionMessage;
  public final String throwFileName;
  public final int throwLineNumber;
  public final String throwClassName;
  public final String throwMethodName;
  public final String stackTrace;

  UserFeedbackCrashData(UserFeedbackCrashBuilder builder) {
    exceptionClassName = builder.exceptionClassName;
    exceptionMessage = builder.exceptionMessage;
    throwFileName = builder.throwFileName;
    throwLineNumber = builder.throwLineNumber;
    throwClassName = builder.throwClassName;
    throwMethodName = builder.throwMethodName;
    stackTrace = builder.stackTrace;
  }
}
