package com.google.apps.dots.android.dotslib.widget;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.google.apps.dots.android.dotslib.activity.DotsActivity;

/**
 * A {@link WebChromeClient} that shows a page's full-screen content, such as a playing video, over
 * the whole window of the activity.
 */
public class DotsWebChromeClient extends WebChromeClient {
  private final DotsActivity activity;
  private View customView;
  private CustomViewCallback customViewCallback;

  public DotsWebChromeClient(DotsActivity activity) {
    this.activity = activity;
  }

  private ViewGroup getDecorView() {
    return (ViewGroup) activity.getWindow().getDecorView();
  }

  @Override
  public void onHideCustomView() {
    if (customView != null) {
      getDecorView().removeView(customView);
      customView = null;
      customViewCallback.onCustomViewHidden();
      customViewCallback = null;
    }
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    // Only one view is shown at a time; a second request is refused at once.
    if (customView != null) {
      callback.onCustomViewHidden();
      return;
    }
    customView = view;
    customViewCallback = callback;
    getDecorView().addView(view, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }
}
