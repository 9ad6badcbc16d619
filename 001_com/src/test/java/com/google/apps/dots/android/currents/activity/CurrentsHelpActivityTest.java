/*
 * Checks the help screen reached from an article. It launches home, taps the tile around an
 * article title, builds the started EditionActivity and opens help from its menu. Each help entry
 * is clicked, and the browser intent it starts is compared with the expected URL. That URL is the
 * API base plus a path; the abuse and content-problem entries also carry query parameters for app
 * id, edition title, device model, OS release and article title. Last, the feedback entry starts
 * StartFeedbackActivity, and the spec it gives UserFeedback is checked.
 */
package com.google.apps.dots.android.currents.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.activity.StartFeedbackActivity;
import com.google.userfeedback.android.api.UserFeedback;
import com.google.userfeedback.android.api.UserFeedbackSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class CurrentsHelpActivityTest {
  @Test
  public void helpOpensReportsLegalPagesAndSendsFeedback() {
    Application app = RuntimeEnvironment.getApplication();
    Activity home =
        Device.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    View tile = Screen.find(home.getWindow().getDecorView(),
        "A new skyline, floor by floor");
    // The title is a text view inside the tile, so the loop walks up the parents until it finds
    // the clickable view that takes the tap.
    while (!tile.isClickable()) {
      tile = (View) tile.getParent();
    }
    tile.performClick();
    // Idling the main looper runs the click's work, so the started intent is recorded before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    // The article, which the host pauses and stops once help covers it.
    ActivityController<EditionActivity> article = Robolectric.buildActivity(
        EditionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    Device.settle();
    shadowOf(article.get()).clickMenuItem(R.id.menu_help);
    Intent helpIntent = shadowOf(app).getNextStartedActivity();
    // Paused and stopped only after the help intent has been taken from the queue.
    article.pause().stop();
    PreferenceActivity help = (PreferenceActivity) Device.run(helpIntent);

    String api = DotsDepend.urlResolver().getApiUrl();
    // Spaces become "+" and the comma becomes "%2C", as in URL query encoding; d and r take the
    // Build values of the test runtime.
    String params = "?i=" + helpIntent.getStringExtra("appId") + "&t=World+Desk&o=android&d="
        + Build.MODEL + "&r=" + Build.VERSION.RELEASE + "&v=1&n=A+new+skyline%2C+floor+by+floor";
    assertEquals(api + "/abuse" + params, open(help, "abuse"));
    assertEquals(api + "/contentproblem" + params, open(help, "reportContentProblem"));
    assertEquals(api + "/terms", open(help, "termsOfService"));
    assertEquals(api + "/privacy", open(help, "privacyPolicy"));
    assertEquals(app.getString(R.string.open_source_licenses_url),
        open(help, "openSourceLicenses"));
    assertEquals("Currents", help.findPreference("about").getTitle());
    assertEquals("Version 1.0 (1)", help.findPreference("about").getSummary());

    // Reuses the settings test's click, which finds the preference's list position by its key.
    CurrentsSettingsActivityTest.click(help, "feedback");
    Intent feedback = shadowOf(app).getNextStartedActivity();
    assertEquals(StartFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
    Device.run(feedback);
    UserFeedbackSpec report = UserFeedback.getLastStarted();
    // The category tag is the app's feedback tag; the account is the device account the test set
    // up.
    assertEquals("currents_feedback_dev", report.getCategoryTag());
    assertEquals(Device.ACCOUNT.name, report.getSelectedAccount());
    assertTrue(report.isScreenshotEnabled());
    assertNotNull(report.getScreenshot());
    // The device info is bytes, decoded with the default charset before the model line is searched
    // for.
    assertTrue(new String(report.getProductSpecificBinaryData().get("deviceInfo"))
        .contains("Build.Model: " + Build.MODEL));
  }

  /** Taps the entry and returns the page the app opens in its browser. */
  private static String open(PreferenceActivity help, String key) {
    CurrentsSettingsActivityTest.click(help, key);
    // The entry must start the navigator's browser activity; the returned page is that intent's
    // data string.
    Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(DotsDepend.navigator().browserActivityIntent().getComponent(),
        browser.getComponent());
    return browser.getDataString();
  }
}
