package com.google.apps.dots.android.dotslib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.DotsInstrumentation;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.service.MagazinesUserContentService;
import com.google.apps.dots.android.dotslib.store.ErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.Notifications;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeAppList;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeTitleWidget;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeWidget;
import com.google.common.base.Strings;

/**
 * Activity to show a list of the user's magazine subscriptions.
 */
public class MagazinesHomeActivity extends DotsActivity {

  /**
   * ContextMenuInfo for the magazines home activity.
   */
  public static class MagazinesContextMenuInfo implements ContextMenuInfo {
    public MagazinesContextMenuInfo(MagazinesHomeAppList.Entry entry) {
      this.entry = entry;
    }

    public final MagazinesHomeAppList.Entry entry;
  }

  private MagazinesHomeWidget magazinesHomeWidget;
  private boolean allowSearch = true;  // disable search if no magazines and no hidden mags
  private boolean shouldShowStatusBar;

  /**
   * Informs the user if they are currently offline or if the app is in a metered network and should
   * decide if downloading the given app should happen over metered networks.
   *
   * @param callback  the callback is called with `true` if the user chose to download anyway,
   * either always or for the given app only. If the user is offline or cancels the dialog, the
   * callback is called with `false`.
   *
   * @return A boolean indicating if the network connection is adequate for downloading.
   */
  private static boolean checkNetworkConnectivityForApp(Context context, final String appId,
      final ErrorHandledCallback<Boolean> callback) {
    DotsConnectivityManager connectivityManager = DotsDepend.connectivityManager();
    final SyncManager syncManager = DotsDepend.syncManager();
    SyncManager.AppSyncState appSyncState = syncManager.getAppSyncState(appId);
    if (!connectivityManager.isContentDownloadPossible()) {
      // not connected to the internet, can't download
      Toast.makeText(context, R.string.edition_not_available_offline, Toast.LENGTH_SHORT)
          .show();
      // Called synchronously, before this method returns false, so callers see the callback result
      // first.
      callback.onSuccess(false);
    } else if (!connectivityManager.isContentDownloadPermitted() &&
        !appSyncState.allowMeteredDownload) {
      // Using a metered connection, warn the user.
      boolean appResumable = appSyncState.progressPermille > 0;
      Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(appResumable ? R.string.unmetered_network_restriction_resume_message :
          R.string.unmetered_network_restriction_start_message)
          .setNegativeButton(R.string.never_wait, new OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // The user wants to continue downloading over metered networks,
              // so always allow content downloads. This download is allowed.
              DotsDepend.prefs().setContentDownloadMode(
                  LocalPreferences.ContentDownloadMode.DOWNLOAD_CONTENT_ALWAYS);
              callback.onSuccess(true);
            }
          }).setNeutralButton(R.string.dont_wait, new OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // The user wants to always continue downloading this magazine
              // over a metered network. This download is allowed.
              DotsDepend.syncManager().updateAppSyncState(
                  new SyncManager.AppSyncStateUpdate(appId).setAllowMeteredDownload(true));
              callback.onSuccess(true);
            }
          }).setPositiveButton(R.string.ok, new OnClickListener() {
            // Cancelling rather than dismissing sends OK through onCancel, so OK, the back key and
            // touching outside all report false from one place.
            public void onClick(DialogInterface dialog, int id) {
              // OK button cancels the dialog. This download is not allowed.
              dialog.cancel();
            }
          }).setOnCancelListener(new OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          callback.onSuccess(false);
        }
      }).create().show();
    } else {
      // connected to the internet and connection is not metered, download allowed.
      return true;
    }
    // Reached by both the offline branch and the metered-dialog branch. On false the caller must
    // not proceed itself, because the callback has run already (offline) or will run when the
    // dialog closes. On true the callback is never called.
    return false;
  }

  /**
   * Sets up the instance variables that rely on injected dependencies.
   */
  private void dotsDepend() {
    magazinesHomeWidget = (MagazinesHomeWidget) DotsDepend.getView(this, R.id.magazinesHomeWidget);
  }

  /**
   * A title widget row carries its own info, so the adapter info is swapped for it. Returns null
   * for any info that is not a MagazinesContextMenuInfo, and callers pass that case to the
   * superclass.
   */
  private MagazinesContextMenuInfo getMagazinesContextMenuInfo(ContextMenuInfo menuInfo) {
    if (menuInfo instanceof AdapterContextMenuInfo) {
      AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo) menuInfo;
      View targetView = adapterContextMenuInfo.targetView;
      if (targetView instanceof MagazinesHomeTitleWidget) {
        menuInfo = ((MagazinesHomeTitleWidget) targetView).getContextMenuInfo();
      }
    }
    return menuInfo instanceof MagazinesContextMenuInfo ?
        (MagazinesContextMenuInfo) menuInfo : null;
  }

  public static void navigateToApp(final Context context, final String appId,
      final boolean finishAfterDone) {

    final SyncManager syncManager = DotsDepend.syncManager();
    // A fully downloaded issue (1000 permille) skips the network check and opens straight away,
    // with no new sync. Otherwise the check either returns true, and the issue opens here without
    // a sync request, or it returns false and the callback decides later.
    if (syncManager.getAppSyncState(appId).progressPermille >= 1000 ||
        checkNetworkConnectivityForApp(context, appId, new ErrorHandledCallback<Boolean>() {
          @Override
          public void onSuccess(Boolean meetsNetworkPrefs) {
            if (meetsNetworkPrefs) {
              syncManager.updateAppSyncState(new SyncManager.AppSyncStateUpdate(appId)
                  .setSyncRequestClientTime(System.currentTimeMillis()));
              // Needs context to be a DotsActivity whenever the download is allowed through the
              // dialog.
              ResultReceiver receiver = ((DotsActivity) context).makeDefaultResultReceiver();
              DotsDepend.syncUtil().requestFullSync(true, receiver);
              navigateToAppInternal(context, appId);
            }
            // Finishes even when the user declined the download, so the activity closes without
            // opening anything.
            if (finishAfterDone && context instanceof Activity) {
              ((Activity) context).finish();
            }
          }
        })) {
      navigateToAppInternal(context, appId);
      if (finishAfterDone && context instanceof Activity) {
        ((Activity) context).finish();
      }
    }
  }

  /**
   * Start reading and or downloading the given magazine, notifying the user if they are offline
   * and can not wait for the app to be downloaded.
   */
  public static void navigateToAppInternal(Context context, String appId) {
    SyncManager.AppSyncState appSyncState = DotsDepend.syncManager().getAppSyncState(appId);
    boolean appIsConnected = DotsDepend.connectivityManager().isConnected();
    // Shows the table of contents only for an issue synced at least once, and only when online or
    // fully downloaded. An issue synced once but only partly downloaded (for example 400 permille)
    // gets the offline toast when there is no connection.
    if (appSyncState.isAppSyncedOnce && (appIsConnected || appSyncState.progressPermille == 1000)) {
      // App has been synced at least once and is ready for viewing, proceed.
      DotsDepend.navigator().showToc(context, appId, false);
    } else if (!appSyncState.isAppSyncedOnce && appIsConnected) {
      Toast.makeText(context, R.string.cant_begin_reading_magazine, Toast.LENGTH_SHORT)
          .show();
    } else {
      Toast.makeText(context, R.string.edition_not_available_offline, Toast.LENGTH_SHORT)
          .show();
    }
  }

  /**
   * Handles clicks on magazine list items.
   *
   * @param context  The current Android context.
   * @param entry  The magazine list item that was clicked on.
   */
  public static void onEntryClick(Context context, MagazinesHomeAppList.Entry entry) {
    // A first click on a non-downloading issue only starts the download. It takes a second click
    // to open it.
    if (!entry.archiveMode.shouldDownload()) {
      // Magazine is not currently downloading, start downloading it.
      setArchiveModeAndTriggerSync(context, entry.id, DatabaseConstants.ArchiveMode.DOWNLOAD);
    } else {
      // Magazine is already downloading, read it.
      navigateToApp(context, entry.id, false);
    }
  }

  /**
   * Handles clicks on magazine list item status buttons.
   *
   * @param context  The current Android context.
   * @param entry  The magazine list item that was clicked on.
   */
  public static void onEntrySyncStatusClick(Context context, MagazinesHomeAppList.Entry entry) {
    // Toggle whether the magazine is pinned.
    final String appId = entry.id;
    // PINNED becomes DONT_DOWNLOAD; every other mode, ARCHIVED included, becomes PINNED.
    final DatabaseConstants.ArchiveMode newArchiveMode =
        (entry.archiveMode == DatabaseConstants.ArchiveMode.PINNED) ?
        DatabaseConstants.ArchiveMode.DONT_DOWNLOAD : DatabaseConstants.ArchiveMode.PINNED;
    setArchiveModeAndTriggerSync(context, appId, newArchiveMode);
  }

  private void removeIssueAfterDialog(final String appId, final String familyName,
      final String issueName) {

    // The message is the family name, the issue name and a blank line, then the prompt, for
    // example "Family\nIssue\n\nprompt".
    String message = familyName + '\n' + issueName + "\n\n" +
        getResources().getString(R.string.magazines_home_delete_prompt);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true)
        .setTitle(R.string.magazines_home_delete_prompt_title)
        .setIcon(R.drawable.ic_dialog_alert)
        .setMessage(message)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            removeIssueFromLibraryAndTriggerSync(appId);
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private void removeIssueFromLibraryAndTriggerSync(final String appId) {
    DotsDepend.dotsClient().asyncRemoveIssueFromLibrary(appId, null,
        new DotsCallback<Boolean>() {
          @Override
          public void onException(Throwable exception) {
            // The Toast is posted through asyncHelper instead of being shown from within the
            // client callback.
            asyncHelper.post(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(MagazinesHomeActivity.this, R.string.magazines_home_delete_offline,
                    Toast.LENGTH_LONG).show();
              }
            });
          }

          @Override
          public void onSuccess(Boolean result) {
            // A library sync is requested on any successful reply, whatever the Boolean holds.
            DotsDepend.syncUtil().requestLibrarySync(null);
          }
        });
  }

  private void setActionBarUpArrow(boolean enabled) {
    // The mask limits the change to the home-as-up bit and leaves the other display options as
    // they were.
    getSupportActionBar()
        .setDisplayOptions(enabled ? ActionBar.DISPLAY_HOME_AS_UP : 0, ActionBar.DISPLAY_HOME_AS_UP);
  }

  public static void setArchiveModeAndTriggerSync(final Context context,
      final String appId, final DatabaseConstants.ArchiveMode newArchiveMode) {

    // Only modes that download are gated on the network. The callback and the true return both
    // lead to the same internal call, and it runs at most once.
    if (newArchiveMode.shouldDownload()) {
      if (checkNetworkConnectivityForApp(context, appId, new ErrorHandledCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean meetsNetworkPrefs) {
          if (meetsNetworkPrefs) {
            unarchiveAndTriggerSyncInternal(context, appId, newArchiveMode);
          }
        }
      })) {
        unarchiveAndTriggerSyncInternal(context, appId, newArchiveMode);
      }
    } else {
      new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          // Writes the mode before requesting cleanup, so the cleanup sync sees the issue as not
          // downloading. Non-download modes need no network check.
          SubscriptionUtil.setArchiveMode(context, appId, newArchiveMode, false);
          DotsDepend.syncUtil().requestCleanupSync();
          MagazinesUserContentService.notifyContentChanged(context);
        }
      }.execute();
    }
  }

  private boolean showAccordingToIntent(Intent intent) {
    intent.getExtras();
    String displayedApp = intent.getStringExtra("magazinesHomeWidget_DisplayedApp");
    String appFamily = intent.getStringExtra("magazinesHomeWidget_DisplayedAppFamily");
    boolean scrollToDefault =
        intent.getBooleanExtra("magazinesHomeWidget_DefaultPosition", false);

    boolean showing = true;
    // A missing or unknown view code (0 by default) returns false so the caller falls back to
    // prefs. Code 2 with no family name still returns true, though it changes no view.
    switch (intent.getIntExtra("magazinesHomeWidget_DisplayedView",
        MagazinesHomeWidget.VIEW_NONE)) {
      case MagazinesHomeWidget.VIEW_TITLES:
        showTitleList();
        break;
      case MagazinesHomeWidget.VIEW_ISSUES:
        if (appFamily != null) {
          showIssueListForFamily(appFamily);
        }
        break;
      case MagazinesHomeWidget.VIEW_CAROUSEL:
        showCarousel(displayedApp, scrollToDefault);
        break;
      default:
        showing = false;
        break;
    }

    return showing;
  }

  private void showAccordingToPrefs() {
    if (prefs.getMagazinesHomeShowRecent()) {
      showCarousel(null, false);
    } else {
      showTitleList();
    }
  }

  private void showCarousel(String showingIssueId, boolean scrollToDefaultPosition) {
    magazinesHomeWidget.showCarousel();
    // A specific issue id takes precedence over scrolling to the front.
    if (showingIssueId != null) {
      magazinesHomeWidget.getCarouselView().scrollToAppIdOnLoad(showingIssueId);
    } else if (scrollToDefaultPosition) {
      magazinesHomeWidget.getCarouselView().scrollToFront();
    }
    updateActionBar();
  }

  private void showIssueListForFamily(String appFamily) {
    magazinesHomeWidget.showIssueListForFamily(appFamily);
    updateActionBar();
  }

  private void showTitleList() {
    magazinesHomeWidget.showTitleList();
    updateActionBar();
  }

  private static void unarchiveAndTriggerSyncInternal(final Context context, final String appId,
      final DatabaseConstants.ArchiveMode newArchiveMode) {
    // The cast requires context to be a DotsActivity. The receiver is made on the calling thread,
    // before the background task runs.
    final ResultReceiver resultReceiver = ((DotsActivity) context).makeDefaultResultReceiver();
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        // The archive mode is written before the sync is requested, so the sync runs with the new
        // mode.
        SubscriptionUtil.setArchiveMode(context, appId, newArchiveMode, false);
        // Update the sync state progress to refresh the user's UI.
        DotsDepend.syncManager().updateAppSyncState(new SyncManager.AppSyncStateUpdate(appId)
            .setSyncRequestClientTime(System.currentTimeMillis()));
        // Actually trigger the sync.
        DotsDepend.syncUtil().requestFullSync(true, resultReceiver);
      }
    }.execute();
  }

  @Override
  protected Drawable getActionBarBackground() {
    return new ColorDrawable(Color.BLACK);
  }

  @Override
  public void onBackPressed() {
    int viewState = magazinesHomeWidget.getViewState();
    if (viewState == MagazinesHomeWidget.VIEW_ISSUES) {
      navigator.showMagazinesHomeTitles(this);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean result = true;
    final MagazinesHomeActivity.MagazinesContextMenuInfo menuInfo =
        getMagazinesContextMenuInfo(item.getMenuInfo());
    if (menuInfo == null) {
      // Delegate to super to deal with system-generated info.
      result = super.onContextItemSelected(item);
    } else if (item.getItemId() == R.id.menu_archive) {
      // Toggle between archived and not downloaded.
      boolean checked = (menuInfo.entry.archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED);
      String appId = menuInfo.entry.id;
      // ARCHIVED becomes DONT_DOWNLOAD; every other mode, PINNED included, becomes ARCHIVED.
      DatabaseConstants.ArchiveMode newArchiveMode = checked ?
          DatabaseConstants.ArchiveMode.DONT_DOWNLOAD : DatabaseConstants.ArchiveMode.ARCHIVED;
      setArchiveModeAndTriggerSync(this, appId, newArchiveMode);
    } else if (item.getItemId() == R.id.menu_delete) {
      removeIssueAfterDialog(menuInfo.entry.id, menuInfo.entry.familyName, menuInfo.entry.name);
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.magazines_home_activity);
    dotsDepend();
    // Stores the preference as seen now. onResume compares it later, so window flags change only
    // when the preference has changed since then.
    shouldShowStatusBar = prefs.getShouldShowStatusBar();
    Notifications.clearNotification(this);
    // Extras from the intent take precedence over the saved preference. The widget state is
    // restored only after a view has been chosen.
    if (!showAccordingToIntent(getIntent())) {
      showAccordingToPrefs();
    }
    magazinesHomeWidget.restoreInstanceState(savedInstanceState);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view,
      ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    getMenuInflater().inflate(R.menu.magazines_home_context_menu, menu);
    MagazinesHomeActivity.MagazinesContextMenuInfo info =
        getMagazinesContextMenuInfo(menuInfo);

    if (info != null) {
      // Checked when the magazine is archived.
      boolean checked = (info.entry.archiveMode == DatabaseConstants.ArchiveMode.ARCHIVED);
      menu.findItem(R.id.menu_archive).setChecked(checked);
      menu.setHeaderTitle(info.entry.familyName);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.magazines_home_menu, menu);
    // Runs after inflation so updateActionBar can find the new items by id.
    updateActionBar();

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // The stored intent is replaced only when the new one selected a view. An intent that shows
    // nothing leaves the old intent as the one to replay.
    if (showAccordingToIntent(intent)) {
      setIntent(intent);
    }
  }

  @Override
  public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
    boolean result = true;
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      // The Up (Home) button is displayed in the ActionBar.
      int currentViewState = magazinesHomeWidget.getViewState();
      if (currentViewState == MagazinesHomeWidget.VIEW_ISSUES) {
        // Return up one view level.
        navigator.showMagazinesHomeTitles(this);
      }
    }
    else if (itemId == R.id.menu_switch_view) {
      // Switch between recent view and titles view.
      int viewState = magazinesHomeWidget.getViewState();
      if (viewState != MagazinesHomeWidget.VIEW_TITLES
          && viewState != MagazinesHomeWidget.VIEW_ISSUES) {
        navigator.showMagazinesHomeTitles(this);
        prefs.setMagazinesHomeShowRecent(false);
      } else {
        navigator.showMagazinesHomeCarousel(this, null, false);
        prefs.setMagazinesHomeShowRecent(true);
      }
      updateActionBar();
    } else if (itemId == R.id.menu_shop) {
      navigator.showMagazinesMarket(this);
    } else if (itemId == R.id.menu_manage_subscriptions) {
      navigator.showManageMagazineSubscriptions(this);
    } else if (itemId == R.id.menu_show_archived) {
      // Toggle the visibility of archived apps.
      prefs.setShowArchivedMagazines(!prefs.getShowArchivedMagazines());
      updateActionBar();
      magazinesHomeWidget.update();
    } else if (item.getItemId() == R.id.menu_sync) {
      // Offline refreshes are refused with a toast, and no sync is queued.
      if (!connectivityManager.isConnected()) {
        Toast.makeText(this, R.string.cant_refresh_offline, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.refreshing, Toast.LENGTH_LONG).show();
        // Now explicitly request a full sync with feedback.
        boolean showNotifications = true;
        syncUtil.requestFullSync(showNotifications, makeDefaultResultReceiver());
      }
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void onPause() {
    super.onPause();
    magazinesHomeWidget.pause();
  }

  @Override
  public void onResume() {
    super.onResume();
    magazinesHomeWidget.resume();
    if (shouldShowStatusBar != prefs.getShouldShowStatusBar()) {
      if (!prefs.getShouldShowStatusBar()) {
        // Each branch sets one flag and clears the opposite one, so FULLSCREEN and
        // FORCE_NOT_FULLSCREEN are never both set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      } else {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      shouldShowStatusBar = prefs.getShouldShowStatusBar();
    }
    Notifications.clearNotification(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    magazinesHomeWidget.saveInstanceState(outState);
  }

  @Override
  public boolean onSearchRequested() {
    // Returning false without calling super means no search starts when the library has no visible
    // or hidden apps.
    if (allowSearch) {
      super.onSearchRequested();
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected int onVisibility() {
    return 256;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (hasFocus) {
      // Records the BACK_HOME scenario only when focus is gained, not when it is lost.
      DotsInstrumentation.after(DotsInstrumentation.ScenarioTag.BACK_HOME);
    }
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Updates the contents of the magazine home action bar to reflect the currently visible magazine
   * home view, as well as if the options menu is available to update the appropriate menu entries.
   */
  public void updateActionBar() {
    // Update the ActionBar title to be dependent on the current ViewState.
    int currentViewState = magazinesHomeWidget.getViewState();
    String actionBarTitle = null;
    if (currentViewState == MagazinesHomeWidget.VIEW_ISSUES) {
      actionBarTitle = magazinesHomeWidget.getAppFamilyName();
    }
    // Falls back to the fixed title when there is no family name or it is empty, and in every view
    // other than the issue list.
    if (Strings.isNullOrEmpty(actionBarTitle)) {
      actionBarTitle = getString(R.string.google_play);
    }
    getSupportActionBar().setTitle(actionBarTitle);

    // Update the Up button functionality.
    setActionBarUpArrow(currentViewState == MagazinesHomeWidget.VIEW_ISSUES);

    Menu menu = getOptionsMenu();
    // allowSearch changes only while an options menu exists. Until then it keeps its last value,
    // initially true.
    if (menu != null ) {
      // A null app list counts as having entries, so the items stay visible before the list loads.
      if (magazinesHomeWidget.getAppList() == null ||
          magazinesHomeWidget.getAppList().getEntries().size() != 0 ||
          magazinesHomeWidget.getAppList().hasHiddenEntries()) {
        // There is either at least one visible app or there are apps hidden by the user, so the
        // appropriate menu items are visible so the user may toggle the view and/or show hidden
        // apps.
        menu.findItem(R.id.menu_switch_view).setVisible(true);
        menu.findItem(R.id.menu_switch_view).setTitle(
            (currentViewState == MagazinesHomeWidget.VIEW_ISSUES
            || currentViewState == MagazinesHomeWidget.VIEW_TITLES) ?
            R.string.magazines_home_view_recent :
            R.string.magazines_home_view_by_title);
        menu.findItem(R.id.menu_show_archived).setVisible(true);
        menu.findItem(R.id.menu_show_archived)
            .setTitle(prefs.getShowArchivedMagazines()
                ? R.string.magazines_menu_hide_archived
                : R.string.magazines_menu_show_archived);
        menu.findItem(R.id.menu_search).setVisible(true);
        allowSearch = true;
      } else {
        // There are no visible or hidden apps, so the menu items which use apps (viewing by title,
        // showing archived apps and searching) are hidden. Everything else should be shown.
        menu.findItem(R.id.menu_switch_view).setVisible(false);
        menu.findItem(R.id.menu_show_archived).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
        // Kept in step with the hidden search item, so the search key is refused too.
        allowSearch = false;
      }
    }
  }
}
