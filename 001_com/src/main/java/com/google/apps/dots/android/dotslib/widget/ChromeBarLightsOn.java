/*
 * A chrome bar variant that uses lights-on drawables and can also show a horizontal thumbnail
 * scrubber for a post. updateScrubberView reads the post's form from the app design cache. It
 * records whether the chrome style is FOLIO, then adds a scrubber for SCRUBBER or removes it
 * otherwise. scrollNumber is a generation counter shared by removeScrubber and
 * scrollThumbnailScrubberTo. Pending scroll retries stop once the scrubber is removed or a newer
 * scroll is requested.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template.ChromeStyle;
import com.google.protos.dots.DotsShared.Form;

public class ChromeBarLightsOn extends ChromeBarBase {

  private boolean shouldShowFullContent;
  private Scrubber scrubber;
  private HorizontalListView scrubberView;
  private OnTouchListener thumbnailScrubberOnTouchListener;
  private boolean hasMagazineOutlineMode;
  /**
   * Generation counter. Each removal or new scroll request bumps it, and older scroll runnables
   * compare against it and give up.
   */
  private int scrollNumber = 0;

  public ChromeBarLightsOn(Context context) {
    this(context, null, 0);
  }

  public ChromeBarLightsOn(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChromeBarLightsOn(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  private View addScrubber(DotsActivity activity, String sectionId, String postId) {
    // Removes any existing scrubber first, so the icon bar never holds two scrubber views.
    removeScrubber();
    addScrubberView();
    scrubber = new Scrubber(sectionId, postId, iconBar, activity);
    scrubber.getView(0, null, scrubberView); // creates the first item view up front
    scrubberView.setAdapter(scrubber);
    scrubberView.getWrappedListView().setOnItemClickListener(scrubber);
    return scrubberView;
  }

  private void addScrubberView() {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // The bottom margin of one action-bar height keeps the scrubber out of the bottom strip of the
    // icon bar.
    params.bottomMargin = getContext().getResources().getDimensionPixelSize(
        R.dimen.action_bar_default_height);
    scrubberView = new HorizontalListView(getContext());
    // Touch listener supplied through setScrubberViewOnTouchListener
    scrubberView.getWrappedListView().setOnTouchListener(thumbnailScrubberOnTouchListener);
    scrubberView.getWrappedListView().setDividerHeight(0);
    // Put the scrubberView behind the other children of the icon bar
    iconBar.addView(scrubberView, 0, params);
  }

  public boolean getHasMagazineOutlineMode() {
    return hasMagazineOutlineMode;
  }

  @Override
  protected int getIconResource(Icon dotsIcon) {
    return dotsIcon.lightsOnIconResId;
  }

  public boolean hasScrubberView() {
    return scrubberView != null;
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Detaching drops the scrubber and, through the counter, cancels pending scrolls.
    removeScrubber();
  }

  public void removeScrubber() {
    // Bumped even when no scrubber exists, so any pending scroll runnable stops.
    scrollNumber++;
    if (scrubber != null) {
      scrubber.collapse();
    }
    if (scrubberView != null) {
      iconBar.removeView(scrubberView);
      scrubberView = null;
    }
  }

  public void scrollThumbnailScrubberTo(final int index) {
    if (scrubberView != null && scrubber != null) {
      // For example, two quick calls get n+1 and n+2. The first call's runnable then sees a
      // mismatch and stops.
      final int scrollCallNumber = ++scrollNumber;
      post(new Runnable() {
        // Counts runs of this one runnable, since retries re-post the same instance. That caps
        // each request at 20 attempts.
        int maxcalls = 20;

        @Override
        public void run() {
          if (maxcalls-- > 0 && scrollCallNumber == ChromeBarLightsOn.this.scrollNumber
              && ChromeBarLightsOn.this.scrubberView != null) {
            // The list may not yet hold an item at index. It retries every 100 ms, for roughly two
            // seconds at most.
            if (scrubberView.getWrappedListView().getCount() > index) {
              scrubberView.getWrappedListView().smoothScrollToPosition(index);
            } else {
              postDelayed(this, 100);
            }
          }
        }
      });
    }
  }

  public void setScrubberViewOnTouchListener(OnTouchListener touchListener) {
    // Read only when a scrubber view is created, so a listener set later applies from the next
    // scrubber onward.
    this.thumbnailScrubberOnTouchListener = touchListener;
  }

  public void setShouldShowFullContent(boolean shouldShowFullContent) {
    this.shouldShowFullContent = shouldShowFullContent;
    progressDots.setFillProgress(shouldShowFullContent);
  }

  public boolean shouldShow() {
    // The bar is worth showing if it has a scrubber or the post uses the FOLIO outline style.
    return hasScrubberView() || getHasMagazineOutlineMode();
  }

  public boolean shouldShowFullContent() {
    return shouldShowFullContent;
  }

  /*
   * Returns true if there is a scrubberView to show.
   */
  public boolean updateScrubberView(String sectionId, String postId) {
    // Reset first, so a null id, a missing form or another style all leave it false.
    hasMagazineOutlineMode = false;
    if (sectionId == null || postId == null) {
      removeScrubber();
      return false;
    }
    Form form = DotsDepend.appDesignCache().getFormForSection(sectionId, postId);
    if (form != null) {
      ChromeStyle mainTemplateChromeStyle = form.getPostTemplate().getMainTemplate()
          .getChromeStyle();

      hasMagazineOutlineMode = mainTemplateChromeStyle == ChromeStyle.FOLIO;

      // Add the scrubber to the icon bar, or remove it otherwise
      if (mainTemplateChromeStyle == ChromeStyle.SCRUBBER) {
        // The context must be a DotsActivity, or this cast throws.
        addScrubber((DotsActivity) getContext(), sectionId, postId);
        return true;
      }
    }
    // Reached for a missing form or any style other than SCRUBBER.
    removeScrubber();
    return false;
  }
}
