package com.google.apps.dots.android.currents.screensaver;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;

/**
 * No-op animator listener so subclasses override only the callbacks they need.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class AnimatorAdapter implements Animator.AnimatorListener {
  @Override public void onAnimationStart(Animator animation) {}
  @Override public void onAnimationEnd(Animator animation) {}
  @Override public void onAnimationCancel(Animator animation) {}
  @Override public void onAnimationRepeat(Animator animation) {}
}
