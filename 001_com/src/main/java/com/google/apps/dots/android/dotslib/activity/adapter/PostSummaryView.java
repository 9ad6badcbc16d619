/*
 * Binds a post summary to a list_item row: title, thumbnail, an optional author and relative date,
 * an optional subtitle and an optional edition name. The Builder fixes the three display flags and
 * either inflates a new row or wraps a recycled one. Child views are looked up once and cached in
 * the row's tag through Holder, so rebinding a reused row skips the lookups. The PostSummary
 * overload works out the subtitle fallback and the publish time, then hands plain values to the
 * second overload, which sets each child's text and visibility.
 */
package com.google.apps.dots.android.dotslib.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsFont;
import com.google.apps.dots.android.dotslib.widget.DotsImageView.FadeInType;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

public class PostSummaryView {
  private final View view;
  private final boolean showDateAndAuthor;
  private final boolean showEditionName;
  private final boolean replaceAuthorWithEdition;

  private PostSummaryView(View theView,
          boolean theShowDateAndAuthor, boolean theShowEditionName, boolean replaceAuthorWithEdition) {
    // With both flags set, the edition name appears in the author slot only, never twice.
    this.view = Preconditions.checkNotNull(theView);
    this.showDateAndAuthor = theShowDateAndAuthor;
    // replaceAuthorWithEdition implies !showEditionName.
    this.showEditionName = theShowEditionName && !replaceAuthorWithEdition;
    this.replaceAuthorWithEdition = replaceAuthorWithEdition;
  }

  public static class Builder {
    private boolean showDateAndAuthor = false;
    private boolean showEditionName = false;
    private boolean replaceAuthorWithEdition = false;

    /**
     * Inflated with parent for layout params but not attached; the list attaches it.
     */
    public PostSummaryView build(Context context, ViewGroup parent) {
      View view = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
      return build(view);
    }

    /**
     * Wraps an existing row, which must be a list_item layout whose tag is null or a Holder.
     */
    public PostSummaryView build(View view) {
      return new PostSummaryView(view, showDateAndAuthor, showEditionName, replaceAuthorWithEdition);
    }

    public Builder setReplaceAuthorWithEdition(boolean replaceAuthorWithEdition) {
      this.replaceAuthorWithEdition = replaceAuthorWithEdition;
      return this;
    }

    public Builder setShowDateAndAuthor(boolean value) {
      showDateAndAuthor = value;
      return this;
    }

