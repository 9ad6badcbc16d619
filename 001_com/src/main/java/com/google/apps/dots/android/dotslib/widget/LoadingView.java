/*
 * Shows a full-size loading screen with a message, an optional skip button and one of two
 * spinners, chosen by how dark the background is. setBackgroundColor decides whether the
 * background is dark, and that choice sets the text color and which spinner shows. When fade-in is
 * requested, the view starts invisible and fades in after a short delay once attached. Detaching
 * cancels that fade and hides both spinners, and attaching shows the right spinner again. Touches
 * the view itself does not handle go to a PagedWidgetListTouchListener when the context is a
 * DotsActivity.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;

/**
 * A full size view with a loading message and spinner. The message and spinner colors
 * are chosen automatically in response to the background color.
 */
public class LoadingView extends FrameLayout {

  private static final int FADE_IN_DELAY = 200;
  private static final int FADE_IN_DURATION = 200;
  private static final int SKIP_FADE_DURATION_MS = 200;

  /**
   * setBackgroundColor only recolors when darkness changes, so with a light background
   * updateColors never runs and the layout's own colors stay.
   */
  private boolean backgroundIsDark; // Note: this defaults to false which we rely on down below
  private final View darkSpinner;
  private Runnable fadeInRunnable;
  private boolean fadeIn;
  private boolean hideSpinner;
  private final View lightSpinner;
  private final TextView message;
  private final Button skip;
  private boolean showSkipButton;
  private PagedWidgetListTouchListener touchListener;


  public LoadingView(Context context) {
    this(context, null, 0);
  }

  public LoadingView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LoadingView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Inflates the loading layout into this view, so the findViewById calls below search its
    // children.
    inflate(context, R.layout.loading, this);
    setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    message = (TextView) findViewById(R.id.label);
    skip = (Button) findViewById(R.id.skip);
    lightSpinner = findViewById(R.id.spinner);
    darkSpinner = findViewById(R.id.dark_spinner);

    if (context instanceof DotsActivity) {
      touchListener = new PagedWidgetListTouchListener((DotsActivity) context);
    }
  }

  private void updateColors() {
    Resources resources = getResources();
    int color = backgroundIsDark
        ? resources.getColor(R.color.loading_color_dark) :
          resources.getColor(R.color.loading_color_light);
    message.setTextColor(color);
    skip.setTextColor(color);
    updateSpinner();
  }

  private void updateSpinner() {
    // hideSpinner outranks the background choice; once set, no code here clears it.
    if (hideSpinner) {
      lightSpinner.setVisibility(View.GONE);
      darkSpinner.setVisibility(View.GONE);
    } else if (backgroundIsDark) {
      lightSpinner.setVisibility(View.GONE);
      darkSpinner.setVisibility(View.VISIBLE);
    } else {
      lightSpinner.setVisibility(View.VISIBLE);
      darkSpinner.setVisibility(View.GONE);
    }
  }

  public void disableActionBarToggle() {
    touchListener = null;
  }

  public void hideMessage() {
    message.setVisibility(View.INVISIBLE);
  }

  public void hideSpinner() {
    hideSpinner = true;
    updateSpinner();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Fade runs for 200 ms after a 200 ms delay, so a view attached and detached within that delay
    // never shows.
    if (fadeIn) {
      fadeInRunnable = new Runnable() {
        @Override
        public void run() {
          fadeInRunnable = null;
          AnimationUtil.fade(LoadingView.this, FADE_IN_DURATION, AnimationUtil.FADE_IN, null);
        }
      };
      postDelayed(fadeInRunnable, FADE_IN_DELAY);
    }
    // Needed because onDetachedFromWindow hides both spinners, and re-attaching must restore the
    // one that matches the background.
    updateSpinner();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Removing the pending fade stops it from running against a view that has left the window.
    if (fadeInRunnable != null) {
      removeCallbacks(fadeInRunnable);
      fadeInRunnable = null;
    }

    lightSpinner.setVisibility(View.GONE);
    darkSpinner.setVisibility(View.GONE);

    super.onDetachedFromWindow();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = super.onTouchEvent(event);
    // The fallback listener is consulted only for events the frame layout does not handle, and
    // only when one exists.
    if (!handled && touchListener != null) {
      handled = touchListener.onTouchEvent(event);
    }
    return handled;
  }

  @Override
  public void setBackgroundColor(int backgroundColor) {
    super.setBackgroundColor(backgroundColor);
    boolean backgroundIsDark = DotsDepend.colorHelper().isDark(backgroundColor);
    if (backgroundIsDark != this.backgroundIsDark) {
      this.backgroundIsDark = backgroundIsDark;
      updateColors();
    }
  }

  public void setFadeIn(boolean fadeIn) {
    this.fadeIn = fadeIn;
    // INVISIBLE keeps the layout space while the view waits for the fade posted on attach.
    setVisibility(fadeIn ? View.INVISIBLE : View.VISIBLE);
  }

  public void setMessage(int resId) {
    setMessage(getResources().getString(resId));
  }

  public void setMessage(String s) {
    // A null message hides the label but keeps its space; the old text stays set.
    if (s == null) {
      message.setVisibility(View.INVISIBLE);
    } else {
      message.setText(s);
      message.setVisibility(View.VISIBLE);
    }
  }

  public void setShowSkipButton(boolean showSkipButton, boolean animate) {
    // Only a real change acts; the field starts false, so a first call with false does nothing.
    if (this.showSkipButton != showSkipButton) {
      this.showSkipButton = showSkipButton;
      skip.setVisibility(showSkipButton ? View.VISIBLE : View.INVISIBLE);
      // Skips the fade when the view is not on screen, where it would not be seen.
      if (animate && isShown()) {
        AnimationUtil.fade(skip, SKIP_FADE_DURATION_MS,
            this.showSkipButton ? AnimationUtil.FADE_IN : AnimationUtil.FADE_OUT, null);
      }
    }
  }

  public void setSkipListener(final View.OnClickListener skipListener) {
    if (skipListener == null) {
      skip.setOnClickListener(null);
    } else {
      skip.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Disable the skip button before passing the click on.
          skip.setEnabled(false);
          skipListener.onClick(view);
        }
      });
    }
  }
}
