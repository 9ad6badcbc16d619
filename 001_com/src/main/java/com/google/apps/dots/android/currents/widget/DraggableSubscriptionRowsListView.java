/*
 * Fixes the row data type to String, matching DraggableSubscriptionRow, and passes both
 * constructors straight through.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DraggableSubscriptionRowsListView extends DraggableRowsListView<String> {

  public DraggableSubscriptionRowsListView(Context context, AttributeSet attrs, ScrollView scrollView) {
    super(context, attrs, scrollView);
  }

  public DraggableSubscriptionRowsListView(Context context, ScrollView scrollView) {
    super(context, scrollView);
  }
}
