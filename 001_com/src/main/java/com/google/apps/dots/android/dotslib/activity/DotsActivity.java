package com.google.apps.dots.android.dotslib.activity;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SearchView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder.AnalyticsEventProvider;
import com.google.apps.dots.android.dotslib.analytics.DotsTracker;
import com.google.apps.dots.android.dotslib.analytics.InternalProtoTracker;
import com.google.apps.dots.android.dotslib.analytics.V2AnalyticsTracker;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.media.ManagedMediaPlayer;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.apps.dots.shared.Orientation;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.Map;

/**
 * Base of the app's screens. It applies the theme and the action bar set-up, shows and hides the
 * chrome (action bar and, where it slides, the status bar), handles the menu items every screen
 * shares (settings, help, refresh, search), tells DotsApplication when it becomes visible or
 * hidden, and dispatches activity results to registered handlers.
 */
public class DotsActivity extends SherlockFragmentActivity {

  /**
   * The last resumed DotsActivity until it is destroyed, or null; feedback sent from a screen that
   * covers it (help) takes its screenshot from it.
   */
  public static DotsActivity currentActivity;

  private static final int ACCOUNT_PROBLEM_NOTIFICATION_ID = 1;

  /**
   * Touched only on the DATABASE_WRITE queue, which has a single thread.
   */
  private static boolean trackingStarted;
  private static String trackedAppFamilyId;

  public interface ActivityResultHandler {
    void onActivityResult(int requestCode, int resultCode, Intent intent);
  }

  protected final LocalPreferences prefs = DotsDepend.prefs();
  protected final Navigator navigator = DotsDepend.navigator();
  protected final SyncUtil syncUtil = DotsDepend.syncUtil();
  protected final DotsConnectivityManager connectivityManager = DotsDepend.connectivityManager();
  protected final AndroidUtil util = DotsDepend.util();
  /**
   * Destroyed with the activity, so whatever it runs or posts never reaches a dead screen.
   */
  public final AsyncHelper asyncHelper = new AsyncHelper();
  /**
   * Posts to the main thread and is never cancelled.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  protected String appId;

  private final SparseArray<ActivityResultHandler> resultHandlers =
      new SparseArray<ActivityResultHandler>();
  private Menu optionsMenu;
  private ProgressDialog loadingDialog;
  private boolean chromeVisible = true;
  private boolean resumed;
  private ManagedMediaPlayer managedMediaPlayer;
  /**
   * The last icon asked for, so an attachment icon that loads late does not replace a newer one.
   */
  private IconId actionBarIcon;

