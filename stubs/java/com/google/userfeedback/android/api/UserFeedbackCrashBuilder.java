// Stand-in for the Google Feedback client library's UserFeedbackCrashBuilder (outside library, not
// served by any registry): collects crash details into a UserFeedbackCrashData.
package com.google.userfeedback.android.api;

/**
 * Each setter returns the builder, so calls chain.
 */
public class UserFeedbackCrashBuilder {
  String exceptionClassName;
  String exceptionMessage;
  String throwFileName;
  int throwLineNumber;
  String throwClassName;
  String throwMethodName;
  String stackTrace;

  public static UserFeedbackCrashBuilder newInstance() {
    return new UserFeedbackCrashBuilder();
  }

  public UserFeedbackCrashBuilder setExceptionClassName(String exceptionClassName) {
    this.exceptionClassName = exceptionClassName;
    return this;
  }

  public UserFeedbackCrashBuilder setExceptionMessage(String exceptionMessage) {
    this.exceptionMessage = exceptionMessage;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowFileName(String throwFileName) {
    this.throwFileName = throwFileName;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowLineNumber(int throwLineNumber) {
    this.throwLineNumber = throwLineNumber;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowClassName(String throwClassName) {
    this.throwClassName = throwClassName;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowMethodName(String throwMethodName) {
    this.throwMethodName = throwMethodName;
    return this;
  }

  public UserFeedbackCrashBuilder setStackTrace(String stackTrace) {
    this.stackTrace = stackTrace;
    return this;
  }

  public UserFeedbackCrashData build() {
    return new UserFeedbackCrashData(this);
  }
}
