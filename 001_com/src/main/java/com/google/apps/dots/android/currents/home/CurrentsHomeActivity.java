/*
 * Runs the home screen: a sliding panel holds the category and edition menu beside a story pager
 * fragment, and the action bar shows either a title or a spinner of the current edition's
 * sections. The static state holds the current target and desiredState holds a pending one.
 * Preferences, intent or saved-bundle extras and the static setters fill desiredState; checkState
 * applies it through changeState once the category menu can resolve it. changeState swaps the
 * state, fills in app summaries, asks for syncs, updates the menu, pager, action bar and options
 * menu, and logs a view event. The activity also replays a timed pager "bounce" animation, shows
 * sync progress and keeps the share, unsubscribe, translate and audio menu items current.
 */
package com.google.apps.dots.android.currents.home;

import static com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder.newViewEvent;
import static com.google.apps.dots.android.dotslib.util.SyncManager.SyncPhase.SYNCING_USER_CONTENT;
import static com.google.apps.dots.android.dotslib.util.SyncManager.SyncPhase.SYNCING_USER_IMAGES;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ActionBarSherlockShareCompat;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.util.ActionBarFixinOnActionExpandListener;
import com.google.apps.dots.android.currents.util.CurrentsSubscriptionUtil;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder.AnalyticsEventProvider;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.fragment.PreferredSectionsDialog;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.service.AudioPlayerService;
import com.google.apps.dots.android.dotslib.share.ShareMessage;
import com.google.apps.dots.android.dotslib.share.ShareParams;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.AudioReceiver;
import com.google.apps.dots.android.dotslib.util.DotsAnimationListener;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.SyncManager.GlobalSyncState;
import com.google.apps.dots.android.dotslib.util.SyncManager.GlobalUpdateListener;
import com.google.apps.dots.android.dotslib.util.SyncManager.PendingSync;
import com.google.apps.dots.android.dotslib.widget.AudioButton;
import com.google.apps.dots.android.dotslib.widget.AudioControlBar;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.apps.dots.android.dotslib.widget.JankBustinOnScrollListener;
import com.google.apps.dots.android.dotslib.widget.SlidingPanelLayout;
import com.google.apps.dots.android.dotslib.widget.SlidingPanelLayout.HasSlidingPanelView;
import com.google.apps.dots.android.dotslib.widget.SlidingPanelLayout.OnSlidingPanelStateChange;
import com.google.apps.dots.android.dotslib.widget.TranslateHandler;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.Section;

import java.util.List;

