/*
 * Exposes data as groups with child items, each addressed by position and identified by a string
 * ID, and tells registered observers about per-group changes, invalidations and changes in group
 * count.
 */
package com.google.apps.dots.android.dotslib.edition;

/**
 * Not quite a generic tree adapter.
 */
public interface TreeAdapter {

  int getChildCount(int groupPosition);
  int getGroupCount();

  String getChildId(int groupPosition, int childPosition);
  String getGroupId(int groupPosition);

  Object getChildItem(int groupPosition, int childPosition);

  void registerDataSetObserver(TreeDataSetObserver observer);
  void unregisterDataSetObserver(TreeDataSetObserver observer);

  interface TreeDataSetObserver {
    void onGroupChanged(int groupPosition);
    void onGroupCountChange();
    void onGroupInvalidated(int groupPosition);
  }
}
