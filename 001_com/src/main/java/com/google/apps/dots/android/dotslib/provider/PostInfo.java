package com.google.apps.dots.android.dotslib.provider;

/**
 * Represents the IDENTIFIERS of the App, Section and Post in a PostView (i.e. what type is it, and
 * where is it). This does not represent information about the actual data in the view.
 */
public class PostInfo {
  /**
   * Plain holder of the three ids. They are not validated and may be null.
   */
  public final String appId;
  public final String sectionId;
  public final String postId;
  
  public PostInfo(String appId, String sectionId, String postId) {
    this.appId = appId;
    this.sectionId = sectionId;
    this.postId = postId;
  }
}
