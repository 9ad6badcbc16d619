/*
 * A PostTileView variant for social posts: the author's thumbnail as a small square image, a
 * one-line username, a "shared via" byline, and an italic body separated from the author bar by a
 * drawn divider. populateTileData maps the author, favicon, data source and social abstract onto
 * the inherited setters plus setUsername. onMeasure sizes the author bar first and gives the body
 * what is left; doLayout and onDraw both read authorBarDimensions, which is set there, so
 * measuring must happen before either. onMeasure ends with measuringFinished, which lets the
 * thumbnail load.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.widget.DotsTextView;
import com.google.apps.dots.android.dotslib.widget.EllipsizingTextView;
import com.google.apps.dots.android.dotslib.widget.ExpandingTextView;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

public class SocialTileView extends PostTileView {

  /**
   * Pixel height of the divider band drawn below the author bar.
   */
  private static final int SOCIAL_SPLIT_HEIGHT = 14;

  private String username;
  private TextView usernameView;
  private Dimensions authorBarDimensions;

  public SocialTileView(Context context, String appId, String postId) {
    super(context, appId, postId);
  }

  /**
   * CUSTOM uses the service name from the data; the others use string resources. An unset or
   * unmatched service returns null, which populateTileData treats as having no byline.
   */
  private String getDataSourceDisplayName(DotsShared.DataSource dataSource) {
    if (dataSource.hasSocialData() && dataSource.getSocialData().hasSocialService()) {
      switch (dataSource.getSocialData().getSocialService()) {
        case CUSTOM:
          return dataSource.getSocialData().getName();
        case FACEBOOK:
          return getResources().getString(R.string.facebook);
        case PLUS:
          return getResources().getString(R.string.plus);
        case TWITTER:
          return getResources().getString(R.string.twitter);
      }
    }
    return null;
  }

  /**
   * Children are placed left to right inside a copy of insetRect, and each one narrows the space
   * left for the next.
   */
  @Override
  protected void doLayout(int left, int top, int right, int bottom) {
    super.doLayout(left, top, right, bottom);

    Rect remainingInsetRect = new Rect(insetRect);

    if (imageView != null) {
      int width = imageView.getMeasuredWidth();
      int height = imageView.getMeasuredHeight();
      // The image starts 6 pixels in from the inset left but still ends at left plus its measured
      // width, so it is laid out 6 pixels narrower than measured.
      imageView.layout(remainingInsetRect.left + 6,
          remainingInsetRect.top,
          remainingInsetRect.left + width,
          remainingInsetRect.top + height);
      remainingInsetRect.left += width + cellPixelPadding / 2;
    }

    if (usernameView != null) {
      int width = usernameView.getMeasuredWidth();
      int height = usernameView.getMeasuredHeight();
      // The username is raised by a sixth of its height, and the next row starts a third of its
      // height early. For a height of 30, it spans top-5 to top+25 and the byline row starts at
      // top+20.
      usernameView.layout(remainingInsetRect.left, remainingInsetRect.top - (height / 6),
          remainingInsetRect.left + width, remainingInsetRect.top + height - (height / 6));
      remainingInsetRect.top = remainingInsetRect.top + height - (height / 3);
    }

    Rect bylineRect = layoutByline(faviconView, bylineView, timeView, remainingInsetRect);
    // The body goes below the full author bar and back at the inset's left edge, not beside the
    // thumbnail.
    bylineRect.top = insetRect.top + authorBarDimensions.height + getExtraTextPadding();
    bylineRect.left = insetRect.left;
    if (canTextViewBeLaidOut(bodyView, bylineRect)) {
      int height = bodyView.getMeasuredHeight();
      bodyView.layout(bylineRect.left, bylineRect.top, bylineRect.right,
          bylineRect.top + height);
    }
  }

  /**
   * A square whose side is 2.7 times the cell padding; for example, a padding of 20 gives 54 by
   * 54.
   */
  protected Dimensions getSizeForImage() {
    return new Dimensions(2.7f * cellPixelPadding, 2.7f * cellPixelPadding);
  }

  /**
   * The author bar height is the tile height minus what is left after the image, the username and
   * the byline are measured. For example, with a tile height of 300 and a padding of 20, the start
   * is 280; a 30-pixel username leaves 250; if the byline then leaves 200, the bar is 100.
   */
  protected void measureAuthorBarSize(Dimensions tileSize) {
    Dimensions remainingSize = new Dimensions(tileSize.width, tileSize.height).safeSubtract(
        2 * cellPixelPadding, cellPixelPadding);

    if (imageView != null) {
      Dimensions imageDesiredSize = getSizeForImage();
      imageView.measure(MeasureSpec.makeMeasureSpec(imageDesiredSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(imageDesiredSize.height, MeasureSpec.EXACTLY));
      remainingSize = remainingSize.safeSubtract(
          imageView.getMeasuredWidth() + cellPixelPadding / 2, 0);
    }

    if (usernameView != null) {
      usernameView.measure(MeasureSpec.makeMeasureSpec(remainingSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(remainingSize.height, MeasureSpec.AT_MOST));
      remainingSize = remainingSize.safeSubtract(0, usernameView.getMeasuredHeight());
    }
    Dimensions remainingAfterByline = measureByline(faviconView, bylineView, timeView,
        remainingSize);
    remainingAfterByline.safeSubtract(0, SOCIAL_SPLIT_HEIGHT);
    authorBarDimensions = new Dimensions(tileSize).safeSubtract(0, remainingAfterByline.height);
  }

  /**
   * The divider sits at the bottom of the author bar, or higher by a sixth of the username height
   * plus the split height when there is no image or the image plus padding is shorter than the bar
   * minus 14. For example, a bar of 100 with a 30-pixel username gives a divider from 81 to 95
   * below the tile top.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // draw the rule
    int reductionHeight = 0;
    if (usernameView != null) {
      reductionHeight = (usernameView.getMeasuredHeight() / 6);
    }
    Dimensions remainingSize = authorBarDimensions;
    if (imageView == null) {
      remainingSize = remainingSize.safeSubtract(0, reductionHeight + SOCIAL_SPLIT_HEIGHT);
    } else if (imageView.getMeasuredHeight() + cellPixelPadding < authorBarDimensions.height - 14) {
      remainingSize = remainingSize.safeSubtract(0, reductionHeight + SOCIAL_SPLIT_HEIGHT);
    }

    Drawable socialSplitDrawable = getResources().getDrawable(R.drawable.social_split);
    socialSplitDrawable.setBounds(
        new Rect(tileRect.left,
            tileRect.top + remainingSize.height,
            tileRect.right,
            tileRect.top + remainingSize.height + SOCIAL_SPLIT_HEIGHT));
    socialSplitDrawable.draw(canvas);
  }

  /**
   * The body gets the inset height minus the author bar and the extra text padding, at an exact
   * size.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    measureAuthorBarSize(tileSize);
    Dimensions remainingSize = new Dimensions(insetSize).safeSubtract(0,
        authorBarDimensions.height + getExtraTextPadding());

    if (bodyView != null) {
      bodyView.measure(MeasureSpec.makeMeasureSpec(remainingSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(remainingSize.height, MeasureSpec.EXACTLY));
    }
    measuringFinished();
  }

  /**
   * Super stores the summary first, so the read-state observer can register before the social
   * fields are filled in. The favicon is used only when the section allows it.
   */
  @Override
  protected void populateTileData(Context context, DotsShared.Section section,
      DotsShared.PostSummary post, RelDate relDate) {
    super.populateTileData(context, section, post, relDate);
    DotsShared.PostSummary.Author author = post.getAuthor();
    if (author.hasThumbnail()) {
      setImageId(author.getThumbnail().getAttachmentId());
    }

    if (section.getShowFavicon() && post.hasFavicon()) {
      setFaviconId(post.getFavicon().getAttachmentId());
    }

    String username = author.getName();

    if (!Strings.isNullOrEmpty(username)) {
      setUsername(username);
    }
    String byline = getDataSourceDisplayName(section.getDataSource());
    if (!Strings.isNullOrEmpty(byline)) {
      // The service name is wrapped in the byline_shared_via string resource.
      setByline(getResources().getString(R.string.byline_shared_via, byline));
    }
    if (post.hasExternalCreated()) {
      setTime(relDate.relativePastTimeString(post.getExternalCreated()));
    }
    // The body is always set; an empty abstract leads updateViews to remove the body view.
    setBody(post.getSocialAbstract());
  }

  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  protected void setupBodyView() {
    bodyView = new ExpandingTextView(getContext(), null, R.attr.tabloidBodyText,
        R.style.TabloidBodyText);
    // Narrows the body's glyphs to 90 percent of their width.
    bodyView.setTextScaleX(0.9f);
  }

  @Override
  protected void setupTimeView() {
    timeView = new DotsTextView(getContext(), null, R.attr.tabloidTimeText, R.style.TabloidTimeText);
  }

  @Override
  protected void updateTextViewDimming() {
    // Dim the parent dimmable views
    super.updateTextViewDimming();
    if (usernameView != null) {
      usernameView.setTextColor(getResources().getColor(getTitleColor()));
    }
    if (bodyView != null) {
      bodyView.setTextColor(getResources().getColor(getTitleColor()));
    }
    if (bylineView != null) {
      bylineView.setTextColor(getResources().getColor(getTitleColor()));
    }
  }

  @Override
  protected void updateViews() {
    super.updateViews();

    if (Strings.isNullOrEmpty(username)) {
      if (usernameView != null) {
        removeView(usernameView);
        usernameView = null;
      }
    } else {
      if (usernameView == null) {
        usernameView = new EllipsizingTextView(getContext(), null, R.attr.tabloidSocialUserText,
            R.style.TabloidSocialUserText);
        usernameView.setMaxLines(1);
        addView(usernameView);
      }
      usernameView.setText(username);
    }

    if (bodyView != null) {
      // Italic is reapplied on each update, on top of the current typeface.
      bodyView.setTypeface(bodyView.getTypeface(), Typeface.ITALIC);
    }
    // Called again because super.updateViews dimmed the text before a new username view existed.
    updateTextViewDimming();
  }
}
