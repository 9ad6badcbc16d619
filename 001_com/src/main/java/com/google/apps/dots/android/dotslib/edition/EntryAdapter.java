package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;

import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import com.google.protos.dots.DotsShared;

/**
 * An adapter that provides views for the "children" of a tree entry. Presumably the group (EntryAdapterProvider)
 * will be a section or table of contents, whereas the children will be section entries, posts, etc.
 */
public interface EntryAdapter extends Adapter {
  /**
   * PLACEHOLDER is the type of the loading entry shown before any groups exist.
   */
  public enum EntryType {
    TOC, SECTION_TOC, SECTION_ENTRY, PLACEHOLDER
  }

  public void checkForUpdate();

  /**
   * Counts only the entries of the given type, not all positions.
   */
  public int getEntryCount(EntryType entryType);

  public String getEntryId(int position);

  public EntryType getEntryType(int position);

  /**
   * Returns number of views equivalent to the current view at {@code position}, including itself.
   * i.e., 3 consecutive horizontal posts would return a value of 3 for each post.
   */
  public int getEntryTypeAdjacentCount(int position);

  public int getEntryVersion(int position);

  public View getEntryView(
      int position, Context uiContext, DotsShared.Application application,
      PagedWidgetList.LayoutContext layoutContext);

  public boolean hasPages(int position);

  public boolean isDataPending();
}
