/*
 * Routes the app's launch. Each time the activity starts or receives a new intent, startFlow does
 * one of three things: it sends the user to account selection, runs an initial library sync behind
 * a spinner, or requests a background full sync and navigates to a target. findTarget builds a
 * TargetInfo from the intent's URI, reading object ids from path segments and a location from path
 * keywords, and falls back to startup preferences on first launch.
 * navigateToTargetMagazinesAndFinish maps that target to a navigator screen and finishes. The
 * showing flag is set while the activity is started and cleared on pause or stop, and it gates
 * sync results and alert dialogs. onCreate handles schema-version upgrades before any of this
 * runs.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Activity that directs to the appropriate launch destination, performing a sync and account
 * selection as needed.
 * <p>
 * Account selection is shown when no account is selected or when the "showAccountSelection"
 * preference is set.
 */
public abstract class StartActivity extends DotsActivity {

  private static final Logd LOGD = Logd.get(StartActivity.class);
  /**
   * Used with matches(), so the whole scheme must be http, https, currents or magazines. Any other
   * scheme leaves the target to the preference fallback alone.
   */
  private static final Pattern PROTOCOL_PATTERN = Pattern.compile("^https?|currents|magazines");

  /**
   * Created lazily by initialSync, then dismissed and nulled when the sync result arrives, so a
   * repeated initialSync call does not stack a second dialog.
   */
  private ProgressDialog progressDialog;
  /**
   * True from onCreate or startFlow until onPause or onStop. Sync callbacks and
   * showAlertDialogAndFinish do nothing while it is false.
   */
  protected boolean showing;

  /**
   * Explicit magazines locations are checked first. Otherwise an app id opens the issue once its
   * sync progress reaches 1000 permille, or else opens the carousel or the issue list depending on
   * the recent preference. LOCATION_EDITION, LOCATION_CURRENTS_HOME and LOCATION_UNSPECIFIED fall
   * through to the app-id check, and a null target or a missing app id goes home.
   */
  private void navigateToTargetMagazinesAndFinish(TargetInfo targetInfo) {
    if (targetInfo == null) {
      navigator.showHome(this);
    } else if (targetInfo.location == TargetInfo.LOCATION_MAGAZINES_HOME_CAROUSEL) {
      navigator.showMagazinesHomeCarousel(this, targetInfo.appId, false);
    } else if (targetInfo.location == TargetInfo.LOCATION_MAGAZINES_HOME_TITLES) {
      navigator.showMagazinesHomeTitles(this);
    } else if (targetInfo.location == TargetInfo.LOCATION_MAGAZINES_HOME_ISSUES) {
      navigator.showMagazinesHomeIssues(this, targetInfo.appFamilyId);
    } else if (targetInfo.appId != null) {
      if (DotsDepend.syncManager().getAppSyncState(targetInfo.appId).progressPermille >= 1000) {
        // Fully downloaded: open the issue directly.
        MagazinesHomeActivity.navigateToApp(this, targetInfo.appId, true);
        return;
      } else {
        if (prefs.getMagazinesHomeShowRecent()) {
          navigator.showMagazinesHomeCarousel(this, targetInfo.appId, false);
        } else {
          // Looks up the APP_FAMILY-typed id related to the app id, so the issue list is scoped to
          // the target's app family.
          String appFamilyId = ObjectId.findIdOfType(targetInfo.appId, DotsShared.ObjectIdProto.Type.APP_FAMILY);
          navigator.showMagazinesHomeIssues(this, appFamilyId);
        }
      }
    } else {
      navigator.showHome(this);
    }
    finish();
  }

