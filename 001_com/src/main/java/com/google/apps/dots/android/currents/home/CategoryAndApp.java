/*
 * Value pair of a category and an optional app summary, where a null summary stands for the whole
 * category. Equality and hashing use only the category and the app id, so two instances holding
 * different summary objects with the same app id are equal.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;

import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

/**
 * Models a category and app tuple (category, null) represents (entire category).
 */
public class CategoryAndApp {
    public final DotsCategory category;
    public final DotsShared.ApplicationSummary appSummary;

    public CategoryAndApp(DotsCategory category, DotsShared.ApplicationSummary appSummary) {
        this.category = category;
        this.appSummary = appSummary;
    }

    public String getAppId() {
        return appSummary == null ? null : appSummary.getAppId();
    }

    /**
     * Reads the title from appSummary and ignores the context.
     */
    public String getTitle(Context context) {
        return appSummary.getTitle();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof CategoryAndApp) {
            CategoryAndApp that = (CategoryAndApp) other;
            return that.category == this.category && Objects.equal(that.getAppId(), getAppId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(category, getAppId());
    }

    @Override
    public String toString() {
        // Prints category/appId; with a null summary the app id part reads null.
        return category == null ? "null" : (category.toString() + '/' + getAppId());
    }
}
