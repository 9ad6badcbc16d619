// Stand-in for the Google Feedback client library's UserFeedback (outside library, not served by
// any registry): starts the sending of a feedback report.
package com.google.userfeedback.android.api;

import android.util.Log;

/**
 * No run reaches an outside host, so a started report is logged and kept as the last one
 * started, where a run can read it.
 */
public class UserFeedback {
  private static final String TAG = "UserFeedback";
  private static volatile UserFeedbackSpec lastStarted;

  public void startFeedback(UserFeedbackSpec spec) {
    Log.i(TAG, "Feedback report started, category " + spec.getCategoryTag());
    lastStarted = spec;
  }

  public static UserFeedbackSpec getLastStarted() {
    return lastStarted;
  }
}
