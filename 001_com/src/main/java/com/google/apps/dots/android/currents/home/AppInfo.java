/*
 * Immutable pair of an app summary and its family summary; getAppId returns null when the app
 * summary is absent.
 */
package com.google.apps.dots.android.currents.home;

import com.google.protos.dots.DotsShared;

/**
 * Info about an app.
 */
public class AppInfo {
    public final DotsShared.ApplicationSummary appSummary;
    public final DotsShared.AppFamilySummary appFamilySummary;

    public AppInfo(DotsShared.ApplicationSummary appSummary, DotsShared.AppFamilySummary appFamilySummary) {
        this.appSummary = appSummary;
        this.appFamilySummary = appFamilySummary;
    }

    public String getAppId() {
        return appSummary == null ? null : appSummary.getAppId();
    }
}
