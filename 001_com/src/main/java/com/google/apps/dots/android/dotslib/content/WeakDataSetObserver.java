/*
 * Forwards data set change and invalidation callbacks to an observer held only weakly. Once that
 * observer is collected, both callbacks do nothing.
 */
package com.google.apps.dots.android.dotslib.content;

import android.database.DataSetObserver;

import com.google.common.base.Objects;

import java.lang.ref.WeakReference;

/**
 * A wrapper for {@link DataSetObserver}. A {@link WeakReference} is used internally so that
 * unregister does not need to be called.
 */
public class WeakDataSetObserver extends DataSetObserver {

  private final WeakReference<DataSetObserver> ref;

  public WeakDataSetObserver(DataSetObserver observer) {
    ref = new WeakReference<DataSetObserver>(observer);
  }

  /**
   * A wrapper compares by its current referent and unwraps another wrapper first. Two wrappers of
   * the same observer are therefore equal, and so is a wrapper and the raw observer it wraps.
   */
  @Override
  public boolean equals(Object obj) {
    DataSetObserver observer = ref.get();
    if (obj instanceof WeakDataSetObserver) {
      obj = ((WeakDataSetObserver) obj).ref.get();
    }
    return Objects.equal(observer, obj);
  }

  @Override
  public int hashCode() {
    DataSetObserver observer = ref.get();
    // After the observer is collected, falls back to the wrapper's own identity hash.
    return observer == null ? super.hashCode() : observer.hashCode();
  }

  @Override
  public void onChanged() {
    DataSetObserver observer = ref.get();
    if (observer != null) {
      observer.onChanged();
    }
  }

  @Override
  public void onInvalidated() {
    DataSetObserver observer = ref.get();
    if (observer != null) {
      observer.onInvalidated();
    }
  }
}
