/*
 * Base dialog fragment that writes each lifecycle callback to the log with the runtime subclass
 * name. It also owns an AsyncHelper for subclasses to post work through, and destroys it when the
 * fragment is destroyed.
 */
package com.google.apps.dots.android.dotslib.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * A DialogFragment with an asyncHelper and shared lifecycle logging.
 */
public class DotsDialogFragment extends DialogFragment {

  private static final Logd LOGD = Logd.get(DotsDialogFragment.class);

  /**
   * Public and created with the fragment, so subclasses can post through it from any callback
   * until onDestroy destroys it.
   */
  public final AsyncHelper asyncHelper = new AsyncHelper();

  /**
   * When subclassing this, keep in mind that you must call super.onCreate(Bundle).
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    LOGD.i("onCreate: %s", getClass().getSimpleName());
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    LOGD.i("onDestroy()");
    super.onDestroy();
    // Destroyed after super.onDestroy, so the helper is still usable while the framework tears the
    // fragment down.
    asyncHelper.destroy();
  }

  @Override
  public void onPause() {
    LOGD.i("onPause: %s", getClass().getSimpleName());
    super.onPause();
  }

  @Override
  public void onResume() {
    LOGD.i("onResume: %s", getClass().getSimpleName());
    super.onResume();
  }

  @Override
  public void onStart() {
    LOGD.i("onStart: %s", getClass().getSimpleName());
    super.onStart();
  }

  @Override
  public void onStop() {
    LOGD.i("onStop: %s", getClass().getSimpleName());
    super.onStop();
  }

}
