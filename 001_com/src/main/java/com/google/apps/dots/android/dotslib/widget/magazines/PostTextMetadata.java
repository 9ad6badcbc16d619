/*
 * Collects a post's headline text and media flags into public fields. Each field starts empty or
 * false, so a post that lacks one still yields a usable value. The constructor reads the flags
 * only when article features are present, then scans the items and matches field ids to fields.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import com.google.protos.dots.DotsShared;

import java.util.Locale;

/**
 * A simple data structure containing text data from the post.
 */
public class PostTextMetadata {
  public String title = "";

  public String kicker = "";

  public String author = "";

  public String description = "";

  public String tags = "";

  public boolean hasVideo = false;

  public boolean hasSlideshow = false;

  public boolean hasAudio = false;

  public PostTextMetadata() {}

  public PostTextMetadata(DotsShared.Post post) {
    if (post.hasArticleFeatures()) {
      hasVideo = post.getArticleFeatures().getHasVideo();
      hasSlideshow = post.getArticleFeatures().getHasSlideshow();
      hasAudio = post.getArticleFeatures().getHasAudio();
    }

    // Items with unrecognized ids are ignored, and a repeated id overwrites the earlier value, so
    // the last matching item wins.
    for (DotsShared.Item item : post.getItemList()) {
      String fieldId = item.getFieldId();
      if ("title".equals(fieldId)) {
        title = getItemTextValue(item);
      } else if ("external_authorName".equals(fieldId)) {
        author = getItemTextValue(item);
      } else if ("kicker".equals(fieldId)) {
        kicker = getItemTextValue(item);
      } else if ("tags".equals(fieldId)) {
        tags = getItemTextValue(item);
      } else if ("description".equals(fieldId)) {
        description = getItemTextValue(item);
      }
    }
  }

  private String getItemTextValue(DotsShared.Item item) {
    // Only the item's first value is read.
    return item.getValue(0).getText().getValue();
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "kicker=%s title=%s author=%s description=%s tags=%s hasVideo=%b hasSlideshow=%b",
        kicker, title, author, description, tags, hasVideo, hasSlideshow);
  }
}
