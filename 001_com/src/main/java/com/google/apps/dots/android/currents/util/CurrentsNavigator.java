/*
 * Builds intents for the Currents screens and starts activities from them. Most routes go to
 * CurrentsHomeActivity, carrying either a CurrentsHomeState under the "state" extra or a
 * "sidebarOpen" flag. A desired post or section is not sent in an intent; it goes to static
 * setters on CurrentsHomeActivity. appContext and connectivityManager come from the Navigator base
 * class, which receives every constructor dependency unchanged. Breaking-story editions open only
 * when the device reports a connection.
 */
package com.google.apps.dots.android.currents.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.apps.dots.android.currents.activity.AddEditionsOverviewActivity;
import com.google.apps.dots.android.currents.activity.BreakingStoryEditionActivity;
import com.google.apps.dots.android.currents.activity.ContentManagementActivity;
import com.google.apps.dots.android.currents.activity.CurrentsHelpActivity;
import com.google.apps.dots.android.currents.activity.CurrentsSettingsActivity;
import com.google.apps.dots.android.currents.activity.LibraryManagementActivity;
import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.currents.home.CurrentsHomeState;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.ApplicationDesignCache;
import com.google.apps.dots.android.dotslib.content.PostReadStateSyncableContent;
import com.google.apps.dots.android.dotslib.content.SubscriptionCache;
import com.google.apps.dots.android.dotslib.http.UrlResolver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.Navigator;

/**
 * Currents-specific implementation of Navigator.
 */
public class CurrentsNavigator extends Navigator {
  /**
   * Adds no state of its own; every dependency is stored by the base class.
   */
  public CurrentsNavigator(Context appContext, LocalPreferences localPreferences, DotsStore store,
      SyncUtil syncUtil, ApplicationDesignCache designCache, SubscriptionCache subscriptionCache,
      UrlResolver urlResolver, DotsUris dotsUris, DotsConnectivityManager connectivityManager,
      PostReadStateSyncableContent postReadState) {
    super(appContext, localPreferences, store, syncUtil, designCache, subscriptionCache,
        urlResolver, dotsUris, connectivityManager, postReadState);
  }

  @Override
  public Intent getTocIntent(Context context, String appId, boolean showSidebar) {
    Intent intent = new Intent(context, CurrentsHomeActivity.class);
    // Only the appId position is filled; the other constructor arguments are null or 0.
    intent.putExtra("state",
        new CurrentsHomeState(null, appId, 0, null, 0, null));
    return intent;
  }

  @Override
  public Intent helpActivityIntent() {
    // Built from appContext rather than a caller's context, so it needs no Activity.
    return new Intent(appContext, CurrentsHelpActivity.class);
  }

  @Override
  public Intent homeActivityIntent() {
    return new Intent(appContext, CurrentsHomeActivity.class);
  }

  @Override
  protected Intent makeShowSectionIntent(Context context, String appId, String sectionId) {
    Intent intent = new Intent(context, CurrentsHomeActivity.class);
    // The state has the same shape as in getTocIntent, with sectionId also filled in the fourth
    // position.
    intent.putExtra("state",
        new CurrentsHomeState(null, appId, 0, sectionId, 0, null));
    return intent;
  }

  @Override
  public void setDesiredHomePost(String postId) {
    // No intent is built here; the post id goes straight to a static setter on
    // CurrentsHomeActivity.
    CurrentsHomeActivity.setDesiredPost(postId);
  }

  @Override
  public void setDesiredHomeSectionAndPost(String sectionId, String postId) {
    CurrentsHomeActivity.setDesiredSectionAndPost(sectionId, postId);
  }

  @Override
  public Intent settingsActivityIntent() {
    return new Intent(appContext, CurrentsSettingsActivity.class);
  }

  public void showAddEditionsOverview(Context context) {
    context.startActivity(new Intent(context, AddEditionsOverviewActivity.class));
  }
  
  public void showBreakingStoryEdition(DotsActivity activity, String appFamilyId, String postDotsId) {
    // When offline, a long toast is shown and no activity starts.
    if (!connectivityManager.isConnected()) {
      Toast.makeText(activity, activity.getString(R.string.need_online_for_breaking_stories),
          Toast.LENGTH_LONG).show();
    } else {
      Intent intent = new Intent(activity, BreakingStoryEditionActivity.class);
      // The "appId" key carries the app family id, not a plain app id.
      intent.putExtra("appId", appFamilyId);
      intent.putExtra("postId", postDotsId);
      activity.startActivity(intent);
    }
  }

  @Override
  public void showHelp(Activity activity, String appId, String editionName,
      String articleOrSectionName) {
    // Reuses helpActivityIntent so the target class stays in one place; any of the three extras
    // may be null.
    Intent intent = helpActivityIntent();
    intent.putExtra("appId", appId);
    intent.putExtra("editionName", editionName);
    intent.putExtra("articleOrSectionName", articleOrSectionName);
    activity.startActivity(intent);
  }

  @Override
  public void showHome(Context context) {
    // Passes openSidebar as false, so the intent carries no extras.
    showHome(context, false);
  }

  /**
   * Starts a {@link CurrentsHomeActivity} based on the given state.
   */
  public void showHome(Context context, CurrentsHomeState state) {
    Intent intent = new Intent(context, CurrentsHomeActivity.class);
    // A null state gives a bare intent, which behaves the same as showHome(context, false).
    if (state != null) {
      intent.putExtra("state", state);
    }
    context.startActivity(intent);
  }

  public void showHome(Context context, boolean openSidebar) {
    Intent intent = new Intent(context, CurrentsHomeActivity.class);
    // The extra is added only when true; its absence stands for a closed sidebar.
    if (openSidebar) {
      intent.putExtra("sidebarOpen", true);
    }
    context.startActivity(intent);
  }

  public void showLibraryManagement(Context context, DotsCategory category) {
    Intent intent = new Intent(context, LibraryManagementActivity.class);
    // A null category is sent as the empty string.
    intent.putExtra("categoryExtra", category == null ? "" : category.toString());
    context.startActivity(intent);
  }
  
  public void showManageContent(Context context, DotsCategory category) {
    Intent intent = new Intent(context, ContentManagementActivity.class);
    // The category must be non-null because toString is called directly. Note that the key here is
    // "Category", not the "categoryExtra" key used by showLibraryManagement.
    intent.putExtra("Category", category.toString());
    context.startActivity(intent);
  }
}
