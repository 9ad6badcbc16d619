/*
 * Sends feedback as soon as the activity is created, using a LocalPreferences it assembles from
 * the Application: AndroidUtil feeds StrictChecker, and both feed the preferences.
 * FeedbackMechanism.INSTANCE.apply returns the mechanism that receives these preferences and a
 * FeedbackInformation built from this activity.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.app.Activity;
import android.os.Bundle;

import com.google.apps.dots.android.dotslib.feedback.FeedbackInformation;
import com.google.apps.dots.android.dotslib.feedback.FeedbackMechanism;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.StrictChecker;

/**
 * Sends feedback when created.
 */
public class StartFeedbackActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AndroidUtil androidUtil = new AndroidUtil(getApplication());
    StrictChecker strictChecker = new StrictChecker(androidUtil);
    LocalPreferences preferences = new LocalPreferences(getApplication(), androidUtil, strictChecker);
    FeedbackMechanism feedbackMechanism = FeedbackMechanism.INSTANCE.apply(androidUtil);
    feedbackMechanism.sendFeedback(preferences, new FeedbackInformation(this));
  }
}
