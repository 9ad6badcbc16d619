/*
 * Adapter over the breaking-story content query, keyed on the breaking story category column, that
 * answers whether a category currently has a breaking story.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;

import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;

/**
 * Provides information about a breaking story.
 */
public class CurrentsHomeBreakingStoryAdapter extends BaseContentQueryAdapter {

    private static final String[] DEFAULT_PROJECTION = {
            Columns.BREAKING_STORY_CATEGORY_COLUMN.name,
            Columns.SYNC_STATE_COLUMN.name
    };

    /**
     * Rows are compared on both projected columns, so a change in sync state also counts as a
     * change.
     */
    protected static final String[] DEFAULT_EQUALITY_FIELDS = DEFAULT_PROJECTION;

    public CurrentsHomeBreakingStoryAdapter(Context context) {
        super(context);
        setupQuery();
    }

    @Override
    protected String[] equalityFields() {
        return DEFAULT_EQUALITY_FIELDS;
    }

    public boolean hasBreakingStory(DotsCategory category) {
        // Matches the enum name against the primary column values; category must not be null.
        return containsPrimaryValue(category.name());
    }

    protected void setupQuery() {
        final ContentQuery query = SubscriptionUtil.getBreakingStoryContentQuery(false, DEFAULT_PROJECTION);
        setQuery(query, Columns.BREAKING_STORY_CATEGORY_COLUMN);
    }
}
