package com.google.apps.dots.android.dotslib.widget;

import android.os.Bundle;

/**
 * Interface for components that can save/restore their state.
 *
 */
public interface Restorable {
  void saveInstanceState(Bundle currentState);

  /**
   * Receives a bundle previously filled by saveInstanceState.
   */
  void restoreInstanceState(Bundle previousState);
}
