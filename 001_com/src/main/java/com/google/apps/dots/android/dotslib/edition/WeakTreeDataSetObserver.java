/*
 * Wraps a tree data set observer in a weak reference so that an adapter holding the wrapper does
 * not keep the observer alive. Each callback is forwarded while the referent exists, and only
 * logged once it has been cleared.
 */
package com.google.apps.dots.android.dotslib.edition;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Objects;

import java.lang.ref.WeakReference;

public class WeakTreeDataSetObserver implements TreeAdapter.TreeDataSetObserver {
  private static final Logd LOGD = Logd.get(WeakTreeDataSetObserver.class);

  private final WeakReference<TreeAdapter.TreeDataSetObserver> ref;

  public WeakTreeDataSetObserver(TreeAdapter.TreeDataSetObserver observer) {
    this.ref = new WeakReference<>(observer);
  }

  @Override
  public boolean equals(Object o) {
    TreeAdapter.TreeDataSetObserver me = ref.get();
    if (o instanceof WeakTreeDataSetObserver) {
      o = ((WeakTreeDataSetObserver) o).ref.get();
    }
    return Objects.equal(me, o);
  }

  @Override
  public int hashCode() {
    TreeAdapter.TreeDataSetObserver me = ref.get();
    // The hash follows the referent so it agrees with equals while the referent lives, and falls
    // back to the identity hash once it has been cleared.
    return me == null ? super.hashCode() : me.hashCode();
  }

  @Override
  public void onGroupChanged(int groupPosition) {
    TreeAdapter.TreeDataSetObserver me = ref.get();
    if (me != null) {
      me.onGroupChanged(groupPosition);
    } else {
      LOGD.w("onGroupChanged reference gone");
    }
  }

  @Override
  public void onGroupCountChange() {
    TreeAdapter.TreeDataSetObserver me = ref.get();
    if (me != null) {
      me.onGroupCountChange();
    } else {
      LOGD.w("onGroupCountChange reference gone");
    }
  }

  @Override
  public void onGroupInvalidated(int groupPosition) {
    TreeAdapter.TreeDataSetObserver me = ref.get();
    if (me != null) {
      me.onGroupInvalidated(groupPosition);
    } else {
      LOGD.w("onGroupInvalidated reference gone");
    }
  }
}