  /**
   * The style resource to apply, or -1 to keep the manifest's theme.
   */
  public int getActivityTheme() {
    return util.getTheme(prefs, true);
  }

  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
  }

  /**
   * Null keeps the theme's action bar background.
   */
  protected Drawable getActionBarBackground() {
    return null;
  }

  /**
   * Runs once onCreate has finished, so subclasses may use the state their onCreate set up.
   */
  protected void setUpActionBar() {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayOptions(getActionBarDisplayOptions());
    Drawable background = getActionBarBackground();
    if (background != null) {
      actionBar.setBackgroundDrawable(background);
    }
  }

  /**
   * The system UI visibility flags the screen keeps while its chrome is shown. The default lays
   * the content out under the status bar, which slides away with the chrome.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  protected int onVisibility() {
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
  }

  /**
   * Applied whenever a content view is set.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected void setStatusBarDefaultState(View view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      view.setSystemUiVisibility(onVisibility());
    }
  }

  /**
   * Hides the status bar when the preference asks for it and it cannot slide with the chrome.
   * FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so each branch clears the other one.
   */
  protected void onResumeAdjustStatusBar() {
    if (!prefs.getShouldShowStatusBar() && !util.useSlidingStatusBar()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    int theme = getActivityTheme();
    if (theme != -1) {
      setTheme(theme);
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    setUpActionBar();
  }

  @Override
  public void setContentView(int layoutResId) {
    super.setContentView(layoutResId);
    setStatusBarDefaultState(getWindow().getDecorView());
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    setStatusBarDefaultState(getWindow().getDecorView());
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    setStatusBarDefaultState(getWindow().getDecorView());
  }

  @Override
  protected void onStart() {
    super.onStart();
    DotsApplication.setVisible(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    currentActivity = this;
    onResumeAdjustStatusBar();
  }

  /**
   * The media player is released on pause, so playback never outlives the screen.
   */
  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
    if (managedMediaPlayer != null) {
      // The view using it may have released it already.
      if (!managedMediaPlayer.isReleased()) {
        managedMediaPlayer.release();
      }
      managedMediaPlayer = null;
    }
  }

  /**
   * Once no screen of the app is visible, the trackers are stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();
    DotsApplication.setVisible(false);
    if (!DotsApplication.isVisible()) {
      stopTracking();
    }
  }

  @Override
  protected void onDestroy() {
    if (currentActivity == this) {
      currentActivity = null;
    }
    hideLoadingDialog();
    asyncHelper.destroy();
    super.onDestroy();
  }

  /**
   * With an action bar that can hold it, the search item expands into a search view.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    optionsMenu = menu;
    MenuItem searchItem = menu.findItem(R.id.menu_search);
    if (searchItem != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
          | MenuItem.SHOW_AS_ACTION_IF_ROOM);
      searchItem.setActionView(getSearchView());
    }
    return true;
  }

  /**
   * Handles Up (home) and the items every screen shares; anything else is not handled.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      // Up returns to the home screen already in the task instead of stacking a new one.
      Intent intent = navigator.homeActivityIntent();
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
    } else if (itemId == R.id.menu_settings) {
      navigator.showSettings(this);
    } else if (itemId == R.id.menu_help) {
      navigator.showHelp(this);
    } else if (itemId == R.id.menu_sync) {
      if (!isDeviceOnline()) {
        Toast.makeText(this, R.string.cant_refresh_offline, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.refreshing, Toast.LENGTH_LONG).show();
        requestFullSync();
      }
    } else if (itemId == R.id.menu_search) {
      // An item with a search view expands on its own; otherwise the search screen is opened.
      if (item.getActionView() == null) {
        navigator.showSearchApps(this);
      }
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * The menu of the last onCreateOptionsMenu, or null before there was one.
   */
  public Menu getOptionsMenu() {
    return optionsMenu;
  }

  /**
   * A search view that sends its query to SearchActivity. Needs Honeycomb or later.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public View getSearchView() {
    SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    searchView.setSearchableInfo(
        searchManager.getSearchableInfo(new ComponentName(this, SearchActivity.class)));
    return searchView;
  }

  public void setResultHandlerForActivityCode(int requestCode, ActivityResultHandler handler) {
    resultHandlers.put(requestCode, handler);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    ActivityResultHandler resultHandler = resultHandlers.get(requestCode);
    if (resultHandler != null) {
      resultHandler.onActivityResult(requestCode, resultCode, intent);
    }
  }

  public ResultReceiver makeDefaultResultReceiver() {
    return new DefaultResultReceiver(this);
  }

  /**
   * A full sync asked for by the user, whose result is reported to them.
   */
  public void requestFullSync() {
    syncUtil.requestFullSync(true, makeDefaultResultReceiver());
  }

  /**
   * @param cancelOnDestroy true posts through asyncHelper, so the runnable is dropped if the
   *     activity is destroyed first; false posts through handler and always runs.
   */
  public void post(boolean cancelOnDestroy, Runnable runnable) {
    if (cancelOnDestroy) {
      asyncHelper.post(runnable);
    } else {
      handler.post(runnable);
    }
  }

  public boolean getChromeVisibility() {
    return chromeVisible;
  }

  public void showChromeBar() {
    chromeVisible = true;
    getSupportActionBar().show();
    updateSystemUiVisibility();
  }

  public void hideChromeBar() {
    chromeVisible = false;
    getSupportActionBar().hide();
    updateSystemUiVisibility();
  }

  public void toggleChromeVisibility() {
    if (getChromeVisibility()) {
      hideChromeBar();
    } else {
      showChromeBar();
    }
  }

  /**
   * A sliding status bar goes with the action bar.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void updateSystemUiVisibility() {
    if (util.useSlidingStatusBar()) {
      getWindow().getDecorView().setSystemUiVisibility(chromeVisible ? onVisibility()
          : onVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
  }

  /**
   * An attachment icon is loaded off the main thread; until it arrives the bar keeps its icon.
   */
  public void setActionBarIcon(final IconId icon) {
    actionBarIcon = icon;
    if (icon.isResourceId()) {
      getSupportActionBar().setLogo(icon.resourceId);
      getSupportActionBar().setIcon(icon.resourceId);
    } else {
      final String iconAppId = appId;
      new QueueTask(Queue.NETWORK_IMAGES) {
        @Override
        protected void doInBackground() {
          final Bitmap bitmap = AttachmentUtil.getIcon(iconAppId, icon.attachmentId);
          if (bitmap != null) {
            asyncHelper.post(new Runnable() {
              @Override
              public void run() {
                if (icon.equals(actionBarIcon)) {
                  Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                  getSupportActionBar().setLogo(drawable);
                  getSupportActionBar().setIcon(drawable);
                }
              }
            });
          }
        }
      }.execute(asyncHelper);
    }
  }

  /**
   * Lets only the orientations the content supports; with both or neither, the device decides.
   */
  public void configureOrientationPreference(boolean hasLandscape, boolean hasPortrait) {
    int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    if (hasLandscape && !hasPortrait) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    } else if (hasPortrait && !hasLandscape) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }
    if (getRequestedOrientation() != orientation) {
      setRequestedOrientation(orientation);
    }
  }

  public Orientation getOrientation() {
    return AndroidUtil.getOrientation(this);
  }

  public boolean isDeviceOnline() {
    return connectivityManager.isConnected();
  }

  public Account getCurrentAccount() {
    return prefs.getAccount();
  }

  public String getCurrentAppId() {
    return appId;
  }

  public DotsShared.ApplicationDesign getCurrentAppDesign() {
    return appId == null ? null : DotsDepend.appDesignCache().get(appId);
  }

  public DotsShared.ApplicationSummary getCurrentAppSummary() {
    return appId == null ? null : DotsDepend.appSummaryCache().get(appId);
  }

  public String getCurrentAppName() {
    DotsShared.ApplicationDesign appDesign = getCurrentAppDesign();
    return appDesign == null ? null : appDesign.getApplication().getName();
  }

  /**
   * Screens that show an article or a section override these two, for help and settings.
   */
  public String getCurrentArticleName() {
    return null;
  }

  public String getCurrentSectionName() {
    return null;
  }

  public Navigator getNavigator() {
    return navigator;
  }

  public SyncUtil getSyncUtil() {
    return syncUtil;
  }

  public DotsStore getStore() {
    return DotsDepend.dotsStore();
  }

  /**
   * The one media player of the app, released when this activity pauses. Null while the activity
   * is not resumed; the caller may try again.
   */
  public ManagedMediaPlayer getManagedMediaPlayer(ManagedMediaPlayer.OnReleaseListener listener) {
    if (!resumed) {
      return null;
    }
    managedMediaPlayer = ManagedMediaPlayer.getInstance();
    managedMediaPlayer.setOnReleaseListener(listener);
    return managedMediaPlayer;
  }

  public void alert(int messageId) {
    alert(getString(messageId));
  }

  public void alert(String message) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .show();
  }

  public void showLoadingDialog() {
    showProgressDialog(R.string.loading);
  }

  public void showProgressDialog(int messageId) {
    hideLoadingDialog();
    loadingDialog = ProgressDialog.show(this, null, getString(messageId), true, false);
  }

  /**
   * May be called from any thread; the dialog dismisses itself on its own thread.
   */
  public void hideLoadingDialog() {
    ProgressDialog dialog = loadingDialog;
    loadingDialog = null;
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /**
   * Reads the text out through the accessibility service, e.g. to a blind user.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  protected void speak(CharSequence text) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      getWindow().getDecorView().announceForAccessibility(text);
    }
  }

  /**
   * Records an event on the analytics trackers, off the main thread and in call order. The
   * trackers are (re)started for the event's app family when it differs from the one they track;
   * a null family keeps the current one.
   */
  public static void track(final String appFamilyId, final AnalyticsEventProvider eventProvider) {
    new QueueTask(Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        DotsTracker tracker = DotsDepend.dotsTracker();
        if (!trackingStarted || (appFamilyId != null && !appFamilyId.equals(trackedAppFamilyId))) {
          tracker.start(makeTrackingExtras(appFamilyId));
          trackingStarted = true;
          trackedAppFamilyId = appFamilyId;
        }
        tracker.trackEvent(eventProvider.get());
      }
    }.execute();
  }

  private static void stopTracking() {
    new QueueTask(Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        if (trackingStarted) {
          DotsDepend.dotsTracker().stop(makeTrackingExtras(trackedAppFamilyId));
          trackingStarted = false;
          trackedAppFamilyId = null;
        }
      }
    }.execute();
  }

  /**
   * The app family and, when its summary has one, the family's own analytics property.
   */
  private static Map<String, String> makeTrackingExtras(String appFamilyId) {
    Map<String, String> extras = Maps.newHashMap();
    extras.put(InternalProtoTracker.TRACKING_APP_FAMILY_ID_KEY, appFamilyId);
    if (appFamilyId != null) {
      DotsShared.AppFamilySummary appFamilySummary =
          DotsDepend.appFamilySummaryCache().get(appFamilyId);
      if (appFamilySummary != null && appFamilySummary.hasAnalyticsId()) {
        extras.put(V2AnalyticsTracker.KEY_APP_ANALYTICS_ID, appFamilySummary.getAnalyticsId());
      }
    }
    return extras;
  }

  /**
   * The server no longer accepts this version. While the app is on screen, the upgrade notice is
   * shown; it may be called from any thread.
   */
  public static void notifyUserOfRequiredUpgrade() {
    if (DotsApplication.isVisible()) {
      Context context = DotsDepend.appContext();
      Intent intent = new Intent(context, UpgradeRequiredActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      context.startActivity(intent);
    }
  }

  /**
   * No auth token could be had for the selected account. A notification asks the user to pick the
   * account again; it opens account selection.
   */
  public static void notifyUserOfAccountProblem() {
    Context context = DotsDepend.appContext();
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
        DotsDepend.navigator().accountSelectionActivityIntent(),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(ACCOUNT_PROBLEM_NOTIFICATION_ID,
        new NotificationCompat.Builder(context)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentIntent(pendingIntent)
            .setContentTitle(context.getString(R.string.authentication_failure))
            .setContentText(context.getString(R.string.authentication_failure_error))
            .setAutoCancel(true)
            .getNotification());
  }

  public static void hideAccountProblemNotification(Context context) {
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(ACCOUNT_PROBLEM_NOTIFICATION_ID);
  }
}