  private void startInitialSync() {
    // The Handler is created on the calling thread, so onReceiveResult runs on that thread's
    // looper; that is the main thread when the call comes from startFlow.
    ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results for a paused or stopped activity are dropped entirely, which also leaves the
        // progress dialog undismissed.
        if (!showing) {
          return;
        }
        if (progressDialog != null) {
          progressDialog.dismiss();
          progressDialog = null;
        }
        String accountName;
        switch (resultCode) {
          case DotsSyncService.RESULT_SUCCESS:
            // Success starts a background full sync and hands the original intent back to
            // navigator.showStartActivity, so the launch request is replayed with its deep link
            // intact.
            syncUtil.requestFullSync(false, makeDefaultResultReceiver());
            navigator.showStartActivity(StartActivity.this, getIntent());
            break;
          case DotsSyncService.RESULT_OFFLINE:
            showAlertDialogAndFinish(ResourceResolver.getStartOffline());
            break;
          case DotsSyncService.RESULT_CANCELLED:
            // A cancelled sync replays the start activity the same way as success, but without
            // requesting a full sync.
            navigator.showStartActivity(StartActivity.this, getIntent());
            break;
          case DotsSyncService.RESULT_FORBIDDEN:
            // Falls back to an empty name when no account is stored, so the forbidden message can
            // still be formatted.
            accountName = (prefs.getAccount() != null ? prefs.getAccount().name : "");
            String message = getString(R.string.initial_sync_forbidden, accountName);
            showAlertDialogAndFinish(message, new Runnable() {
              @Override
              public void run() {
                navigator.showAccounts(StartActivity.this, getIntent());
              }
            });
            break;
          case DotsSyncService.RESULT_NO_SPACE:
          case DotsSyncService.RESULT_LOW_SPACE:
            showAlertDialogAndFinish(R.string.nospace_error);
            break;
          // An auth error goes straight to account selection, with no dialog.
          case DotsSyncService.RESULT_AUTH_ERROR:
            selectAccountActivity();
            break;
          case DotsSyncService.RESULT_NETWORK_ERROR:
            showAlertDialogAndFinish(ResourceResolver.getStartNetworkError());
            break;
          // Any result code not listed above shows a generic error and finishes after OK.
          default:
            showAlertDialogAndFinish(R.string.initial_sync_unknown_error);
        }
      }
    };
    syncUtil.requestLibrarySync(resultReceiver);
  }

  /**
   * startFlow calls this after navigateToTarget, so the target is resolved before these flags are
   * written to false.
   */
  protected void completeFlow() {
    if (prefs.getBoolean("firstLaunch", true)) {
      Log.d("StartActivity", "FIRST_LAUNCH = false");
      prefs.setBoolean("firstLaunch", false);
    }
    if (prefs.getBoolean("firstV2Launch", true)) {
      Log.d("StartActivity", "FIRST_V2_LAUNCH = false");
      prefs.setBoolean("firstV2Launch", false);
    }
  }

  /*
   * Returns a target based on the following:
   * - An explicitly selected edition (via a deep link).
   * - A startup edition (via the preferences).
   */
  protected TargetInfo findTarget() {
    String appFamilyId = null;
    String appId = null;
    String postId = null;
    boolean viaReferral = false;
    int location = TargetInfo.LOCATION_UNSPECIFIED;

    Intent intent = getIntent();
    if (intent != null) {
      Uri uri = intent.getData();
      if (uri != null) {
        String scheme = uri.getScheme();
        if (scheme != null) {
          String path = uri.getPath();
          // Both a path and a matching scheme are required. Otherwise only the preference fallback
          // below can supply a target.
          if ((path != null) && PROTOCOL_PATTERN.matcher(scheme).matches()) {
            // Collect object IDs from the path segments.
            List<String> segments = uri.getPathSegments();
            for (String segment : segments) {
              // Segments that do not parse as object ids are skipped. When several segments share
              // a type, the last one wins.
              DotsShared.ObjectIdProto objectId = ObjectId.tryParseObjectId(segment);
              if (objectId != null) {
                switch (objectId.getType()) {
                  case APP_FAMILY:
                    appFamilyId = segment;
                    break;
                  case APPLICATION:
                    appId = segment;
                    break;
                  case POST:
                    postId = segment;
                    break;
                  default:
                    break;
                }
              }
            }
            // Translate the URI location to a location.
            if (path.contains("/editions/") || path.contains("/issue/")) {
              location = TargetInfo.LOCATION_EDITION;
            } else if (path.contains("home/issues") && DotsDepend.isMagazines()) {
              location = TargetInfo.LOCATION_MAGAZINES_HOME_ISSUES;
            } else if (path.contains("home/titles") && DotsDepend.isMagazines()) {
              location = TargetInfo.LOCATION_MAGAZINES_HOME_TITLES;
            } else if (path.contains("home")) {
              if (DotsDepend.isMagazines()) {
                location = TargetInfo.LOCATION_MAGAZINES_HOME_CAROUSEL;
              } else {
                location = TargetInfo.LOCATION_CURRENTS_HOME;
              }
            }
          }
        }
      }
    }
    // If not explicitly passed, fall back to the startup app family and post
    // from the preferences on first launch.
    if ((appFamilyId == null) && prefs.getFirstLaunch()) {
      String prefsAppFamilyId = prefs.getStartupAppFamilyId();
      if (prefsAppFamilyId != null) {
        viaReferral = true;
        appFamilyId = prefsAppFamilyId;
        postId = prefs.getStartupPostId();
      }
    }
    if (appId == null && postId != null) {
      // If only a postId is specified, deduce the appId from it; drop the post
      // if that fails.
      appId = ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.APPLICATION);
      if (appId == null) {
        postId = null;
      }
    }
    return new TargetInfo(appFamilyId, appId, postId, location, viaReferral);
  }

  /**
   * Defaults to true, so an install without this key runs initialSync on its first start.
   */
  protected boolean getNeedsSyncPref() {
    return prefs.getBoolean("needsSync", true);
  }

  protected void initialSync() {
    // The spinner cannot be cancelled, so the user waits until the ResultReceiver in
    // startInitialSync dismisses it.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.authenticating));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
    startInitialSync();
  }

  protected void navigateToTarget() {
    TargetInfo targetInfo = findTarget();
    LOGD.d("Found target %s", targetInfo);
    navigateToTarget(targetInfo);
  }

  /**
   * Overridable hook. By default it delegates to the magazines routing, which also finishes this
   * activity.
   */
  protected void navigateToTarget(TargetInfo targetInfo) {
    navigateToTargetMagazinesAndFinish(targetInfo);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Whichever activity returns a result, and whatever its code, the user lands on home and this
    // activity finishes.
    navigator.showHome(this);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A fresh install reads the defaults, version 1 and firstLaunch true, so it updates with no
    // toast. A stored version of 150 with firstLaunch false sets needsSync, writes 166, calls
    // clearOnDbWipe and shows the updating toast. Version 166 or higher skips all of this.
    int currentVersion = prefs.getInt("dbCurrentVersion", 1);
    boolean firstLaunch = prefs.getBoolean("firstLaunch", true);

    // Detect whether the Dots system is upgrading.
    boolean shouldUpdate = currentVersion < 166;
    boolean showUpgradeDialog = !firstLaunch && shouldUpdate;
    if (shouldUpdate) {
      prefs.setBoolean("needsSync", true);
      prefs.setInt("dbCurrentVersion", 166);
      // Clear old data on schema change.
      if (currentVersion < 166) {
        prefs.clearOnDbWipe();
      }
      // Alert the user if this isn't the first launch.
      if (showUpgradeDialog) {
        Toast.makeText(this, R.string.updating_app, Toast.LENGTH_SHORT).show();
      }
    }
    // Set here as well as in startFlow, so sync results and dialogs are allowed from creation on.
    showing = true;

    prefs.setBoolean("hasAppLaunched", true);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A relaunch into the existing instance reruns the whole start flow.
    startFlow();
  }

  @Override
  protected void onPause() {
    super.onPause();

    showing = false;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // onStart, not onResume, drives the flow, so it runs on each return from the stopped state.
    startFlow();
  }

  @Override
  protected void onStop() {
    super.onStop();

    showing = false;
  }

  protected void selectAccountActivity() {
    // The extra is written into this activity's own intent before it is forwarded, so the accounts
    // screen receives the original data plus the flag.
    getIntent().putExtra("allowAutoSignin", true);
    navigator.showAccounts(this, getIntent());
    finish();
  }

  protected void showAlertDialogAndFinish(int stringId) {
    // Passes no OK action, so pressing OK only finishes the activity.
    showAlertDialogAndFinish(getString(stringId), null);
  }

  protected void showAlertDialogAndFinish(String message, final Runnable onOk) {
    // While hidden, no dialog is shown and finish() is not called either.
    if (showing) {
      new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // onOk runs before finish(), so its navigation starts while this activity is still
            // alive.
            if (onOk != null) {
              onOk.run();
            }
            finish();
          }
        }).show();
    }
  }

  /**
   * Start the startup flow. Called from onStart() and onNewIntent().
   */
  protected void startFlow() {
    showing = true;
    // showAccountSelection defaults to true, so account selection appears on every start until
    // that preference is set to false.
    if (getCurrentAccount() == null || prefs.getBoolean("showAccountSelection", true)) {
      // Ask for account if an account is not selected or if explicitly requested.
      selectAccountActivity();
    } else if (getNeedsSyncPref()) {
      // If we need to sync (e.g. initial sync, upgrade), start the sync directly.
      initialSync();
    } else {
      // The normal case.
      syncUtil.requestFullSync(false, makeDefaultResultReceiver());
      navigateToTarget();
      completeFlow();
    }
  }

  /**
   * Stores info gathered about the application initialization.
   */
  public static class TargetInfo {

    /**
     * Holds the int default 0 unless assigned, which keeps it apart from the constants 1 to 5.
     */
    public static int LOCATION_UNSPECIFIED;

    public static final int LOCATION_EDITION = 1;
    public static final int LOCATION_CURRENTS_HOME = 2;
    public static final int LOCATION_MAGAZINES_HOME_CAROUSEL = 3;
    public static final int LOCATION_MAGAZINES_HOME_TITLES = 4;
    public static final int LOCATION_MAGAZINES_HOME_ISSUES = 5;

    public final String appFamilyId;
    public final String appId;
    public final String postId;
    public final int location;
    public final boolean viaReferral;

    /**
     * Private, so only StartActivity builds targets, through findTarget. The fields are final, so
     * a target cannot change between being logged and being routed.
     */
    private TargetInfo(String inAppFamilyId, String inAppId, String inPostId,
                       int inLocation, boolean inViaReferral) {
      appFamilyId = inAppFamilyId;
      appId = inAppId;
      postId = inPostId;
      location = inLocation;
      viaReferral = inViaReferral;
    }

    @Override
    public String toString() {
      // Feeds the "Found target" debug log in navigateToTarget.
      return Objects.toStringHelper(this)
          .add("appFamilyId", appFamilyId)
          .add("appId", appId)
          .add("postId", postId)
          .add("location", location)
          .add("viaReferral", viaReferral)
          .toString();
    }
  }
}
