/*
 * Shows a section's posts as a white, divider-less list of post summaries with date and author,
 * above a fixed-height strip at the bottom that toggles the activity's chrome when tapped. An
 * inner adapter built on BasePostSummaryAdapter starts the supplied content query as soon as it is
 * created. It binds each summary into a PostSummaryView. Tapping a row reports the page number to
 * the status listener, if one is set, and opens the post through the given navigator. The adapter
 * is closed when the widget leaves its window.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.PostSummaryView;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

/**
 * A very simple list view of post headlines.
 */
public class SectionPostListWidget extends FrameLayout implements DotsWidget {

  private final SectionPostListAdapter adapter;
  private final ListView list;
  private final Navigator navigator;
  /**
   * May be null; showItem checks it before reporting.
   */
  private DotsWidgetStatusListener statusListener;

  public SectionPostListWidget(final Context context, DotsShared.Section section,
      Navigator navigator, ContentQuery postQuery) {
    super(context);

    this.adapter = new SectionPostListAdapter(context, section, postQuery);
    this.navigator = navigator;
    list = new ListView(context);
    list.setAdapter(adapter);
    list.setDivider(null);
    list.setDividerHeight(0);
    // A zero cache color hint is transparent, so scrolling does not paint a solid color behind the
    // rows.
    list.setCacheColorHint(0);
    list.setSelector(android.R.color.transparent);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view,
          int position, long id) {
        adapter.showItem(context, position);
      }
    });

    list.setBackgroundColor(0xFFFFFFFF);

    setBackgroundColor(0xFFFFFFFF);
    // This replaces the transparent selector set above; the later call is the one in effect.
    list.setSelector(R.drawable.flat_list_selector);

    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    // Leave room for the navtab bar at the bottom
    params.bottomMargin = context.getResources().getDimensionPixelSize(
        R.dimen.action_bar_default_height);

    addView(list, params);

    View tabSpace = new View(context);
    tabSpace.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ((DotsActivity) context).toggleChromeVisibility();
      }
    });
    tabSpace.setBackgroundResource(R.color.tabloid_background);

    LayoutParams tabSpaceParams = new LayoutParams(LayoutParams.MATCH_PARENT,
        context.getResources().getDimensionPixelSize(R.dimen.action_bar_default_height));
    tabSpaceParams.gravity = Gravity.BOTTOM;
    addView(tabSpace, tabSpaceParams);
  }

  @Override
  protected void onDetachedFromWindow() {
    // The adapter is closed before the view finishes detaching.
    adapter.close();
    super.onDetachedFromWindow();
  }

  @Override
  public void scrollToEdge(boolean toEnd) {
    // Fractions 0 and 1 fall outside scrollToPageLocation's open range, so the selection is set
    // directly here; the end position is floored at 0 for an empty list.
    PageLocation pageLocation = toEnd ? PageLocation.fromFraction(1.0f) : PageLocation
        .fromFraction(0.0f);
    scrollToPageLocation(pageLocation);
    list.setSelection(toEnd ? Math.max(adapter.getCount() - 1, 0) : 0);
  }

  @Override
  public void scrollToPageLocation(final PageLocation pageLocation) {
    final float pageFraction = pageLocation.getNonNullPageFraction();
    // Select the matching position once the adapter's data changes.
    if (pageFraction > 0f && pageFraction < 1.0) {
      adapter.registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
          int count = adapter.getCount();
          int index = (int) (pageFraction * count);
          list.setSelection(index);
          // The observer unregisters itself, so it fires once.
          adapter.unregisterDataSetObserver(this);
        }
      });
    }
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener listener) {
    this.statusListener = listener;
  }

  private class SectionPostListAdapter extends BasePostSummaryAdapter {

    private final ContentQuery baseQuery;
    private final PostSummaryView.Builder postViewBuilder;
    private final Section section;

    public SectionPostListAdapter(Context context, Section section, ContentQuery baseQuery) {
      super(context);
      this.section = section;
      this.baseQuery = baseQuery;
      this.postViewBuilder = PostSummaryView.newBuilder()
          .setShowDateAndAuthor(true);
      // The query is set up and started in the constructor, so loading begins as soon as the
      // widget is built.
      initQuery();
      startAutoQuery();
    }

    @Override
    protected String getAppIdForPostSummaryLoading() {
      // A null section gives a null app id.
      return (section == null) ? null : section.getAppId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      PostSummary postSummary = getPostSummary(position);
      PostSummaryView view;
      // A recycled row is rebound through the builder; a null summary leaves the row as built,
      // unbound.
      if (convertView != null) {
        view = postViewBuilder.build(convertView);
      } else {
        view = postViewBuilder.build(SectionPostListWidget.this.getContext(), parent);
      }
      if (postSummary != null) {
        view.bindPostSummaryToView(postSummary);
      }
      return view.getView();
    }

    @Override
    protected ContentQuery makeContentQuery() {
      return baseQuery;
    }

    public void showItem(Context context, int position) {
      // Invalid positions do nothing. The listener receives the position and the total count, with
      // no fractional page.
      if (isPositionValid(position)) {
        if (statusListener != null) {
          statusListener.updatePageNumber(position, getCount(), false);
        }
        PostSummary postSummary = getPostSummary(position);
        if (postSummary != null) {
          navigator.showPost((DotsActivity) context, postSummary);
        }
      }
    }

  }

}
