/*
 * Builds intents for the app's own screens and for outside apps (browser, calendar, maps, store,
 * video players, settings), and starts them for the caller. The instance factory methods build
 * explicit intents against the application context kept in appContext, and the show methods add
 * extras and start them from the caller's context. The showPost overloads all end in the
 * nine-argument showPost, which either looks up the section through appDesignCache to decide
 * between video playback and EditionActivity, or goes straight to EditionActivity when there is no
 * section id. Post lookups through the store, the database query in showAppFamily and the
 * translation task all run asynchronously, and their results come back through callbacks that then
 * navigate.
 */
package com.google.apps.dots.android.dotslib.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ResultReceiver;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.AccountSelectionActivity;
import com.google.apps.dots.android.dotslib.activity.ArticlePreviewActivity;
import com.google.apps.dots.android.dotslib.activity.BrowserActivity;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.activity.EditionPreviewActivity;
import com.google.apps.dots.android.dotslib.activity.MagazinesHelpActivity;
import com.google.apps.dots.android.dotslib.activity.MagazinesHomeActivity;
import com.google.apps.dots.android.dotslib.activity.MagazinesSettingsActivity;
import com.google.apps.dots.android.dotslib.activity.SearchActivity;
import com.google.apps.dots.android.dotslib.activity.StartFeedbackActivity;
import com.google.apps.dots.android.dotslib.activity.StreamingVideoPlayerActivity;
import com.google.apps.dots.android.dotslib.activity.YoutubePlayerActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;
import com.google.apps.dots.android.dotslib.content.ApplicationDesignCache;
import com.google.apps.dots.android.dotslib.content.PostReadStateSyncableContent;
import com.google.apps.dots.android.dotslib.content.SubscriptionCache;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter;
import com.google.apps.dots.android.dotslib.feedback.FeedbackInformation;
import com.google.apps.dots.android.dotslib.http.UrlResolver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.DotsSyncUris;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.widget.home.MagazinesHomeWidget;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

import java.util.List;
import java.util.Map;

/** Contains utility methods for navigating between activities and displaying things. */
public class Navigator {
  /**
   * Package of the store app: requestPurchase pins its intent to it, and showMagazinesMarket tries
   * it first and drops the restriction when it can't resolve.
   */
  private static final String PLAY_STORE_PACKAGE_NAME = "com.android.vending";
  /**
   * Boolean extra key that requestPurchase sets to true on the purchase intent it sends to the
   * store package.
   */
  private static final String MARKET_RETURN_ON_INSTALL = "use_direct_purchase";

  /**
   * Request code passed to startActivityForResult by requestPurchase, so the calling activity can
   * match the store's result in onActivityResult.
   */
  private static final int REQUEST_CODE_MARKET = 999;
  public static final String APP_ICON_ID_PARAM = "appIconId";
  public static final String APP_NAME_PARAM = "appName";
  public static final String FIELD_ID_PARAM = "fieldId";
  public static final String POST_PARAM = "post";
  public static final String OFFSET_PARAM = "offset";
  public static final String RESTRICT_TO_SINGLE_FIELD_PARAM = "restrictToSingleField";
  public static final int PICK_MEDIA_OFFSET_REQUEST = 0;

  /**
   * Always the application context, never the caller's activity, so the intent factory methods
   * below don't tie this long-lived object to any one screen.
   */
  protected final Context appContext;
  protected final LocalPreferences prefs;
  protected final SubscriptionCache subscriptionCache;
  /**
   * Used to fetch full posts asynchronously for showOriginalUrl and showPostAsVideo(String).
   */
  protected final DotsStore store;
  protected final SyncUtil syncUtil;
  /**
   * Supplies the Section that showPost inspects to decide whether a post in a videos section plays
   * as a video.
   */
  protected final ApplicationDesignCache appDesignCache;
  protected final UrlResolver urlResolver;
  protected final DotsUris dotsUris;
  /**
   * Checked by showVideo before any video intent is built; when offline the user gets an alert
   * instead.
   */
  protected final DotsConnectivityManager connectivityManager;
  /**
   * Used by showPostAsVideo to mark a post read a few seconds after its video launches.
   */
  protected final PostReadStateSyncableContent postReadStateSyncableContent;

  public Navigator(Context appContext, LocalPreferences prefs, DotsStore store, SyncUtil syncUtil,
      ApplicationDesignCache appDesignCache, SubscriptionCache subscriptionCache,
      UrlResolver urlResolver, DotsUris dotsUris,
      DotsConnectivityManager connectivityManager, PostReadStateSyncableContent postReadStateSyncableContent) {
    // getApplicationContext is taken here so that passing an activity to the constructor does not
    // keep that activity reachable.
    this.appContext = appContext.getApplicationContext();
    this.prefs = prefs;
    this.store = store;
    this.syncUtil = syncUtil;
    this.appDesignCache = appDesignCache;
    this.subscriptionCache = subscriptionCache;
    this.urlResolver = urlResolver;
    this.dotsUris = dotsUris;
    this.connectivityManager = connectivityManager;
    this.postReadStateSyncableContent = postReadStateSyncableContent;
  }

