package com.google.apps.dots.android.currents.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsSync;

/**
 * Utility methods used for managing a user's subscriptions within Currents.
 */
public class CurrentsSubscriptionUtil extends SubscriptionUtil {

  /**
   * Adds a given appFamilyId to the blacklist.
   *
   * @param context -
   *          Context in which to display a failure Toast
   * @param appFamilyId -
   *          The ID of the edition to be blacklisted
   * @param requestSyncOnSuccess -
   *          Whether or not to request a full sync if the blacklist request is successful.
   */
  public static void addToBlacklist(final Context context, final String appFamilyId, final
      boolean requestSyncOnSuccess) {
    SyncResponseHandlerExecutor executor = new SyncResponseHandlerExecutor(SyncNodes
        .makeRequestHeader());
    // new Handler() binds to the calling thread, so this must run on a thread with a Looper; the
    // toast and the sync request are posted back to it.
    final Handler handler = new Handler();
    // The request carries a single-element list holding only this appFamilyId.
    executor.addBlacklistRequest(SyncNodes.makeBlacklistRequest(Lists.<String>newArrayList(
        appFamilyId)), new DotsCallback<SyncResponseData>() {
      @Override
      public void onException(Throwable exception) {
        // Failed to blacklist the edition.
        handler.post(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(context, R.string.black_list_failure, Toast.LENGTH_SHORT).show();
          }
        });
      }

      @Override
      public void onSuccess(SyncResponseData responseData) {
        // A non-OK result is reported like a failure; onException is given null, so it must not
        // dereference its argument.
        if (responseData.getResult() != DotsSync.SyncResponseHeader.Result.OK) {
          onException(null);
        } else if (requestSyncOnSuccess) {
          // When requestSyncOnSuccess is true, context must be a DotsActivity or the cast throws
          // ClassCastException.
          handler.post(new Runnable() {
            @Override
            public void run() {
              ((DotsActivity) context).requestFullSync();
            }
          });
        }
      }
    });
    // Only sends the request; the callbacks above run later, so failure shows up only as a toast.
    executor.execute(null);
  }

  /**
   * Shows an unsubscribe dialog, and then unsubscribes and requests a library sync if accepted.
   */
  public static void showUnsubscribeDialog(final DotsActivity activity, final
      DotsShared.ApplicationSummary appSummary) {
    // Generate an unsubscribe prompt and launch it.
    final boolean isBreaking = LiveContentUtil.isBreakingStory(appSummary.getAppId());
    // Breaking stories are named by their category title; other editions use the summary title.
    final String appName = isBreaking ? activity
        .getResources()
        .getString(R.string.breaking_stories_with_category,
            activity.getResources().getString(DotsDepend.liveContentUtil().getCategoryFromAppId(
                appSummary.getAppId()).titleResource))
        : appSummary.getTitle();
    String message = activity.getResources().getString(R.string.unsubscribe_message, appName);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(appName);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Unsubscribe on the database write queue, then request a library sync.
        new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
          @Override
          protected void doInBackground() {
            SyncUtil syncUtil = DotsDepend.syncUtil();
            // Breaking stories are removed by category, other editions by appFamilyId.
            if (isBreaking) {
              removeBreakingStorySubscription(activity, DotsDepend.liveContentUtil()
                  .getCategoryFromAppId(appSummary.getAppId()), false);
            } else {
              removeSubscription(activity, appSummary.getAppFamilyId(), false);
            }
            // The library sync is requested on either branch, after the removal on the write
            // queue.
            syncUtil.requestLibrarySync(null);
          }
        }.execute(null);
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      // Cancel does nothing beyond dismissing the dialog.
      @Override
      public void onClick(DialogInterface dialog, int which) {}
    });

    builder.create().show();
  }
}
