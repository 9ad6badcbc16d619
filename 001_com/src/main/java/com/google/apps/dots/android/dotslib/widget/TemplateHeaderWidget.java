/*
 * Stacks a fixed-height HtmlWidget header above another view in a RelativeLayout, with the main
 * view filling the space below. DotsWidget calls go only to the main view, and only when it
 * implements that interface. Delayed loading prefers the main view and falls back to the header,
 * and background color comes only from the main view, else null.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.protos.dots.DotsShared;

/**
 * A generic header/container template which aligns itself with the top of its parent view and
 * displays a content item in the remaining space below it.
 */
public class TemplateHeaderWidget extends RelativeLayout implements DotsWidget,
  DelayedContentWidget, BackgroundColorSupport {
  public static final int DEFAULT_HEADER_HEIGHT_DIP = 60;
  /**
   * Fixed id that the main view's BELOW rule refers to.
   */
  private static final int HEADER_ID = 5;
  private final View mainView;
  private final HtmlWidget header;

  public TemplateHeaderWidget(DotsActivity dotsActivity, View main,
      DotsShared.DisplayTemplate.Template headerTemplate) {
    super(dotsActivity);
    mainView = main;

    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    header = new HtmlWidget(dotsActivity, headerTemplate, "", dotsActivity.getCurrentAppId());
    header.setId(HEADER_ID);
    header.setNavigationTouchpointsEnabled(false);
    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
        getHeaderPixelHeight(header));
    header.setLayoutParams(layoutParams);
    addView(header);

    LayoutParams mainViewlayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT);
    mainViewlayoutParams.addRule(BELOW, header.getId());
    // Replaces whatever layout params the main view had, so it fills the width and the height
    // below the header.
    mainView.setLayoutParams(mainViewlayoutParams);

    addView(mainView);
  }

  /**
   * @param htmlWidget An HtmlWidget whose defaultViewportDpi is already set.
   * @return The intended height in pixels for a header.
   */
  public static int getHeaderPixelHeight(HtmlWidget htmlWidget) {
    // Converts 60 from the widget's viewport dpi to the screen's horizontal density. With a
    // viewport dpi of 160 and an xdpi of 320, the header is 60 / 160 * 320 = 120 pixels, truncated
    // to an int.
    return (int) ((float) DEFAULT_HEADER_HEIGHT_DIP / htmlWidget.getDefaultViewportDpi()
        * DotsDepend.util().getMetrics().xdpi);
  }

  @Override
  public Integer getBackgroundColor() {
    return mainView instanceof BackgroundColorSupport ? ((BackgroundColorSupport) mainView)
        .getBackgroundColor() : null;
  }

  @Override
  public DelayedLoadState getDelayedLoadingState() {
    // When the main view supports delayed loading, only its state is reported, even if the header
    // is still loading.
    return mainView instanceof DelayedContentWidget ? ((DelayedContentWidget) mainView)
        .getDelayedLoadingState() : header.getDelayedLoadingState();
  }

  public HtmlWidget getHeader() {
    return header;
  }

  public View getMainView() {
    return mainView;
  }

  @Override
  public void loadDelayedContents(Runnable onLoadedRunnable) {
    // The callback follows the main view when it can load lazily, and the header is then loaded
    // with no callback. Otherwise the header carries the callback.
    if (mainView instanceof DelayedContentWidget) {
      ((DelayedContentWidget) mainView).loadDelayedContents(onLoadedRunnable);
      header.loadDelayedContents(null);
    } else {
      header.loadDelayedContents(onLoadedRunnable);
    }
  }

  @Override
  public void scrollToEdge(boolean left) {
    // The header is never scrolled, and these calls do nothing when the main view is not a
    // DotsWidget.
    if (mainView instanceof DotsWidget) {
      ((DotsWidget) mainView).scrollToEdge(left);
    }
  }

  @Override
  public void scrollToPageLocation(PageLocation pageLocation) {
    if (mainView instanceof DotsWidget) {
      ((DotsWidget) mainView).scrollToPageLocation(pageLocation);
    }
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener statusListener) {
    if (mainView instanceof DotsWidget) {
      ((DotsWidget) mainView).setStatusListener(statusListener);
    }
  }

}
