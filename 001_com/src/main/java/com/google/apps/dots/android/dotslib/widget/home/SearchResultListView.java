/*
 * Shows search results in an expandable list styled flat, with no dividers, group or child
 * indicators, or fading edge, on a white background. A SearchResultListViewAdapter supplies the
 * rows and handles child clicks, and setQuery and close are passed on to it.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;

public class SearchResultListView extends ExpandableListView{

  private final SearchResultListViewAdapter adapter;

  public SearchResultListView(Context context) {
    this(context, null);
  }

  public SearchResultListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SearchResultListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    setDivider(null);
    setChildDivider(null);
    setDividerHeight(0);

    setVerticalFadingEdgeEnabled(false);

    setVisibility(VISIBLE);
    setChildIndicator(null);
    setGroupIndicator(null);
    setCacheColorHint(Color.TRANSPARENT);

    setSelector(R.drawable.flat_list_selector);
    setBackgroundColor(Color.WHITE);

    // The context is cast to DotsActivity, so building this view from any other context throws
    // ClassCastException.
    adapter = new SearchResultListViewAdapter((DotsActivity) context, this);
    setAdapter(adapter);
    setOnChildClickListener(adapter);
  }

  public void close() {
    adapter.close();
  }

  public void setQuery(String query) {
    adapter.setQuery(query);
    // Expands the first group after the query is set so its results are visible without a tap.
    expandGroup(0);
  }
}