/** Main Activity for the Currents App. */
public class CurrentsHomeActivity extends DotsActivity implements OnNavigationListener,
    CurrentsHomeCategoryMenu.EventHandler, CurrentsHomeStoryFragment.EventHandler, GlobalUpdateListener,
    HasSlidingPanelView, OnSlidingPanelStateChange {

  private static final Logd LOGD = Logd.get(CurrentsHomeActivity.class);
  public static final String EXTRAS_STATE_KEY = "state";
  public static final String EXTRAS_SIDEBAR_OPEN_KEY = "sidebarOpen";
  public static final String BOUNCE_PAGER_KEY = "bouncePager";
  private static final String FALLBACK_SECTION_ID = "homepage";
  private static final String FALLBACK_SECTION_NAME = "Homepage";
  /**
   * Delay between scheduling an automatic pager bounce and running it. The bounce animation's end
   * handler schedules the next one, so bounces repeat about every 3000 ms plus the 1300 ms
   * animation while they are allowed.
   */
  private static final long AUTO_BOUNCE_INTERVAL_MS = 3000;
  /**
   * 1000 * 60 * 60 = 3,600,000 ms. An edition that has already synced once is synced again on a
   * state change only when its last client update is older than this.
   */
  private static final long EDITION_SYNC_CHECK_INTERVAL_MS = 1000 * 60 * 60; // 60 minutes
  /**
   * This key and the next are written to the saved-instance bundle and read back by handleExtras,
   * because onCreate passes that bundle in place of the intent extras.
   */
  private static final String EXTRA_AUDIO_BAR_SHOWING = "audioBarShowing";
  private static final String EXTRA_AUDIO_BAR_AUTOHIDE = "audioBarAutohide";

  /**
   * Static, so the static setters can read it without an instance. onCreate replaces it with an
   * empty state for each new activity.
   */
  private static CurrentsHomeState state = new CurrentsHomeState();
  /**
   * Pending target. Null means nothing is pending. checkState consumes it and sets it back to null
   * once it is applied.
   */
  private static CurrentsHomeState desiredState;

  private DotsUris uris;
  private SyncManager syncManager;
  private CurrentsHomeCategoryMenu categoryMenu;
  private CurrentsHomeStoryFragment storyFragment;
  private SlidingPanelLayout editionContainer;
  private AudioReceiver audioReceiver;
  private AudioControlBar audioControlBar;
  private TranslateHandler translateHandler;
  /**
   * Non-null only while the current app's design has more than one section. It is closed before it
   * is replaced or dropped.
   */
  private AppActionBarSpinnerAdapter currentAppSpinnerAdapter;
  /**
   * Informed after each change of action bar navigation mode and set as the search item's expand
   * listener.
   */
  private ActionBarFixinOnActionExpandListener bugFixActionExpandListener;
  /**
   * Guards against re-entry: any changeState call made while a state change is in progress, such
   * as one from a view callback during updateViews, is ignored.
   */
  private boolean isChangingState;
  /**
   * True from the start of a bounce animation until its end listener runs. It keeps a second
   * bounce from starting over a running one.
   */
  private boolean isBouncingPager;
  /**
   * Category at the moment the panel closed. onPanelOpened compares it with the current category
   * to tell the menu whether the category changed while the menu was hidden.
   */
  private DotsCategory categoryOnClose;
  private ProgressBar syncProgressBar;
  /**
   * Parameters behind the share intent most recently built. An unforced rebuild is skipped while
   * the new parameters are equal to these.
   */
  private ShareParams currentShareParams = null;
  /**
   * Holds the delayed auto-bounce runnable so cancelAll can drop a pending bounce before a new one
   * is scheduled.
   */
  private AsyncHelper autoBounceAsyncHelper = new AsyncHelper();
  /**
   * Read from extras. The panel opens on the first window focus gain and the flag is then cleared,
   * so it opens once.
   */
  private boolean startWithPanelOpen;
  /**
   * Controls DISPLAY_HOME_AS_UP. It is false while the panel is open and true after it closes.
   */
  private boolean showActionBarUp = true;
  /**
   * Set by evaluateAudioState from audio player broadcasts and read by updateAudioMenuItem.
   */
  private boolean showAudioMenuOption = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    syncManager = DotsDepend.syncManager();
    uris = DotsDepend.dotsUris();

    bugFixActionExpandListener = new ActionBarFixinOnActionExpandListener(this);

    setContentView(R.layout.currents_home_activity);
    categoryMenu = DotsDepend.getView(this, R.id.category_menu);
    editionContainer = DotsDepend.getView(this, R.id.edition_container);
    editionContainer.setOnSlidingPanelStateChange(this);
    storyFragment = DotsDepend.getFragment(this, R.id.home_fragment);
    // The audio bar must be fetched before handleExtras runs, because handleExtras shows or hides
    // it.
    audioControlBar = storyFragment.getAudioControlBar();
    syncProgressBar = DotsDepend.getView(this, R.id.sync_progress_bar);
    categoryMenu.setEventHandler(this);
    categoryMenu.setOnScrollListener(new JankBustinOnScrollListener());
    registerForContextMenu(categoryMenu);
    translateHandler = new TranslateHandler(this);
    // Each audio broadcast update is passed to evaluateAudioState, which toggles the audio menu
    // item.
    audioReceiver = new AudioReceiver() {
      @Override
      protected void onReceiveUpdate(Bundle bundle) {
        evaluateAudioState(bundle);
      }
    };
    // Resets the shared static state for this instance. The preference target is loaded next and
    // is then replaced if the bundle carries its own state, since handleExtras runs last.
    state = new CurrentsHomeState();
    extractFromPreferences(prefs);
    // On recreation the saved bundle is used in place of the intent extras, which restores the
    // audio bar state saved in onSaveInstanceState.
    Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
    handleExtras(extras);
  }

  /**
   * Overwrites desiredState with the preference target, which may be null and so clears any
   * pending target.
   */
  private static void extractFromPreferences(LocalPreferences prefs) {
    desiredState = CurrentsHomeState.fromPreferences(prefs);
    if (desiredState != null) {
      LOGD.i("state from prefs: %s", desiredState);
    }
  }

  /**
   * Keeps the current category, app and app page, resets the section page to 0 and queues the
   * request. It takes effect at the next checkState, from onResume or a menu collection update.
   */
  public static void setDesiredSectionAndPost(String desiredSectionId, String desiredPostId) {
    desiredState = new CurrentsHomeState(state.category, state.appId,
        state.appPage, desiredSectionId, 0, desiredPostId);
  }

  /**
   * Keeps every field of the current state except the post id and queues the result as the pending
   * target.
   */
  public static void setDesiredPost(String desiredPostId) {
    desiredState = new CurrentsHomeState(state.category, state.appId,
        state.appPage, state.sectionId, state.sectionPage, desiredPostId);
  }

  /**
   * Finds the edition under the long-pressed row. The category menu resolves it from the packed
   * expandable-list position, and other adapter views carry the ApplicationSummary as the row
   * view's tag. The saved-posts edition gets no context menu.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    ApplicationSummary app = null;
    if (v.getId() == R.id.category_menu) {
      ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
      app = categoryMenu.getAppSummary(info.packedPosition);
    } else if (menuInfo instanceof AdapterContextMenuInfo) {
      app = (ApplicationSummary) ((AdapterContextMenuInfo) menuInfo).targetView.getTag();
    }
    if (app != null && !SavedPostCache.isSavedPostEdition(app.getAppId())) {
      EditionMenuClickListener.showContextMenuForApp(this, app, menu);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflation comes first so that setupAudioMenuItem installs the audio action view before
    // updateAudioMenuItem reads it. The search expand listener is attached only when that item has
    // an action view.
    getSupportMenuInflater().inflate(R.menu.currents_home_menu, menu);
    boolean hasMenu = super.onCreateOptionsMenu(menu);
    translateHandler.setupMenu(menu);
    setupAudioMenuItem(menu);
    updateOptionsMenu();
    updateAudioMenuItem();
    MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
    if (searchMenuItem.getActionView() != null) {
      searchMenuItem.setOnActionExpandListener(bugFixActionExpandListener);
    }
    return hasMenu;
  }

  /**
   * Picks the title in this order: edition title if a summary is known, then the category's title
   * resource, then the long app name.
   */
  private String getStateTitle() {
    String title;
    if (state.appSummary != null) {
      title = state.appSummary.getTitle();
    } else if (state.category != null) {
      title = getResources().getString(state.category.titleResource);
    } else {
      title = getResources().getString(R.string.long_app_name);
    }
    return title;
  }

  /**
   * Edition icon when a summary is known, otherwise the Currents icon.
   */
  private IconId getStateIcon() {
    IconId appIcon;
    if (state.appSummary != null) {
      appIcon = IconId.getAppIconId(state.appId, state.category, state.appSummary.getIconAttachmentId());
    } else {
      appIcon = IconId.CURRENTS_ICON;
    }
    return appIcon;
  }

  /**
   * Pushes the current state to the menu, the pager and the action bar. The menu's third argument
   * is true only when the menu is hidden and the category differs from prevState.
   */
  private void updateViews(CurrentsHomeState prevState) {
    // category menu
    categoryMenu.setDesiredState(state.category, state.appId, categoryMenu.getVisibility() != View.VISIBLE &&
        prevState.category != state.category);
    // viewpager
    storyFragment.setDesiredState(state);
    // action bar
    ActionBar actionBar = getSupportActionBar();
    setActionBarIcon(getStateIcon());
    // A change of either app id or category counts as an app change. It forces a new spinner
    // adapter, translate target and options menu refresh.
    boolean appChanged = prevState == null || !Objects.equal(state.appId, prevState.appId) ||
        !Objects.equal(state.category, prevState.category);
    DotsShared.ApplicationDesign currentAppDesign = storyFragment.getCurrentAppDesign();
    // A spinner is used only when there is a summary and the pager's design has two or more
    // sections. With a one-section design the action bar falls back to standard mode with a plain
    // title.
    boolean multipleSections = state.appSummary != null && (currentAppDesign != null) && (currentAppDesign.getSectionCount() > 1);
    if (!multipleSections) {
      closeAppSpinnerAdapterIfNeeded();
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      bugFixActionExpandListener.updateDesiredNavigationMode();
      actionBar.setListNavigationCallbacks(null, null);
      actionBar.setTitle(getStateTitle());
    } else {
      // With an unchanged app and an existing adapter, nothing is rebuilt and only the selected
      // section position is realigned below.
      if (currentAppSpinnerAdapter == null || appChanged) {
        if (currentAppSpinnerAdapter != null) {
          // when not null, appChanged is true
          currentAppSpinnerAdapter.close();
        }
        currentAppSpinnerAdapter = new AppActionBarSpinnerAdapter(
            this, new CategoryAndApp(state.category, state.appSummary), currentAppDesign);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bugFixActionExpandListener.updateDesiredNavigationMode();
        actionBar.setListNavigationCallbacks(currentAppSpinnerAdapter, this);
        actionBar.setTitle(null);
      }
      updateActionBarPosition();
    }
    // Pick of the week passes a null app id to the translate handler, and every other category
    // passes the current app id.
    if (appChanged) {
      if (state.category == DotsCategory.PICK_OF_WEEK) {
        translateHandler.setAppId(null);
      } else {
        translateHandler.setAppId(state.appId);
      }
      updateOptionsMenu();
      invalidateOptionsMenu();
    }
  }

  public void changeState(DotsCategory category, String appId, int appPage, String sectionId, int sectionPage, String postId) {
    changeState(new CurrentsHomeState(category, appId, appPage, sectionId, sectionPage, postId));
  }

  /**
   * Does nothing during another state change or when the target equals the current state. A target
   * with an app but no category takes its category from the menu, and the request is dropped if
   * the menu does not know the app.
   */
  public void changeState(CurrentsHomeState earliestPendingState) {
    if (!isChangingState && !Objects.equal(state, earliestPendingState)) {
      if (earliestPendingState.category == null && earliestPendingState.appId != null) {
        DotsCategory appCategory = categoryMenu.getAppCategory(earliestPendingState.appId);
        if (appCategory == null) {
          return;
        }
        earliestPendingState = earliestPendingState.setCategory(appCategory);
      }
      isChangingState = true;
      CurrentsHomeState prevState = state;
      // From here on, state is the passed-in object, so the summary fields written below change
      // that object itself.
      state = earliestPendingState;
      // Mirrors the app id into the appId field, which the options menu and the unsubscribe
      // handling read.
      appId = state.appId;
      // If the menu has no info for this category and app, both summaries are cleared, so the
      // title falls back to the category title and sharing is disabled.
      AppInfo appInfo = categoryMenu.getAppInfo(state.category, state.appId);
      if (appInfo != null) {
        state.appSummary = appInfo.appSummary;
        state.appFamilySummary = appInfo.appFamilySummary;
      } else {
        state.appSummary = null;
        state.appFamilySummary = null;
      }
      // For a real edition id: if it has never synced and a full sync is pending, a full sync
      // starts from this edition through the menu's remaining ids. Otherwise an edition sync runs
      // when it has never synced or its last update is over an hour old. For example, 30 minutes
      // old means no request and 61 minutes means an edition sync.
      if (!ObjectId.isNullOrFakeAppId(state.appId)) {
        // This is a legit edition id.
        SyncManager.AppSyncState appSyncState = syncManager.getAppSyncState(appId);
        PendingSync pendingSync = syncManager.getGlobalState().pendingSync;
        if (!appSyncState.isAppSyncedOnce && (pendingSync == PendingSync.FULL_BACKGROUND
            || pendingSync == PendingSync.FULL_USER)) {
          LOGD.i("Requesting full sync starting at edition %s", state.appId);
          syncUtil.requestFullSync(pendingSync == PendingSync.FULL_USER, true,
              categoryMenu.getRemainingAppIdsFrom(state.category, state.appId), makeDefaultResultReceiver());
        } else if (!appSyncState.isAppSyncedOnce ||
            (System.currentTimeMillis() - appSyncState.lastClientUpdateTime > EDITION_SYNC_CHECK_INTERVAL_MS)) {
          LOGD.i("Requesting edition sync of edition %s", state.appId);
          syncUtil.requestEditionContentSync(state.appId, true, makeDefaultResultReceiver());
        }
      } else if (state.category == DotsCategory.SAVED) {
        LOGD.i("Requesting saved post sync");
        syncUtil.requestSavedPostsSync();
      }
      LOGD.i("changeState: %s", state);

      // Views update before analytics so the section name lookup reads the design the pager now
      // holds. The guard is cleared only after warmup.
      updateViews(prevState);
      registerAnalyticsEvent(prevState, state);
      EditionActivity.warmupEditionAdapter(this, state.appId);
      isChangingState = false;
    }
  }

  /**
   * Event providers are passed to track and build the event inside get(). An edition with a
   * summary is tracked under its family id only when a section is set. The other cases build a
   * synthetic summary from the category name.
   */
  private void registerAnalyticsEvent(final CurrentsHomeState lastState, final CurrentsHomeState earliestPendingState) {
    if (!Strings.isNullOrEmpty(earliestPendingState.appId)) {
      final ApplicationSummary appSummary = earliestPendingState.appSummary;
      if (appSummary != null && (!ObjectId.isNullOrFakeAppId(earliestPendingState.appId)
          || LiveContentUtil.isBreakingStory(earliestPendingState.appId))) {
        // For apps we do have summaries for, we track the user's page views.
        if (earliestPendingState.sectionId != null) {
          DotsShared.Section section = ApplicationDesignUtil.getSection(storyFragment.getCurrentAppDesign(),
              earliestPendingState.sectionId);
          // A section id missing from the current design is logged under the fallback name.
          final String sectionName = section == null ? FALLBACK_SECTION_NAME : section.getName();
          track(appSummary.getAppFamilyId(), new AnalyticsEventProvider() {
            @Override
            public AnalyticsEvent get() {
              return
                  newViewEvent(appSummary, earliestPendingState.sectionId, sectionName, null /* articleId */,
                      earliestPendingState.sectionPage)
                      .build();
            }
          });
        }
      } else {
        // No summary or a fake app id: track it under its category.
        track(null, new AnalyticsEventProvider() {
          @Override
          public AnalyticsEvent get() {
            // Synthetic ids combine category and app. For example, category X with app id "abc"
            // gives app id "X_abc", title "X abc" and family id "X".
            return newViewEvent(
                ApplicationSummary.newBuilder().setAppFamilyId(earliestPendingState.category.toString())
                    .setAppId(earliestPendingState.category.toString() + "_" + earliestPendingState.appId)
                    .setTitle(earliestPendingState.category.toString() + " " + earliestPendingState.appId).build(),
                FALLBACK_SECTION_ID, FALLBACK_SECTION_NAME, null /* articleId */, earliestPendingState.sectionPage)
                .build();
          }
        });
      }
    } else {
      // No app selected: track the category itself.
      track(null, new AnalyticsEventProvider() {
        @Override
        public AnalyticsEvent get() {
          // With no app selected, the category's name serves as family id, app id and title.
          return newViewEvent(
              ApplicationSummary.newBuilder().setAppFamilyId(earliestPendingState.category.toString())
                  .setAppId(earliestPendingState.category.toString())
                  .setTitle(earliestPendingState.category.toString()).build(),
              FALLBACK_SECTION_ID, FALLBACK_SECTION_NAME, null /* articleId */, earliestPendingState.sectionPage)
              .build();
        }
      });
    }
  }

  @Override
  protected int onVisibility() {
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  }

  @Override
  protected int getActionBarDisplayOptions() {
    // The up affordance is added only while showActionBarUp is set, that is while the panel is
    // closed.
    int options = ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
    if (showActionBarUp) {
      options |= ActionBar.DISPLAY_HOME_AS_UP;
    }
    return options;
  }

  @Override
  public int getActivityTheme() {
    // The theme comes from the preferences, with false as the second argument.
    return DotsDepend.util().getTheme(prefs, false);
  }

  /**
   * Hides the menu, records the category for the next open, allows an auto bounce to be scheduled
   * and turns off expand and collapse animation while the menu is hidden.
   */
  @Override
  public void onPanelClosed() {
    LOGD.v("onPanelClosed");
    showActionBarUp = true;
    getSupportActionBar().setDisplayOptions(getActionBarDisplayOptions());
    categoryMenu.setVisibility(View.INVISIBLE);
    categoryOnClose = state.category;
    scheduleAutoBounceIfNeeded();
    categoryMenu.setAnimateExpandCollapse(false);
  }

  @Override
  public void onPanelOpened() {
    LOGD.v("onPanelOpened");
    // Sizes the menu to the container's navigation bar width before showing it.
    categoryMenu.setLayoutParams(new FrameLayout.LayoutParams(editionContainer.getNavigationBarWidth(),
        FrameLayout.LayoutParams.MATCH_PARENT));
    showActionBarUp = false;
    getSupportActionBar().setDisplayOptions(getActionBarDisplayOptions());
    // The menu is refreshed only when it was hidden. It is told to animate only if the category
    // changed while the panel was closed.
    if (categoryMenu.getVisibility() == View.INVISIBLE) {
      categoryMenu.setVisibility(View.VISIBLE);
      categoryMenu.setDesiredState(state.category, state.appId, categoryOnClose != state.category);
    }

    categoryMenu.setAnimateExpandCollapse(true);
  }

  @Override
  public void onPanelScrolled() {
    LOGD.v("onPanelScrolled");
    // Pauses the async task queues during panel drags.
    DotsAsyncTask.pauseQueuesTemporarily();
  }

  @Override
  public void onBackPressed() {
    // Back closes an open panel first and leaves the activity only when the panel is already
    // closed.
    if (editionContainer.isOpen()) {
      editionContainer.close();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    LOGD.d("onNewIntent");
    super.onNewIntent(intent);
    // A reused activity processes new extras the same way onCreate does.
    handleExtras(intent.getExtras());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These flags are read back by handleExtras after recreation, because onCreate passes this
    // bundle to it.
    outState.putBoolean(EXTRA_AUDIO_BAR_SHOWING, audioControlBar.isShowing());
    outState.putBoolean(EXTRA_AUDIO_BAR_AUTOHIDE, audioControlBar.getAutoHide());
  }

  /**
   * A null bundle changes nothing. Otherwise the sidebar flag and the audio bar state are reset
   * from the bundle, with absent keys falling back to their defaults.
   */
  private void handleExtras(Bundle extras) {
    if (extras != null) {
      startWithPanelOpen = extras.getBoolean(EXTRAS_SIDEBAR_OPEN_KEY, false);
      if (extras.containsKey(EXTRAS_STATE_KEY)) {
        // A state in the extras replaces any target taken from the preferences. It is then removed
        // from the bundle.
        desiredState = extras.getParcelable(EXTRAS_STATE_KEY);
        extras.remove(EXTRAS_STATE_KEY);
      }
      if (extras.containsKey(BOUNCE_PAGER_KEY)) {
        // Requested bounces still run only if canBounce allows it (panel closed, at least one
        // edition).
        bouncePager(false);
      }
      // Don't reopen the panel when this intent is handled again.
      getIntent().putExtra(EXTRAS_SIDEBAR_OPEN_KEY, false);
      // Missing keys mean the bar is not showing and auto-hides, so an intent without them hides
      // the audio bar.
      final boolean wasShowing = extras.getBoolean(EXTRA_AUDIO_BAR_SHOWING, false);
      final boolean autoHide = extras.getBoolean(EXTRA_AUDIO_BAR_AUTOHIDE, true);
      audioControlBar.setAutoHide(autoHide);
      if (wasShowing) {
        audioControlBar.show();
      } else {
        audioControlBar.hide();
      }
      // The menu highlight only needs refreshing when the bar is pinned open, meaning it is
      // showing and not auto-hiding.
      if (!autoHide && wasShowing) {
        updateAudioMenuItem();
      }

    }
  }

  /** Clears the state of currents home activity. */
  public static void clearState() {
    // Falls back to an empty state when the preferences hold no target. The next checkState then
    // applies it once the menu setup is complete.
    extractFromPreferences(DotsDepend.prefs());
    if (desiredState == null) {
      desiredState = new CurrentsHomeState();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Matches menu visibility to the panel, which may have changed while the activity was paused.
    categoryMenu.setVisibility(editionContainer.isOpen() ? View.VISIBLE : View.INVISIBLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Registered here and unregistered in onPause. The immediate update shows the current sync
    // progress without waiting for a callback.
    syncManager.registerGlobalUpdateListener(this);
    updateFromSyncSummary(syncManager.getGlobalState());
    categoryMenu.onResume();
    translateHandler.refresh(false);
    EditionActivity.resumeEditionAdapter();
    updateShareMenu(getOptionsMenu());

    // When a reload was requested and the recorded last activity is the edition view, that edition
    // is reopened. The flag is then cleared so this happens once.
    if (prefs.shouldLoadLastActivity()) {
      String lastActivity = prefs.getString("currentsLastActivity");

      if (EditionActivity.class.getName().equals(lastActivity)) {
        navigator.showLastViewedEditionActivity(this);
      }
      prefs.setLoadLastActivity(false);
    }

    // Record CurrentsHomeActivity as the last activity.
    prefs.makeLastActivity(this);

    // Pending targets are applied before auto-bounce scheduling and receiver registration. onPause
    // undoes the bounce and receiver setup.
    checkState();
    scheduleAutoBounceIfNeeded();
    audioReceiver.register(this);

  }

  /**
   * Resolves the target, which is desiredState or else the current state. When the menu is ready
   * and the target's edition is missing but its category is known, desiredState becomes that
   * category at page 0. For example, a stored edition later dropped from category C becomes (C, no
   * app, page 0).
   */
  private void checkState() {
    String desiredAppId = Objects.firstNonNull(desiredState, state).appId;
    DotsCategory desiredCategory = Objects.firstNonNull(desiredState, state).category;
    if (desiredAppId != null && categoryMenu.isSetupComplete()) {
      if (desiredCategory == null) {
        desiredCategory = categoryMenu.getAppCategory(desiredAppId);
      }
      if (desiredCategory != null && categoryMenu.getAppInfo(desiredCategory, desiredAppId) == null) {
        // If we don't have that app, but we do have its category,
        // use that so the user doesn't go to an invalid state.
        if (categoryMenu.isSetupComplete()) {
          desiredState = new CurrentsHomeState(desiredCategory, null, 0);
        }
      }
    }
    // A target whose category only the menu knows waits for the menu's first query.
    if (desiredState != null && (desiredState.category != null || categoryMenu.isSetupComplete())) {
      LOGD.d("Setting desiredState: %s", desiredState);
      changeState(desiredState);
      desiredState = null;
    }
  }

  @Override
  protected void onStop() {
    // Stores the time the activity stopped under lastUsedTime.
    prefs.setLong("lastUsedTime", System.currentTimeMillis());
    super.onStop();
  }

  /**
   * Stores category as its ordinal, or -1 for none, along with app id, app page, section id and
   * post id. The section page is not stored.
   */
  private void saveStateToPreferences() {
    prefs.setInt("currentsHomeCurrentCategory",
        state.category == null ? -1 : state.category.ordinal(), false);
    prefs.setString("currentsHomeCurrentAppId", state.appId, false);
    prefs.setInt("currentsHomeCurrentAppPage", state.appPage, false);
    prefs.setString("currentsHomeCurrentSectionId", state.sectionId, false);
    prefs.setString("currentsHomeCurrentPostId", state.postId, false);
    LOGD.i("state to prefs: %s", state);
  }

  @Override
  public void onPause() {
    // Mirrors onResume: pauses the menu, drops the sync listener, cancels translation work, pauses
    // the edition adapter, stops bouncing and unregisters the audio receiver.
    super.onPause();
    categoryMenu.onPause();
    syncManager.unregisterGlobalUpdateListener(this);
    translateHandler.cancelAll();
    EditionActivity.pauseEditionAdapter();
    stopAutoBounce();
    audioReceiver.unregister(this);
  }

  @Override
  public void onDestroy() {
    // Persists the state first, then releases the spinner adapter and detaches both adapters from
    // the views.
    saveStateToPreferences();
    closeAppSpinnerAdapterIfNeeded();
    categoryMenu.setAdapter((ExpandableListAdapter) null);
    getSupportActionBar().setListNavigationCallbacks(null, null);
    super.onDestroy();
  }

  private void closeAppSpinnerAdapterIfNeeded() {
    if (currentAppSpinnerAdapter != null) {
      currentAppSpinnerAdapter.close();
      currentAppSpinnerAdapter = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Home toggles the panel. Share returns false when no intent can be built. The audio item is
    // consumed with no action here, because its action view handles its own clicks.
    if (item.getItemId() == R.id.menu_share) {
      return handleShareItemClicked(item);
    } else if (item.getItemId() == android.R.id.home) {
      toggleNavPanel();
      return true;
    } else if (item.getItemId() == R.id.menu_unsubscribe) {
      ApplicationSummary appSummary = getCurrentAppSummary();
      // For a breaking story, the live content summary for the current category is used in place
      // of the current app summary in the unsubscribe dialog.
      if (LiveContentUtil.isBreakingStory(appId)) {
        // Breaking news unsubscribes through its category's summary.
        appSummary = DotsDepend.liveContentUtil().getApplicationSummary(state.category);
      }
      CurrentsSubscriptionUtil.showUnsubscribeDialog(this, appSummary);
      return true;
    } else if (item.getItemId() == R.id.menu_audio) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private boolean handleShareItemClicked(MenuItem item) {
    // Uses the intent already on the item if there is one. Otherwise a forced rebuild supplies a
    // chooser, and none is available without an edition and family summary.
    Intent shareIntent = item.getIntent();
    if (shareIntent == null) {
      ShareCompat.IntentBuilder builder = getUpdatedShareIntentBuilder(true);
      if (builder != null) {
        shareIntent = builder.createChooserIntent();
      }
    }
    if (shareIntent != null) {
      startActivity(shareIntent);
      return true;
    }
    return false;
  }

  @Override
  public void onCategoryMenuSelectionUpdated(DotsCategory category, String appId) {
    LOGD.d("onCategoryMenuSelectionUpdated: %s : %s", category.toString(), appId);
    // A menu pick opens the app at page 0 with no section or post.
    changeState(category, appId, 0, null, 0, null);
  }

  @Override
  public void onCategoryMenuAddSelected() {
    CurrentsDepend.currentsNavigator().showAddEditionsOverview(this);
  }

  @Override
  public void onCategoryMenuCustomizeSelected(DotsCategory category) {
    CurrentsDepend.currentsNavigator().showManageContent(this, category);
  }

  @Override
  public void onRequestMenuClose() {
    closePanel();
  }

  @Override
  public void hideChromeBar() {
  }

  @Override
  public void onStoryPageViewed(CurrentsHomeState state) {
    LOGD.d("onStoryPageViewed");
    // The pager's state is applied as is. changeState ignores it when it equals the current state.
    changeState(state);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The panel opening is deferred to the first focus gain, and the flag is cleared so it happens
    // once.
    if (hasFocus && startWithPanelOpen) {
      openPanel();
      startWithPanelOpen = false;
    }
  }

  /**
   * Returns false only when no spinner adapter exists. A selection the adapter was told to ignore,
   * one caused by updateActionBarPosition, is consumed with no state change.
   */
  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    boolean handledSelection = true;
    LOGD.i("onNavigationItemSelected - position: %d, id: %d", itemPosition, itemId);
    if (currentAppSpinnerAdapter != null) {
      if (currentAppSpinnerAdapter.ignoreSelectionEvent(itemId)) {
        return true;
      }

      switch (currentAppSpinnerAdapter.getItemViewType(itemPosition)) {
        case AppActionBarSpinnerAdapter.VIEW_TYPE_SECTION:
          Section sectionItem = currentAppSpinnerAdapter.getSection(itemPosition);
          final String selectedSectionId = sectionItem.getSectionId();

          // Navigate the viewPager to the selected section.
          changeState(state.category, state.appId, state.appPage, selectedSectionId, 0, null);
          currentAppSpinnerAdapter.setSelectedId(itemId);
          break;
        case AppActionBarSpinnerAdapter.VIEW_TYPE_CUSTOMIZE:
          // Need to realign because current position is manage preferences item.
          int index = currentAppSpinnerAdapter.getSelectedIndex(state.sectionId);
          getSupportActionBar().setSelectedNavigationItem(index);

          PreferredSectionsDialog dialog = PreferredSectionsDialog.newInstance(state.appId, storyFragment.getCurrentPageTitle());
          dialog.show(getSupportFragmentManager(), "preferred_sections_dialog");
          break;
        default:
          // Other states we ignore.
          break;
      }
      if (editionContainer.isOpen()) {
        closePanel();
      }
    } else {
      handledSelection = false;
    }
    return handledSelection;
  }

  /**
   * Schedules a pager bounce if auto bounce is enabled.
   */
  public void scheduleAutoBounceIfNeeded() {
    // Cancelling first keeps at most one bounce pending.
    autoBounceAsyncHelper.cancelAll();
    if (canAutoBounce()) {
      autoBounceAsyncHelper.postDelayed(new Runnable() {
        @Override
        public void run() {
          bouncePager(true);
        }
      }, AUTO_BOUNCE_INTERVAL_MS);
    }
  }

  /** Cancels any scheduled or running pager bounce. */
  private void stopAutoBounce() {
    autoBounceAsyncHelper.cancelAll();
    // Also stops a bounce animation already running on the container.
    editionContainer.clearAnimation();
  }

  /**
   * Automatic bounces also need the preference enabled, while requested ones need only canBounce.
   * Returns null when no bounce starts, including while one is already running.
   */
  private Animation bouncePager(boolean fromAuto) {
    Animation anim = null;
    if (!isBouncingPager && (fromAuto ? canAutoBounce() : canBounce())) {
      isBouncingPager = true;
      editionContainer.clearAnimation();
      anim = new BouncePagerAnimation();
      editionContainer.startAnimation(anim);
    }
    return anim;
  }

  public boolean canBounce() {
    // Needs a closed panel and at least one edition in the menu.
    return !editionContainer.isOpen() && categoryMenu.getEditionCount() > 0;
  }

  public boolean canAutoBounce() {
    return prefs.autoBounceIsEnabled() && canBounce();
  }

  /** Starts this activity and makes the pager "bounce." */
  public static void bouncePager(Context context) {
    // The extra makes handleExtras run a bounce on the new or reused activity.
    Intent intent = new Intent(context, CurrentsHomeActivity.class);
    intent.putExtra(BOUNCE_PAGER_KEY, true);
    context.startActivity(intent);
  }

  @Override
  public void onCategoryMenuCollectionUpdated(List<CategoryAndApp> categoryCollection) {
    // The menu may have just completed setup, so a pending target waiting on it can now be applied
    // before the pager gets the new collection.
    checkState();
    storyFragment.updateEditionCollection(categoryCollection, state);
  }

  /**
   * Moves the pager scroll fraction linearly from startFraction to endFraction over interpolated
   * time. For example, 1 to 0 at time 0.25 gives 0.75. The exact endpoints 0 and 1 are skipped,
   * and nothing is written once done is set.
   */
  private class PagerScrollAnimation extends Animation {
    private final float startFraction;
    private final float endFraction;
    private boolean done;

    public PagerScrollAnimation(float startFraction, float endFraction) {
      this.startFraction = startFraction;
      this.endFraction = endFraction;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      super.applyTransformation(interpolatedTime, t);
      if (!done && interpolatedTime > 0 && interpolatedTime < 1) {
        float offset = startFraction + interpolatedTime * (endFraction - startFraction);
        storyFragment.setScrollFraction(offset);
      }
    }

    /**
     * Stops further writes after the whole set has ended.
     */
    public void done() {
      done = true;
    }

    @Override
    public boolean willChangeBounds() {
      return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
      return false;
    }
  }

  /**
   * Timeline: 0–300 ms opens 0 to 1 with deceleration; 300–900 ms closes 1 to 0 with a bounce;
   * 1000–1300 ms holds at 0. The set ends after the hold.
   */
  private class BouncePagerAnimation extends AnimationSet {
    private static final int OPEN_DURATION = 300;
    private static final int CLOSE_DURATION = 600;

    public BouncePagerAnimation() {
      // False keeps each child's own interpolator.
      super(false);
      // Scroll-fraction animation starts at 0 when the bounce is built, before any child writes.
      storyFragment.startScrollFractionAnimation(0);

      // Animate open
      final PagerScrollAnimation openAnim = new PagerScrollAnimation(0, 1);
      openAnim.setDuration(OPEN_DURATION);
      openAnim.setInterpolator(new DecelerateInterpolator());
      addAnimation(openAnim);

      // Animate close
      final PagerScrollAnimation closeAnim = new PagerScrollAnimation(1, 0);
      closeAnim.setDuration(CLOSE_DURATION);
      closeAnim.setInterpolator(new BounceInterpolator());
      closeAnim.setStartOffset(OPEN_DURATION);
      addAnimation(closeAnim);

      // Stay closed for a moment
      final PagerScrollAnimation stayAnim = new PagerScrollAnimation(0, 0);
      stayAnim.setDuration(OPEN_DURATION);
      stayAnim.setStartOffset(1000);
      addAnimation(stayAnim);

      // At the end the children are marked done, the pager's fraction is reset, the running flag
      // is cleared and the next auto bounce is scheduled.
      setAnimationListener(new DotsAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          openAnim.done();
          closeAnim.done();
          stayAnim.done();
          storyFragment.resetScrollFraction();
          isBouncingPager = false;
          scheduleAutoBounceIfNeeded();
        }
      });
    }
  }

  /**
   * Selects the spinner row for the current section. Nothing happens if the section is not in the
   * list (-1) or is already selected. The selection event is marked ignored so it does not call
   * changeState again.
   */
  private void updateActionBarPosition() {
    if (currentAppSpinnerAdapter != null) {
      ActionBar actionBar = getSupportActionBar();
      int position = currentAppSpinnerAdapter.getSelectedIndex(state.sectionId);
      if (position != -1 && position != actionBar.getSelectedNavigationIndex()) {
        currentAppSpinnerAdapter.ignoreNextSelectionEvent();
        actionBar.setSelectedNavigationItem(position);
      }
    }
  }

  private void openPanel() {
    editionContainer.open();
  }

  private void closePanel() {
    editionContainer.close();
  }

  private void toggleNavPanel() {
    if (editionContainer.isOpen()) {
      closePanel();
    } else {
      openPanel();
    }
  }

  @Override
  public void globalStateUpdated(final GlobalSyncState globalState) {
    // The update is deferred through post and is not run inline in the sync manager's callback.
    post(true, new Runnable() {
      @Override
      public void run() {
        updateFromSyncSummary(globalState);
      }
    });
  }

  private void updateFromSyncSummary(GlobalSyncState globalSyncState) {
    if (syncProgressBar != null) {
      // Progress is shown only during the user content and user image phases and is hidden in all
      // other phases.
      if (globalSyncState.phase == SYNCING_USER_CONTENT ||
          globalSyncState.phase == SYNCING_USER_IMAGES) {
        syncProgressBar.setVisibility(View.VISIBLE);
        syncProgressBar.setProgress(globalSyncState.progressPermille);
      } else {
        syncProgressBar.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Does nothing before the options menu exists. Share is visible only for a real app id.
   * Unsubscribe is hidden for a null app id, the saved-posts edition and pick of the week.
   */
  private void updateOptionsMenu() {
    Menu menu = getOptionsMenu();
    if (menu != null) {
      MenuItem shareItem = menu.findItem(R.id.menu_share);
      boolean shareVisible = !ObjectId.isNullOrFakeAppId(state.appId);
      shareItem.setVisible(shareVisible);
      if (shareVisible) {
        updateShareMenu(menu);
      }

      MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
      boolean unsubscribeVisible = appId != null && !"SavedPostEditionApp".equals(appId) &&
          state.category != DotsCategory.PICK_OF_WEEK;
      unsubscribeItem.setVisible(unsubscribeVisible);

      // Translate option.
      translateHandler.updateMenu(menu);
    }
  }

  private void updateShareMenu(Menu menu) {
    LOGD.d("updateShareMenu");
    if (menu != null) {
      final MenuItem actionItem = menu.findItem(R.id.menu_share);
      if (actionItem != null) {
        // A null builder means the share parameters are missing or unchanged, so the menu item is
        // left as is.
        final ShareCompat.IntentBuilder builder = getUpdatedShareIntentBuilder(false);
        if (builder != null) {
          LOGD.d("share params have changed; rebuilding menu");
          // Configuring the share item is posted to run later and not done inline.
          asyncHelper.post(new Runnable() {
            @Override
            public void run() {
              ActionBarSherlockShareCompat.configureMenuItem(actionItem, builder, CurrentsHomeActivity.this);
            }
          });
        } else {
          LOGD.d("Share intent unchanged; nothing to update");
        }
      }
    }
  }

  /**
   * Returns null when there are no parameters, when they are unchanged and force is false, or when
   * ActivityManager reports a monkey test run. Otherwise it records the parameters and builds a
   * plain-text share with short text, HTML and subject.
   */
  private ShareCompat.IntentBuilder getUpdatedShareIntentBuilder(boolean force) {
    ShareParams shareParams = getShareParams(state.appFamilySummary, state.appSummary);
    if (shareParams != null && (force || !Objects.equal(shareParams, currentShareParams)) &&
        !ActivityManager.isUserAMonkey()) {
      currentShareParams = shareParams;
      ShareMessage shareMessage = ShareMessage.forParams(this, shareParams);
      LOGD.d("setting share intent = %s", shareMessage.getUrl());
      return ShareCompat.IntentBuilder.from(this).setType("text/plain")
          .setText(shareMessage.getShort()).setHtmlText(shareMessage.getHtml())
          .setSubject(shareMessage.getSubject());
    }
    return null;
  }

  /**
   * Needs both summaries. The two URLs differ only in the final flag of getAppShareUrl, true for
   * the short one.
   */
  private ShareParams getShareParams(AppFamilySummary appFamilySummary, ApplicationSummary edition) {
    ShareParams shareParams = null;
    if (edition != null && appFamilySummary != null) {
      shareParams = ShareParams.forEdition(this)
          .setShortUrl(uris.getAppShareUrl(appFamilySummary.getAppFamilyId(), appFamilySummary, edition.getTitle(), true))
          .setLongUrl(uris.getAppShareUrl(appFamilySummary.getAppFamilyId(), appFamilySummary, edition.getTitle(), false))
          .setEditionName(edition.getTitle())
          .setEditionDescription(edition.getDescription());
    }
    return shareParams;
  }

  private void updateAudioMenuItem() {
    Menu menu = getOptionsMenu();
    if (menu != null) {
      MenuItem audioMenuItem = menu.findItem(R.id.menu_audio);
      audioMenuItem.setVisible(showAudioMenuOption);
      // Highlight the item while the user keeps the audio bar open.
      if (audioControlBar.getAutoHide() || !audioControlBar.isShowing()) {
        audioMenuItem.getActionView().setBackgroundResource(R.drawable.abs__item_background_holo_light);
      } else {
        audioMenuItem.getActionView().setBackgroundResource(R.drawable.tab_indicator);
      }
    }
  }

  private void evaluateAudioState(Bundle args) {
    // A missing status reads as STATUS_EMPTY.
    int status = args.getInt("status", AudioPlayerService.STATUS_EMPTY);
    switch (status) {
      case 0:
      case AudioPlayerService.STATUS_PREPARED:
      case AudioPlayerService.STATUS_PLAYING:
      case AudioPlayerService.STATUS_PAUSED:
        // These statuses show the audio item. Any other status forces auto-hide and hides it. The
        // menu is refreshed only when visibility actually changes.
        if (!showAudioMenuOption) {
          showAudioMenuOption = true;
          updateAudioMenuItem();
        }
        break;
      default:
        audioControlBar.setAutoHide(true);
        if (showAudioMenuOption) {
          showAudioMenuOption = false;
          updateAudioMenuItem();
        }
        break;
    }
  }

  private void setupAudioMenuItem(Menu menu) {
    // Wraps the audio button in a frame sized like an action bar item.
    AudioButton audioButton = new AudioButton(this);
    audioButton.setBackgroundResource(0);
    int minWidth = getResources().getDimensionPixelSize(R.dimen.chrome_bar_icon_size);
    int defaultMinHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
    FrameLayout parent = new FrameLayout(this);
    parent.setLayoutParams(new FrameLayout.LayoutParams(defaultMinHeight, defaultMinHeight));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(minWidth, minWidth);
    params.gravity = Gravity.CENTER;
    parent.addView(audioButton, params);

    parent.setBackgroundResource(R.drawable.abs__item_background_holo_light);
    parent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleAudioControlBar();
        updateAudioMenuItem();
      }
    });
    menu.findItem(R.id.menu_audio).setActionView(parent);
    menu.findItem(R.id.menu_audio).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  private void toggleAudioControlBar() {
    AudioControlBar bar = storyFragment.getAudioControlBar();
    // The user manually asked for it, so don't auto-hide.
    bar.setAutoHide(false);
    if (bar.isShowing()) {
      bar.hide();
    } else {
      bar.showIfAudioDataAvailable();
    }
  }

  @Override
  public boolean shouldForceSlidePanel() {
    // The story fragment decides whether the panel must slide.
    return storyFragment.shouldForceSlidePanel();
  }
}
