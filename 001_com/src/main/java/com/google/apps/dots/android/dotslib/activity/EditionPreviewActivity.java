/*
 * Shows a preview of one app family and lets the user subscribe to it, open its edition or leave.
 * onCreate inflates the layout, then dotsDepend binds the intent extras, views and client, and
 * then init starts two independent lookups. The application summary fills in the icon, title,
 * description and prompt. The cached family summary decides between offering the subscribe button
 * and checking for an existing edition. The two results can arrive in either order, so a subscribe
 * click may run before appSummary is set.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.http.DotsClient;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.ApplicationSummaryResults;

public class EditionPreviewActivity extends DotsActivity {
  // Input
  private String appFamilyId;
  /**
   * When true, init shows the thanks text, a missing family summary reveals the message view, and
   * Done goes home before finishing.
   */
  private boolean isFirstRun;
  // UI
  private Button subscribeButton;
  private Button gotoEditionButton;
  private Button doneButton;
  private CacheableAttachmentView thumbnail;
  private TextView thanksForInstalling;
  private TextView message;
  private TextView title;
  private TextView description;
  // Misc
  private DotsClient dotsClient;
  /**
   * Stays null until updateEditionSummary's posted runnable sets it. The subscribe task reads it
   * off the UI thread, so it may still be null then.
   */
  private ApplicationSummary appSummary;

  /**
   * Must run after setContentView, because every view is looked up in the inflated edition_preview
   * layout.
   */
  private void dotsDepend() {
    appFamilyId = DotsDepend.getRequiredStringExtra(this, "appFamilyId");
    isFirstRun = DotsDepend.getOptionalBooleanExtra(this, "firstLaunch");

    subscribeButton = (Button) DotsDepend.getView(this, R.id.subscribeButton);
    gotoEditionButton = (Button) DotsDepend.getView(this, R.id.goToEditionButton);
    doneButton = (Button) DotsDepend.getView(this, R.id.doneButton);
    thumbnail = (CacheableAttachmentView) DotsDepend.getView(this, R.id.thumbnail);
    thanksForInstalling = (TextView) DotsDepend.getView(this, R.id.thanks_for_installing);
    message = (TextView) DotsDepend.getView(this, R.id.message);
    title = (TextView) DotsDepend.getView(this, R.id.title);
    description = (TextView) DotsDepend.getView(this, R.id.description);

    dotsClient = DotsDepend.dotsClient();
  }

  private void init() {
    updateDoneButton();
    if (isFirstRun) {
      thanksForInstalling.setText(ResourceResolver.getThanksForInstalling());
      thanksForInstalling.setVisibility(View.VISIBLE);
    }
    dotsClient.asyncGetAppSummary(appFamilyId, asyncHelper,
        new DotsCallback<DotsShared.ApplicationSummaryResults>() {
          @Override
          public void onSuccess(ApplicationSummaryResults results) {
            updateEditionSummary(results);
          }

          @Override
          public void onException(Throwable t) {
            // On failure the preview keeps its layout defaults and appSummary stays null. The
            // toast is shown on the main thread, as updateEditionSummary does its work.
            asyncHelper.post(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(EditionPreviewActivity.this, R.string.wait_until_online,
                    Toast.LENGTH_SHORT).show();
              }
            });
          }
        });
    DotsDepend.appFamilySummaryCache().get(appFamilyId, asyncHelper,
        new AsyncHelperCallback<AppFamilySummary>(asyncHelper) {
          @Override
          public void onResultPosted(AppFamilySummary appFamilySummary) {
            updateSubscriptionButton(appFamilySummary);
          }
        });
  }

  /**
   * Any editions row with this family id counts as an edition, so only the first row is checked.
   * The cursor is closed before any UI change. With no row the preview does not stay open: it goes
   * straight home and finishes.
   */
  private void maybeShowGotoEditionButton() {
    Cursor cursor =
        getContentResolver()
            .query(DotsContentUris.editions(), new String[] {Columns.APP_ID_COLUMN.name},
                Columns.APP_FAMILY_ID_COLUMN + " = ?", new String[] {appFamilyId}, null);
    boolean isEdition = cursor.moveToNext();
    cursor.close();
    if (isEdition) {
      gotoEditionButton.setVisibility(View.VISIBLE);
      gotoEditionButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          navigator.showAppFamily(EditionPreviewActivity.this, appFamilyId);
          finish();
        }
      });
    } else {
      navigator.showHome(this);
      finish();
    }
  }

  private void showSubscribeButton() {
    subscribeButton.setVisibility(View.VISIBLE);
    subscribeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showProgressDialog(R.string.subscribing_to_edition);
        new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
          @Override
          protected void doInBackground() {
            // A null summary means the fetch failed or has not returned yet, so the subscription
            // is added from the family id alone, without app id, title or icon.
            if (appSummary == null) {
              SubscriptionUtil.addSubscription(EditionPreviewActivity.this, appFamilyId, false);
            } else {
              SubscriptionUtil.addSubscriptionAndAppSummary(EditionPreviewActivity.this,
                  appFamilyId, appSummary.getAppId(), appSummary.getTitle(),
                  appSummary.getIconAttachmentId(), false);
            }
            // All of these steps run in doInBackground after the write: the dialog is dismissed, a
            // full sync is requested, and the user is sent home.
            hideLoadingDialog();
            syncUtil.requestFullSync(false, makeDefaultResultReceiver());
            navigator.showHome(EditionPreviewActivity.this);
            finish();
          }
        }.execute();
      }
    });
  }

  /**
   * Done always closes the preview, and first-launch users are routed home first.
   */
  private void updateDoneButton() {
    doneButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isFirstRun) {
          navigator.showHome(EditionPreviewActivity.this);
        }
        finish();
      }
    });
  }

  /**
   * An empty result list leaves the layout defaults and appSummary null. Otherwise the last entry
   * wins; with three results, index 2 is used. The UI update is posted through asyncHelper.
   */
  private void updateEditionSummary(final ApplicationSummaryResults result) {
    if (result.getResultCount() > 0) {
      asyncHelper.post(new Runnable() {
        @Override
        public void run() {
          appSummary = result.getResult(result.getResultCount() - 1).getSummary();
          // The thumbnail is square, with both sides taken from the app grid icon dimension.
          int width = getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size);
          int height = width;
          thumbnail.setAttachmentIdPx(appSummary.getIconAttachmentId(), width, height, true);
          title.setText(appSummary.getTitle());
          description.setText(appSummary.getDescription());
          message.setText(getResources().getString(R.string.ask_add_to_library,
              appSummary.getTitle()));
        }
      });
    }
  }

  /**
   * A null family summary leads to the subscribe offer, with Done relabelled as "no thanks". A
   * non-null one hands off to the edition check, which may leave the screen.
   */
  private void updateSubscriptionButton(AppFamilySummary appFamilySummary) {
    if (appFamilySummary == null) {
      if (isFirstRun) {
        message.setVisibility(View.VISIBLE);
      }
      showSubscribeButton();
      doneButton.setText(R.string.no_thanks);
    } else {
      maybeShowGotoEditionButton();
    }
  }

  /**
   * Any activity started from here that returns RESULT_OK sends the user home. Other result codes
   * keep the preview open.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      navigator.showHome(this);
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // setContentView must come before dotsDepend, and dotsDepend before init, because init uses
    // the bound views and client.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edition_preview);
    dotsDepend();
    init();
  }
}
