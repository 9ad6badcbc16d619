/*
 * Checks the query string built for an abuse report from an id, a title, a null value and the
 * application.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BasePreferenceActivityTest {
  @Test
  public void reportParamsAreEncodedAndFallBackToTheAppName() {
    // Worked case: "a&b" is encoded as a%26b, the empty title falls back to Currents, and the null
    // value leaves n= empty; the device model and release come from Build.
    assertEquals("?i=a%26b&t=Currents&o=android&d=" + Build.MODEL + "&r=" + Build.VERSION.RELEASE
            + "&v=1&n=",
        BasePreferenceActivity.constructAbuseParams("a&b", "", null,
            RuntimeEnvironment.getApplication()));
  }
}
