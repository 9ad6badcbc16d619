/*
 * Sends crash reports and plain feedback by email through the system chooser. Both entry points
 * take the app name, recipient and subject from string resources on the activity held by
 * FeedbackInformation, then call sendEmail. The crash path also builds a text body from the saved
 * stacks, crash info and device info, and attaches the heap dump if one was saved.
 */
package com.google.apps.dots.android.dotslib.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Date;
import java.util.UUID;

class EmailFeedbackMechanism implements FeedbackMechanism {

  private void sendEmail(Context context, String recipient, String subject, String text,
      File attachmentFile) {

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setType("vnd.android.cursor.dir/email");

    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);

    // The heap dump is attached only when the path names an existing regular file; otherwise the
    // mail is sent without an attachment.
    if (attachmentFile != null && attachmentFile.exists() && attachmentFile.isFile()) {
      intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachmentFile));
    }

    context.startActivity(Intent.createChooser(intent, "Email:"));
  }

  @Override
  public void sendCrashReport(LocalPreferences prefs, FeedbackInformation info) {
    Activity activity = info.getActivity();
    String recipient = activity.getString(R.string.crash_email_recipient);
    String appName = AndroidUtil.getAppName(info.getActivity())
        + " " + AndroidUtil.getAppSubtitle(info.getActivity());
    String subject = activity.getString(R.string.crash_email_subject, appName, new Date());

    String deviceInfo = info.readDeviceInfo();
    CrashInfo crashInfo = info.readCrashInfo();
    String allStacks = info.readAllStacks();

    // The body order is the exception stack trace, then every thread's stack, then device info,
    // with a blank line between blocks, and finally a crash id tag such as "[crashid:<uuid>]".
    if (crashInfo != null && !Strings.isNullOrEmpty(crashInfo.stackTrace)) {
      allStacks = crashInfo.stackTrace + "\n\n" + allStacks;
    }
    if (allStacks != null) {
      deviceInfo = allStacks + "\n\n" + deviceInfo;
    }
    // Each report gets a fresh random UUID, so two sends of the same crash carry different ids.
    deviceInfo += "\n\n[crashid:" + UUID.randomUUID() + "]";
    sendEmail(activity, recipient, subject, deviceInfo, info.getHprofFile());
  }

  @Override
  public void sendFeedback(LocalPreferences prefs, FeedbackInformation info) {
    Activity activity = info.getActivity();
    String appName = AndroidUtil.getAppName(info.getActivity()) + " "
        + AndroidUtil.getAppSubtitle(info.getActivity());
    String recipient = activity.getString(R.string.feedback_email_recipient);
    String subject = activity.getString(R.string.feedback_email_subject, appName, new Date());
    // Feedback mail carries an empty body and no attachment; only the subject names the app and
    // the time.
    String text = "";
    sendEmail(activity, recipient, subject, text, null);
  }
}