    public Builder setShowEditionName(boolean value) {
      showEditionName = value;
      return this;
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public void bindPostSummaryToView(PostSummary postSummary) {
    // Posts without a primary image get a null id, which hides the thumbnail frame.
    String imageAttachmentId = (postSummary.hasPrimaryImage()) ? postSummary
        .getPrimaryImage().getAttachmentId() : null;
    String authorName = postSummary.getAuthor() == null ? null : postSummary
        .getAuthor().getName();
    // The subtitle falls back to the abstract, and then to the social abstract, whenever the
    // previous one is null or empty.
    String subtitle = postSummary.getSubtitle();
    if (Strings.isNullOrEmpty(subtitle)) {
      subtitle = postSummary.getAbstract();
      if (Strings.isNullOrEmpty(subtitle)) {
        subtitle = postSummary.getSocialAbstract();
      }
    }

    // The post's section decides whether its publish time is hidden; -1 tells the next overload to
    // hide the date.
    Section section = PostUtil.getSectionForPost(postSummary.getAppId(),
        postSummary.getSectionId(), postSummary.getPostId());
    // Explicitly hide date time if hideTimePublishedInSummary is true.
    long externalTime = (section != null && section.hasHideTimePublishedInSummary() && section
        .getHideTimePublishedInSummary()) ? -1 : postSummary.getExternalCreated();

    bindPostSummaryToView(postSummary.getPostId(), postSummary.getTitle(), subtitle,
        imageAttachmentId, authorName, externalTime, postSummary.getAppId());
  }

  public void bindPostSummaryToView(String postId, String title, String abstractString, String imageAttachmentId,
      String authorName, long createTime, String appId) {
    // Children are rebound on each call because a recycled row still shows the previous post's
    // values.
    Holder holder = getHolder();
    // Thumbnail
    setThumbnailImage(holder, imageAttachmentId);
    // Title
    if (!DotsDepend.isMagazines()) {
      // Outside magazines the subtitle is hidden and the title takes the goto title style.
      abstractString = null;
      DotsFont.applyTo(holder.title, null, 0, R.style.CurrentsGotoTitleText);
    }
    WidgetUtil.fastSetText(holder.title, Strings.nullToEmpty(title));
    WidgetUtil.fastSetBackgroundColor(holder.title, Color.TRANSPARENT);
    holder.title.setMaxLines(2);
    // Author + relDate
    String authorDisplayName =  Strings.nullToEmpty(authorName);
    // When no app is found for the post, the author name is kept.
    if (replaceAuthorWithEdition) {
      Application app = PostUtil.getAppForPost(appId, postId);
      if (app != null) {
        authorDisplayName = app.getName();
      }
    }
    // Hide/show the time/date/author block entirely
    holder.authorDateFrame.setVisibility(showDateAndAuthor ? View.VISIBLE : View.GONE);
    if (showDateAndAuthor && !Strings.isNullOrEmpty(authorDisplayName)) {
      // The trailing space separates the author from the date text beside it.
      authorDisplayName += " ";
      WidgetUtil.fastSetText(holder.author, authorDisplayName);
      holder.author.setVisibility(View.VISIBLE);
    } else {
      holder.author.setVisibility(View.GONE);
    }
    // A negative time, such as the -1 used for hidden publish times, hides the date.
    if (createTime >= 0 && showDateAndAuthor) {
      WidgetUtil.fastSetText(holder.relDate, DotsDepend.relDate().relativePastTimeString(createTime));
      holder.relDate.setTextColor(getContext().getResources().getColor(R.color.gray_text));
      holder.relDate.setVisibility(showDateAndAuthor ? View.VISIBLE : View.GONE);
    } else {
      holder.relDate.setVisibility(View.GONE);
    }

    // Subtitle
    if (abstractString != null) {
      // Any non-null subtitle, even an empty one, leaves the subtitle view visible.
      WidgetUtil.fastSetText(holder.subtitle, Strings.nullToEmpty(abstractString));
      WidgetUtil.fastSetBackgroundColor(holder.subtitle, Color.TRANSPARENT);
      holder.subtitle.setMaxLines(2);
      holder.subtitle.setVisibility(View.VISIBLE);
    } else {
      holder.subtitle.setVisibility(View.GONE);
    }

    // Edition name.
    if (showEditionName) {
      // Reached only when showEditionName is true; otherwise the editionName view keeps its
      // previous text and visibility.
      Application app = PostUtil.getAppForPost(appId, postId);
      if (app != null) {
        String name = app.getName();
        WidgetUtil.fastSetText(holder.editionName, Strings.nullToEmpty(name));
        holder.editionName.setVisibility(View.VISIBLE);
      } else {
        holder.editionName.setVisibility(View.GONE);
      }
    }
  }

  protected Context getContext() {
    return view.getContext();
  }

  public Holder getHolder() {
    // The first call on a row finds its children and stores them in the tag; later calls,
    // including those on recycled rows, reuse them. A tag of another type would fail the cast.
    if (view.getTag() != null) {
      return (Holder) view.getTag();
    } else {
      Holder holder = new Holder();
      holder.title = (TextView) view.findViewById(R.id.title);
      holder.author = (TextView) view.findViewById(R.id.author);
      holder.relDate = (TextView) view.findViewById(R.id.relDate);
      holder.authorDateFrame = (RelativeLayout) view.findViewById(R.id.authorAndTime);
      holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
      holder.editionName = (TextView) view.findViewById(R.id.editionName);
      holder.thumbnail = (CacheableAttachmentView) view.findViewById(R.id.thumbnail);
      // Thumbnails fade in only when their load is slow.
      holder.thumbnail.setFadeIn(FadeInType.IF_SLOW_LOAD);
      holder.thumbnailFrame = view.findViewById(R.id.thumbnail_frame);
      view.setTag(holder);
      return holder;
    }
  }

  public View getView() {
    return view;
  }

  private void setThumbnailImage(Holder holder, String imageAttachmentId) {
    CacheableAttachmentView imageView = holder.thumbnail;
    View frame = holder.thumbnailFrame;

    // A missing id hides the whole frame and leaves the image view unchanged.
    if (Strings.isNullOrEmpty(imageAttachmentId)) {
      frame.setVisibility(View.GONE);
      return;
    } else {
      frame.setVisibility(View.VISIBLE);
    }
    // The image is requested as a square, list_icon_size pixels on each side.
    int size = getContext().getResources().getDimensionPixelSize(R.dimen.list_icon_size);
    imageView.setAttachmentIdPx(imageAttachmentId, size, size, true);
  }

  // Elements of layout.list_item
  private static class Holder {
    public TextView title;
    public TextView author;
    public TextView relDate;
    public TextView editionName;
    public TextView subtitle;
    public CacheableAttachmentView thumbnail;
    public View thumbnailFrame;
    public RelativeLayout authorDateFrame;
  }
}
