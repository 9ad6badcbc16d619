package com.google.apps.dots.android.dotslib.sync;

/**
 * Simple holder of an attachment's app id, attachment id and transform string.
 */
public class AttachmentInfo {
  public final String appId;
  public final String attachmentId;
  public final String transformString;

  /**
   * Stores the three values as given, without validation.
   */
  public AttachmentInfo(String appId, String attachmentId, String transformString) {
    this.appId = appId;
    this.attachmentId = attachmentId;
    this.transformString = transformString;
  }
}
