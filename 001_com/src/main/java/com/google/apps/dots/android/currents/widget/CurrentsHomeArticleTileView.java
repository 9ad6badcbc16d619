/*
 * Lays out a home-screen post tile with a title, byline, time, body text and an optional image
 * placed beside or below the text. onMeasure runs before doLayout and picks imagePosition from the
 * inset aspect ratio. It then measures the text views while shrinking a remaining size, and gives
 * the image whatever space is left. doLayout places the views from those measured sizes and the
 * same imagePosition, but it only stores the body placement in a Runnable, which
 * internalShowDelayedViews runs once to fade the body in. populateTileData fills the views from
 * the post summary; saved-post tiles are updated later from a cached post result.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Rect;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.FastHandler;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.protos.dots.DotsShared;

public class CurrentsHomeArticleTileView extends PostTileView {

  /**
   * NONE is the starting value until onMeasure sees an image. LEFT and RIGHT give the image half
   * the tile width beside the text. UNDER_BYLINE puts the image below the text and leaves the body
   * view unmeasured and unplaced.
   */
  protected enum ImagePosition {
    NONE, LEFT, RIGHT, UNDER_BYLINE;
  }

  protected ImagePosition imagePosition = ImagePosition.NONE;

  /**
   * If the inset size's aspect ratio is above this value, the image goes to the side; at or below
   * it, the image goes under the byline.
   */
  private static final float ASPECT_RATIO_SPLIT_THRESHOLD = 1.5f;

  public CurrentsHomeArticleTileView(Context context, String sectionId, String postId) {
    super(context, sectionId, postId);
  }

  @Override
  protected void doLayout(int l, int t, int r, int b) {
    super.doLayout(l, t, r, b);
    // Works on a copy, so the shifts below leave the base class's nonActionInsetRect unchanged.
    Rect remainingRect = new Rect(nonActionInsetRect);

    // Reduce the remainingRect if doing side-img layout.
    switch (imagePosition) {
      case RIGHT:
        // Halves the right coordinate, so the text stays on the left: a right edge of 400 becomes
        // 200.
        remainingRect.right /= 2;
        break;
      case LEFT:
        // Moves the left edge by half of the right coordinate: with left 10 and right 400, the
        // text starts at 210.
        remainingRect.left += remainingRect.right / 2;
        break;
      default:
        break;
    }
    int negativeMargin = 0;
    if (titleView != null) {
      // Pulls the title, byline and time up by a quarter of the title's line height, so a 40 px
      // line height gives 10 px. Without a title, the shift stays 0 for the other two views.
      negativeMargin = (int) (0.25f * titleView.getLineHeight());
      int childHeight = titleView.getMeasuredHeight();
      int top = remainingRect.top - negativeMargin;
      int right = remainingRect.right;
      // Ends the title before the hotness icon, or before the recommended icon if there is no
      // hotness icon, because both icons sit at the tile's top-right corner. When the image is on
      // the right, the icons sit over the image and the title keeps its full width.
      if (hotnessView != null && !ImagePosition.RIGHT.equals(imagePosition)) {
        right -= hotnessView.getMeasuredWidth();
      } else if (recommendedView != null && !ImagePosition.RIGHT.equals(imagePosition)) {
        right -= recommendedView.getMeasuredWidth();
      }
      titleView.layout(remainingRect.left, top, right, top + childHeight);
      // Moves the top down so the next view stacks under this one.
      remainingRect.top += childHeight;
    }
    if (bylineView != null) {
      int childHeight = bylineView.getMeasuredHeight();
      int top = remainingRect.top - negativeMargin;
      bylineView.layout(remainingRect.left, top, remainingRect.right, top + childHeight);
      remainingRect.top += childHeight;
    }
    if (timeView != null) {
      int childHeight = timeView.getMeasuredHeight();
      int top = remainingRect.top - negativeMargin;
      timeView.layout(remainingRect.left, top, remainingRect.right, top + childHeight);
      remainingRect.top += childHeight;
    }
    // Under-byline tiles never measure the body in onMeasure, so no layout is stored and the
    // Runnable is cleared.
    if (bodyView != null && imagePosition != ImagePosition.UNDER_BYLINE) {
      // Defer the body layout and fade it in once the delayed views are shown.
      final int left = remainingRect.left;
      // Copies the coordinates into finals now, because the Runnable runs later.
      final int top = remainingRect.top;
      final int right = remainingRect.right;
      layoutBodyText = new Runnable() {
        @Override
        public void run() {
          int childHeight = bodyView.getMeasuredHeight();
          AnimationUtil.fadeIn(bodyView, 600, null);
          bodyView.layout(left, top, right, top + childHeight);
        }
      };
    } else {
      layoutBodyText = null;
    }
    if (imageView != null) {
      int imgWidth = imageView.getMeasuredWidth();
      int imgHeight = imageView.getMeasuredHeight();
      int left;
      switch (imagePosition) {
        case RIGHT:
          // Starts the image at half of the tile's right coordinate, the same split used to end
          // the text above.
          left = nonActionTileRect.right / 2;
          bgColorImageView.layout(left, nonActionTileRect.top, left + imgWidth,
              nonActionTileRect.top + imgHeight);
          imageView.layout(left, nonActionTileRect.top, left + imgWidth,
              nonActionTileRect.top + imgHeight);
          break;
        case LEFT:
          // Starts the image at x 0, the view's own left edge, while the text starts at the
          // halfway point.
          left = 0;
          bgColorImageView.layout(left, nonActionTileRect.top, left + imgWidth,
              nonActionTileRect.top + imgHeight);
          imageView.layout(left, nonActionTileRect.top, left + imgWidth,
              nonActionTileRect.top + imgHeight);
          break;
        default:
          left = nonActionTileRect.left;
          // Places the image just below the text, lowered by half the cell padding; onMeasure
          // added the same half padding to the image's height.
          int top = remainingRect.top + cellPixelPadding / 2;
          bgColorImageView.layout(left, top, left + imgWidth, top + imgHeight);
          imageView.layout(left, top, left + imgWidth, top + imgHeight);
      }
    }
    if (hotnessView != null) {
      int childWidth = hotnessView.getMeasuredWidth();
      int childHeight = hotnessView.getMeasuredHeight();
      // Pins the icon to the top-right corner of the tile. The recommended icon below uses the
      // same corner, so the two overlap if both exist.
      int left = nonActionTileRect.right - childWidth;
      hotnessView.layout(left, nonActionTileRect.top, left + childWidth,
          nonActionTileRect.top + childHeight);
    }
    if (recommendedView != null) {
      int childWidth = recommendedView.getMeasuredWidth();
      int childHeight = recommendedView.getMeasuredHeight();
      int left = nonActionTileRect.right - childWidth;
      recommendedView.layout(left, nonActionTileRect.top, left + childWidth,
          nonActionTileRect.top + childHeight);
    }
  }

  /**
   * Chooses RIGHT when the post id's hash is even and LEFT otherwise. A negative odd hash gives
   * -1, so it also picks LEFT. The same post always gets the same side.
   */
  protected ImagePosition getSideImagePosition() {
    // this is a cheap way to alternate the left/right image layout based on the postId
    return postId.hashCode() % 2 == 0 ? ImagePosition.RIGHT : ImagePosition.LEFT;
  }

  /**
   * Deferred layout of the body text, run once when the delayed views are shown.
   */
  private Runnable layoutBodyText;

  /**
   * Runs the stored body layout once, then clears it so a repeated call does not fade the body in
   * again. The next doLayout stores a new one.
   */
  @Override
  protected void internalShowDelayedViews() {
    super.internalShowDelayedViews();
    if (layoutBodyText != null) {
      layoutBodyText.run();
      layoutBodyText = null;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Changes imagePosition only when there is an image view; otherwise the earlier value is kept,
    // starting at NONE.
    if (imageView != null) {
      float aspectRatio = nonActionInsetSize.getAspectRatio();
      imagePosition =
          aspectRatio > ASPECT_RATIO_SPLIT_THRESHOLD ? getSideImagePosition()
              : ImagePosition.UNDER_BYLINE;
    }

    Dimensions remaining = new Dimensions(nonActionInsetSize);
    int hotnessSize =
        getResources().getDimensionPixelSize(R.dimen.currents_home_tile_hotness_icon_size);
    int recommendedSize =
        getResources().getDimensionPixelSize(R.dimen.currents_home_tile_recommended_icon_size);

    // Side layouts take half the full tile width, not the inset width, away from the text area.
    if (imagePosition == ImagePosition.RIGHT || imagePosition == ImagePosition.LEFT) {
      remaining = remaining.safeSubtract(nonActionTileSize.width / 2, 0);
    }
    // Measures the byline and time before the title, even though they are laid out below it, so
    // the title gets the height left after them.
    if (bylineView != null) {
      bylineView.measure(MeasureSpec.makeMeasureSpec(remaining.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(remaining.height, MeasureSpec.AT_MOST));
      remaining = remaining.safeSubtract(0, bylineView.getMeasuredHeight());
    }
    if (timeView != null) {
      timeView.measure(MeasureSpec.makeMeasureSpec(remaining.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(remaining.height, MeasureSpec.AT_MOST));
      remaining = remaining.safeSubtract(0, timeView.getMeasuredHeight());
    }
    if (titleView != null) {
      int titleWidth = remaining.width;
      // leave room for the hotness/recommended icons unless the image is on the right
      titleWidth -= !ImagePosition.RIGHT.equals(imagePosition) && hotnessView != null ?
          hotnessSize : 0;
      titleWidth -= !ImagePosition.RIGHT.equals(imagePosition) && recommendedView != null ?
          recommendedSize : 0;
      titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(remaining.height, MeasureSpec.AT_MOST));
      remaining = remaining.safeSubtract(0, titleView.getMeasuredHeight());
    }

    // Exactly measure the body view.
    if (bodyView != null && imagePosition != ImagePosition.UNDER_BYLINE) {
      // Gives the body exactly the width and height left after the text views, so it fills the
      // rest of the text column.
      bodyView.measure(MeasureSpec.makeMeasureSpec(remaining.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(remaining.height, MeasureSpec.EXACTLY));
    }

    // imageView will use whatever else there is left.
    if (imageView != null) {
      Dimensions imageSize;
      switch (imagePosition) {
        case RIGHT:
        case LEFT:
          // A side image takes half the tile width and the full tile height.
          imageSize = new Dimensions(nonActionTileSize.width / 2, nonActionTileSize.height);
          break;
        default:
          // An under-byline image takes the full tile width and the leftover height plus half the
          // cell padding.
          imageSize = new Dimensions(nonActionTileSize.width, remaining.height + cellPixelPadding
              / 2);
      }
      imageView.measure(MeasureSpec.makeMeasureSpec(imageSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(imageSize.height, MeasureSpec.EXACTLY));
      bgColorImageView.measure(MeasureSpec.makeMeasureSpec(imageSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(imageSize.height, MeasureSpec.EXACTLY));
    }
    if (hotnessView != null) {
      hotnessView.measure(MeasureSpec.makeMeasureSpec(hotnessSize, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(hotnessSize, MeasureSpec.EXACTLY));
    }
    if (recommendedView != null) {
      recommendedView.measure(MeasureSpec.makeMeasureSpec(recommendedSize, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(recommendedSize, MeasureSpec.EXACTLY));
    }
    measuringFinished();
  }

  @Override
  protected void populateTileData(Context context, DotsShared.Section section,
      DotsShared.PostSummary postSummary, RelDate relDate) {
    super.populateTileData(context, section, postSummary, relDate);

    if (postSummary.hasPrimaryImage()) {
      setImageId(postSummary.getPrimaryImage().getAttachmentId());
    }
    setTitle(postSummary.getTitle());

    // For saved-post sections, fetches the post result from the cache asynchronously. If the
    // result is not null, the tile's favicon and time are replaced with the source app's icon and
    // name, then update() is called. These changes are posted through the FastHandler made here. A
    // null result leaves the tile as it was.
    if (SavedPostCache.isSavedPostSection(section.getSectionId())) {
      final FastHandler handler = new FastHandler();
      DotsDepend.postResultCache().get(postSummary.getPostId(), "SavedPostEditionApp", null,
          new DotsSimpleCallback<DotsShared.PostResult>() {
            @Override
            public void onResult(DotsShared.PostResult postResult) {
              if (postResult != null) {
                final DotsShared.Application app =
                    postResult.getPreviewContext().getApplication();
                handler.fastPost(new Runnable() {
                  @Override
                  public void run() {
                    setFaviconId(app.getIconAttachmentId());
                    setTime(app.getName());
                    update(); // Apply the changes.
                  }
                });
              }
            }
          });
    } else if (LiveContentUtil.isBreakingStory(section.getAppId())) {
      // Live content links show a trending time when a created time exists, and a generic
      // web-content label otherwise. Other breaking-story posts show only the relative time, when
      // there is one.
      if (LiveContentUtil.isLiveContentLink(postSummary)) {
        if (postSummary.hasExternalCreated()) {
          setTime(context.getString(R.string.trending_time, relDate
              .relativePastTimeString(postSummary.getExternalCreated())));
        } else {
          setTime(context.getString(R.string.web_content));
        }
      } else if (postSummary.hasExternalCreated()) {
        setTime(relDate.relativePastTimeString(postSummary.getExternalCreated()));
      }
      if (postSummary.getAuthor() != null) {
        setByline(postSummary.getAuthor().getName());
      }
    } else if (postSummary.hasExternalCreated()) {
      setTime(relDate.relativePastTimeString(postSummary.getExternalCreated()));
    }

    // Sets the abstract in every case; under-byline tiles still never show it, because the body is
    // neither measured nor laid out there.
    setBody(postSummary.getAbstract());
  }
}
