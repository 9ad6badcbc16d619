// Stand-in for the Google Feedback client library's UserFeedbackSpec (outside library, not served
// by any registry): the content of one feedback report, kept as given so it can be read back.
package com.google.userfeedback.android.api;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A report filed under a category tag from an activity. Binary attachments keep their order;
 * each is stored as its MIME type and bytes under its name.
 */
public class UserFeedbackSpec {
  private final Activity activity;
  private final String logFilter;
  private final String categoryTag;
  private final Map<String, String> mimeTypes = new LinkedHashMap<String, String>();
  private final Map<String, byte[]> binaryData = new LinkedHashMap<String, byte[]>();
  private String selectedAccount;
  private boolean screenshotEnabled;
  private Bitmap screenshot;
  private UserFeedbackCrashData crashData;

  public UserFeedbackSpec(Activity activity, String logFilter, String categoryTag) {
    this.activity = activity;
    this.logFilter = logFilter;
    this.categoryTag = categoryTag;
  }

  public void setSelectedAccount(String accountName) {
    selectedAccount = accountName;
  }

  public void setScreenshotEnabled(boolean enabled) {
    screenshotEnabled = enabled;
  }

  public void setScreenshot(Bitmap screenshot) {
    this.screenshot = screenshot;
  }

  public void addProductSpecificBinaryData(String name, String mimeType, byte[] data) {
    mimeTypes.put(name, mimeType);
    binaryData.put(name, data);
  }

  public void setCrashData(UserFeedbackCrashData crashData) {
    this.crashData = crashData;
  }

  public Activity getActivity() {
    return activity;
  }

  public String getLogFilter() {
    return logFilter;
  }

  public String getCategoryTag() {
    return categoryTag;
  }

  public String getSelectedAccount() {
    return selectedAccount;
  }

  public boolean isScreenshotEnabled() {
    return screenshotEnabled;
  }

  public Bitmap getScreenshot() {
    return screenshot;
  }

  /** Attachment name to MIME type, in the order added. */
  public Map<String, String> getProductSpecificMimeTypes() {
    return mimeTypes;
  }

  /** Attachment name to bytes, in the order added. */
  public Map<String, byte[]> getProductSpecificBinaryData() {
    return binaryData;
  }

  public UserFeedbackCrashData getCrashData() {
    return crashData;
  }
}