  /**
   * Mutates and returns to: all extras of from are added and its data URI replaces to's, so
   * showAccounts and showStartActivity forward what launched the caller. A null from leaves to
   * unchanged.
   */
  private Intent copyIntentExtraAndData(Intent to, Intent from) {
    if (from != null) {
      to.putExtras(from);
      // This overwrites any data already on to, with null when from carries none.
      to.setData(from.getData());
    }
    return to;
  }

  /**
   * Explicit intent for activityClass carrying the edition id under "appId"; every EditionActivity
   * intent in this class starts here, and a null appId is stored as a null extra.
   */
  public static Intent getIntent(Context context, Class<?> activityClass, String appId) {
    Intent intent = new Intent(context, activityClass);
    intent.putExtra("appId", appId);
    return intent;
  }

  /**
   * Judges a resolved component to be a browser by its class name alone: a name ending in
   * ".BrowserActivity" (which also matches this library's own BrowserActivity) or starting with
   * one of several browser package prefixes. resolvedComponent must not be null.
   */
  private boolean isBrowserApp(ComponentInfo resolvedComponent) {
    return resolvedComponent.name.endsWith(".BrowserActivity")
        || resolvedComponent.name.startsWith("org.mozilla.firefox")
        || resolvedComponent.name.startsWith("com.android.apps.chrome")
        || resolvedComponent.name.startsWith("com.android.chrome")
        || resolvedComponent.name.startsWith("com.google.android.apps.chrome")
        || resolvedComponent.name.startsWith("com.opera.");
  }

  /**
   * Static, unlike the instance factories, so it builds against the given context rather than
   * appContext; it opens the home screen on its titles view.
   */
  public static Intent makeMagazinesHomeTitlesIntent(Context context) {
    Intent intent = new Intent(context, MagazinesHomeActivity.class);
    intent.putExtra("magazinesHomeWidget_DisplayedView", MagazinesHomeWidget.VIEW_TITLES);
    return intent;
  }

  /**
   * EditionActivity intent with entry type SECTION_ENTRY, so the edition opens on one post inside
   * its section, plus the section, post, sync and chrome bar extras.
   */
  public static Intent makeShowPostInEditionActivityIntent(final Context context,
      String appId, String sectionId, String postId, PageLocation pageLocation, boolean syncIfStale, boolean isSavedPostView,
      boolean showChromeBar) {
    Intent intent = getIntent(context, EditionActivity.class, appId);
    intent.putExtra("entryType", EntryAdapter.EntryType.SECTION_ENTRY.toString());
    intent.putExtra("sectionId", sectionId);
    intent.putExtra("postId", postId);
    // A null page location adds no "pageLocation" extra at all, rather than a null string.
    if (pageLocation != null) {
      intent.putExtra("pageLocation", pageLocation.toString());
    }
    intent.putExtra("syncIfStale", syncIfStale);
    intent.putExtra("chromeBarVisible", showChromeBar);
    return intent;
  }

  /**
   * MATCH_DEFAULT_ONLY keeps only activities declaring the default category, the same set an
   * implicit startActivity would consider, so an empty list means launching would fail.
   */
  private List<ResolveInfo> queryIntents(Context context, Intent intent) {
    return context.getPackageManager().queryIntentActivities(intent,
        PackageManager.MATCH_DEFAULT_ONLY);
  }

  /**
   * Suppressed because startActivity with an options bundle needs API 16; the Runnable below
   * checks the SDK level at run time.
   */
  @SuppressLint("NewApi")
  private void showPostInEditionActivity(final DotsActivity context, final String appId,
      final String sectionId, final String postId, final PageLocation pageLocation,
      final boolean syncIfStale, final boolean isSavedPostView,
      final boolean showChromeBar, final View zoomView) {
    // The intent is built now, on the caller's thread, but starting it is deferred to the Runnable
    // handed to the activity's post method.
    final Intent intent = makeShowPostInEditionActivityIntent(context, appId, sectionId, postId,
        pageLocation, syncIfStale, isSavedPostView, showChromeBar);

    context.post(false, new Runnable() {
      @Override
      public void run() {
        // The scale-up transition grows from the tapped view's full bounds (0,0 to its width and
        // height); without a view or below API 16 the default transition is used.
        if (zoomView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(zoomView, 0, 0,
              zoomView.getWidth(), zoomView.getHeight());
          context.startActivity(intent, opts.toBundle());
        } else {
          context.startActivity(intent);
        }
      }
    });
  }

  /**
   * Opens the system search UI targeting the given searchable activity.
   * @param context The context launching the search.
   * @param searchableActivity The activity that receives the search.
   * @return whether a search manager was available.
   */
  private boolean showSearchFor(Context context, Class<?> searchableActivity) {
    // getSystemService can return null here; then no search starts and false lets the caller fall
    // back.
    SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
    if (searchManager != null) {
      ComponentName searchableActivityComponent = new ComponentName(context, searchableActivity);
      searchManager.startSearch(null /* initialQuery */, false /* selectInitialQuery */,
          searchableActivityComponent, null /* appSearchData */, false /* globalSearch */);
      return true;
    } else {
      return false;
    }
  }

