/*
 * Lays out a media post tile: an image across the top and a one-line title with the time pinned
 * below it, plus an optional video icon to the left of the text. onMeasure measures the icon,
 * title and byline group first and gives the image the leftover height. doLayout then places the
 * image at the tile top and starts the text just under it. updateViews makes sure a background
 * view exists, and showMediaIcon adds the icon view.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.widget.ImageView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.widget.EllipsizingTextView;
import com.google.protos.dots.DotsShared;

/**
 * A tile view suitable for Currents media posts. Pin the text to the bottom of the tile, display an
 * optional image on top and include an icon.
 */
public class CurrentsHomeMediaTileView extends PostTileView {
  /**
   * Stays null until showMediaIcon is called; measuring and layout skip the icon while it is null.
   */
  private ImageView mediaIcon;

  public CurrentsHomeMediaTileView(Context context, String sectionId, String postId) {
    super(context, sectionId, postId);
  }

  @Override
  protected void doLayout(int l, int t, int r, int b) {
    super.doLayout(l, t, r, b);

    // Copies insetRect so moving its top and left edges does not change the base class's
    // rectangle.
    Rect remainingRect = new Rect(insetRect);
    if (imageView != null) {
      imageView.layout(tileRect.left, tileRect.top,
          tileRect.left + imageView.getMeasuredWidth(),
          tileRect.top + imageView.getMeasuredHeight());
    }

    if (bgColorImageView != null) {
      // Make it the height of the image view, and then allow everything below
      // to overlap it.
      final int childHeight = bgColorImageView.getMeasuredHeight();
      bgColorImageView.layout(tileRect.left, tileRect.top,
          tileRect.left + bgColorImageView.getMeasuredWidth(),
          tileRect.top + childHeight);
      // Starts the text half the cell padding above the bottom of the background view: with a
      // height of 200 and padding of 16, the top moves down by 192.
      remainingRect.top += childHeight - cellPixelPadding / 2;
    }

    if (mediaIcon != null) {
      int mediaIconSize =
          getResources().getDimensionPixelSize(R.dimen.tabloid_media_icon_size);
      // Centres the icon vertically in the space left below the image: 100 px of space and a 40 px
      // icon give a 30 px margin.
      int verticalMargin = (remainingRect.bottom - remainingRect.top - mediaIconSize) / 2;
      int mediaIconTop = remainingRect.top + verticalMargin;
      mediaIcon.layout(remainingRect.left, mediaIconTop, remainingRect.left + mediaIconSize,
          mediaIconTop + mediaIconSize);
      // Moves the text right by the icon size plus padding, the same amount onMeasure took off the
      // width.
      remainingRect.left += mediaIconSize + cellPixelPadding;
    }
    if (titleView != null) {
      int childHeight = titleView.getMeasuredHeight();
      titleView.layout(remainingRect.left, remainingRect.top, remainingRect.right,
          remainingRect.top + childHeight);
      remainingRect.top += childHeight;
    }
    // Puts the time directly under the title, using the same left edge.
    if (timeView != null) {
      int childHeight = timeView.getMeasuredHeight();
      timeView.layout(remainingRect.left, remainingRect.top, remainingRect.right,
          remainingRect.top + childHeight);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    Dimensions remaining = new Dimensions(insetSize);

    if (mediaIcon != null) {
      int mediaIconSize =
          getResources().getDimensionPixelSize(R.dimen.tabloid_media_icon_size);
      mediaIcon.measure(MeasureSpec.makeMeasureSpec(mediaIconSize, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(mediaIconSize, MeasureSpec.EXACTLY));

      // Account for the icon to the left of the text.
      // Assume the text is in the top right corner; doesn't really matter anyway
      // since we're finding the leftover space under the image.
      remaining = remaining.safeSubtract(mediaIconSize + cellPixelPadding, 0);
    }

    // Measures the title to the exact remaining width, and at most the remaining height.
    if (titleView != null) {
      titleView.measure(MeasureSpec.makeMeasureSpec(remaining.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(remaining.height, MeasureSpec.AT_MOST));
      remaining = remaining.safeSubtract(0, titleView.getMeasuredHeight());
    }

    // Overlap the favicon/byline/time.
    remaining = measureByline(faviconView, bylineView, timeView, remaining);

    // ImageView will use the leftover height at the top
    int childWidth = tileSize.width;
    // Makes the image taller than the leftover height by half the cell padding, so it reaches
    // under the text by the same amount doLayout overlaps.
    int childHeight = remaining.height + cellPixelPadding / 2;
    if (imageView != null) {
      imageView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
    }
    if (bgColorImageView != null) {
      bgColorImageView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
    }
    measuringFinished();
  }

  @Override
  protected void setupTitleView() {
    // Limits the title to a single line, cut off with an ellipsis at the end.
    titleView = new EllipsizingTextView(getContext(), null,
        R.attr.currentsHomeTileTitleText, R.style.CurrentsHomeTileTitleText);
    titleView.setMaxLines(1);
    titleView.setEllipsize(TruncateAt.END);
  }

  @Override
  protected void populateTileData(Context context, DotsShared.Section section,
      DotsShared.PostSummary postSummary, RelDate relDate) {
    super.populateTileData(context, section, postSummary, relDate);

    if (postSummary.hasPrimaryImage()) {
      setImageId(postSummary.getPrimaryImage().getAttachmentId());
    }
    setTitle(postSummary.getTitle());

    if (postSummary.hasExternalCreated()) {
      setTime(relDate.relativePastTimeString(postSummary.getExternalCreated()));
    }
  }

  @Override
  protected void updateViews() {
    super.updateViews();

    // Creates the background view only when none exists, so the later measure and layout steps
    // always have one.
    if (bgColorImageView == null) {
      bgColorImageView = new View(getContext());
      updateBackgroundView();
    }
  }

  /**
   * Must run before measuring for the icon to take space in the layout; each call adds a new grey
   * video icon view.
   */
  public void showMediaIcon() {
    mediaIcon = new ImageView(getContext());
    mediaIcon.setImageResource(R.drawable.video_icon_gray);
    addView(mediaIcon);
  }
}
