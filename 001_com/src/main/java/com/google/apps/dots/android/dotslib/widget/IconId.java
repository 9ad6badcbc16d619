/*
 * Identifies an icon either by a drawable resource id or by an attachment id, with the
 * constructors setting only one of the two, and chooses the icon to show for an edition.
 * getAppIconId picks a fixed resource icon or an attachment, and apply puts the chosen form onto a
 * CacheableAttachmentView.
 */
package com.google.apps.dots.android.dotslib.widget;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

/**
 * Represents a logical id for an icon that may be represented by either an Android resource id or
 * an attachment id.
 */
public class IconId {
  public static final IconId RSS_ICON = new IconId(R.drawable.icon_rss);
  public static final IconId SAVED_POST_ICON = new IconId(R.drawable.menu_save_for_later_saved);
  public static final IconId BREAKING_STORY_ICON = new IconId(R.drawable.trending_icon);
  public static final IconId CURRENTS_ICON = new IconId(R.mipmap.ic_launcher_currents);

  /**
   * 0 marks an attachment-based id.
   */
  public final int resourceId;
  /**
   * Null marks a resource-based id.
   */
  public final String attachmentId;

  public IconId(int resourceId) {
    this.resourceId = resourceId;
    attachmentId = null;
  }

  public IconId(String attachmentId) {
    this.attachmentId = attachmentId;
    resourceId = 0;
  }

  /**
   * Checks in order: breaking story, saved-post edition, a non-empty attachment id, then the blogs
   * or web category for the RSS icon; anything else gets the default. So a saved-post edition with
   * an icon attachment still shows the saved icon.
   */
  public static IconId getAppIconId(String editionId, DotsCategory category, String iconAttachmentId) {
    if (LiveContentUtil.isBreakingStory(editionId)) {
      return IconId.BREAKING_STORY_ICON;
    } else if (SavedPostCache.isSavedPostEdition(editionId)) {
      return IconId.SAVED_POST_ICON;
    } else if (!Strings.isNullOrEmpty(iconAttachmentId)) {
      return new IconId(iconAttachmentId);
    } else if (category == DotsCategory.BLOGS || category == DotsCategory.WEB) {
      return IconId.RSS_ICON;
    }
    return IconId.CURRENTS_ICON;  // Default icon
  }

  /**
   * Applies this IconId to a view by either setting its attachment id or its background resource.
   */
  public void apply(CacheableAttachmentView view, int sizePx) {
    // Clears both the attachment and the background first, so an icon from an earlier apply does
    // not remain.
    view.setAttachmentIdPx(null, null);
    view.setBackgroundResource(0);
    if (isResourceId()) {
      view.setBackgroundResource(resourceId);
    } else {
      // The attachment is requested as a square of sizePx on each side.
      view.setAttachmentIdPx(attachmentId, sizePx, sizePx, true);
    }
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof IconId)) {
      return false;
    }
    IconId iconEquals = (IconId) object;
    // Both fields must match; attachment ids are compared with null-safe equality.
    return resourceId == iconEquals.resourceId && Objects.equal(attachmentId, iconEquals.attachmentId);
  }

  @Override
  public int hashCode() {
    // Equal ids have equal fields, so they always hash alike.
    return (attachmentId == null) ? resourceId : attachmentId.hashCode();
  }

  public boolean isAttachmentId() {
    return (attachmentId != null);
  }

  public boolean isResourceId() {
    return (resourceId != 0);
  }

  @Override
  public String toString() {
    return (attachmentId == null) ?
        Integer.toString(resourceId) :
        attachmentId;
  }
}
