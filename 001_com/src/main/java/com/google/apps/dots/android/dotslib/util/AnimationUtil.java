/*
 * Fades views in and out and adds small slide and clipping helpers. On API 11 and up, fade drives
 * the view's alpha with an ObjectAnimator kept in a view tag, so a later fade on the same view can
 * cancel it first. On older platforms it falls back to an AlphaAnimation run through runAnimation.
 * fadeIn and fadeOut preset the alpha and then call fade. Completion runnables are posted to a
 * Handler made when the listener is built, so fade must be called on a thread with a Looper, and
 * the runnable runs after the end callback returns.
 */
package com.google.apps.dots.android.dotslib.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;

import com.google.apps.dots.android.dotslib.R;

/**
 * Some animation utilities.
 */
public class AnimationUtil {
  public static final int FADE_IN = 0;
  public static final int FADE_OUT = 1;
  public static final int ACTION_BAR_FADE_TIME = 100;

  @SuppressLint("NewApi")
  public static void fade(final View view, int fadeTime, final int inOrOut,
      final Runnable finishedRunnable) {
    final boolean useAnimator = useAnimator();
    final boolean fadeIn = (inOrOut == FADE_IN);
    if (useAnimator) {
      // Cancelling the earlier animator also fires its onAnimationEnd, which restores its layer
      // type, sets its final visibility and posts its own runnable before this fade begins.
      ObjectAnimator alphaAnimator = getAlphaAnimatorTag(view);
      if (alphaAnimator != null) {
        alphaAnimator.cancel();
        setAlphaAnimatorTag(view, null);
      }
    } else {
      view.clearAnimation();
    }

    // Instantly set view visibility if fade time very small.
    if (fadeTime < 10) {
      view.setVisibility(fadeIn ? View.VISIBLE : View.INVISIBLE);
      if (useAnimator) {
        view.setAlpha(1);
      }
      if (finishedRunnable != null) {
        finishedRunnable.run();
      }
      return;
    }

    final float dest = fadeIn ? 1 : 0;
    float initialAlpha = 0;
    // A hidden view always starts from transparent. A visible view on the animator path starts
    // from its current alpha, so a fade that interrupts another carries on from where that one
    // stopped. The older path cannot read alpha and assumes the view is fully at the opposite end.
    if (view.getVisibility() != View.VISIBLE) {
      initialAlpha = 0;
    } else if (useAnimator) {
      initialAlpha = view.getAlpha();
    } else {
      initialAlpha = 1 - dest;
    }
    // Make sure the view is visible.
    view.setVisibility(View.VISIBLE);

    // Duration scales with the distance left to travel. For example, fadeTime 300 fading out from
    // alpha 0.4 gives 300 * 0.4 = 120 ms, and a view already at its target gets 0 ms.
    int duration = (int) (Math.max(0, fadeTime) * Math.abs(initialAlpha - dest));
    if (useAnimator) {
      final int oldLayerType = view.getLayerType();
      // The hardware layer is skipped for views tagged with tagHandlesAlpha. The previous layer
      // type is captured so onAnimationEnd can restore it.
      final boolean useHardwareLayer = !handlesAlpha(view);
      if (useHardwareLayer) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      }
      view.setAlpha(initialAlpha);
      ObjectAnimator alphaAnimator =
          ObjectAnimator.ofFloat(view, "alpha", initialAlpha, dest).setDuration(duration);
      // Decelerate when appearing, accelerate when disappearing.
      alphaAnimator.setInterpolator(
          dest > initialAlpha ? new DecelerateInterpolator(1.25f) : new AccelerateInterpolator(
              1.25f));
      alphaAnimator.addListener(new AnimatorListenerAdapter() {
        final Handler handler = new Handler();

        @Override
        public void onAnimationEnd(Animator animation) {
          if (useHardwareLayer) {
            view.setLayerType(oldLayerType, null);
          }
          // Fade-out ends at INVISIBLE rather than GONE, so the view keeps its place in the
          // layout.
          view.setVisibility(fadeIn ? View.VISIBLE : View.INVISIBLE);
          setAlphaAnimatorTag(view, null);
          if (finishedRunnable != null) {
            handler.post(finishedRunnable);
          }
        }
      });
      // Tagging before start lets a fade started during this one find and cancel it.
      setAlphaAnimatorTag(view, alphaAnimator);
      alphaAnimator.start();
    } else {
      AlphaAnimation animation = new AlphaAnimation(initialAlpha, dest);
      animation.setDuration(duration);
      // The view is made visible when the animation starts and gets its final visibility when it
      // ends.
      runAnimation(view, animation, View.VISIBLE, fadeIn ? View.VISIBLE : View.INVISIBLE,
          finishedRunnable);
    }
  }

  @SuppressLint("NewApi")
  public static void fadeIn(final View view, int fadeTime, final Runnable finishedRunnable) {
    if (useAnimator()) {
      // With alpha preset to 0, a view that is already visible still fades over the full time,
      // because fade reads the current alpha as its start.
      view.setAlpha(0);
    }
    fade(view, fadeTime, FADE_IN, finishedRunnable);
  }

  @SuppressLint("NewApi")
  public static void fadeOut(final View view, int fadeTime, final Runnable finishedRunnable) {
    if (useAnimator()) {
      view.setAlpha(1);
    }
    fade(view, fadeTime, FADE_OUT, finishedRunnable);
  }

  @TargetApi(11)
  private static ObjectAnimator getAlphaAnimatorTag(View view) {
    // Returns null when the tag is absent or holds some other type.
    Object oa = view.getTag(R.id.tagAlphaAnimator);
    if (oa instanceof ObjectAnimator) {
      return (ObjectAnimator) oa;
    }
    return null;
  }

  /**
   * Returns true if the given view has been tagged with tagHandlesAlpha().
   */
  public static boolean handlesAlpha(View view) {
    Object handlesAlpha = view.getTag(R.id.tagHandlesAlpha);
    // A missing or non-Boolean tag counts as false.
    return handlesAlpha instanceof Boolean ? (Boolean) handlesAlpha : false;
  }

  @SuppressLint("NewApi")
  public static boolean isHardwareAccelerated(Canvas canvas) {
    // The version check comes first, so the canvas method is never called below API 11.
    return VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB && canvas.isHardwareAccelerated();
  }

  public static void runAnimation(final View view, Animation animation, final int startVisibility,
      final int endVisibility, final Runnable finishedRunnable) {
    animation.setAnimationListener(new AnimationListener() {
      final Handler handler = new Handler();

      @Override
      public void onAnimationEnd(Animation arg0) {
        view.setVisibility(endVisibility);
        if (finishedRunnable != null) {
          handler.post(finishedRunnable);
        }
      }

      @Override
      public void onAnimationRepeat(Animation arg0) {
      }

      @Override
      public void onAnimationStart(Animation arg0) {
        view.setVisibility(startVisibility);
      }
    });
    view.startAnimation(animation);
  }

  @TargetApi(11)
  private static void setAlphaAnimatorTag(View view, ObjectAnimator alphaAnimator) {
    view.setTag(R.id.tagAlphaAnimator, alphaAnimator);
  }

  /**
   * This needs to be called on all ViewGroup parents of animating views such that the animation
   * will render outside bounds properly.
   */
  public static void setClipChildrenForSlideAnimation(ViewGroup view) {
    // Below API 14 this does nothing, so children stay clipped.
    if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
      view.setClipChildren(false);
    }
  }

  /**
   * Applies a 700 ms slide-in from bottom animation.
   */
  @TargetApi(14)
  public static void slideInFromBottom(View section, float slideInDistance) {
    // On platforms older than API 14 the view is left where it is, with no animation.
    if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
      section.setTranslationY(slideInDistance);
      section.animate().translationY(0).setDuration(700).start();
    }
  }

  /**
   * Call this on views that handle their own alpha levels and therefore alpha animations should not
   * be applied.
   */
  public static void tagHandlesAlpha(View view) {
    view.setTag(R.id.tagHandlesAlpha, true);
  }

  /**
   * Returns true if we should use an animator.
   */
  private static boolean useAnimator() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }
}
