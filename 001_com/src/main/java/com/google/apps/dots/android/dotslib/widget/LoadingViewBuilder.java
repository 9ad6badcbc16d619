/*
 * Holds LoadingView options in fields and applies them to a new view each time build is called.
 * Options left unset keep the view's defaults. Every setter returns the builder so calls can be
 * chained.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A builder that encapsulates {@link LoadingView} creation.
 */
public class LoadingViewBuilder {

  private Context context;
  private boolean disableActionBarToggle = false;
  private boolean fadeIn;
  private boolean hideMessage;
  private boolean hideSpinner;
  private boolean showSkipButton;
  private ViewGroup.LayoutParams layoutParams;

  // Optional configuration
  private Integer backgroundColor;
  /**
   * Null means the layout's default message is kept.
   */
  private String message;
  private View.OnClickListener skipListener;


  public LoadingViewBuilder(Context context) {
    this.context = context;
  }

  /**
   * Each call makes a new view; the same skip listener is attached to every view built.
   */
  public LoadingView build() {
    LoadingView loadingView = new LoadingView(context);
    if (hideSpinner) {
      loadingView.hideSpinner();
    }
    if (hideMessage) {
      loadingView.hideMessage();
    }
    // A null color leaves the view's default background and colors untouched.
    if (backgroundColor != null) {
      loadingView.setBackgroundColor(backgroundColor);
    }
    if (message != null) {
      loadingView.setMessage(message);
    }
    if (disableActionBarToggle) {
      loadingView.disableActionBarToggle();
    }
    if (showSkipButton) {
      // Passes animate=false because the view is not yet shown.
      loadingView.setShowSkipButton(showSkipButton, false);
    }
    if (skipListener != null) {
      loadingView.setSkipListener(skipListener);
    }
    if (layoutParams != null) {
      // Replaces the MATCH_PARENT params that the LoadingView constructor sets.
      loadingView.setLayoutParams(layoutParams);
    }
    // Always applied and last, so without fadeIn() the view is set to VISIBLE.
    loadingView.setFadeIn(fadeIn);
    return loadingView;
  }

  public LoadingViewBuilder clearBackgroundColor() {
    backgroundColor = null;
    return this;
  }

  public LoadingViewBuilder fadeIn() {
    fadeIn = true;
    return this;
  }

  public LoadingViewBuilder hideMessage() {
    hideMessage = true;
    return this;
  }

  public LoadingViewBuilder hideSpinner() {
    hideSpinner = true;
    return this;
  }

  public LoadingViewBuilder setBackgroundColor(Integer backgroundColor) {
    this.backgroundColor = backgroundColor;
    return this;
  }

  public LoadingViewBuilder setDisableActionBarToggle(boolean disableActionBarToggle) {
    this.disableActionBarToggle = disableActionBarToggle;
    return this;
  }

  public LoadingViewBuilder setLayoutParams(ViewGroup.LayoutParams layoutParams) {
    this.layoutParams = layoutParams;
    return this;
  }

  public LoadingViewBuilder setMessage(int messageId) {
    // The string is resolved now through the builder's context, not when build runs.
    return setMessage(context.getResources().getString(messageId));
  }

  public LoadingViewBuilder setMessage(String message) {
    this.message = message;
    return this;
  }

  public LoadingViewBuilder setShowSkipButton(boolean showSkipButton) {
    this.showSkipButton = showSkipButton;
    return this;
  }

  public LoadingViewBuilder setSkipListener(View.OnClickListener skipListener) {
    this.skipListener = skipListener;
    return this;
  }

}
