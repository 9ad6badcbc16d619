/*
 * Declares the two ways a feedback channel is used: sending a crash report and sending general
 * feedback, both from saved FeedbackInformation. INSTANCE is a factory function that builds a new
 * GoogleFeedbackMechanism from an AndroidUtil on every apply call.
 */
package com.google.apps.dots.android.dotslib.feedback;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.common.base.Function;

public interface FeedbackMechanism {

  public static final Function<AndroidUtil, FeedbackMechanism> INSTANCE = new Function<AndroidUtil, FeedbackMechanism>() {
    @Override
    public FeedbackMechanism apply(AndroidUtil android) {
      return new GoogleFeedbackMechanism(android);
    }
  };

  public void sendCrashReport(LocalPreferences prefs, FeedbackInformation info);

  public void sendFeedback(LocalPreferences prefs, FeedbackInformation info);

}