  /**
   * A null or empty url is ignored and nothing launches. Otherwise the given intent, explicit or
   * implicit, gets the parsed URL as data and is started, so an ActivityNotFoundException from
   * startActivity reaches the caller.
   */
  private void showUrlByIntent(Context context, String url, Intent intent) {
    if (!Strings.isNullOrEmpty(url)) {
      intent.setData(Uri.parse(url));
      context.startActivity(intent);
    }
  }

  /**
   * The factory methods from here on build explicit intents against appContext with no extras; the
   * show methods add extras and start them from the caller's context.
   */
  public Intent accountSelectionActivityIntent() {
    return new Intent(appContext, AccountSelectionActivity.class);
  }

  public Intent articlePreviewActivityIntent() {
    return new Intent(appContext, ArticlePreviewActivity.class);
  }

  public Intent browserActivityIntent() {
    return new Intent(appContext, BrowserActivity.class);
  }

  public Intent editionPreviewActivityIntent() {
    return new Intent(appContext, EditionPreviewActivity.class);
  }

  public Intent feedbackActivityIntent() {
    return new Intent(appContext, StartFeedbackActivity.class);
  }

  /**
   * Picks a player for the first value of item and returns null when item has no values or no
   * branch matches. Non-magazine builds use in-app players, with ids linking the video back to its
   * post; magazine builds open the video outside the app by service type. Example: magazines,
   * YOUTUBE, id "abc" gives "vnd.youtube:abc" when some app handles it, else the watch page URL.
   */
  public Intent getShowVideoIntent(Context context, Post post, Item item) {
    Intent intent = null;
    if (item.getValueCount() > 0) {
      Item.Value value0 = item.getValue(0);
      if (!DotsDepend.isMagazines()) {
        if (value0.hasVideo()) {
          intent = youtubePlayerActivityIntent();
          intent.putExtra("videoId", value0.getVideo().getServiceId());
          intent.putExtra("postId", post.getPostId());
          intent.putExtra("sectionId", post.getSectionId());
          intent.putExtra("appId", post.getAppId());
        }
        else if (value0.hasStreamingVideo()) {
          intent = streamingVideoPlayerActivityIntent();
          intent.putExtra("videoUrl",
              value0.getStreamingVideo().getOriginalUri());
        }
      } else if (value0.hasVideo()) {
        String videoId = value0.getVideo().getServiceId();
        // Service types other than YOUTUBE and VIMEO match no case and leave intent null, as does
        // streaming video in magazine builds; showVideo then alerts that the video wasn't found.
        switch(value0.getVideo().getServiceType()) {
          case YOUTUBE:
            // Prefer the YouTube app, falling back to the web page.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            if (!isIntentAvailable(context, intent)) {
              intent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse("http://www.youtube.com/watch?v=" + videoId));
            }
            break;
          case VIMEO:
            intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://vimeo.com/m/#/" + videoId));
            break;
        }
      }
    }
    return intent;
  }

  /**
   * EditionActivity intent with entry type TOC, so the edition opens on its table of contents.
   */
  public Intent getTocIntent(Context context, String appId, boolean syncIfStale) {
    Intent intent = getIntent(context, EditionActivity.class, appId);
    intent.putExtra("entryType", EntryAdapter.EntryType.TOC.toString());
    intent.putExtra("syncIfStale", syncIfStale);
    return intent;
  }

  public Intent helpActivityIntent() {
    return new Intent(appContext, MagazinesHelpActivity.class);
  }

  public Intent homeActivityIntent() {
    return new Intent(appContext, MagazinesHomeActivity.class);
  }

  /**
   * True when at least one default-category activity would accept intent; getShowVideoIntent uses
   * it to choose between the app URI and the web page.
   */
  public boolean isIntentAvailable(Context context, Intent intent) {
    List<ResolveInfo> res = queryIntents(context, intent);
    return !res.isEmpty();
  }

  /**
   * For some intents (e.g. ACTION_VIEW for a webpage), the resolver may allow launching by a browser app.
   * This checks the resolved components and skips browser apps.
   *
   * @return whether there is something else other than a browser app capable of resolving this intent.
   */
  public boolean isNonBrowserIntentAvailable(Context context, Intent intent) {
    // firstNonNull takes the activity info and falls back to the service info, and throws if both
    // are null. The first non-browser match returns true, so an empty result list gives false.
    for (ResolveInfo resolveInfo: queryIntents(context, intent)) {
      if (!isBrowserApp(Objects.firstNonNull(resolveInfo.activityInfo, resolveInfo.serviceInfo))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Opens the system location settings through an explicit component in the settings package;
   * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. If that component isn't present,
   * the ActivityNotFoundException reaches the caller.
   */
  public void launchGpsOptions(Context context) {
    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    gpsOptionsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.SecuritySettings");
    // With an explicit component the target is fixed, so the action and category set above don't
    // choose which activity opens.
    gpsOptionsIntent.setComponent(cn);
    gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(gpsOptionsIntent);
  }

  /**
   * Home intent showing the carousel view on appId; startInCarousel travels under the
   * default-position key.
   */
  public Intent makeMagazinesHomeCarouselIntent(Context context, String appId, boolean startInCarousel) {
    Intent intent = homeActivityIntent();
    intent.putExtra("magazinesHomeWidget_DisplayedApp", appId);
    intent.putExtra("magazinesHomeWidget_DefaultPosition", startInCarousel);
    intent.putExtra("magazinesHomeWidget_DisplayedView", MagazinesHomeWidget.VIEW_CAROUSEL);
    return intent;
  }

  /**
   * Home intent showing the issues view for every issue of one app family.
   */
  public Intent makeMagazinesHomeIssuesIntent(Context context, String appFamilyId) {
    Intent intent = homeActivityIntent();
    intent.putExtra("magazinesHomeWidget_DisplayedAppFamily", appFamilyId);
    intent.putExtra("magazinesHomeWidget_DisplayedView", MagazinesHomeWidget.VIEW_ISSUES);
    return intent;
  }

  /**
   * Protected so subclasses can change it; entry type SECTION_TOC opens the section's own contents
   * page rather than a single post.
   */
  protected Intent makeShowSectionIntent(Context context, String appId, String sectionId) {
    Intent intent = getIntent(context, EditionActivity.class, appId);
    intent.putExtra("entryType", EntryAdapter.EntryType.SECTION_TOC.toString());
    intent.putExtra("sectionId", sectionId);
    return intent;
  }


  /**
   * Does nothing under the monkey test tool, so automated runs never leave for the store.
   * Otherwise the URI opens only in the store package and the result returns with
   * REQUEST_CODE_MARKET; if that package can't handle it, startActivityForResult throws
   * ActivityNotFoundException.
   */
  public void requestPurchase(Activity activity, String purchaseUri) {
    if (ActivityManager.isUserAMonkey())  {
      return;
    }

    Intent purchaseIntent =
        new Intent(Intent.ACTION_VIEW, Uri.parse(purchaseUri));
    purchaseIntent.setPackage(PLAY_STORE_PACKAGE_NAME);
    purchaseIntent.putExtra(MARKET_RETURN_ON_INSTALL, true);
    purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    activity.startActivityForResult(purchaseIntent, REQUEST_CODE_MARKET);
  }

  /**
   * Skipped under the monkey test tool. Each captured key and value becomes a string extra on the
   * feedback intent; a null map sends the intent without extras.
   */
  public void sendFeedback(Activity activity) {
    if (ActivityManager.isUserAMonkey()) {
      return;
    }
    Map<String, String> feedbackInfo = FeedbackInformation.capture(activity);
    Intent feedbackIntent = feedbackActivityIntent();
    if (feedbackInfo != null) {
      for (Map.Entry<String, String> entry : feedbackInfo.entrySet()) {
        feedbackIntent.putExtra(entry.getKey(), entry.getValue());
      }
    }
    activity.startActivity(feedbackIntent);
  }

  public void setDesiredHomePost(String postId) {
    // Does nothing by default.
  }

  public void setDesiredHomeSectionAndPost(String appId, String sectionId) {
    // Does nothing by default.
  }

  public Intent settingsActivityIntent() {
    return new Intent(appContext, MagazinesSettingsActivity.class);
  }

  /**
   * setFlags replaces any earlier flags with CLEAR_TOP only, so if account selection is already in
   * the task, the activities above it are finished.
   */
  public void showAccounts(Context context, Intent sourceIntent) {
    Intent intent = copyIntentExtraAndData(accountSelectionActivityIntent(), sourceIntent);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(intent);
  }

  /**
   * Same lookup with defaultToHome false, so a missing edition shows an alert instead of going
   * home.
   */
  public void showAppFamily(final DotsActivity context, final String appFamilyId) {
    showAppFamily(context, appFamilyId, false);
  }

  /**
   * Resolves an app family to one of its edition app ids and opens that edition's contents page.
   * The loading dialog shown first is hidden in onPostExecute. The query runs on the DATABASE_READ
   * queue, and when no row matches, the null result triggers onCancelled directly, which either
   * goes home or alerts.
   */
  public void showAppFamily(final DotsActivity activity, final String appFamilyId, final boolean defaultToHome) {
    activity.showLoadingDialog();
    new ResultAsyncTask<String>(DotsAsyncTask.Queue.DATABASE_READ) {
      @Override
      protected String doInBackground() {
        final String[] projection = new String[] {
            Columns.APP_ID_COLUMN.name
        };
        // The family id is bound through selectionArgs instead of being joined into the SQL
        // string.
        String selection = Columns.APP_FAMILY_ID_COLUMN + " = ?";
        String[] selectionArgs = new String[] { appFamilyId };
        Uri uri = DotsContentUris.editions();
        Cursor cursor = activity.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        String result = null;
        // On a fresh cursor moveToNext lands on the first row; only that row's app id is used,
        // even when the family has several editions.
        if (cursor.moveToNext()) {
          result = cursor.getString(cursor.getColumnIndex(Columns.APP_ID_COLUMN.name));
        }
        cursor.close();
        return result;
      }
      @Override
      protected void onPostExecute(String result) {
        activity.hideLoadingDialog();
        if (result == null) {
          // Calling onCancelled here makes "no edition found" take the same fallback as a
          // cancelled task.
          onCancelled();
        } else {
          showToc(activity, result, false);
        }
      }
      @Override
      protected void onCancelled() {
        if (defaultToHome) {
          showHome(activity);
        } else {
          activity.alert(activity.getResources().getString(R.string.edition_not_found));
        }
      }
    }.execute(activity.asyncHelper);
  }

  /**
   * TargetApi because CalendarContract needs API 14. Only a first item value holding a date-time
   * adds an event; its value goes unchanged as EXTRA_EVENT_BEGIN_TIME, which the calendar contract
   * reads as milliseconds since the epoch, and the post title becomes the event title.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public void showCalendar(DotsActivity activity, Post post, Item item) {
    if (item.getValueCount() > 0) {
      Item.Value value = item.getValue(0);
      if (value != null && value.hasDateTime()) {
        long startTime = value.getDateTime().getValue();
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
            .setData(Events.CONTENT_URI)
            .putExtra(Events.TITLE, post.getSummary().getTitle())
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
        activity.startActivity(calendarIntent);
      }
    }
  }

  /**
   * Same settings screen with developerMode true and no app, edition or article context.
   */
  public void showDeveloperSettings(Activity context) {
    showSettings(context, true, null, null, null);
  }

  /**
   * firstLaunch is read from preferences and defaults to true when it was never stored.
   */
  public void showEditionPreview(DotsActivity context, String appFamilyId) {
    Intent intent = editionPreviewActivityIntent();
    intent.putExtra("appFamilyId", appFamilyId);
    intent.putExtra("firstLaunch",
        prefs.getBoolean("firstLaunch", true /* defaultValue */));
    context.startActivity(intent);
  }

  public void showHelp(Activity context, String appId, String editionName,
      String articleOrSectionName) {
    Intent intent = helpActivityIntent();
    // The help page URL is the API base URL joined directly to the help path resource, so any
    // separator between them must come from one of the two strings.
    intent.setData(Uri.parse(urlResolver.getApiUrl() + context.getString(R.string.magazines_help_uri)));
    intent.putExtra("appId", appId);
    intent.putExtra("editionName", editionName);
    intent.putExtra("articleOrSectionName", articleOrSectionName);
    context.startActivity(intent);
  }
  /**
   * Fills help context from the current screen: the article name when there is one, else the
   * section name.
   */
  public void showHelp(DotsActivity context) {
    String postId = context.getCurrentArticleName();
    showHelp(context, context.getCurrentAppId(), context.getCurrentAppName(),
        (postId != null) ? postId : context.getCurrentSectionName());
  }

  public void showHome(Context context) {
    context.startActivity(homeActivityIntent());
  }

  /**
   * Asks the user to translate the edition into the preferred language, or to remove an existing
   * translation. OK shows a toast and queues a background task that updates the subscription's
   * language, requests a translation sync and logs an analytics event; cancel does nothing.
   */
  public void showLanguageChooser(final DotsActivity context, final Application app,
      final Runnable onClickCallback, final ResultReceiver syncReceiver) {
    final Translation curTranslation = Translation.fromLanguageCode(app.getLanguageCode());
    final Translation prefTranslation = Translation.getPreferred();
    Resources res = context.getResources();
    // An app that already has a translation code is offered untranslation instead of translation.
    final boolean removeTranslation = app.hasTranslationCode();
    String message;

    // Only the untranslate messages use this target language, but it is computed on both branches.
    Translation translateToTranslation = Translation.fromLanguageCode(app.getTranslationCode());
    if (removeTranslation) {
      // Each branch has a variant for an unknown source language, so the message chosen is one of
      // four.
      if (curTranslation == Translation.UNDEFINED) {
        message = res.getString(R.string.edition_untranslate_message_no_source,
            translateToTranslation.getDisplayName(context));
      } else {
        message = res.getString(R.string.edition_untranslate_message,
            translateToTranslation.getDisplayName(context),
            curTranslation.getDisplayName(context));
      }
    } else {
      if (curTranslation == Translation.UNDEFINED) {
        message = res.getString(R.string.edition_translate_message_no_source,
            prefTranslation.getDisplayName(context));
      } else {
        message = res.getString(R.string.edition_translate_message,
            curTranslation.getDisplayName(context), prefTranslation.getDisplayName(context));
      }
    }

    DialogInterface.OnClickListener onOkButtonClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The toast appears at once on the UI thread, before the background work starts.
        Toast.makeText(context, removeTranslation ? R.string.syncing : R.string.translating_edition,
            Toast.LENGTH_SHORT).show();
        new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
          @Override
          protected void doInBackground() {
            final String trackingLabel;
            DotsShared.Library.Subscription sub = subscriptionCache.get(app.getAppFamilyId());
            // No subscription for the family means no language change or sync; the failure toast
            // goes through the activity handler because this code runs on the database write
            // queue.
            if (sub == null) {
              context.handler.post(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(context, R.string.translate_failed_no_sub, Toast.LENGTH_SHORT).show();
                }
              });
              trackingLabel = "failure";
            } else {
              if (removeTranslation) {
                // A null language code clears the translation; the else branch stores the
                // preferred language code.
                SubscriptionUtil.updateLanguage(context, sub.getSubscriptionId(), null, false);
              } else {
                SubscriptionUtil.updateLanguage(context, sub.getSubscriptionId(),
                    prefTranslation.toLanguageCode(), false);
              }
              // The translation sync URI is marked as user initiated and requested at high
              // priority, and syncReceiver is handed to the sync request.
              Uri validatedTranslationSyncUri =
                  DotsSyncUris.markAsUserInitiated(DotsSyncUris.translationSyncUri(app.getAppId()));
              syncUtil.requestSync(validatedTranslationSyncUri, DotsSyncUris.HIGH_PRIORITY,
                  syncReceiver);
              // Assigned exactly once on each branch so the final variable can be captured by the
              // analytics provider below; on the untranslate path it is still the preferred
              // language code.
              trackingLabel = prefTranslation.toLanguageCode();
            }
            DotsActivity.track(null, new AnalyticsEventBuilder.AnalyticsEventProvider() {
              @Override
              public DotsShared.AnalyticsEvent get() {
                return AnalyticsEventBuilder.getBasicAnalyticsEvent(app.getAppId(), null, null)
                    .setCategory("ui")
                    .setAction("translate")
                    .setLabel(trackingLabel)
                    .build();
              }
            });
          }
        }.execute();
        // Runs right after the task is queued, before the subscription update or sync has
        // finished.
        onClickCallback.run();
      }
    };

    AlertDialog translateDialog = new AlertDialog.Builder(context)
        .setTitle(R.string.translate_this_edition)
        .setMessage(message)
        .setPositiveButton(removeTranslation ? R.string.untranslate :
            R.string.translate, onOkButtonClickListener)
        .setNegativeButton(res.getString(R.string.no_thanks), null)
        .create();
    // Tapping outside the dialog dismisses it, with the same result as "no thanks".
    translateDialog.setCanceledOnTouchOutside(true);
    translateDialog.show();
  }

  public void showLastViewedEditionActivity(Context context) {
    // Show the last-viewed edition page, if one was stored.
    if (prefs.getString("currentsEditionEntryType") != null) {
      Intent intent = getIntent(context, EditionActivity.class,
          prefs.getString("currentsEditionAppId"));
      intent.putExtra("entryType", prefs.getString("currentsEditionEntryType"));
      intent.putExtra("sectionId", prefs.getString("currentsEditionSectionId"));
      intent.putExtra("postId", prefs.getString("currentsEditionPostId"));
      intent.putExtra("pageLocation", prefs.getString("currentsEditionPageLocation"));
      context.startActivity(intent);
    }
  }

  /**
   * Builds a geo URI centred on the first value's coordinates with a labelled marker, for example
   * latitude 40.5, longitude -73.2 and address "Main St" gives
   * "geo:40.5,-73.2?z=13&q=40.5,-73.2(Main%20St)". Items without a location value are ignored.
   */
  public void showLocation(DotsActivity context, DotsShared.Item item) {
    if (item.getValueCount() > 0) {
      Item.Value value = item.getValue(0);
      if (value != null && value.hasLocation()) {
        Item.Value.Location location = value.getLocation();
        String locationString =
            location.getLatitude() + "," + location.getLongitude();
        // Encoding the label keeps spaces and characters such as & or ? in the address from
        // breaking the query; without an address the marker label resource is used.
        String addressEncoded = location.hasAddress() ? Uri.encode(location.getAddress())
            : Uri.encode(context.getString(R.string.map_marker_label));
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("geo:" + locationString + "?z=13&q=" + locationString + "(" + addressEncoded + ")"));
        context.startActivity(intent);
      }
    }
  }

  public void showMagazinesHomeCarousel(Context context, String appId, boolean startInCarousel) {
    context.startActivity(makeMagazinesHomeCarouselIntent(context, appId, startInCarousel));
  }

  public void showMagazinesHomeIssues(Context context, String appFamilyId) {
    context.startActivity(makeMagazinesHomeIssuesIntent(context, appFamilyId));
  }

  public void showMagazinesHomeTitles(Context context) {
    context.startActivity(makeMagazinesHomeTitlesIntent(context));
  }

  public void showMagazinesMarket(Context context) {
    // Try to show Play's target page, falling back as necessary.
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(context.getResources().getString(R.string.magazines_market_uri)));
    intent.setPackage(PLAY_STORE_PACKAGE_NAME);
    // resolveActivity returns null when the store package can't handle the URI; clearing the
    // package then lets any capable app open it.
    if (context.getPackageManager().resolveActivity(intent, 0) == null) {
      intent.setPackage(null);
    }
    // setFlags replaces all flags; NEW_TASK allows a non-activity context, and CLEAR_TASK clears
    // the task the target runs in before it starts.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // When no app can handle the URI, the exception is caught and nothing visible happens.
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException ex) {}

  }

  public void showManageMagazineSubscriptions(Context context) {
    // Opened in an outside browser through showUrlExternal, not in the in-app browser.
    showUrlExternal(context, dotsUris.getMagazinesLibraryManagementUrl());
  }

  /**
   * Loads the full post asynchronously and, once the callback runs on the UI thread, opens the
   * first item whose field id is "external_postUrl" in the in-app browser; a post without such an
   * item gives an alert.
   */
  public void showOriginalUrl(final DotsActivity context, final PostSummary postSummary) {
    store.getPost(context, postSummary.getPostId(), null, new UiThreadErrorHandledCallback<PostResult>(context) {
      @Override
      public void onSuccessUi(PostResult result) {
        for (Item item : result.getPost().getItemList()) {
          if ("external_postUrl".equals(item.getFieldId())) {
            showUrl(context, item);
            return;
          }
        }
        context.alert(context.getString(R.string.original_url_not_found));
      }
    });
  }

  public void showPost(DotsActivity context, Post post) {
    // This overload takes postId before appId and sectionId, unlike the longer overloads, which
    // take appId, sectionId, then postId.
    showPost(context, post.getPostId(), post.getAppId(), post.getSectionId());
  }

  public void showPost(DotsActivity context, PostSummary postSummary) {
    showPost(context, postSummary.getPostId(), postSummary.getAppId(), postSummary.getSectionId());
  }

  public void showPost(DotsActivity context, PostSummary postSummary, boolean chromeBarVisible, View zoomView) {
    // Opens at the top of the post, with no stale sync, so the tapped view can animate into the
    // article.
    showPost(context, postSummary.getAppId(), postSummary.getSectionId(), postSummary.getPostId(),
        PageLocation.fromFraction(0f), false, chromeBarVisible, zoomView);
  }

  public void showPost(DotsActivity context, String postId) {
    // Fails fast on a null id, since the app and section ids are both derived from parts embedded
    // in postId by ObjectId.findIdOfType.
    Preconditions.checkNotNull(postId);
    showPost(context,
        postId,
        ObjectId.findIdOfType(postId, ObjectIdProto.Type.APPLICATION),
        ObjectId.findIdOfType(postId, ObjectIdProto.Type.SECTION));
  }

  /**
   * Derives app and section ids from postId like the overload above, but starts at the given
   * fraction of the post with the chrome bar shown.
   */
  public void showPost(DotsActivity context, String postId, float pageOffsetFraction) {
    showPost(context,
        ObjectId.findIdOfType(postId, ObjectIdProto.Type.APPLICATION),
        ObjectId.findIdOfType(postId, ObjectIdProto.Type.SECTION),
        postId,
        PageLocation.fromFraction(pageOffsetFraction),
        false /* syncIfStale */,
        true /* chromeBarVisible */,
        null);
  }

  public void showPost(DotsActivity context, String postId, String appId, String sectionId) {
    // Opens at the top with the chrome bar shown and no zoom animation.
    showPost(context, appId, sectionId, postId, PageLocation.fromFraction(0f), false, true /* chromeBarVisible */, null);
  }


  public void showPost(DotsActivity context, String appId, String sectionId,
      String postId, PageLocation pageLocation, boolean syncIfStale, final boolean chromeBarVisible,
      View zoomView) {
    // Fills isSavedPostView with false for the full overload.
    showPost(context, appId, sectionId, postId, pageLocation, syncIfStale, false, chromeBarVisible, zoomView);
  }

  /**
   * Without a section id the post opens directly in EditionActivity. Otherwise the section is
   * looked up asynchronously and the callback chooses: a post in a VIDEOS section plays as a
   * video, anything else opens in EditionActivity.
   */
  public void showPost(final DotsActivity context, final String appId, final String sectionId,
      final String postId, final PageLocation pageLocation, final boolean syncIfStale, final boolean isSavedPostView,
      final boolean chromeBarVisible, final View zoomView) {
    if (sectionId == null) {
      showPostInEditionActivity(context, appId, sectionId, postId, pageLocation, syncIfStale, isSavedPostView,
          chromeBarVisible, zoomView);
    } else {
      DotsSimpleCallback<Section> showPostCallback = new DotsSimpleCallback<Section>() {
        @Override
        public void onResult(Section section) {
          // Example: post "abc" in a videos section plays as a video, while an id starting with
          // "section_toc_" still opens in the edition; a null section, from a fake app id or a
          // failed lookup, also opens in the edition.
          if (section != null && section.getType() == Section.SectionType.VIDEOS
              && !postId.startsWith("section_toc_")) {
            showPostAsVideo(context, postId);
          } else {
            showPostInEditionActivity(context, appId, sectionId, postId, pageLocation, syncIfStale,
              isSavedPostView, chromeBarVisible, zoomView);
          }
        }
      };

      // No section can be looked up for a missing or fake app id.
      if (ObjectId.isNullOrFakeAppId(appId)) {
        showPostCallback.onResult(null);
      } else {
        appDesignCache.getSection(appId, sectionId, null, showPostCallback);
      }
    }
  }

  /**
   * Plays the first video item of post and, after a successful launch, marks the post read. A post
   * with no matching item does nothing.
   */
  public void showPostAsVideo(final DotsActivity context, Post post) {
    Item videoItem = null;
    // The loop stops at the first match in item order, so a post with several videos plays only
    // the earliest; streaming video counts only outside magazine builds.
    for (Item item : post.getItemList()) {
      if (ItemUtil.getItemType(item) == Item.Type.VIDEO) {
        videoItem = item;
        break;
      } else if (!DotsDepend.isMagazines() && ItemUtil.getItemType(item) == Item.Type.STREAMING_VIDEO) {
        videoItem = item;
        break;
      }
    }

    if (videoItem != null) {
      boolean success = showVideo(context, post, videoItem);
      if (success) {
        // Mark the post as read after a delay of 3 seconds.
        final String postId = post.getPostId();
        // Posted to the activity handler, so the read state is saved even if the user comes back
        // before the delay ends.
        context.handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            postReadStateSyncableContent.saveReadStateToPost(postId, true, true);
          }
        }, 3000);
      }
    }
  }

  public void showPostAsVideo(final DotsActivity context, final String postId) {
    // The post is fetched asynchronously and the video is chosen on the UI thread once the result
    // arrives.
    store.getPost(context, postId, null, new UiThreadErrorHandledCallback<PostResult>(context) {
      @Override
      public void onSuccessUi(PostResult result) {
        showPostAsVideo(context, result.getPost());
      }
    });
  }

  /**
   * Preview intent carrying the post and app ids, the stored firstLaunch flag (true when unset)
   * and whether the preview should move its task to the back.
   */
  public void showPostPreview(DotsActivity context, String postId, String appId, boolean moveTaskToBack) {
    Intent intent = articlePreviewActivityIntent();
    intent.putExtra("postId", postId);
    intent.putExtra("appId", appId);
    intent.putExtra("firstLaunch",
        prefs.getBoolean("firstLaunch", true /* defaultValue */));
    intent.putExtra("moveTaskToBack", moveTaskToBack);
    context.startActivity(intent);
  }

  public boolean showSearchApps(Context context) {
    // False means no search manager was available and no search UI opened.
    return showSearchFor(context, SearchActivity.class);
  }

  public void showSection(Context context, String appId, String sectionId) {
    context.startActivity(makeShowSectionIntent(context, appId, sectionId));
  }

  public void showSettings(Activity context) {
    // Plain settings: developer mode off and no app, edition or article context.
    showSettings(context, false, null, null, null);
  }

  public void showSettings(Activity context, boolean showDeveloperPreferences, String appId,
      String editionName, String articleOrSectionName) {
    Intent intent = settingsActivityIntent();
    intent.putExtra("developerMode", showDeveloperPreferences);
    intent.putExtra("appId", appId);
    intent.putExtra("editionName", editionName);
    intent.putExtra("articleOrSectionName", articleOrSectionName);
    context.startActivity(intent);
  }

  public void showSettings(DotsActivity context) {
    // Context comes from the current screen: the article name when there is one, else the section
    // name.
    String postId = context.getCurrentArticleName();
    showSettings(context, false, context.getCurrentAppId(), context.getCurrentAppName(),
        (postId != null) ? postId : context.getCurrentSectionName()
    );
  }

  public void showStartActivity(Context context, Intent sourceIntent) {
    Intent startIntent = startActivityIntent();
    // The start activity gets the source intent's extras and data, so whatever arrived with the
    // caller is passed on.
    copyIntentExtraAndData(startIntent, sourceIntent);
    context.startActivity(startIntent);
  }

  public void showToc(Context context, String appId, boolean syncIfStale) {
    context.startActivity(getTocIntent(context, appId, syncIfStale));
  }

  /**
   * Callers must pass an item with at least one value, since index 0 is read directly; a first
   * value without a URL opens nothing.
   */
  public void showUrl(Context context, DotsShared.Item item) {
    Item.Value value = item.getValue(0);
    if (value.hasUrl()) {
      showUrl(context, value.getUrl().getHref());
    }
  }

  public void showUrl(Context context, String url) {
    // Uses the explicit in-app browser intent; showUrlExternal below leaves the choice of app to
    // the system.
    showUrlByIntent(context, url, browserActivityIntent());
  }

  public void showUrlExternal(Context context, String url) {
    // An implicit VIEW intent in the BROWSABLE category, so only activities that accept browsable
    // links can open the URL.
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    showUrlByIntent(context, url, intent);
  }

  /**
   * Returns true only when an intent was built and started. Offline, an alert shows and no intent
   * is built; when getShowVideoIntent returns null, a "not found" alert shows. showPostAsVideo
   * marks the post read only when this returns true.
   */
  public boolean showVideo(final DotsActivity context, Post post, Item video) {
    boolean success = false;
    if (!connectivityManager.isConnected()) {
      context.alert(context.getString(R.string.wait_until_online));
    } else {
      Intent intent = getShowVideoIntent(context, post, video);
      if (intent != null) {
        context.startActivity(intent);
        success = true;
      } else {
        context.alert(context.getString(R.string.video_not_found));
      }
    }
    return success;
  }

  public Intent startActivityIntent() {
    // The start activity is named by string rather than by class literal, so this library builds
    // without that class; the component is resolved in appContext's package, and starting it fails
    // if no such activity exists.
    return new Intent().setClassName(appContext, "com.google.apps.dots.android.app.activity.CurrentsStartActivity");
  }

  public Intent streamingVideoPlayerActivityIntent() {
    return new Intent(appContext, StreamingVideoPlayerActivity.class);
  }

  public Intent youtubePlayerActivityIntent() {
    return new Intent(appContext, YoutubePlayerActivity.class);
  }
}
