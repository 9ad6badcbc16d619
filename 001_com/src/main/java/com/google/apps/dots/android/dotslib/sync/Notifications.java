/*
 * Posts new-issue and app-ready notifications and tracks which app ids they cover. A static set of
 * app ids, guarded by the class lock in every public mutator, decides between a single-app
 * notification and a combined one showing a count. clearNotification cancels both notification
 * slots and empties the set. A resource flag splits the two paths: when it is set, only
 * displayNewIssueNotification posts, and when it is unset, only the notifyAppReady methods do. The
 * family helpers pick the latest already-published edition of a multi-edition family from the
 * summary caches.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.protos.dots.DotsShared;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Notifications {
  /**
   * App ids covered by the shown notifications; only clearNotification empties it, so ids stay
   * even when their notification could not be built.
   */
  private static final Set<String> issuesNotifying = new HashSet<>();
  /**
   * Two fixed notification slots: posting again to the same id replaces what is shown, so each
   * path shows at most one notification.
   */
  private static final int C2DM_NOTIFICATION_ID = 2;
  private static int SINGLE_NOTIFICATION_ID = 0;
  /**
   * Bumped for each PendingIntent so every one gets its own request code, and FLAG_UPDATE_CURRENT
   * does not rewrite the extras of one already attached to a shown notification.
   */
  private static AtomicInteger requestCode = new AtomicInteger(0);

  private static boolean c2dmNewIssueNotificationEnabled(Context context) {
    Resources res = context.getResources();
    return res.getBoolean(R.bool.enable_c2dm_new_app_notification);
  }

  public static void clearNotification(Context context) {
    synchronized (Notifications.class) {
      NotificationManager notificationMgr =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationMgr.cancel(SINGLE_NOTIFICATION_ID);
      notificationMgr.cancel(C2DM_NOTIFICATION_ID);
      issuesNotifying.clear();
    }
  }

  private static Notification constructMultiNotification(Context context,
      PendingIntent pendingIntent, int titleResId) {
    Resources res = context.getResources();
    // The set size is the format argument, e.g. three pending app ids give a title formatted with
    // 3.
    String title = res.getString(titleResId, issuesNotifying.size());
    String contentText = context.getResources()
        .getString(R.string.new_multi_magazine_notification_content);
    return new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.magazines_notification)
        .setContentIntent(pendingIntent)
        .setContentTitle(title)
        .setContentText(contentText)
        .setAutoCancel(true)
        .getNotification();
  }

  private static Notification constructSingleNotification(Context context,
      PendingIntent pendingIntent, String appId, int titleResId) {
    // Stays null when either the application summary or its family summary is missing from the
    // caches; the caller then posts nothing.
    Notification notification = null;
    DotsShared.ApplicationSummary appSummary = DotsDepend.appSummaryCache().get(appId);
    if (appSummary != null) {
      DotsShared.AppFamilySummary appFamilySummary =
          DotsDepend.appFamilySummaryCache().get(appSummary.getAppFamilyId());
      if (appFamilySummary != null) {
        Resources res = context.getResources();
        String contentTitle = appFamilySummary.getName();
        String contentText = res.getString(titleResId, appSummary.getTitle());
        notification = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.magazines_notification)
            .setContentIntent(pendingIntent)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setAutoCancel(true)
            .getNotification();
      }
    }
    return notification;
  }

  public static void displayNewIssueNotification(Context context, Navigator navigator,
      String appId, String appTitle, String appVersion,
      String appFamilyId) {
    synchronized (Notifications.class) {
      // Each app id notifies once until clearNotification; a repeat call for the same id returns
      // here.
      if (!c2dmNewIssueNotificationEnabled(context) || issuesNotifying.contains(appId)) {
        return;
      }
      // Added before counting, so the first id makes the size 1 and takes the single branch; a
      // second distinct id makes it 2 and switches to the combined title.
      issuesNotifying.add(appId);
      Intent intent = navigator.makeMagazinesHomeCarouselIntent(context, appId, true);
      PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode.incrementAndGet(), intent,
          PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notification = null;
      if (issuesNotifying.size() == 1) {
        DotsShared.AppFamilySummary appFamilySummary = DotsDepend.appFamilySummaryCache().get(appFamilyId);
        // With no cached family summary nothing is posted, though the app id stays in the set.
        if (appFamilySummary != null) {
          String title = context.getResources().getString(R.string.new_magazine_downloadable_notification, appTitle);
          notification = new NotificationCompat.Builder(context)
              .setSmallIcon(R.drawable.magazines_notification)
              .setContentIntent(pendingIntent)
              .setContentTitle(appFamilySummary.getName())
              .setContentText(title)
              .setAutoCancel(true)
              .getNotification();
          NotificationManager notificationMgr =
              (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          notificationMgr.notify(C2DM_NOTIFICATION_ID, notification);
        }
      } else {
        Resources res = context.getResources();
        String title = res.getString(
            R.string.new_multi_magazine_downloadable_notification_title,
            issuesNotifying.size());
        String contentText = context.getResources()
            .getString(R.string.new_multi_magazine_notification_content);
        notification = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.magazines_notification)
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(contentText)
            .setAutoCancel(true)
            .getNotification();
        NotificationManager notificationMgr =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.notify(C2DM_NOTIFICATION_ID, notification);
      }
    }
  }

  /**
   * Returns null when the family is not cached or has at most one child. Otherwise it keeps the
   * cached child with a non-zero publication date before now and the largest such date. For
   * example, with now 500 and dates 100, 300 and 900, the edition dated 300 wins. On equal dates
   * the first listed child stays, because the comparison is strict.
   */
  public static DotsShared.ApplicationSummary getNotifiableAppInFamily(String families) {
    DotsShared.AppFamilySummary appFamilySummary = DotsDepend.appFamilySummaryCache().get(families);
    DotsShared.ApplicationSummary result = null;
    if (appFamilySummary != null) {
      List<String> childIds = appFamilySummary.getChildIdList();
      if (childIds.size() <= 1) { // Family has a single edition.
        return result;
      }
      long now = System.currentTimeMillis();
      for (String appId : childIds) {
        DotsShared.ApplicationSummary appSummary = DotsDepend.appSummaryCache().get(appId);
        if (appSummary != null && (appSummary.getPublicationDate() != 0
            && (appSummary.getPublicationDate() < now))
            && (result == null || appSummary.getPublicationDate() > result.getPublicationDate())) {
          result = appSummary;
        }
      }
    }
    return result;
  }

  public static boolean isNotifiableAppInFamily(String appId) {
    boolean result = false;
    DotsShared.ApplicationSummary appSummary = DotsDepend.appSummaryCache().get(appId);
    if (appSummary != null) {
      // True only when this app is the edition chosen for its family, so single-edition families
      // and unpublished editions give false.
      DotsShared.ApplicationSummary notifiableApp = getNotifiableAppInFamily(appSummary.getAppFamilyId());
      result = (notifiableApp != null && appId.equals(notifiableApp.getAppId()));
    }
    return result;
  }

  public static boolean notificationsEnabled() {
    return (LocalPreferences.NotificationMode.NOTIFICATIONS_ENABLED ==
        DotsDepend.prefs().getNotificationMode());
  }

  /**
   * Callers hold the class lock; this method changes the shared set without taking it itself.
   */
  private static void notifyAppReady(Context context, String appId, Intent intent, int titleResId) {
    PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode.incrementAndGet(),
        intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    issuesNotifying.add(appId);
    Notification notification;
    // The id is added first, so a size above one means another app is already covered and the
    // combined title with the count is used.
    if (issuesNotifying.size() > 1) {
      notification = constructMultiNotification(context, pendingIntent, titleResId);
    } else {
      notification = constructSingleNotification(context, pendingIntent, appId, titleResId);
    }
    if (notification != null) {
      NotificationManager notificationMgr =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Posts to the single slot, replacing any earlier app-ready notification; a null
      // notification leaves the old one in place.
      notificationMgr.notify(SINGLE_NOTIFICATION_ID, notification);
    }
  }

  public static void notifyAppReadyForDownload(Context context, Navigator navigator, String appId) {
    synchronized (Notifications.class) {
      // This path runs only when the resource flag is off; with it on, new issues go through
      // displayNewIssueNotification.
      if (c2dmNewIssueNotificationEnabled(context)) {
        return;
      }
      // If another app is already shown, the notification links to the carousel with no app id and
      // uses the multi title.
      if (issuesNotifying.size() > (issuesNotifying.contains(appId) ? 1 : 0)) {
        notifyAppReady(context, appId,
            navigator.makeMagazinesHomeCarouselIntent(context, null, true),
            R.string.new_multi_magazine_downloadable_notification_title);
      } else {
        notifyAppReady(context, appId,
            navigator.makeMagazinesHomeCarouselIntent(context, appId, false),
            R.string.new_magazine_downloadable_notification);
      }
    }
  }

  public static void notifyAppReadyForReading(Context context, Navigator navigator, String appId) {
    synchronized (Notifications.class) {
      if (c2dmNewIssueNotificationEnabled(context)) {
        return;
      }
      // Same test as the download case: true only when some id other than appId is already in the
      // set.
      if (issuesNotifying.size() > (issuesNotifying.contains(appId) ? 1 : 0)) {
        notifyAppReady(context, appId,
            navigator.makeMagazinesHomeCarouselIntent(context, null, true),
            R.string.new_multi_magazine_downloaded_notification_title);
      } else {
        // The single case uses getTocIntent from the navigator held by DotsDepend, not the
        // navigator argument.
        Intent intent = DotsDepend.navigator().getTocIntent(context, appId, true);
        notifyAppReady(context, appId, intent, R.string.new_magazine_downloaded_notification);
      }
    }
  }
}
