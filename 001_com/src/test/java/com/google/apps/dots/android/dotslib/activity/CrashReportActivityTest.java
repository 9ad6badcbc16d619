/*
 * Checks the crash path without ending the JVM. After launch, the default handler must be the
 * app's own. The test then makes the call that schedules the report and runs the intent saved in
 * the next alarm's PendingIntent as the new report activity. It answers that activity's dialog and
 * checks the feedback report that is started: its category, exception class, message, throwing
 * method, screenshot and all thread stacks.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.dotslib.DotsUncaughtExceptionHandler;
import com.google.apps.dots.android.dotslib.R;
import com.google.userfeedback.android.api.UserFeedback;
import com.google.userfeedback.android.api.UserFeedbackSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class CrashReportActivityTest {
  @Test
  public void uncaughtExceptionLeadsToCrashReport() {
    Application app = RuntimeEnvironment.getApplication();
    Device.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    // Not a production build, so the app has put in its own handler.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DotsUncaughtExceptionHandler);

    // What the handler does with the exception before it ends the process by System.exit, which
    // would end this JVM: the report is scheduled for a fresh process.
    IllegalStateException crash = new IllegalStateException("boom");
    // The heap-dump flag comes from the app's dump_hprof_on_uncaught_exception resource.
    CrashReportActivity.schedule(app, crash,
        app.getResources().getBoolean(R.bool.dump_hprof_on_uncaught_exception));
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // The scheduled alarm's PendingIntent holds the intent, and running it here takes the place of
    // the fresh process.
    Activity crashReport = Device.run(
        shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Currents has stopped unexpectedly. Do you want to send a report?",
        shadowOf(dialog).getMessage());
    // In this dialog, the button in the negative position is the one that leads to the report;
    // settling lets the report start.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Device.settle();

    UserFeedbackSpec report = UserFeedback.getLastStarted();
    assertEquals("currents_crashes_dev", report.getCategoryTag());
    assertEquals(IllegalStateException.class.getName(), report.getCrashData().exceptionClassName);
    assertEquals("boom", report.getCrashData().exceptionMessage);
    // The exception was created in this test method, so its stack names this method as the
    // thrower.
    assertEquals("uncaughtExceptionLeadsToCrashReport", report.getCrashData().throwMethodName);
    assertNotNull(report.getScreenshot());
    // allStacks is raw bytes; read as text with the default charset, it must mention Thread.
    assertTrue(
        new String(report.getProductSpecificBinaryData().get("allStacks")).contains("Thread"));
    // Once the report has started, the report activity finishes.
    assertTrue(crashReport.isFinishing());
  }
}
