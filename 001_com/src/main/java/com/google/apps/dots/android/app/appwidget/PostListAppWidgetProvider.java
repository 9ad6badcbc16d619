package com.google.apps.dots.android.app.appwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.app.activity.CurrentsStartActivity;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * Provides the post list widget: its layout, the refresh and empty-view clicks, and the REFRESH
 * and EMPTY broadcasts.
 */
@TargetApi(14)
public class PostListAppWidgetProvider extends AppWidgetProvider {
  private static final Logd LOGD = Logd.get(PostListAppWidgetProvider.class);

  private static PendingIntent getButtonPendingIntent(Context context, int appWidgetId, String action) {
    Intent intent = new Intent(context, PostListAppWidgetProvider.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    intent.setAction(action);
    // Unique data per widget, so the pending intents of different widgets don't replace each other.
    intent.setData(Uri.parse(AppWidgetManager.EXTRA_APPWIDGET_ID + appWidgetId));
    // The request code is also the widget id. FLAG_UPDATE_CURRENT swaps in the new extras when a
    // matching pending intent already exists.
    return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static PendingIntent getSignInPendingIntent(Context context, int appWidgetId) {
    Intent intent = getStartActivityIntent(context, CurrentsStartActivity.class, appWidgetId);
    intent.putExtra("launchCurrents", false);
    // Request code 0 with no per-widget data gives every widget the same PendingIntent.
    // FLAG_UPDATE_CURRENT leaves it carrying the widget id from the most recent call.
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private static Intent getStartActivityIntent(Context c, Class<?> target, int appWidgetId) {
    Intent intent = new Intent();
    Context packageContext = c;
    try {
      // The component is built against the application's own package. If that context cannot be
      // created, the caller's context is used instead.
      packageContext = c.createPackageContext(c.getApplicationContext().getPackageName(),
              Context.CONTEXT_IGNORE_SECURITY);
    } catch (NameNotFoundException e) {
      LOGD.e("Unable to create context to start activity.");
    }
    intent.setClass(packageContext, target);

    // Required because the activity is started from a pending intent outside any activity task.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    return intent;
  }

  public static void notifyWidgetDataChanged(Context context, final int appWidgetId) {
    // Makes the collection call the factory's onDataSetChanged, which re-runs the posts query.
    AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_items);
  }

  /**
   * Switches back to the idle refresh icon. A partial update leaves the rest of the widget as it
   * is.
   */
  private static void resetRefreshButton(Context context, int appWidgetId) {
    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.postlist);
    remoteViews.setViewVisibility(R.id.appwidget_refresh_inactive, View.VISIBLE);
    remoteViews.setViewVisibility(R.id.appwidget_refresh_active, View.INVISIBLE);
    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
  }

  public static void updateAppWidget(Context context, int appWidgetId) {
    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    // Collection widgets need setRemoteAdapter, so on older versions the widget is never filled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.postlist);
      remoteViews.setEmptyView(R.id.stack_items, R.id.empty_view);

      // Set up the intent that starts the PostListAppWidgetService, which will
      // provide the views for this collection.
      Intent intent = new Intent(context, PostListAppWidgetService.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      // When intents are compared, the extras are ignored, so we need to embed the extras
      // into the data so that the extras will not be ignored.
      intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME) + appWidgetId));
      // The service intent's data includes the widget id, so each widget binds its own factory
      // rather than sharing one.
      remoteViews.setRemoteAdapter(appWidgetId, R.id.stack_items, intent);

      // When user clicks on item, it will bring detail view.
      final Intent detailIntent = new Intent();
      // When intents are compared, the extras are ignored, so we need to embed the extras
      // into the data so that the extras will not be ignored.
      detailIntent.setData(Uri.parse(detailIntent.toUri(Intent.URI_INTENT_SCHEME) + appWidgetId));
      PendingIntent detailPendingIntent = PendingIntent.getActivity(context, 0, detailIntent,
              134217738);
      remoteViews.setPendingIntentTemplate(R.id.stack_items, detailPendingIntent);

      // Bind the click intent for the refresh button on the widget
      remoteViews.setOnClickPendingIntent(R.id.appwidget_refresh_inactive,
              getButtonPendingIntent(context, appWidgetId, "com.google.apps.dots.android.app.appwidget.REFRESH"));

      // Set up the empty view depending on whether an account is signed in.
      if (DotsDepend.prefs().getAccount() != null) {
        remoteViews.setTextViewText(R.id.widget_empty_text, context.getResources()
                .getString(R.string.widget_loading));
        remoteViews.setViewVisibility(R.id.icon, View.GONE);
        remoteViews.setOnClickPendingIntent(R.id.empty_view,
                getButtonPendingIntent(context, appWidgetId, "com.google.apps.dots.android.app.appwidget.REFRESH"));
      } else {
        remoteViews.setTextViewText(R.id.widget_empty_text,
                context.getResources().getString(R.string.widget_not_signed_in));
        remoteViews.setViewVisibility(R.id.icon, View.VISIBLE);
        remoteViews.setOnClickPendingIntent(R.id.empty_view, getSignInPendingIntent(context, appWidgetId));
      }

      // A full update replaces the whole layout, including every click binding set above.
      appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

      // Falls back to 0 when the broadcast carries no widget id.
      final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.postlist);
      if ("com.google.apps.dots.android.app.appwidget.REFRESH".equals(intent.getAction())) {
        remoteViews.setViewVisibility(R.id.appwidget_refresh_inactive, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.appwidget_refresh_active, View.VISIBLE);
        // The busy icon is shown before the sync starts. It is reset only when the result receiver
        // fires.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);

        // With a null handler, onReceiveResult runs on whichever thread sends the result. The
        // reset happens whatever the result code is.
        ResultReceiver resultReceiver = new ResultReceiver(null) {
          @Override
          protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Restores the icon first, then asks the collection to reload the synced posts.
            resetRefreshButton(context, appWidgetId);
            notifyWidgetDataChanged(context, appWidgetId);
          }
        };

        DotsDepend.syncUtil().requestFullSync(true, resultReceiver);
      } else if ("com.google.apps.dots.android.app.appwidget.EMPTY".equals(intent.getAction())) {
        // When signed out the EMPTY broadcast is ignored, so the sign-in prompt from
        // updateAppWidget stays.
        if (DotsDepend.prefs().getAccount() != null) {
          // While Currents is signed in but the list is empty.
          remoteViews.setTextViewText(R.id.widget_empty_text,
                  context.getResources().getString(R.string.search_empty));
          remoteViews.setViewVisibility(R.id.icon, View.GONE);
          remoteViews.setOnClickPendingIntent(R.id.empty_view, getButtonPendingIntent(context, appWidgetId, "com.google.apps.dots.android.app.appwidget.REFRESH"));
          appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
        }
      } else {
        // Standard widget broadcasts, such as updates and deletions, go to the base class, which
        // calls onUpdate and onDeleted.
        super.onReceive(context, intent);
      }
    }
  }

  @Override
  public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
    // run() is called directly, so all this work happens synchronously on the receiver's thread.
    new Runnable() {
      @Override
      public void run() {
        for (final int appWidgetId : appWidgetIds) {
          updateAppWidget(context, appWidgetId);

          // Update the data after we've updated the containers. updateAppWidget will set the
          // EmptyView for the collection but notifyAppWidgetViewDataChanged will trigger the actual
          // appearance of the new view.
          appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_items);
        }
      }
    }.run();
  }
}
