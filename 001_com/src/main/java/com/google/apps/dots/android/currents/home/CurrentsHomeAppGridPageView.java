/*
 * Shows one page of app icons in a centered GridView whose column count is fitted to the column
 * width. updatePage stores the page and installs a new ArrayAdapter over its userApps, with each
 * cell showing the app title and an icon applied through IconId at iconSize. Tapping a cell opens
 * that app's table of contents through the navigator, looking the app up in the current page. The
 * grid is registered for the activity's context menu.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsTextView;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.protos.dots.DotsShared;

/**
 * Displays a page of the app grid.
 */
public class CurrentsHomeAppGridPageView extends CurrentsHomePageViewBase<CurrentsHomeStoryPagerAdapter.AppGridPage> {

    private final GridView gridView;
    private CurrentsHomeStoryPagerAdapter.AppGridPage page;
    private final int iconSize;

    public CurrentsHomeAppGridPageView(Context context) {
        super(context);
        // The context must be a DotsActivity; the cast fails otherwise.
        DotsActivity activity = (DotsActivity) getContext();

        setBackgroundColor(getResources().getColor(R.color.currents_home_background));

        int cellSize = activity.getResources().getDimensionPixelSize(R.dimen.app_grid_cell_size);
        iconSize = activity.getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size);
        int outerMargin = getResources().getDimensionPixelSize(R.dimen.app_grid_outer_margin);

        gridView = new GridView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);

        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // Do not dictate number of columns; rely on gridView's columnWidth
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setGravity(Gravity.CENTER);
        // Column width is the cell plus an outer margin on each side; a 100px cell with 8px
        // margins gives 116px columns, and AUTO_FIT picks how many of those fit.
        gridView.setColumnWidth(cellSize + 2 * outerMargin);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // updatePage must have run before clicks arrive, since the page field supplies the
                // app for the tapped position.
                DotsDepend.navigator().showToc(getContext(), page.userApps.get(position).getAppId(), true);
            }
        });
        // Long-press context menus on grid items go to the activity.
        activity.registerForContextMenu(gridView);

        addView(gridView);
    }

    @Override
    public CurrentsHomeStoryPagerAdapter.AppGridPage getPage() {
        return page;
    }

    @Override
    public void updatePage(final CurrentsHomeStoryPagerAdapter.AppGridPage page) {
        this.page = page;

        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Each update installs a fresh adapter over an array copy of userApps, while getView reads
        // page.userApps directly, so the two hold the same entries.
        gridView.setAdapter(new ArrayAdapter<CategoryAndApp>(getContext(), 0, page.userApps.toArray(new CategoryAndApp[0])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.app_grid_icon, parent, false);
                }

                CategoryAndApp categoryAndApp = page.userApps.get(position);
                DotsShared.ApplicationSummary appSummary = categoryAndApp.appSummary;
                // The cell tag is the app summary and is reset on every bind, because cells are
                // recycled.
                convertView.setTag(appSummary);

                DotsTextView title = (DotsTextView) convertView.findViewById(R.id.title);
                CacheableAttachmentView icon = (CacheableAttachmentView) convertView.findViewById(R.id.icon);

                title.setText(appSummary.getTitle());

                String iconId = appSummary.getIconAttachmentId();
                // The icon id is built from the app id, category and icon attachment id, then
                // applied at iconSize pixels.
                IconId.getAppIconId(appSummary.getAppId(), categoryAndApp.category, iconId)
                        .apply(icon, iconSize);

                return convertView;
            }
        });
    }
}
