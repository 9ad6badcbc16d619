/*
 * Displays one edition, a tree of section groups and entry children, as a horizontally paged
 * reader and keeps the on-screen position, chrome bars, menus and sync state in step with it. A
 * static EditionTreeAdapter feeds views to the PagedWidgetList through a delegate. Each shown
 * entry is written into currentLocation by didShowView. A requested target waits in
 * pendingLocation until the adapter's data holds it. The tree observer or jumpToPendingEntry then
 * jumps there and clears it. Visited locations go on a parcelable back stack that onBackPressed
 * unwinds, and onPause stores the current location in preferences and, for magazines, a reading
 * position in the editions table.
 */
package com.google.apps.dots.android.dotslib.activity;

import static com.google.apps.dots.android.dotslib.DotsDepend.isMagazines;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ShareCompat.IntentBuilder;
import android.support.v4.view.ActionBarSherlockShareCompat;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionProvider.SubUiVisibilityListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.DotsInstrumentation;
import com.google.apps.dots.android.dotslib.DotsInstrumentation.ScenarioTag;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder.AnalyticsEventProvider;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.PostReadStateSyncableContent;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.edition.EditionTreeAdapter;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter.EntryType;
import com.google.apps.dots.android.dotslib.edition.SavedPostEditionSectionEntryAdapterProvider;
import com.google.apps.dots.android.dotslib.edition.SectionEntryAdapterProvider;
import com.google.apps.dots.android.dotslib.edition.TreeAdapter.TreeDataSetObserver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.service.MagazinesUserContentService;
import com.google.apps.dots.android.dotslib.share.ShareMessage;
import com.google.apps.dots.android.dotslib.share.ShareParams;
import com.google.apps.dots.android.dotslib.sync.Notifications;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.util.ReadingActivityTracker;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.SyncManager.AppSyncState;
import com.google.apps.dots.android.dotslib.util.SyncManager.AppSyncStateUpdate;
import com.google.apps.dots.android.dotslib.util.SyncManager.ApplicationUpdateListener;
import com.google.apps.dots.android.dotslib.util.SyncManager.GlobalSyncState;
import com.google.apps.dots.android.dotslib.widget.AudioButton;
import com.google.apps.dots.android.dotslib.widget.AudioControlBar;
import com.google.apps.dots.android.dotslib.widget.ChromeBarBase.Icon;
import com.google.apps.dots.android.dotslib.widget.ChromeBarLightsOn;
import com.google.apps.dots.android.dotslib.widget.ChromeBarLightsOut;
import com.google.apps.dots.android.dotslib.widget.DataCollectionDialog;
import com.google.apps.dots.android.dotslib.widget.DataCollectionDialog.Choice;
import com.google.apps.dots.android.dotslib.widget.DataCollectionDialog.Result;
import com.google.apps.dots.android.dotslib.widget.DotsWebView;
import com.google.apps.dots.android.dotslib.widget.DotsWidget;
import com.google.apps.dots.android.dotslib.widget.EventSupport;
import com.google.apps.dots.android.dotslib.widget.FullScreenSupport;
import com.google.apps.dots.android.dotslib.widget.GotoMenu;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.apps.dots.android.dotslib.widget.LoadingView;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList.LayoutContext;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList.PagedWidgetListDelegate;
import com.google.apps.dots.android.dotslib.widget.TranslateHandler;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.AnalyticsEvent.NameValuePair;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.Application.DataCollectionPolicy;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat.PostFormat;
import com.google.protos.dots.DotsShared.Library.Subscription;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.ReadingPosition;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.DisplayStyle;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Registered as an ApplicationUpdateListener for syncProgressAppId so sync progress reaches
 * syncProgressBar. It implements FullScreenSupport so shown widgets can toggle the lights-out bar
 * through setFullScreen.
 */
public class EditionActivity extends AutohidingChromeDotsActivity
    implements ApplicationUpdateListener, FullScreenSupport {

  /**
   * Keys shared by the launching intent, the saved instance state and extractFromBundle, which
   * reads either source with the same names. A key renamed in one place silently drops that value
   * on launch or on restore.
   */
  public static final String EDITION_KEY_APP_ID = "appId";
  public static final String EDITION_KEY_SECTION_ID = "sectionId";
  public static final String EDITION_KEY_POST_ID = "postId";
  public static final String EDITION_KEY_ENTRY_TYPE = "entryType";
  public static final String EDITION_KEY_PAGE_LOCATION = "pageLocation";
  public static final String EDITION_KEY_SYNC_IF_STALE = "syncIfStale";
  public static final String EDITION_KEY_POST_FORMAT = "postFormat";
  public static final String EDITION_KEY_CHROME_BAR_VISIBLE = "chromeBarVisible";
  public static final String EDITION_KEY_BACK_FILL_BACK_STACK = "backFillBackStack";
  /**
   * Written only by onSaveInstanceState, so an incoming intent normally brings no back stack and
   * the current one is kept.
   */
  private static final String EDITION_KEY_BACK_STACK = "backStack";
  private static final Logd LOGD = Logd.get(EditionActivity.class);

  /**
   * Delay before the loading view offers to skip a pending edition sync.
   */
  public static final int EDITION_SYNC_GIVEUP_MS = 2000;

  /**
   * Compared against staleDelta in loadOrSyncApplicationIfStale. At 0 the test "staleDelta > 0 &&
   * staleDelta < 0" cannot hold, so that method loads without syncing only when there is no
   * connection.
   */
  public static final int STALE_EDITION_SYNC_THRESHOLD_MS = 0;

  /**
   * The amount of time to keep the screen from timing out from a reading interaction.
   */
  private static final long WAKE_LOCK_DURATION_MILLIS = 6 * 60 * 1000; // 6m

  /**
   * Paging view whose delegate, installed in setupPagedWidgetList, reads group and child counts
   * and views from the static editionAdapter.
   */
  protected PagedWidgetList pagedWidgetList;
  protected DotsUris uris;
  private SyncManager syncManager;
  private SavedPostCache savedPostCache;
  private ReadingActivityTracker readingActivityTracker;
  private PostReadStateSyncableContent postReadStateSyncableContent;
  protected ChromeBarLightsOn chromeBarLightsOn;
  protected ChromeBarLightsOut chromeBarLightsOut;
  private ProgressBar syncProgressBar;
  /**
   * App id whose update listener is currently registered. It is kept apart from appId so
   * setupChrome can unregister the old app before registering the new one, and pause and resume
   * can pair their calls.
   */
  private String syncProgressAppId;
  protected AudioControlBar audioControlBar;
  private View lightsOffGotoButton;
  private View lightsOnGotoButton;
  /**
   * True from onResume, or from the end of loadReadingPosition, until onPause. It lets
   * saveReadingPosition write only while the reader is live, so entries passed during an async
   * position restore are not saved over the stored position.
   */
  private boolean saveReadingPosition = false;
  private View editionView;
  /**
   * Taken from the bundle and used only by the refresh call in onCreate; onNewIntent refreshes
   * with false instead.
   */
  private boolean syncIfStale;

  /**
   * Held so checkUserDataCollection does not open a second dialog over a showing one, and so
   * onDestroy can dismiss it.
   */
  private Dialog dataCollectionDialog;

  /**
   * One-shot flag: onResume hides the chrome unless it is set, and clears it after letting the
   * chrome stay.
   */
  protected boolean showChromeBarOnResume;
  /**
   * Defaults to true when the bundle lacks the key. When false, setStatusBarDefaultState hides the
   * chrome at once. When true, loadApplication starts the auto-hide timer.
   */
  protected boolean startWithShownChromeBar;

  private View altFormatButtonContainer;
  private Button altFormatButton;

  private GotoMenu gotoMenu;
  private EditionTreeAdapter gotoMenuEditionAdapter;

  /**
   * Per-post display settings collected through setPostDisplayOptions. They drive the orientation
   * lock, the text-size menu item and the alternate-format menu and button.
   */
  public static class PostDisplayOptions {
    public List<AltFormat> altFormats = Lists.newArrayList();
    public boolean hasLandscape = true;
    public boolean hasPortrait = true;
    public boolean suppressTextSizeControls;

    /**
     * Derives the allowed orientations from the activity's current requested orientation. A
     * portrait lock clears hasLandscape, a landscape lock clears hasPortrait, and any other value
     * leaves both true. Text size controls are suppressed for magazines.
     */
    public PostDisplayOptions(Activity activity) {
      suppressTextSizeControls = isMagazines();
      final int requestedOrientation = activity.getRequestedOrientation();
      switch (requestedOrientation) {
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
          hasLandscape = false;
          break;
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
          hasPortrait = false;
          break;
      }
    }

    /**
     * Default with both orientations, text-size controls shown and no alternate formats. It is
     * used until a shown post supplies its own options.
     */
    public PostDisplayOptions() {
    }
  }

  /**
   * A reading position: which entry of which section and post, where inside it, the entry version
   * and the format being read. It is parcelable so the back stack survives onSaveInstanceState.
   */
  private static class Location implements Parcelable {
    public EntryType entryType;
    public String appId;
    public String sectionId;
    public String postId;
    /**
     * Final, so copies and resets go through copyFrom and clear rather than replacing the object.
     */
    public final PageLocation pageLocation = new PageLocation();
    /**
     * Integer.MIN_VALUE means no version is known. onGroupChanged compares this with the adapter's
     * entry version to skip reloading an unchanged entry.
     */
    public int version = Integer.MIN_VALUE;
    public PostFormat currentPostFormat;

    /**
     * Parcel marker for a null field, written by writeToParcel and turned back into null by
     * readNullableString.
     */
    private static final String NULL = "null";

    /**
     * Resets everything except appId, and sets the format back to REPLICA rather than null so
     * writeToParcel and saveReadingPosition can always call name() on it.
     */
    public void clear() {
      entryType = null;
      sectionId = null;
      postId = null;
      pageLocation.clear();
      version = Integer.MIN_VALUE;
      currentPostFormat = PostFormat.REPLICA;
    }

    @Override
    public String toString() {
      return entryType + "/" + appId + "/" + sectionId + "/" + postId + "/" + pageLocation.toString();
    }

    /**
     * Stores the position as a fraction of the post's pages. A section TOC takes the page start,
     * and any other entry takes 40% into the page. Example: page 2 of 5 in a post gives (0.4 + 2)
     * / 5 = 0.48. Callers pass pageCount of at least 1, which avoids a division by zero.
     */
    public void updatePageFraction(int currentPage, int pageCount) {
      if (!pageLocation.hasValidPageFraction()) {
        final float pageFraction = (entryType == EntryType.SECTION_TOC) ? 0 : 0.4f;
        pageLocation.setPageFraction((pageFraction + currentPage) / pageCount);
      } else {
        // Small optimization to only store page fraction when moving to a different page.
        final float existingPageFraction = pageLocation.getPageFraction();
        // Recovers the stored page by truncation: 0.48 * 5 = 2.4 gives page 2. Staying on page 2
        // then leaves the fraction untouched, including any finer value set elsewhere.
        final int existingCurrentPage = (int) (existingPageFraction * pageCount);
        if (currentPage != existingCurrentPage) {
          final float pageFraction = (entryType == EntryType.SECTION_TOC) ? 0 : 0.4f;
          pageLocation.setPageFraction((pageFraction + currentPage) / pageCount);
        }
      }
    }

    public Location() {
      currentPostFormat = PostFormat.REPLICA;
    }

    /**
     * Deep copy used for back stack entries, so later changes to currentLocation do not rewrite
     * history. The page location is copied field by field because the field is final.
     */
    public static Location from(Location other) {
      Location l = new Location();
      l.entryType = other.entryType;;
      l.appId = other.appId;
      l.sectionId = other.sectionId;
      l.postId = other.postId;
      l.pageLocation.copyFrom(other.pageLocation);
      l.version = other.version;
      l.currentPostFormat = other.currentPostFormat;
      return l;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The write order here must match the read order in createFromParcel exactly. Null strings
      // are written as the NULL marker because they are read back through readNullableString.
      dest.writeString(entryType != null ? entryType.toString() : NULL);
      dest.writeString(appId != null ? appId : NULL);
      dest.writeString(sectionId != null ? sectionId : NULL);
      dest.writeString(postId != null ? postId : NULL);
      dest.writeString(pageLocation.toString());
      dest.writeInt(version);
      // Written without a null check, so currentPostFormat must never be null; the constructor and
      // clear both set REPLICA.
      dest.writeString(currentPostFormat.name());
    }

    private static String readNullableString(Parcel source) {
      String value = source.readString();
      return NULL.equals(value) ? null : value;
    }

    public static final Parcelable.Creator<Location> CREATOR =
        new Parcelable.Creator<Location>() {
      @Override
      public Location createFromParcel(Parcel source) {
        Location newLoc = new Location();
        String entryTypeName = readNullableString(source);
        // valueOf throws IllegalArgumentException if the parcel holds a name that is not an
        // EntryType constant.
        newLoc.entryType = entryTypeName != null ? EntryType.valueOf(entryTypeName) : null;
        newLoc.appId = readNullableString(source);
        newLoc.sectionId = readNullableString(source);
        newLoc.postId = readNullableString(source);
        // pageLocation was written as its toString form and is rebuilt here with
        // PageLocation.fromString.
        newLoc.pageLocation.copyFrom(PageLocation.fromString(source.readString()));
        newLoc.version = source.readInt();
        newLoc.currentPostFormat = PostFormat.valueOf(source.readString());
        return newLoc;
      }

      @Override
      public Location[] newArray(int size) {
        return new Location[size];
      }
    };
  }

  /**
   * What is on screen now, rewritten by the delegate's didShowView each time an entry is shown.
   */
  protected Location currentLocation = new Location();
  /**
   * A requested target that may not be loaded yet. It is filled from the bundle or a saved reading
   * position, and cleared by jumpToPendingEntry, findAndJumpToPendingPost or onGroupChanged once
   * the post is found.
   */
  protected Location pendingLocation = new Location();
  /**
   * Locations visited in order, newest on top. updateBackStack pushes onto it and onBackPressed
   * pops from it.
   */
  private final Stack<Location> backStack = new Stack<Location>();
  /**
   * Set by onBackPressed so the navigation it starts is not pushed again. updateBackStack always
   * resets it after one call.
   */
  private boolean backStackIgnoreNext = false;
  /**
   * When set from the bundle, saveStateToPreferences also writes the current app, section and post
   * as the home screen's current selection.
   */
  private boolean backFillBackStack = false;

  /**
   * Last parameters a share intent was built from. getUpdatedShareIntentBuilder rebuilds only when
   * new parameters differ, unless forced.
   */
  private ShareParams currentShareParams = null;

  /**
   * Limits the sliding alternate-format button to one showing per displayed entry; didShowView
   * resets it.
   */
  private boolean hasShownCurrentAltFormatButton;
  /**
   * Recomputed by updateAltFormatMenu for magazines. It gates both the menu item and the sliding
   * button.
   */
  private boolean altFormatAvailable;
  private final TranslateHandler translateHandler = new TranslateHandler(this);

  /**
   * "postId:pageIndex" of the last tracked page view, so repeated subpage callbacks for the same
   * page send one analytics event.
   */
  private String lastTrackedPageviewSignature = "";

  /**
   * Shared by every instance and kept after onDestroy. warmupEditionAdapter can fill it before an
   * activity exists, and the static pause and resume methods act on it.
   */
  private static EditionTreeAdapter editionAdapter;
  /**
   * The most recently created instance, cleared in onDestroy. getCurrentlyReadingAppId reads the
   * app id through it.
   */
  private static EditionActivity instance;

  public static String getCurrentlyReadingAppId() {
    return (instance == null) ? null : instance.appId;
  }

  /**
   * Created in setupEditionAdapter and registered on the shared adapter in onCreate. onDestroy
   * must unregister it because the adapter outlives the activity.
   */
  private TreeDataSetObserver treeDataSetObserver;

  /**
   * Group and position of the shown entry, set in didShowView. They stay at -2 until then, and
   * getCurrentPostSummary returns null while either is negative.
   */
  private int editionGroupIndex = -2;
  private int editionPositionIndex = -2;
  /**
   * Read from a resource in onCreate. Combined with the chrome bar's outline support, it decides
   * showMagazineOutlineViewMenuItem in updateScrubberView.
   */
  private boolean enableMagazinesOutlineMode = false;
  private boolean showMagazineOutlineViewMenuItem = false;

  /**
   * Returns null for any activity that is not an EditionActivity, so callers must check before
   * using the bar.
   */
  public static ChromeBarLightsOn getChromeBar(Activity activity) {
    if (activity instanceof EditionActivity) {
      EditionActivity editionActivity = (EditionActivity) activity;
      return editionActivity.chromeBarLightsOn;
    } else {
      return null;
    }
  }

  /**
   * Keyed by post id. Entries stay for the life of the activity, so returning to a post reapplies
   * its options in didShowView.
   */
  private final Map<String, PostDisplayOptions> postDisplayOptions = Maps.newHashMap();
  private PostDisplayOptions currentPostDisplayOptions = new PostDisplayOptions();

  /**
   * Options for a post other than the current one are only stored, and applied when that post is
   * shown. Options for the current post take effect at once.
   */
  public void setPostDisplayOptions(String postId, PostDisplayOptions options) {
    postDisplayOptions.put(postId, options);
    if (Objects.equal(postId, currentLocation.postId)) {
      configureForPostDisplayOptions(options);
    }
  }

  /**
   * Shows only when the chrome is hidden, a post is current and the button has not yet been shown
   * for this entry. The flag is set even if no alternate format exists, so a later call for the
   * same entry does nothing.
   */
  public void maybeShowAltFormatButton() {
    if (!getChromeVisibility() && currentLocation.postId != null && !hasShownCurrentAltFormatButton) {
      hasShownCurrentAltFormatButton = true;
      if (altFormatAvailable) {
        AnimationUtil.runAnimation(altFormatButtonContainer,
            AnimationUtils.loadAnimation(this, R.anim.alt_format_button_slide_in),
            View.INVISIBLE, View.VISIBLE, null);
        altFormatButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            jumpToAltFormats();
          }
        });
        // Slides the button back out after 5 seconds, but only if it is still visible. A button
        // already hidden by the chrome or by onResume is left alone.
        asyncHelper.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (altFormatButtonContainer.getVisibility() == View.VISIBLE) {
              AnimationUtil.runAnimation(altFormatButtonContainer,
                  AnimationUtils.loadAnimation(EditionActivity.this,
                      R.anim.alt_format_button_slide_out),
                  View.VISIBLE, View.INVISIBLE, null);
            }
          }
        }, 5000);
      }
    }
  }

  public void hideAltFormatButton() {
    altFormatButtonContainer.setVisibility(View.INVISIBLE);
  }

  /**
   * A null options value means no post-specific settings are known. A new default built from the
   * requested orientation replaces it. The menu is then invalidated so text size and the
   * alternate-format item are recomputed.
   */
  private void configureForPostDisplayOptions(PostDisplayOptions options) {
    if (options == null) {
      options = new PostDisplayOptions(this);
    }
    currentPostDisplayOptions = options;
    configureOrientationPreference(currentPostDisplayOptions.hasLandscape,
        currentPostDisplayOptions.hasPortrait);
    supportInvalidateOptionsMenu();
  }

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void onCreate(Bundle savedInstanceState) {
    // The order below matters. The bundle must be read before chrome setup, which uses appId. The
    // adapter and list must exist before refresh. The observer is registered after the first
    // refresh, and the back stack is seeded from currentLocation.
    LOGD.d("onCreate");
    // Set before super.onCreate so getCurrentlyReadingAppId can see this instance during the rest
    // of creation.
    instance = this;
    super.onCreate(savedInstanceState);

    // A saved instance state takes priority over the launching intent, so a recreated activity
    // resumes where it was rather than where it was first sent.
    final Bundle bundleToUse = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
    extractFromBundle(bundleToUse);

    editionView = getLayoutInflater().inflate(R.layout.edition, null);
    enableMagazinesOutlineMode = getResources().getBoolean(R.bool.enable_magazines_outline_mode);
    // In-post page changes count as navigation only for magazines. This affects extractFromBundle,
    // updateBackStack and onBackPressed.
    allowInPostNavigation = isMagazines();

    populateViews(editionView);

    setContentView(editionView);

    // Keeps the chrome up while an overflow menu is open and restarts the hide delay when it
    // closes.
    getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
      @Override
      public void onMenuVisibilityChanged(boolean isVisible) {
        if (isVisible) {
          cancelHideChrome();
        } else {
          hideChromeSoon();
        }
      }
    });

    setupActivity();
    if (isMagazines()) {
      Notifications.clearNotification(this);
    }
    setupChrome();
    setupEditionAdapter();
    setupPagedWidgetList();

    refresh(true, syncIfStale);
    // Registered after refresh so the observer's first callbacks see appId and pendingLocation
    // already set.
    editionAdapter.registerDataSetObserver(treeDataSetObserver);
    updateBackStack();

    recordAppVisit();

    gotoMenu = (GotoMenu) findViewById(R.id.goto_menu);
    gotoMenu.setVisibility(View.INVISIBLE);
    // The goto menu and the content take turns. Hiding the menu brings the chrome back at once,
    // and showing the menu hides it.
    gotoMenu.setOnVisibilityChangedRunnable(new Runnable() {
      @Override
      public void run() {
        if (gotoMenu.getVisibility() != View.VISIBLE) {
          // Content view now really visible
          cancelHideChrome();
          showChromeBarNow();
        } else {
          // Content view now really hidden
          hideChromeBarNow();
        }
      }
    });

    altFormatButtonContainer = findViewById(R.id.alt_format_button_container);
    altFormatButton = ((Button) altFormatButtonContainer.findViewById(R.id.alt_format_button));

    // With blind accessibility in magazines, filter out replica pages and announce when the
    // magazine has no text section.
    if (util.isBlindAccessibilityEnabled() && isMagazines()) {
      editionAdapter.setFilter(PostFormat.REPLICA);
      // Speaks the notice only when the filtered adapter has no text section and touch exploration
      // is on.
      if (!editionAdapter.hasTextSection() && util.isTouchExplorationEnabled()) {
        speak(getResources().getText(R.string.images_only_magazine_notification));
      }
    }

  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Intents replayed from the recents list are ignored, so resuming from history keeps the
    // current position.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
      String oldAppId = appId;

      // True only when the app, post, section, entry type or, for magazines, the page location
      // differs from what is shown.
      boolean needsRefresh = extractFromBundle(intent.getExtras());

      gotoMenu.setVisibility(View.INVISIBLE);

      if (needsRefresh) {
        updateBackStack();
        // Derives the format from the target section through the app design cache, then switches
        // the adapter to exclude the opposite format when it differs from the current one.
        final PostFormat desiredPostFormat = getPostFormatForSection(appId, pendingLocation.sectionId);
        if (editionAdapter != null && desiredPostFormat != currentLocation.currentPostFormat) {
          editionAdapter.setFilter(flipPostFormat(desiredPostFormat));
        }
        // The edition is reloaded only when the app id changed. A move within the same edition
        // relies on pendingLocation and the adapter's callbacks.
        refresh(!oldAppId.equals(appId), false);
      }
      setIntent(intent);
    }
  }

  /**
   * Returns true if the extracted Bundle contains different values than were previously stored.
   */
  private boolean extractFromBundle(Bundle bundle) {
    // Reads the launch or restore values. Flags are always overwritten, with missing ones falling
    // back to their defaults. The back stack is replaced only when the bundle carries one. The
    // target lands in pendingLocation, not currentLocation, so it is reached only once the adapter
    // can resolve it.
    LOGD.d("extractFromBundle");
    String newAppId = bundle.getString(EDITION_KEY_APP_ID);
    String newSectionId = bundle.getString(EDITION_KEY_SECTION_ID);
    String newPostId = bundle.getString(EDITION_KEY_POST_ID);
    String newEntryType = bundle.getString(EDITION_KEY_ENTRY_TYPE);
    PageLocation newPageLocation = PageLocation.fromString(bundle.getString(EDITION_KEY_PAGE_LOCATION));
    syncIfStale = bundle.getBoolean(EDITION_KEY_SYNC_IF_STALE, false);
    startWithShownChromeBar = bundle.getBoolean(EDITION_KEY_CHROME_BAR_VISIBLE, true);
    backFillBackStack = bundle.getBoolean(EDITION_KEY_BACK_FILL_BACK_STACK, false);

    // A bundle with no parcelled back stack leaves the existing one unchanged, which is what
    // happens for most new intents.
    Parcelable[] parcelledBackStack = bundle.getParcelableArray(EDITION_KEY_BACK_STACK);
    if (parcelledBackStack != null) {
      backStack.clear();
      for (Parcelable l : parcelledBackStack) {
        backStack.push((Location) l);
      }
    }

    final EntryType entryType = newEntryType != null ? EntryType.valueOf(newEntryType) : null;
    LOGD.d("extractFromBundle appIds = %s - %s", appId, newAppId);
    boolean needsRefresh = false;
    // The comparison is against currentLocation, so a bundle repeating the shown position returns
    // false and changes nothing. The page location counts only when allowInPostNavigation is set.
    if (!Objects.equal(appId, newAppId) ||
        !Objects.equal(currentLocation.postId, newPostId) ||
        !Objects.equal(currentLocation.sectionId, newSectionId) ||
        currentLocation.entryType != entryType ||
        (allowInPostNavigation && !Objects.equal(currentLocation.pageLocation, newPageLocation))) {
      appId = newAppId;
      pendingLocation.postId = newPostId;
      pendingLocation.sectionId = newSectionId;
      pendingLocation.entryType = entryType;
      pendingLocation.pageLocation.copyFrom(newPageLocation);
      String newPostFormat = bundle.getString(EDITION_KEY_POST_FORMAT);
      // The post format is taken only when a target change is detected and the key is present.
      // Otherwise pendingLocation keeps its format, REPLICA after a clear.
      if (newPostFormat != null) {
        pendingLocation.currentPostFormat = PostFormat.valueOf(newPostFormat);
      }
      needsRefresh = true;
      LOGD.d("Changing pendingLocation: %s", pendingLocation);
      translateHandler.setAppId(appId);
      // Asks the app design cache for the new app with no callback. getApp and section lookups
      // read from that cache later.
      DotsDepend.appDesignCache().get(appId, asyncHelper, null);
    }
    return needsRefresh;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Saves the shown location rather than pendingLocation, so a restore reopens the current
    // position even if a pending jump had not yet landed.
    super.onSaveInstanceState(outState);
    outState.putString(EDITION_KEY_APP_ID, appId);
    outState.putString(EDITION_KEY_POST_ID, currentLocation.postId);
    outState.putString(EDITION_KEY_SECTION_ID, currentLocation.sectionId);
    String entryType = (currentLocation.entryType == null ? null : currentLocation.entryType.toString());
    outState.putString(EDITION_KEY_ENTRY_TYPE, entryType);
    outState.putString(EDITION_KEY_PAGE_LOCATION, currentLocation.pageLocation.toString());
    outState.putString(EDITION_KEY_POST_FORMAT, currentLocation.currentPostFormat.name());
    // The current chrome visibility becomes startWithShownChromeBar when the state is read back.
    outState.putBoolean(EDITION_KEY_CHROME_BAR_VISIBLE, getChromeVisibility());
    // Omitted when empty, so restore leaves the stack as it is and does not write an empty array.
    if (!backStack.isEmpty()) {
      Location[] location = new Location[backStack.size()];
      outState.putParcelableArray(EDITION_KEY_BACK_STACK, backStack.toArray(location));
    }
  }

  /**
   * Handles a media-offset pick by calling into the current page's JavaScript store. The request
   * is ignored unless the result is OK, an intent is present, the field id is non-empty and the
   * offset is at least 0, since -1 marks a missing offset.
   */
  private void setupActivity() {
    DotsDepend.webViewTracker().enterActivity();
    setResultHandlerForActivityCode(0, new ActivityResultHandler() {
      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Navigator.PICK_MEDIA_OFFSET_REQUEST && resultCode == Activity.RESULT_OK
            && intent != null) {
          String fieldId = intent.getExtras().getString("fieldId");
          int offset = intent.getExtras().getInt("offset", -1);
          View view = pagedWidgetList.getCurrentView();
          if (!Strings.isNullOrEmpty(fieldId) && offset >= 0) {
            // Escape the field id so it stays inside the JavaScript string literal.
            String escapedFieldId = fieldId.replace("\\", "\\\\").replace("'", "\\'");
            // Backslashes are doubled before quotes are escaped, so a field id of a'b becomes a\'b
            // and a\ becomes a\\, keeping the single-quoted literal intact. The cast assumes the
            // current view is a DotsWebView; any failure is logged.
            String statement = String.format(
                "dots.store.updateMediaOffset('%s', %d);", escapedFieldId, offset);
            try {
              ((DotsWebView) pagedWidgetList.getCurrentView())
                  .executeStatements(statement);
            } catch (Exception e) {
              LOGD.w("Exception executing javascript:" + statement, e);
            }
          }
        }
      }
    });
  }

  private void setupChrome() {
    // The lights-on goto button restarts the hide timer, so the chrome stays up while the user is
    // choosing.
    lightsOnGotoButton = chromeBarLightsOn.addLeftIcon(Icon.GOTO, new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        restartHideChrome();
        showGoto();
      }
    });

    // The lights-out goto button does not touch the hide timer, because the chrome is already
    // hidden when that bar is in use.
    lightsOffGotoButton = chromeBarLightsOut.addLeftIcon(Icon.GOTO, new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showGoto();
      }
    });

    View audio = new AudioButton(this);
    audio.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Toggles the chrome on the audio bar's state. showChromeBar also shows the audio bar when
        // audio data exists, and hideChromeBar takes it down.
        if (audioControlBar.isShowing()) {
          hideChromeBar();
        } else {
          showChromeBar();
        }
      }
    });

    chromeBarLightsOut.addLeftIcon(audio);

    chromeBarLightsOn.addRightIcon(Icon.NEXT, new View.OnClickListener() {

      public void onClick(View v) {
        // The hide timer restarts only when a next position exists and the jump happened.
        if (skipToNextPost()) {
          restartHideChrome();
        }
      }
    });

    chromeBarLightsOut.addRightIcon(Icon.NEXT, new View.OnClickListener() {

      public void onClick(View v) {
        skipToNextPost();
      }
    });

    // Re-registers the sync listener only when the app changed, so one listener per app stays
    // attached.
    if (!Objects.equal(syncProgressAppId, appId)) {
      unregisterProgressBar();
      syncProgressAppId = appId;
      registerProgressBar();
    }

    // Returns false so the scrubber still handles the touch; the listener only delays auto-hiding.
    chromeBarLightsOn.setScrubberViewOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        restartHideChrome();
        return false;
      }
    });
    chromeBarLightsOn.setShouldShowFullContent(isMagazines());
  }

  /**
   * Creates the shared adapter once and sets its filter to exclude the format opposite to the one
   * wanted. pendingLocation's format wins when set, and because clear resets it to REPLICA it is
   * normally non-null.
   */
  private void setupEditionAdapter() {
    if (editionAdapter == null) {
      editionAdapter = new EditionTreeAdapter(this);
    }
    if (pendingLocation.currentPostFormat != null) {
      editionAdapter.setFilter(flipPostFormat(pendingLocation.currentPostFormat));
    } else {
      editionAdapter.setFilter(flipPostFormat(currentLocation.currentPostFormat));
    }

    // Keeps the paged list consistent as the adapter loads or changes groups. Invalidation is
    // treated as a change. This observer also jumps to pendingLocation when its post arrives in
    // another group.
    treeDataSetObserver = new TreeDataSetObserver() {
      @Override
      public void onGroupInvalidated(int groupIdx) {
        onGroupChanged(groupIdx);
      }

      @Override
      public void onGroupChanged(int groupIdx) {
        LOGD.d("onGroupChanged - editionGroupIdx %d - groupIdx %d", editionGroupIndex, groupIdx);
        // The changed group is the one on screen. If the pending post is now in it, the list jumps
        // there. Otherwise it reloads around the current post, or only the offscreen views when
        // the entry is unchanged.
        if (groupIdx == editionGroupIndex) {
          // Update group.
          int position = -1;
          if (pendingLocation.postId != null) {
            position = findEditionPostIndex(editionGroupIndex, pendingLocation.postId);
            LOGD.d("onGroupChanged - pendingLocation postIndex - %d", position);
          }
          if (position >= 0) {
            // The fraction is read before clear, which resets pendingLocation. It is applied only
            // if the current location already had a valid fraction and the recreated view can
            // scroll to a page location.
            float fraction = pendingLocation.pageLocation.getNonNullPageFraction();
            LOGD.d("pendingLocation.clear onGroupChanged");
            pendingLocation.clear();
            pagedWidgetList.reloadViews(editionGroupIndex, position);
            View recreatedWebView = pagedWidgetList.getCurrentView();
            if (currentLocation.pageLocation.hasValidPageFraction()
                && recreatedWebView instanceof DotsWidget) {
              currentLocation.pageLocation.setPageFraction(fraction);
              ((DotsWidget) recreatedWebView).scrollToPageLocation(currentLocation.pageLocation);
            }
          } else {
            LOGD.d("onGroupChanged - editionPositionIndex %d", editionPositionIndex);
            // Changing position might cause the screen to move (ugh vs invalidate).
            int newEditionPositionIndex = editionPositionIndex;
            // Tracks the current post to its new index if it moved. If it disappeared, or there is
            // no current post, the list falls back to the first child.
            if (currentLocation.postId != null) {
              int currentLocationHint = findEditionPostIndex(editionGroupIndex,
                  currentLocation.postId);
              if (currentLocationHint >= 0) {
                newEditionPositionIndex = currentLocationHint;
              } else {
                newEditionPositionIndex = 0;
              }
            }
            // Clamps a stale index after the group shrank. For example, position 7 in a group now
            // holding 5 children reloads at position 0.
            if (newEditionPositionIndex >= editionAdapter.getChildCount(editionGroupIndex)) {
              newEditionPositionIndex = 0;
            }

            boolean reloadChildren = true;
            // Same index and same entry version means the visible page is unchanged. Only
            // neighbours are rebuilt, which keeps the screen from jumping.
            if (newEditionPositionIndex == editionPositionIndex) {
              int newPositionVersion = editionAdapter.getChildEntryVersion(
                  editionGroupIndex, newEditionPositionIndex);
              if (newPositionVersion == currentLocation.version) {
                LOGD.d("Avoid reload");
                reloadChildren = false;
              }
            }

            if (reloadChildren) {
              pagedWidgetList.reloadViews(editionGroupIndex, newEditionPositionIndex);
            } else {
              pagedWidgetList.reloadOffscreenViews();
            }
          }
        } else if (pendingLocation.postId != null &&
            pendingLocation.sectionId != null &&
            pendingLocation.entryType == EntryType.SECTION_ENTRY) {
          // Set the current section and post to what we are looking for!
          LOGD.d("onGroupChanged jumping!");
          // A change in another group may have brought in the pending post, so every group is
          // searched for it.
          findAndJumpToPendingPost();
        } else if (groupIdx + 1 == editionGroupIndex && editionPositionIndex == 0) {
          // Update previous group only if at first pos.
          LOGD.d("onGroupChanged reloading offscreen!");
          // The previous group matters only when position 0 is shown, because only then is its
          // last entry an adjacent page.
          pagedWidgetList.reloadOffscreenViews();
        } else if (groupIdx - 1 == editionGroupIndex) {
          // Update next group only if last pos.
          int groupCount = editionAdapter.getChildCount(editionGroupIndex);
          LOGD.d("onGroupChanged groupCount - %d", groupCount);
          // The next group matters only when the last child is shown. For example, position 4 of 5
          // gives 4 + 1 == 5.
          if (editionPositionIndex + 1 == groupCount) {
            pagedWidgetList.reloadOffscreenViews();
          }
        }
      }

      @Override
      public void onGroupCountChange() {
        LOGD.d("onGroupCountChange - %s", pendingLocation);
        // Group count changed, so the list reloads at the remembered position within the target
        // section. A section that is not found waits while the adapter is loading, and otherwise
        // falls back to group 0.
        String pendingGroupId = pendingLocation.sectionId != null
            ? pendingLocation.sectionId
            : currentLocation.sectionId;
        int pendingGroup = findEditionSectionIndex(pendingGroupId);
        LOGD.d("onGroupCountChange - new group count %d, found pending group: %d",
            pendingGroup, editionAdapter.getGroupCount());
        if (pendingGroup == -1) {
          // Only attempt to fix things when we're not busy loading.
          if (editionAdapter.isLoading()) {
            return;
          } else {
            pendingGroup = 0;
          }
        }

        // Nothing reloads while the group's data is pending or before any entry has been shown,
        // when editionPositionIndex is still negative.
        if (!editionAdapter.isDataPending(pendingGroup) &&
            editionPositionIndex >= 0) {
          int groupPositionIndex = editionPositionIndex;

          int childCount = editionAdapter.getChildCount(pendingGroup);
          LOGD.d("onGroupCountChange - position %d - childCnt %d", editionPositionIndex, childCount);
          // When the remembered position is past the group's children, no reload happens here.
          if (editionPositionIndex >= childCount) {
            if (pendingLocation.postId == null &&
                currentLocation.postId != null &&
                editionAdapter.isDataPending(pendingGroup)) {
              // Set the current section and post to what we are looking for!
              pendingLocation.postId = currentLocation.postId;
              LOGD.d("onGroupCountChange pendingLocation.postId - %s", pendingLocation.postId);
            }
          } else {
            pagedWidgetList.reloadViews(pendingGroup, groupPositionIndex);
          }
        } else {
          LOGD.d("onGroupCountChange data pending, editionPositionIndex: %d", editionPositionIndex);
        }
      }
    };
  }

  /**
   * The goto menu gets its own adapter, created on first use by showGoto and closed in onDestroy.
   * The check enforces single creation. The saved-post edition needs its own entry provider.
   */
  private void setupGotoMenuEditionAdapter() {
    Preconditions.checkState(gotoMenuEditionAdapter == null);
    SectionEntryAdapterProvider adapterProvider;
    if (SavedPostCache.isSavedPostEdition(appId)) {
      adapterProvider = new SavedPostEditionSectionEntryAdapterProvider(this);
    } else {
      adapterProvider = new SectionEntryAdapterProvider(this, true);
    }
    gotoMenuEditionAdapter = new EditionTreeAdapter(this, adapterProvider);
    // REPLICA is excluded, so the goto menu lists the text form of the edition.
    gotoMenuEditionAdapter.setFilter(PostFormat.REPLICA);
    gotoMenuEditionAdapter.setAppId(appId);
  }

  /**
   * Page-read counts reset for each new list. Saving the list's own state is off, so restore goes
   * through the activity's bundle and pendingLocation.
   */
  private void setupPagedWidgetList() {
    readingActivityTracker.resetPagesRead();
    pagedWidgetList.enableLayoutOverlap(true);
    pagedWidgetList.setSaveEnabled(false);
    pagedWidgetList.setDelegate(new PagedWidgetListDelegate() {
      // Group of the previously shown entry, -1 before the first. It detects crossing into another
      // section so linked-section views can be tracked.
      private int lastGroup = -1;
      private String prevPageKey;

      public int getGroupCount() {
        return editionAdapter.getGroupCount();
      }

      public int getViewCount(int groupIndex) {
        return editionAdapter.getChildCount(groupIndex);
      }

      @Override
      public View getView(int groupIndex, int positionIndex, LayoutContext context) {
        return editionAdapter.getEntryView(groupIndex, positionIndex, EditionActivity.this, context);
      }

      @Override
      public void didShowView(final int groupIndex, final int positionIndex) {
        LOGD.d("didShowView(%d, %d)", groupIndex, positionIndex);
        readingActivityTracker.resetCurrentPages();
        renewWakeLock();
        updateOptionsMenu(getOptionsMenu());
        // On entering a new group, a view event tagged linkedSection is sent only if the section
        // just left had a corresponding image or text section. sectionId is read after
        // currentLocation is updated below.
        if (groupIndex != lastGroup) {
          // Linked section view.
          final Section prevSection =
              lastGroup == -1 ? null : editionAdapter.getSection(lastGroup);
          lastGroup = groupIndex;
          // Explicitly track linked section (only).
          final String sectionId = getCurrentSectionId();
          if (prevSection != null && (prevSection.hasCorrespondingImageSectionId() ||
              prevSection.hasCorrespondingTextSectionId())) {
            final PostSummary ps = getCurrentPostSummary();
            if (ps != null) {
              track(getCurrentAppFamilyId(), new AnalyticsEventProvider() {
                @Override
                public AnalyticsEvent get() {
                  return AnalyticsEventBuilder.newViewEvent(
                      getApp(), sectionId, prevSection.getName(), ps, 0)
                      .addAdditionalData(NameValuePair.newBuilder()
                          .setName("linkedSection")
                          .setValue(Boolean.toString(true)))
                      .build();
                }
              });
            }
          }
        }

        // These indices and currentLocation are the single record of what is shown. Later steps in
        // this method, the menus, bookmarks and back navigation all read them.
        editionGroupIndex = groupIndex;
        editionPositionIndex = positionIndex;

        currentLocation.entryType = editionAdapter.getChildEntryType(groupIndex, positionIndex);
        currentLocation.version = editionAdapter.getChildEntryVersion(groupIndex, positionIndex);
        currentLocation.appId = appId;
        currentLocation.postId = editionAdapter.getChildId(groupIndex, positionIndex);
        String oldSectionId = currentLocation.sectionId;
        currentLocation.sectionId = editionAdapter.getGroupId(groupIndex);
        Section newSection = editionAdapter.getSection(groupIndex);
        // A section change also resets the post format to the new section's format, updates the
        // navigator's home target unless the section's display style is NONE, refreshes the
        // magazine scrubber and applies the section's goto-menu visibility.
        if (!Objects.equal(oldSectionId, currentLocation.sectionId)) {
          currentLocation.currentPostFormat = getPostFormatForSection(newSection);
          // Jump to other section unless displayStyle == NONE.
          if (newSection == null || util.getDisplayStyle(newSection) != DisplayStyle.NONE) {
            navigator.setDesiredHomeSectionAndPost(currentLocation.sectionId, currentLocation.postId);
          }
          if (isMagazines()) {
            updateScrubberView(appId, currentLocation.sectionId);
          }
          int gotoVisibility = newSection != null && newSection.getHiddenGotoMenu() ?
              View.GONE : View.VISIBLE;
          if (lightsOffGotoButton != null) {
            lightsOffGotoButton.setVisibility(gotoVisibility);
          }
          if (lightsOnGotoButton != null) {
            lightsOnGotoButton.setVisibility(gotoVisibility);
          }
        } else if (newSection == null || util.getDisplayStyle(newSection) != DisplayStyle.NONE) {
          navigator.setDesiredHomePost(currentLocation.postId);
        }
        // Order matters here. The position is saved and the post marked read first. Then the
        // post's display options are applied, which invalidates the menu with the new location in
        // place.
        saveReadingPosition();
        markAsRead();
        configureForPostDisplayOptions(
            postDisplayOptions.get(currentLocation.postId));

        hasShownCurrentAltFormatButton = false;

        // Only post entries may stay full screen, so TOCs and placeholders always bring the
        // lights-out bar back.
        if (currentLocation.entryType != EntryType.SECTION_ENTRY) {
          setFullScreen(false);
        }

        // In full-content mode the bar counts the group's children, with the entry index as the
        // page. Otherwise subpageDidChange gives it the post's own pages.
        if (chromeBarLightsOn.shouldShowFullContent()) {
          // Button bar.
          chromeBarLightsOn.setPageCount(editionAdapter.getChildCount(editionGroupIndex));
          chromeBarLightsOn.setPageCountIsFinal(true);
          chromeBarLightsOn.setPageNumber(positionIndex);
        }
        // Thumbnails.
        chromeBarLightsOn.scrollThumbnailScrubberTo(positionIndex);

        // The data-collection check runs on every shown entry; checkUserDataCollection itself
        // limits it to posts.
        checkUserDataCollection();
      }

      @Override
      public void subpageDidChange(int groupIndex, int pageCount, boolean isFinal) {
        LOGD.d("subpageDidChange(%d, %d, %s)", groupIndex, pageCount, isFinal);
        renewWakeLock();

        // The second argument is the page within the entry despite its name. A single-page or
        // unpaged entry is treated as page 0 of 1, so updatePageFraction never divides by zero.
        final int pageIndex = (pageCount <= 1) ? 0 : groupIndex;
        final int finalPageCount = (pageCount <= 1) ? 1 : pageCount;

        // Only track the progress of individual post reading.
        if (currentLocation.entryType == EntryType.SECTION_ENTRY) {
          // Only posts count toward reading activity; TOC and placeholder pages are not tracked.
          readingActivityTracker.onViewPage(pageIndex);
        }
        updateBookmark(pageIndex, finalPageCount);

        // The lights-out bar is hidden on placeholders and whenever the lights-on bar should be
        // showing.
        chromeBarLightsOut.setVisibility(
            currentLocation.entryType == EntryType.PLACEHOLDER || chromeBarLightsOn.shouldShow() ?
            View.INVISIBLE : View.VISIBLE);

        // A TOC with no pages reports one page. Other entries update the bars only once the count
        // is final, except posts, which update on every change.
        final boolean hasPages = currentLocation.entryType == EntryType.SECTION_TOC ?
            editionAdapter.hasPages(editionGroupIndex, editionPositionIndex) : true;

        if (!hasPages) {
          // A section TOC without pages shows a single page.
          chromeBarLightsOut.setPageCount(1);
        } else if (isFinal || currentLocation.entryType == EntryType.SECTION_ENTRY) {
          chromeBarLightsOut.setPageCountIsFinal(isFinal);
          chromeBarLightsOut.setPageCount(finalPageCount);
          chromeBarLightsOut.setPageNumber(pageIndex);
          if (!chromeBarLightsOn.shouldShowFullContent()) {
            chromeBarLightsOn.setPageCountIsFinal(isFinal);
            chromeBarLightsOn.setPageCount(finalPageCount);
            chromeBarLightsOn.setPageNumber(pageIndex);
          }
        }

        // Page views are tracked only once the count is final, so partial layouts do not log
        // events.
        if (isFinal) {
          trackPageView(pageIndex);
        }

        // Pass notifications on to Dots JS site.
        final String pageKey = Joiner.on(':').join(
            currentLocation.entryType,
            editionGroupIndex,
            editionPositionIndex,
            groupIndex);
        // The key joins entry type, group, position and page, for example SECTION_ENTRY:2:5:3. The
        // page-view event reaches the page script once per distinct page, numbered from 1.
        if (groupIndex >= 0 &&
            currentLocation.entryType == EntryType.SECTION_ENTRY &&
            !pageKey.equals(prevPageKey)) {
          prevPageKey = pageKey;
          View currentView = pagedWidgetList.getCurrentView();
          if (currentView instanceof EventSupport) {
            ((EventSupport) currentView).notify("pageview", groupIndex + 1);
          }
        }
      }

      // Only post entries are tracked, and only when the app and post summary are known. The page
      // number sent is 1-based.
      public void trackPageView(final int pageIndex) {
        LOGD.d("trackPageView(%d)", pageIndex);
        final Application app = getApp();
        if (app != null) {
          switch (currentLocation.entryType) {
            case SECTION_ENTRY:
              final PostSummary ps = getCurrentPostSummary();
              if (ps != null) {
                final String sectionName = editionAdapter.getGroupDisplayName(editionGroupIndex);
                // Dedupes repeated callbacks for the same page. Revisiting page 0 of post P after
                // another page sends a new event, because the signature changed in between.
                String signature = ps.getPostId() + ":" + pageIndex;
                if (!lastTrackedPageviewSignature.equals(signature)) {
                  lastTrackedPageviewSignature = signature;
                  track(getCurrentAppFamilyId(), new AnalyticsEventProvider() {
                    @Override
                    public AnalyticsEvent get() {
                      return AnalyticsEventBuilder.newViewEvent(app, currentLocation.sectionId,
                          sectionName, ps, 1 + pageIndex)
                          .build();
                    }
                  });
                }
              }
              break;
          }
        }
      }
    });
  }

  /**
   * Magazines skip read-state tracking.
   */
  private void markAsRead() {
    if (!isMagazines() && currentLocation.postId != null) {
      postReadStateSyncableContent.saveReadStateToPost(currentLocation.postId, true, true);
    }
  }

  // Prompts the user about data collection while reading a post; leaves the edition if a
  // required policy is declined.
  private void checkUserDataCollection() {
    // Runs only for post entries and only while no dialog is showing. The subscription is fetched
    // asynchronously and the dialog helper decides whether a prompt is needed. A REQUIRED policy
    // that is declined or dismissed sends the user back.
    if (currentLocation.entryType.equals(EntryType.SECTION_ENTRY) &&
        (dataCollectionDialog == null || !dataCollectionDialog.isShowing())) {
      final Application app = getApp();
      if (app != null) {
        DotsDepend.subscriptionCache().get(app.getAppFamilyId(), asyncHelper,
            new AsyncHelperCallback<DotsShared.Library.Subscription>(asyncHelper) {
              @Override
              public void onResultPosted(Subscription result) {
                dataCollectionDialog = DataCollectionDialog.showIfNecessary(
                    EditionActivity.this,
                    getCurrentAppDesign(),
                    result,
                    new DotsSimpleCallback<Result>() {
                      @Override
                      public void onResult(Result result) {
                        if (result.policy.equals(DataCollectionPolicy.REQUIRED) &&
                            (result.choice.equals(Choice.USER_DECLINE)
                                || result.choice.equals(Choice.USER_DISMISSED))) {
                          onBackPressed();
                        }
                      }
                    });
              }
            });
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Marks the end of the show-edition scenario each time the window gains focus.
    if (hasFocus) {
      DotsInstrumentation.after(ScenarioTag.SHOW_EDITION);
    }
    super.onWindowFocusChanged(hasFocus);
  }

  protected void refresh(boolean changedEdition, boolean syncIfStale) {
    LOGD.d("refresh - changedEdition: %b, syncIfState: %b", changedEdition, syncIfStale);
    // Nothing reloads when the edition is unchanged. Within one edition, pendingLocation and the
    // adapter handle movement.
    if (changedEdition) {
      // Precedence groups this as saved-post edition OR (not syncIfStale AND synced once). The
      // saved-post edition always loads directly. Any other app is synced first when asked to or
      // when it has never synced.
      if (SavedPostCache.isSavedPostEdition(appId) || !syncIfStale &&
          syncManager.getAppSyncState(appId).isAppSyncedOnce) {
        loadApplication();
      } else {
        loadOrSyncApplicationIfStale();
      }
    }
  }

  /**
   * A section with a corresponding image section is itself the text form, so it reads as TEXT. One
   * with a corresponding text section, a plain section or null reads as REPLICA.
   */
  private static DotsShared.Item.Value.AltFormat.PostFormat getPostFormatForSection(
      Section section) {
    if (section != null) {
      if (section.hasCorrespondingImageSectionId()) {
        return PostFormat.TEXT;
      }
      if (section.hasCorrespondingTextSectionId()) {
        return PostFormat.REPLICA;
      }
    }
    return PostFormat.REPLICA;
  }

  /**
   * Looks the section up in the app design cache; a missing app or section id gives REPLICA.
   */
  private DotsShared.Item.Value.AltFormat.PostFormat getPostFormatForSection(
      String appId, String sectionId) {
    DotsShared.Item.Value.AltFormat.PostFormat postFormat;
    if (appId != null && sectionId != null) {
      Section section = DotsDepend.appDesignCache().getSection(appId, sectionId);
      postFormat = getPostFormatForSection(section);
    } else {
      postFormat = PostFormat.REPLICA;
    }
    return postFormat;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected boolean loadApplication() {
    // Returns false without side effects when the app design is not cached yet, which lets
    // CancelableReceiver retry after a sync. On success it sets titles and icons, points both
    // adapters at appId and refreshes translation.
    boolean loaded = false;
    Application app = getApp();
    if (app != null) {
      LOGD.d("loadApplication");
      if (startWithShownChromeBar) {
        restartHideChrome();
      }

      // Magazines show the family name as title and the issue name as subtitle when the family
      // summary is cached. Other editions show the app name and icon.
      if (isMagazines()) {
        AppFamilySummary appFamily = DotsDepend.appFamilySummaryCache().get(app.getAppFamilyId());
        if (appFamily != null) {
          getSupportActionBar().setTitle(appFamily.getName());
          getSupportActionBar().setSubtitle(app.getName());
        } else {
          getSupportActionBar().setTitle(app.getName());
        }
      } else {
        getSupportActionBar().setTitle(app.getName());
        setActionBarIcon(new IconId(app.getIconAttachmentId()));
      }

      LOGD.d("loadApplication - editionAdapter.setAppId(%s)", appId);
      editionAdapter.setAppId(appId);
      if (gotoMenuEditionAdapter != null) {
        gotoMenuEditionAdapter.setAppId(appId);
      }
      translateHandler.refresh(true);
      // For connected magazines an image-only sync follows the load.
      if (isMagazines() && connectivityManager.isConnected()) {
        startRequiredImageSync();
      }
      loaded = true;
    }
    return loaded;
  }

  /**
   * Receives the sync result and doubles as a delayed runnable that offers to skip a slow sync.
   * applicationLoaded keeps loadApplication from running twice between the result and the skip
   * button.
   */
  private class CancelableReceiver extends DefaultResultReceiver implements Runnable {
    public boolean applicationLoaded;

    public CancelableReceiver() {
      super(EditionActivity.this);
    }

    /**
     * Loads only once and only after the app has synced at least once. Otherwise it returns false
     * so the caller can report an error.
     */
    private boolean loadApplicationIfPossible() {
      if (!(applicationLoaded) &&
          syncManager.getAppSyncState(appId).isAppSyncedOnce) {
        applicationLoaded = loadApplication();
      }
      return applicationLoaded;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      switch (resultCode) {
        case DotsSyncService.RESULT_NO_SPACE:
        case DotsSyncService.RESULT_AUTH_ERROR:
        case DotsSyncService.RESULT_UPGRADE_REQUIRED:
        case DotsSyncService.RESULT_LOW_SPACE:
          // For these results, when processResult returns true, a synced app loads and an unsynced
          // one finishes the activity. When it returns false, control falls through to default and
          // tries to load, alerting on failure.
          if (processResult(resultCode)) {
            if (syncManager.getAppSyncState(appId).isAppSyncedOnce) {
              loadApplicationIfPossible();
            } else {
              EditionActivity.this.finish();
            }
            break;
          }
        default:
          if (!loadApplicationIfPossible()) {
            showErrorLoadingAlert();
          }
      }
    }

    /**
     * Posted after EDITION_SYNC_GIVEUP_MS. It acts only if the loading view is still on screen,
     * adding a skip button that cancels the sync and loads from the existing content.
     */
    @Override
    public void run() {
      View currentView = pagedWidgetList.getCurrentView();
      if (currentView instanceof LoadingView) {
        LoadingView loadingView = (LoadingView) currentView;
        loadingView.setShowSkipButton(true, true);
        loadingView.setSkipListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            if (!applicationLoaded) {
              syncUtil.cancelSync(true, null);
              loadApplicationIfPossible();
            }
          }
        });
      }
    }
  }

  // If the user is attempting to navigate to a stale issue, don't block them on
  // a potentially lengthy/expensive sync. Just try to sync with a tight timeout
  // and show an error if it fails.
  protected void loadOrSyncApplicationIfStale() {
    // Offline, the edition loads from stored content, and the offline-images warning is checked.
    // Online, a content sync starts and the edition loads in CancelableReceiver when it reports.
    AppSyncState appSyncState = syncManager.getAppSyncState(appId);
    long currentIssueTime = appSyncState.lastClientUpdateTime;
    // If this is an unsynced app, currentTime is now. This allows content from the
    // DB cache to work in offline mode.
    long currentTime = currentIssueTime == 0 ? System.currentTimeMillis() :
        System.currentTimeMillis();
    long staleDelta = currentTime - currentIssueTime;
    boolean connected = connectivityManager.isConnected();
    // Offline always takes this branch. The stale-time test cannot pass while the threshold is 0.
    if (!connected || (staleDelta > 0 && staleDelta < STALE_EDITION_SYNC_THRESHOLD_MS)) {
      loadApplication();

      // If the user is not connected to the network, create a note about image sync when it
      // is requested, if this is the first time the user has gone offline.
      final boolean warnAboutOfflineImages = prefs.shouldWarnAboutOfflineImages();
      if (!connected && warnAboutOfflineImages) {
        new QueueTask(Queue.DATABASE_READ) {
          @Override
          protected void doInBackground() {
            // Checked on the database read queue. The dialog is posted back through asyncHelper.
            // Both buttons clear the warning preference, so it appears at most until the user
            // answers once.
            boolean moreImages = AttachmentUtil.populateAttachmentsNeedingSyncing(
                EditionActivity.this, appId, true, null);
            if (moreImages) {
              asyncHelper.post(new Runnable() {
                @Override
                public void run() {
                  new AlertDialog.Builder(EditionActivity.this)
                      .setCancelable(true)
                      .setMessage(R.string.warn_offline_for_images)
                      .setPositiveButton(
                          R.string.change_settings, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              prefs.setWarnAboutOfflineImages(false);
                              navigator.showSettings(EditionActivity.this);
                              dialog.dismiss();
                            }
                          })
                      .setNeutralButton(
                          R.string.done, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              prefs.setWarnAboutOfflineImages(false);
                              dialog.dismiss();
                            }
                          })
                      .create()
                      .show();
                }
              });
            }
          }
        }.execute(asyncHelper);
      }
    } else {
      final CancelableReceiver cancelableReceiver = new CancelableReceiver();
      // The skip offer is scheduled only for an app that has synced before, since an app that
      // never synced has nothing to fall back to.
      if (syncManager.getAppSyncState(appId).isAppSyncedOnce) {
        asyncHelper.postDelayed(cancelableReceiver, EDITION_SYNC_GIVEUP_MS);
      }
      syncUtil.requestEditionContentSync(appId, false, cancelableReceiver);
    }
  }

  private void showErrorLoadingAlert() {
    // Shown only while the window has focus. Dismissing it, by OK or by touching outside, goes
    // back out of the edition.
    if (hasWindowFocus()) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setMessage(R.string.edition_sync_error)
          .setPositiveButton(R.string.ok, null);
      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.setCanceledOnTouchOutside(true);
      alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          EditionActivity.this.onBackPressed();
        }
      });
      alertDialog.show();
    }
  }

  /**
   * Start the image only sync.
   */
  private void startRequiredImageSync() {
    // No image sync is requested for a null or fake app id.
    if (!ObjectId.isNullOrFakeAppId(appId)) {
      syncUtil.requestEditionContentSync(appId, true, null);
    }
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
        | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
  }

  @Override
  public void onResume() {
    LOGD.d("onResume");
    // onResume applies default display options, restarts the screen wake timer, re-registers the
    // sync listener and decides whether to restore a saved position or jump to pendingLocation.
    super.onResume();

    // Null applies defaults until didShowView applies the current post's options.
    configureForPostDisplayOptions(null);
    renewWakeLock();
    registerProgressBar();
    translateHandler.refresh(false);

    updateShareMenu(getOptionsMenu());

    hideAltFormatButton();

    // An open goto menu keeps the chrome up. The check below may still hide it unless
    // showChromeBarOnResume is set.
    if (gotoMenu.getVisibility() == View.VISIBLE) {
      cancelHideChrome();
      showChromeBarNow();
    }
    if (!showChromeBarOnResume) {
      hideChromeBarNow();
    } else {
      showChromeBarOnResume = false;
    }


    // A magazine opened without a post or section id resumes at its saved reading position, loaded
    // asynchronously, which later calls jumpToPendingEntry and sets saveReadingPosition. Every
    // other case enables saving and jumps now.
    if (isMagazines() && getIntent().getExtras() != null &&
        !getIntent().getExtras().keySet().contains(EDITION_KEY_POST_ID) &&
        !getIntent().getExtras().keySet().contains(EDITION_KEY_SECTION_ID)) {
      // Load the saved reading position and jump to the post.
      loadReadingPosition(appId);
    } else {
      saveReadingPosition = true;
      jumpToPendingEntry();
    }
    prefs.makeLastActivity(this);
    pagedWidgetList.notify("resume");
  }

  private void jumpToPendingEntry() {
    // Resolves pendingLocation against the loaded adapter. Pending is cleared only when the target
    // was fully found. A missing post stays pending so onGroupChanged can jump once the post
    // arrives, while the list shows the section's first entry.
    LOGD.d("jumpToPendingEntry - %s", pendingLocation);
    boolean clearPending = false;
    int groupIndex = 0;
    int groupPositionIndex = 0;
    final EntryType entryType = pendingLocation.entryType;
    // Placeholders carry no target, so nothing moves and pending is kept.
    if (entryType == EntryType.PLACEHOLDER) {
      return;
    }
    // A TOC target, including a null entry type, goes to group 0 at position 0 and keeps pending,
    // since no lookup succeeded.
    if (entryType != EntryType.TOC) {
      groupIndex = findEditionSectionIndex(pendingLocation.sectionId);
      LOGD.d("jumping to %d", groupIndex);

      if (groupIndex != -1) {
        if (pendingLocation.entryType == EntryType.SECTION_ENTRY) {
          // The post is searched only within its section. A miss shows the section's first entry
          // and leaves the post pending.
          groupPositionIndex = findEditionPostIndex(groupIndex, pendingLocation.postId);
          if (groupPositionIndex != -1) {
            clearPending = true;
          } else {
            groupPositionIndex = 0;
          }
        } else if (entryType == EntryType.SECTION_TOC) {
          // Presume they want to hit the first page if no location hint was provided.
          groupPositionIndex = 0;
          clearPending = true;
        }
      } else {
        // A section TOC whose section is missing raises the sync-restart alert instead of jumping.
        // A post whose section is missing is searched across all groups.
        if (entryType == EntryType.SECTION_TOC) {
          Application app = getApp();
          final String editionName = app == null ? getString(R.string.this_edition)
              : app.getName();
          alert(getString(R.string.sync_restart, editionName));
          return;
        } else if (entryType == EntryType.SECTION_ENTRY) {
          findAndJumpToPendingPost();
          return;
        }
      }
    }

    // Always true here, because the -1 cases returned above. The page location is applied to the
    // newly current view after the jump.
    if (groupIndex >= 0) {
      pagedWidgetList.jumpToPosition(groupIndex, groupPositionIndex);
      pagedWidgetList.scrollToPageLocationOnView(pagedWidgetList.getCurrentView(), pendingLocation.pageLocation);
    }
    if (clearPending) {
      pendingLocation.clear();
      LOGD.d("pendingLocation.clear() in jump");
    }
  }

  private void findAndJumpToPendingPost() {
    // Scans every group in order, so a post in two sections resolves to the first group that holds
    // it. Nothing happens until the post appears.
    Pair<Integer, Integer> indices = findEditionPostIndex(pendingLocation.postId);
    LOGD.d("findAndJumpToPendingPost %s", indices);
    if (indices != null) {
      int groupIndex = indices.first;
      int positionIndex = indices.second;
      pendingLocation.clear();
      LOGD.d("pendingLocation.clear() in findAndJump");
      pagedWidgetList.jumpToPosition(groupIndex, positionIndex);
    }
  }

  /**
   * Returns -1 for an out-of-range group, such as -2 before anything was shown, as well as for a
   * post that is not found.
   */
  private int findEditionPostIndex(int groupIndex, String postId) {
    int positionIndex = -1;
    if (groupIndex >= 0 && groupIndex < editionAdapter.getGroupCount()) {
      positionIndex = findPostInGroup(groupIndex, postId);
    }
    return positionIndex;
  }

  /**
   * Returns the first group and position holding the post, or null. A null postId matches a child
   * whose id is null.
   */
  private Pair<Integer, Integer> findEditionPostIndex(String postId) {
    int groupCount = editionAdapter.getGroupCount();
    LOGD.d("findEditionPostIndex %d", groupCount);
    for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
      int positionIndex = findPostInGroup(groupIndex, postId);
      if (positionIndex != -1) {
        return new Pair<Integer, Integer>(groupIndex, positionIndex);
      }
    }
    return null;
  }

  /**
   * Linear search by group id, returning -1 when absent.
   */
  private int findEditionSectionIndex(String sectionId) {
    int groupCount = editionAdapter.getGroupCount();
    for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
      if (Objects.equal(editionAdapter.getGroupId(groupIndex), sectionId)) {
        return groupIndex;
      }
    }
    return -1;
  }

  /**
   * Returns the first matching child index, or -1.
   */
  private int findPostInGroup(int groupIndex, String postId) {
    int childCount = editionAdapter.getChildCount(groupIndex);
    LOGD.d("findPostInGroup %d", childCount);
    for (int positionIndex = 0; positionIndex < childCount; positionIndex++) {
      if (Objects.equal(editionAdapter.getChildId(groupIndex, positionIndex), postId)) {
        return positionIndex;
      }
    }
    return -1;
  }

  private void updateBookmark(int pageIndex, int pageCount) {
    // Negative page indices, or no current post, leave the location untouched. Placeholders
    // return. An unknown entry type throws.
    if (pageIndex >= 0 && currentLocation.postId != null) {
      String bookmarkAppId = appId;
      String bookmarkSectionId = null;
      String bookmarkPostId = null;
      switch (currentLocation.entryType) {
        case PLACEHOLDER:
          // Placeholders have no reading location.
          return;
        case TOC:
        case SECTION_TOC:
          if (currentLocation.sectionId != null) {
            bookmarkSectionId = currentLocation.sectionId;
          }
          break;
        case SECTION_ENTRY:
          bookmarkSectionId = currentLocation.sectionId;
          bookmarkPostId = currentLocation.postId;
          break;
        default:
          throw new IllegalArgumentException("unknown entry type: " + currentLocation.entryType);
      }

      // Only the page fraction of currentLocation is updated. It becomes the saved reading
      // position and the back-stack page location.
      currentLocation.updatePageFraction(pageIndex, pageCount);
    }
  }

  @Override
  protected void onPause() {
    // Cancels pending work and releases the screen. Dirty saved-post changes are committed, then
    // the reading position and preferences are written while currentLocation is final.
    super.onPause();
    pagedWidgetList.notify("pause");
    releaseWakeLock();
    unregisterProgressBar();
    asyncHelper.cancelAll();
    translateHandler.cancelAll();
    savedPostCache.commitDirtyValues(true, true);

    // Update reading position before saving state to preferences.
    saveReadingPosition();

    saveStateToPreferences();

    // Cleared after the save so entries shown before the next resume, or during an async restore,
    // are not recorded.
    saveReadingPosition = false;
    DotsDepend.freeNativeBodyMemory();
  }

  private void saveStateToPreferences() {
    // The home-screen keys are written only when backFillBackStack is set and the app's family
    // summary is cached. The edition keys below are written every time.
    if (backFillBackStack) {
      String familyId = ObjectId.tryFindIdOfType(currentLocation.appId, Type.APP_FAMILY);
      AppFamilySummary appFamily = familyId == null ? null :
          DotsDepend.appFamilySummaryCache().get(familyId);
      if (appFamily != null) {
        DotsCategory category = DotsCategory.getCategory(appFamily.getCategory());
        prefs.setInt("currentsHomeCurrentCategory", category.ordinal());
        prefs.setString("currentsHomeCurrentAppId", currentLocation.appId);
        prefs.setInt("currentsHomeCurrentAppPage", 0);
        prefs.setString("currentsHomeCurrentSectionId", currentLocation.sectionId);
        prefs.setString("currentsHomeCurrentPostId", currentLocation.postId);
      }
    }
    // A null entry type is stored as a null string.
    String entryType = currentLocation.entryType == null ? null :
        currentLocation.entryType.toString();
    prefs.setString("currentsEditionEntryType", entryType);
    prefs.setString("currentsEditionAppId", currentLocation.appId);
    prefs.setString("currentsEditionSectionId", currentLocation.sectionId);
    prefs.setString("currentsEditionPostId", currentLocation.postId);
    prefs.setString("currentsEditionPageLocation", currentLocation.pageLocation.toString());
    LOGD.i("savingCurrentLocation: %s", currentLocation);
  }

  /**
   * The static hooks below act on the shared adapter even with no activity alive, and do nothing
   * before one is created.
   */
  public static void pauseEditionAdapter() {
    if (editionAdapter != null) {
      editionAdapter.pause();
    }
  }

  public static void resumeEditionAdapter() {
    if (editionAdapter != null) {
      editionAdapter.resume();
    }
  }

  /**
   * Creates the shared adapter if needed and starts it loading the given app, so a following
   * onCreate finds data already arriving.
   */
  public static void warmupEditionAdapter(Context context, String appId) {
    if (editionAdapter == null) {
      editionAdapter = new EditionTreeAdapter(context);
    }
    LOGD.d("warmupEditionAdapter editionAdapter.setAppId(%s)", appId);
    editionAdapter.setAppId(appId);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    LOGD.d("onCreateOptionsMenu");
    // The share, translate and save-for-later items are set up first. Magazines then hide or
    // remove the items they do not offer, and other editions hide the magazine-only items.
    getSupportMenuInflater().inflate(R.menu.edition_menu, menu);
    setupShareMenu(menu);
    translateHandler.setupMenu(menu);
    setupSaveForLaterMenu(menu);

    if (isMagazines()) {
      menu.findItem(R.id.menu_translate).setVisible(false);
      menu.findItem(R.id.menu_settings).setVisible(false);
      menu.removeItem(R.id.menu_share);
      menu.removeItem(R.id.menu_search);
      menu.findItem(R.id.menu_sync).setVisible(false);
      menu.removeItem(R.id.menu_save_for_later);
      menu.findItem(R.id.menu_magazine_outline_view).setVisible(showMagazineOutlineViewMenuItem);
    } else {
      menu.findItem(R.id.menu_text_view).setVisible(false);
      menu.findItem(R.id.menu_magazine_outline_view).setVisible(false);
      final MenuItem searchItem = menu.findItem(R.id.menu_search);
      if (searchItem != null) {
        // The expand listener is attached only on API 11 and later. Expanding search keeps the
        // chrome up, and collapsing restarts the hide delay unless the goto menu is open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          searchItem.setOnActionExpandListener(new OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
              post(true, new Runnable() {
                @Override
                public void run() {
                  cancelHideChrome();
                }
              });
              return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
              if (gotoMenu.getVisibility() != View.VISIBLE) {
                hideChromeSoon();
              }
              return true;
            }
          });
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every handled item restarts the hide delay, so the chrome stays a moment after a menu
    // action.
    int itemId = item.getItemId();
    boolean handled;
    if (itemId == R.id.menu_text_view) {
      jumpToAltFormats();
      handled = true;
    } else if (itemId == R.id.menu_magazine_outline_view) {
      showMagazineOutlineMode();
      handled = true;
    } else if (itemId == R.id.menu_text_size) {
      showTextSizeDialog();
      handled = true;
    } else if (itemId == R.id.menu_translate) {
      handled = translateHandler.handleClick(item);
    } else if (itemId == R.id.menu_share) {
      handled = handleShareItemClicked(item);
    } else if (itemId == R.id.menu_save_for_later) {
      handled = handleSaveForLaterItemClicked(item);
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    if (handled) {
      restartHideChrome();
    }
    return handled;
  }

  /**
   * Toggles the current post's saved state and updates the icon and title to match. Nothing
   * happens without a post id, and false passes the click on.
   */
  private boolean handleSaveForLaterItemClicked(MenuItem menuItem) {
    LOGD.d("saveForLater menu clicked");
    boolean handled = false;
    if (!Strings.isNullOrEmpty(currentLocation.postId)) {
      if (savedPostCache.isPostSaved(currentLocation.postId)) {
        savedPostCache.unsavePost(currentLocation.postId, true);
        menuItem.setIcon(R.drawable.menu_save_for_later);
        menuItem.setTitle(R.string.save_for_later);
      } else {
        savedPostCache.savePost(currentLocation.postId, true);
        menuItem.setIcon(R.drawable.menu_save_for_later_saved);
        menuItem.setTitle(R.string.save_for_later_saved);
        Toast.makeText(this, getString(R.string.saved_for_later,
            getString(R.string.saved_post_edition_title)), Toast.LENGTH_SHORT).show();
      }
      handled = true;
    }
    return handled;
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void setupShareMenu(Menu menu) {
    LOGD.d("setupShareMenu");
    final MenuItem item = menu.findItem(R.id.menu_share);
    if (item != null) {
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      // Clearing the cached parameters forces the next updateShareMenu to build a new intent for
      // the freshly inflated item.
      currentShareParams = null;
    }
  }

  private void setupSaveForLaterMenu(Menu menu) {
    LOGD.d("setupSaveForLaterMenu");
    menu.findItem(R.id.menu_save_for_later).setOnMenuItemClickListener(new OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return handleSaveForLaterItemClicked(item);
      }
    });
  }

  /**
   * Called from onPrepareOptionsMenu and from didShowView with the stored menu. A null menu,
   * before the first inflation, is skipped.
   */
  private void updateOptionsMenu(Menu menu) {
    LOGD.d("updateOptionsMenu %s", menu);
    if (menu != null) {
      updateShareMenu(menu);
      translateHandler.updateMenu(menu);
      updateAltFormatMenu(menu);
      updateSaveForLaterMenu(menu);
      menu.findItem(R.id.menu_text_size).setVisible(!currentPostDisplayOptions.suppressTextSizeControls);
      menu.findItem(R.id.menu_magazine_outline_view).setVisible(showMagazineOutlineViewMenuItem);
    }
  }

  /**
   * Hidden with no post or on a section TOC. Otherwise the icon and title reflect whether
   * savedPostCache holds the post.
   */
  private void updateSaveForLaterMenu(Menu menu) {
    LOGD.d("updateSaveForLaterMenu");
    if (menu != null) {
      MenuItem saveForLaterItem = menu.findItem(R.id.menu_save_for_later);
      if (saveForLaterItem == null) {
        LOGD.d("No save for later menu item found");
      } else if (currentLocation.postId == null || currentLocation.entryType == EntryType.SECTION_TOC) {
        // Don't show save for later if there's no post selected or
        // a section TOC is selected.
        saveForLaterItem.setVisible(false);
      } else {
        saveForLaterItem.setVisible(true);
        if (savedPostCache.isPostSaved(currentLocation.postId)) {
          saveForLaterItem.setIcon(R.drawable.menu_save_for_later_saved);
          saveForLaterItem.setTitle(R.string.save_for_later_saved);
        } else {
          saveForLaterItem.setIcon(R.drawable.menu_save_for_later);
          saveForLaterItem.setTitle(R.string.save_for_later);
        }
      }
    }
  }

  /**
   * Magazines only. The alternate format is offered when the current section has a counterpart
   * section and the post listed alternate formats. Titles name the direction: view original pages
   * from text, or flowing text from pages.
   */
  private void updateAltFormatMenu(Menu menu) {
    if (isMagazines()) {
      MenuItem textViewItem = menu.findItem(R.id.menu_text_view);
      altFormatAvailable = false;
      String sectionId = getCurrentSectionId();
      Section section = sectionId == null ? null : DotsDepend.appDesignCache().getSection(
          appId, sectionId);
      if (section != null && currentPostDisplayOptions.altFormats.size() > 0) {
        if (section.hasCorrespondingImageSectionId()) {
          textViewItem.setTitle(R.string.magazines_view_original_pages);
          altFormatButton.setText(R.string.magazines_view_original_pages);
          altFormatAvailable = true;
        } else if (section.hasCorrespondingTextSectionId()) {
          textViewItem.setTitle(R.string.magazines_view_flowing_text);
          altFormatButton.setText(R.string.magazines_view_flowing_text);
          altFormatAvailable = true;
        }
      }
      textViewItem.setVisible(altFormatAvailable);
      textViewItem.setShowAsAction(
          MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

  }

  /**
   * Invalidates the menu only when the outline-view flag flips, which avoids a rebuild on every
   * section change.
   */
  private boolean updateScrubberView(String appId, String sectionId) {
    boolean updated = chromeBarLightsOn.updateScrubberView(appId, sectionId);
    boolean wasShowingOutlineItem = showMagazineOutlineViewMenuItem;
    showMagazineOutlineViewMenuItem =
        enableMagazinesOutlineMode && chromeBarLightsOn.getHasMagazineOutlineMode();
    if (wasShowingOutlineItem != showMagazineOutlineViewMenuItem) {
      supportInvalidateOptionsMenu();
    }
    return updated;
  }

  /**
   * Maps a format to the analytics action, for example TEXT to "switchtotext".
   */
  private String getAnalyticsActionFromAltFormat(AltFormat altFormat) {
    String action;
    if (altFormat.getFormat() == PostFormat.TEXT) {
      action = "switchtotext";
    } else if (altFormat.getFormat() == PostFormat.REPLICA) {
      action = "switchtoreplica";
    } else {
      LOGD.w("Unrecognized altFormat.getFormat()");
      action = "unknown";
    }
    return action;
  }

  /**
   * The switch is tracked only when the target's post summary is cached, but navigation happens
   * regardless.
   */
  private void jumpToAltFormat(final AltFormat altFormat) {
    if (altFormat != null) {
      final PostSummary ps = DotsDepend.postSummaryCache().get(altFormat.getObjectId(), null);
      if (ps != null) {
        track(getCurrentAppFamilyId(), new AnalyticsEventProvider() {
          @Override
          public AnalyticsEvent get() {
            return AnalyticsEventBuilder.getBasicAnalyticsEvent(ps)
                .setCategory("ui")
                .setAction(getAnalyticsActionFromAltFormat(altFormat))
                .build();
          }
        });
      }
      PostUtil.showAltFormat(this, altFormat, getCurrentAppId());
    }
  }

  /**
   * No formats shows a toast. One format is opened directly. With several, any REPLICA entry wins
   * at once; otherwise posts and sections with known titles are offered in a dialog.
   */
  private void jumpToAltFormats() {
    final List<AltFormat> altFormats = currentPostDisplayOptions.altFormats;
    if (altFormats.size() == 0) {
      Toast.makeText(this, getResources().getString(R.string.text_view_is_unavailable),
          Toast.LENGTH_LONG).show();
    } else if (altFormats.size() == 1) {
      jumpToAltFormat(altFormats.get(0));
    } else {
      List<CharSequence> titles = Lists.newArrayList();
      final List<AltFormat> choices = Lists.newArrayList();
      // Titles and choices are added together, so dialog index N maps to choices N. Formats whose
      // post or section is not cached are left out of both.
      for (AltFormat altFormat : altFormats) {
        // A replica format is always preferred over offering a choice.
        if (altFormat.getFormat() == PostFormat.REPLICA) {
          jumpToAltFormat(altFormat);
          return;
        }
        if (altFormat.getType() == Type.POST) {
          PostSummary postSummary = DotsDepend.postSummaryCache().get(altFormat.getObjectId(), null);
          if (postSummary != null) {
            titles.add(postSummary.getTitle());
            choices.add(altFormat);
          }
        } else if (altFormat.getType() == Type.SECTION) {
          Section section = DotsDepend.appDesignCache().getSection(getCurrentAppId(),
              altFormat.getObjectId());
          if (section != null) {
            titles.add(section.getName());
            choices.add(altFormat);
          }
        }
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.magazines_view_flowing_text_dialog_title);
      builder.setItems(titles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Guards the index against the choices list before jumping.
          if (which >= 0 && which < choices.size()) {
            jumpToAltFormat(choices.get(which));
          }
        }
      });
      builder.create().show();
    }
  }

  private String getCurrentAppFamilyId() {
    Application app = getApp();
    return app == null ? null : app.getAppFamilyId();
  }

  public String getCurrentArticleName() {
    PostSummary post = getCurrentPostSummary();
    return post != null ? post.getTitle() : null;
  }

  /**
   * Resolves the name through the current app design. It returns null when the section id, design
   * or section is missing.
   */
  public String getCurrentSectionName() {
    String currentSectionId = currentLocation == null ? null : currentLocation.sectionId;
    String result = null;
    if (currentSectionId != null) {
      DotsShared.ApplicationDesign appDesign = getCurrentAppDesign();
      if (appDesign != null) {
        DotsShared.Section section = ApplicationDesignUtil.getSection(appDesign, currentSectionId);
        if (section != null) {
          result = section.getName();
        }
      }
    }
    return result;
  }

  public String getCurrentSectionId() {
    return currentLocation == null ? null : currentLocation.sectionId;
  }

  public PostFormat getCurrentPostFormat() {
    return currentLocation.currentPostFormat;
  }

  /**
   * Null until didShowView records a non-negative group and position.
   */
  private PostSummary getCurrentPostSummary() {
    return (editionGroupIndex >= 0 && editionPositionIndex >= 0) ?
        editionAdapter.getChildEntryPostSummary(editionGroupIndex, editionPositionIndex) : null;
  }

  /**
   * The saved-post edition has its own synthetic app. Other apps come from the design cache and
   * give null until it is loaded.
   */
  private Application getApp() {
    Application app = null;
    if (appId != null) {
      if (SavedPostCache.isSavedPostEdition(appId)) {
        app = SavedPostCache.getSavedPostEditionApp(this);
      } else {
        ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
        app = appDesign != null ? appDesign.getApplication() : null;
      }
    }
    return app;
  }

  /**
   * Fades the lights-on bar only if visible, and always disables it so the hidden bar ignores
   * input.
   */
  private void hideBottomChromeBar() {

    if (chromeBarLightsOn.getVisibility() == View.VISIBLE) {
      chromeBarLightsOn.clearAnimation();
      AnimationUtil.fade(chromeBarLightsOn, AnimationUtil.ACTION_BAR_FADE_TIME,
          AnimationUtil.FADE_OUT, null);
    }

    chromeBarLightsOn.setEnabled(false);
  }

  @Override
  public void hideChromeBar() {
    // Removing the queued show first stops a pending showChromeRunnable from undoing this hide.
    asyncHelper.removeCallbacks(showChromeRunnable);
    super.hideChromeBar();
    hideBottomChromeBar();
    cancelHideChrome();
    syncProgressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Hides at once with no animation, and takes the audio bar and progress bar down too.
   */
  protected void hideChromeBarNow() {
    asyncHelper.removeCallbacks(showChromeRunnable);
    super.hideChromeBarNow();

    chromeBarLightsOn.clearAnimation();
    chromeBarLightsOn.setVisibility(View.INVISIBLE);
    chromeBarLightsOn.setEnabled(false);

    syncProgressBar.setVisibility(View.INVISIBLE);
    audioControlBar.hide();
  }

  @Override
  public void showChromeBar() {
    // Posted with no delay, so the show runs after the current event and hideChromeBar can still
    // cancel it.
    asyncHelper.postDelayed(showChromeRunnable, 0);
    audioControlBar.showIfAudioDataAvailable();
  }

  /**
   * Shows the base chrome, fades in the lights-on bar when it should show, hides the
   * alternate-format button it would overlap, and starts the auto-hide delay.
   */
  private final Runnable showChromeRunnable = new Runnable() {
    @Override
    public void run() {
      EditionActivity.this.showChromeBarNow();
      if (chromeBarLightsOn.shouldShow()) {
        chromeBarLightsOn.clearAnimation();
        AnimationUtil.fade(chromeBarLightsOn, AnimationUtil.ACTION_BAR_FADE_TIME,
            AnimationUtil.FADE_IN, null);
        chromeBarLightsOn.setEnabled(true);
        hideAltFormatButton();
      }
      restartHideChrome();
    }
  };

  /**
   * Any interaction pushes the auto-hide back and keeps the screen awake for another six minutes.
   */
  private void restartHideChrome() {
    cancelHideChrome();
    hideChromeSoon();
    renewWakeLock();
  }

  private final Runnable screenTimeout = new Runnable() {
    @Override
    public void run() {
      editionView.setKeepScreenOn(false);
    }
  };

  /**
   * Restarts the six-minute window. The old timeout is removed first, so repeated calls extend
   * rather than stack.
   */
  private void renewWakeLock() {
    editionView.setKeepScreenOn(true);
    asyncHelper.removeCallbacks(screenTimeout);
    asyncHelper.postDelayed(screenTimeout, WAKE_LOCK_DURATION_MILLIS);
  }

  private void releaseWakeLock() {
    editionView.setKeepScreenOn(false);
    asyncHelper.removeCallbacks(screenTimeout);
  }

  private boolean skipToNextPost() {
    // getPositionOffset(1) gives the next group and position, or null at the end, in which case
    // the method returns false.
    Pair<Integer, Integer> target = pagedWidgetList.getPositionOffset(1);
    if (target != null) {
      pagedWidgetList.jumpToPosition(target.first, target.second);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Display labels and stored values are parallel arrays. indexOf gives -1 when the stored size is
   * not one of the three, so no item starts checked.
   */
  private void showTextSizeDialog() {
    final CharSequence[] values = new CharSequence[3];
    values[0] = getString(R.string.font_size_small);
    values[1] = getString(R.string.font_size_medium);
    values[2] = getString(R.string.font_size_large);
    final CharSequence[] vals = new CharSequence[3];
    vals[0] = "small";
    vals[1] = "medium";
    vals[2] = "large";
    final LocalPreferences prefs = DotsDepend.prefs();
    String fontSize = prefs.getEntryFontSizeString();

    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.text_size))
        .setSingleChoiceItems(values, Arrays.asList(vals).indexOf(fontSize),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int item) {
            // Stores the chosen value and closes the dialog. Out-of-range indices leave it open.
            if (item >= 0 && item < vals.length) {
              prefs.setEntryFontSize(vals[item].toString());
              dialog.dismiss();
            }
          }
        })
        .show();
  }

  /**
   * Needs the app to be loaded, and silently does nothing otherwise. The goto adapter is created
   * lazily, then the menu is filled for the current format and section, the open is tracked and
   * the menu is shown.
   */
  private void showGoto() {
    final Application app = getApp();
    if (app != null) {
      if (gotoMenuEditionAdapter == null) {
        setupGotoMenuEditionAdapter();
      }
      gotoMenu.setContentListView(app, gotoMenuEditionAdapter,
          getCurrentPostFormat(), currentLocation.sectionId);
      track(getCurrentAppFamilyId(), new AnalyticsEventProvider() {
        @Override
        public AnalyticsEvent get() {
          return AnalyticsEventBuilder.getBasicAnalyticsEvent(getCurrentAppId(), getCurrentSectionId(),
              getCurrentPostSummary())
              .setCategory("ui")
              .setAction("showgotomenu")
              .build();
        }
      });
      gotoMenu.showGoto();
    }
  }

  /**
   * Opens the outline view for the current magazine section, passing the position and orientation
   * limits. Nothing happens unless outline mode is enabled and a section is current.
   */
  private void showMagazineOutlineMode() {
    if (enableMagazinesOutlineMode && getCurrentSectionId() != null) {
      Intent intent = new Intent(this, MagazinesOutlineModeActivity.class);
      intent.putExtra("appId", appId);
      intent.putExtra("sectionId", getCurrentSectionId());
      intent.putExtra("editionPositionIndex", editionPositionIndex);
      String appFamilyId = ObjectId.tryFindIdOfType(appId, Type.APP_FAMILY);
      intent.putExtra("appFamilyId", appFamilyId);

      intent.putExtra("hasLandscape", currentPostDisplayOptions.hasLandscape);
      intent.putExtra("hasPortrait", currentPostDisplayOptions.hasPortrait);
      startActivity(intent);
    }
  }

  /** Loads the saved reading position for the app and jumps to it. */
  private void loadReadingPosition(final String appId) {
    // The database is read on a background queue. The server position is used only when marked
    // dirty, and the client position otherwise. A position is dropped when it cannot be parsed or
    // its section is not in the app design.
    LOGD.d("loadReadingPosition for app id %s", appId);
    new ResultAsyncTask<ReadingPosition>(Queue.DATABASE_READ) {
      @Override
      protected ReadingPosition doInBackground() {
        try {
          byte[] clientReadingPosition = ContentUtil.queryBlob(
              EditionActivity.this, appId, DatabaseConstants.Editions.contentUri(),
              Columns.APP_READING_POSITION_COLUMN.name);

          byte[] serverReadingPosition = null;
          int serverPositionDirty = ContentUtil.queryInt(
                EditionActivity.this, appId, DatabaseConstants.Editions.contentUri(),
                Columns.APP_SERVER_POSITION_DIRTY.name);

          // Prefer the server reading position only when it is marked dirty.
          if (serverPositionDirty == 1) {
            serverReadingPosition = ContentUtil.queryBlob(
                EditionActivity.this, appId, DatabaseConstants.Editions.contentUri(),
                Columns.APP_SERVER_POSITION_COLUMN.name);
          }

          if (clientReadingPosition == null && serverReadingPosition == null) {
            return null;
          }

          ReadingPosition readingPosition = null;
          if (serverReadingPosition != null) {
            readingPosition = ReadingPosition.parseFrom(serverReadingPosition);
          } else {
            readingPosition = ReadingPosition.parseFrom(clientReadingPosition);
          }

          Section saveSection = DotsDepend.appDesignCache().getSection(appId,
              readingPosition.getSectionId());
          if (saveSection == null) {
            // Prefer not to jump to a post that's broken.
            LOGD.d("Saved reading position points to invalid section, not jumping.");
            return null;
          }

          return readingPosition;
        } catch (InvalidProtocolBufferException e) {
          LOGD.w("InvalidProtocolBuffer on loading reading position from database");
        }

        return null;
      }

      @Override
      protected void onPostExecute(ReadingPosition result) {
        // Saving is enabled and the pending jump runs whether or not a position was found. A null
        // result jumps to whatever pendingLocation already held.
        saveReadingPosition = true;

        // Filter out the format opposite to the saved one.
        if (result != null) {
          LOGD.d("onPostExecute ReadingPosition %s", result);

          // The filter excludes the format opposite to the saved one, so a saved TEXT position
          // excludes REPLICA before the jump.
          if (PostFormat.valueOf(result.getPostFormat()) == PostFormat.TEXT) {
            editionAdapter.setFilter(PostFormat.REPLICA);
          } else {
            editionAdapter.setFilter(PostFormat.TEXT);
          }

          pendingLocation.entryType = EntryType.valueOf(result.getEntryType());
          pendingLocation.sectionId = result.getSectionId();
          pendingLocation.postId = result.getPostId();
          pendingLocation.pageLocation.setPageFraction(result.getPageFraction());
          pendingLocation.currentPostFormat = PostFormat.valueOf(result.getPostFormat());
          LOGD.d("onPostExecute pendingLocation = %s", pendingLocation);
        }
        jumpToPendingEntry();
      }
    }.execute(asyncHelper);
  }

  private void saveReadingPosition() {
    // Magazines only, and only while enabled. Locations without a section and post, and
    // placeholders, are not saved.
    if (isMagazines() && saveReadingPosition) {
      if (currentLocation.sectionId == null || currentLocation.postId == null) {
        return;
      }

      if (currentLocation.entryType != null &&
          currentLocation.entryType == EntryType.PLACEHOLDER) {
        // Don't save position if we are on a post that's not an entry.
        LOGD.d("Not saving reading position because current post is not an entry.");
        return;
      }
      LOGD.d("saveReadingPosition for app id %s, %s", currentLocation.appId, currentLocation.entryType.name());
      final ContentValues values = new ContentValues();
      // Posts store a reading-position proto marked dirty with the client time, and clear the
      // server-dirty flag so loadReadingPosition then prefers this client copy. Other entry types
      // clear the stored position.
      if (currentLocation.entryType == EntryType.SECTION_ENTRY) {
        ReadingPosition readingPosition = ReadingPosition.newBuilder()
            .setAppId(currentLocation.appId)
            .setSectionId(currentLocation.sectionId)
            .setPostId(currentLocation.postId)
            .setEntryType(currentLocation.entryType.name())
            .setPageFraction(currentLocation.pageLocation.getNonNullPageFraction())
            .setPostFormat(currentLocation.currentPostFormat.name())
            .build();
        values.put(Columns.APP_READING_POSITION_COLUMN.name, (readingPosition).toByteArray());
        values.put(Columns.APP_READING_POSITION_DIRTY_COLUMN.name, 1);
        values.put(Columns.APP_READING_POSITION_CLIENT_TIME_COLUMN.name,
            System.currentTimeMillis());
        values.put(Columns.APP_SERVER_POSITION_DIRTY.name, 0);
      } else {
        values.putNull(Columns.APP_READING_POSITION_COLUMN.name);
      }
      new QueueTask(Queue.DATABASE_WRITE) {
        @Override
        public void doInBackground() {
          // The URI is read from currentLocation when the task runs, not when it is queued.
          final Uri uri = DatabaseConstants.Editions.getApplicationUri(currentLocation.appId);
          getContentResolver().update(uri, values, null, null);
        }
      }.execute();
    }
  }

  @Override
  protected void setStatusBarDefaultState(View view) {
    super.setStatusBarDefaultState(view);
    // Starting with hidden chrome overrides the base default right after it is applied.
    if (!startWithShownChromeBar) {
      hideChromeBarNow();
    }
  }

  private void populateViews(View view) {
    // Shared services are resolved here, and the views used by later setup are looked up from the
    // inflated layout.
    uris = DotsDepend.dotsUris();
    syncManager = DotsDepend.syncManager();
    savedPostCache = DotsDepend.savedPostCache();
    readingActivityTracker = DotsDepend.readingActivityTracker();
    postReadStateSyncableContent = DotsDepend.postReadStateSyncableContent();
    pagedWidgetList = (PagedWidgetList) view.findViewById(R.id.pagedWidgetList);
    chromeBarLightsOn = (ChromeBarLightsOn) view.findViewById(R.id.chrome_bar_lights_on);
    chromeBarLightsOut = (ChromeBarLightsOut) view.findViewById(R.id.chrome_bar_lights_out);
    audioControlBar = (AudioControlBar) view.findViewById(R.id.audio_control_bar);
    audioControlBar.setInteractionRunnable(new Runnable() {

      @Override
      public void run() {
        restartHideChrome();
      }
    });

    syncProgressBar = (ProgressBar) view.findViewById(R.id.sync_progress_bar);

    syncProgressBar.setBackgroundColor(getResources().getColor(
        isMagazines() ? R.color.navbar_gray : R.color.currents_home_background));
    // With a sliding status bar, the progress bar is moved down by the status bar height so it is
    // not covered.
    if (util.useSlidingStatusBar()) {
      ((ViewGroup.MarginLayoutParams) syncProgressBar.getLayoutParams()).topMargin +=
          util.getStatusBarHeight();
    }
  }

  /**
   * On a write queue, clears the app's new-posts flag and stamps the visit time. For magazines it
   * also tells the user-content service.
   */
  private void recordAppVisit() {
    if (appId != null) {
      new QueueTask(Queue.DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          // Reset unread for this app.
          syncManager.updateAppSyncState(new AppSyncStateUpdate(appId).setHasNewPosts(false));
          ContentValues values = new ContentValues();
          values.put(Columns.LAST_USER_VISITED_TIME_COLUMN.name, System.currentTimeMillis());
          Uri uri = DatabaseConstants.Editions.getApplicationUri(appId);
          getContentResolver().update(uri, values, null, null);
          if (isMagazines()) {
            MagazinesUserContentService.notifyContentChanged(EditionActivity.this);
          }
        }
      }.execute();
    }
  }

  /**
   * Unregistering also hides the bar, so no stale progress stays visible while paused.
   */
  private void unregisterProgressBar() {
    if (syncProgressAppId != null) {
      syncManager.unregisterApplicationUpdateListener(syncProgressAppId, this);
    }
    syncProgressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Registers and shows the current state at once, so a sync already running appears without
   * waiting for the next update.
   */
  private void registerProgressBar() {
    if (syncProgressAppId != null) {
      syncManager.registerApplicationUpdateListener(syncProgressAppId, this);
      updateFromAppSyncState(syncManager.getAppSyncState(syncProgressAppId));
    }
  }

  /**
   * Uses the item's own intent when it has one. Otherwise it builds a chooser from fresh share
   * parameters with a forced rebuild, so even unchanged parameters give an intent.
   */
  private boolean handleShareItemClicked(MenuItem menuItem) {
    boolean handled = false;
    Intent intent = menuItem.getIntent();
    if (intent == null) {
      IntentBuilder builder = getUpdatedShareIntentBuilder(getShareParams(getCurrentPostSummary()), true);
      if (builder != null) {
        intent = builder.createChooserIntent();
      }
    }
    if (intent != null) {
      startActivity(intent);
      handled = true;
    }
    return handled;
  }

  /**
   * A post builds post share data through the app that holds that post. Without a post, the whole
   * edition is shared, except the saved-post edition, which gets null and hides the item.
   */
  private ShareParams getShareParams(PostSummary postSummary) {
    ShareParams params = null;
    Application app = getApp();
    if (postSummary != null && app != null) {
      Application containerApp = app;
      containerApp = PostUtil.getAppForPost(containerApp.getAppId(), postSummary.getPostId());
      if (containerApp != null) {
        params = ShareParams.forPost(this)
            .setShortUrl(uris.getPostShareUrl(containerApp, postSummary, true))
            .setLongUrl(uris.getPostShareUrl(containerApp, postSummary, false))
            .setEditionName(containerApp.getName())
            .setEditionDescription(containerApp.getDescription())
            .setPostTitle(postSummary.getTitle())
            .setSnippet(postSummary.getAbstract());
      }
    } else if (app != null && !SavedPostCache.isSavedPostEdition(app.getAppId())) {
      // Used when there is no current post, for example on a section TOC.
      params = ShareParams.forEdition(this)
          .setShortUrl(uris.getAppShareUrl(app, true))
          .setLongUrl(uris.getAppShareUrl(app, false))
          .setEditionName(app.getName())
          .setEditionDescription(app.getDescription());
    }
    return params;
  }

  /**
   * Converts a wanted format into the one to exclude from the adapter. Any other value throws.
   */
  private static PostFormat flipPostFormat(PostFormat format) {
    switch (format) {
      case TEXT:
        return PostFormat.REPLICA;
      case REPLICA:
        return PostFormat.TEXT;
      default:
        throw new IllegalArgumentException("Unrecognized PostFormat");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    LOGD.d("onPrepareOptionsMenu");
    updateOptionsMenu(menu);
    return super.onPrepareOptionsMenu(menu);
  }

  private IntentBuilder getUpdatedShareIntentBuilder(final ShareParams newShareParams,
      boolean forceRebuild) {
    IntentBuilder shareIntentBuilder = null;
    // Returns null when there are no parameters, when they equal the last ones and no rebuild was
    // forced, or during automated monkey testing. Otherwise it records the parameters and builds a
    // plain-text intent.
    if (newShareParams != null && (forceRebuild ||
        !Objects.equal(newShareParams, currentShareParams)) &&
        !ActivityManager.isUserAMonkey()) {
      currentShareParams = newShareParams;

      shareIntentBuilder = null;
      final ShareMessage shareMessage = ShareMessage.forParams(this, newShareParams);
      LOGD.d("setting share intent = %s", shareMessage.getUrl());

      shareIntentBuilder = IntentBuilder.from(this)
          .setType("text/plain")
          .setText(shareMessage.getShort())
          .setHtmlText(shareMessage.getHtml())
          .setSubject(shareMessage.getSubject());
    }
    return shareIntentBuilder;
  }

  private void updateShareMenu(Menu menu) {
    LOGD.d("updateShareMenu");
    if (menu != null) {
      MenuItem item = menu.findItem(R.id.menu_share);
      if (item != null) {
        ShareParams newShareParams = getShareParams(getCurrentPostSummary());
        final IntentBuilder newShareIntentBuilder = getUpdatedShareIntentBuilder(newShareParams, false);
        // Visibility follows whether anything can be shared. The provider is reconfigured only
        // when new parameters produced a builder.
        item.setVisible(newShareParams != null);
        if (newShareIntentBuilder != null) {
          LOGD.d("share params have changed; rebuilding menu");
          final MenuItem actionItem = item;
          // The provider is configured on a later turn of the handler. Its submenu keeps the
          // chrome up while open and restarts the hide delay when closed, unless the goto menu is
          // open.
          asyncHelper.post(new Runnable() {

            @Override
            public void run() {
              ShareActionProvider provider =
                  ActionBarSherlockShareCompat.configureMenuItem(actionItem, newShareIntentBuilder, EditionActivity.this);
              if (provider != null) {
                provider.setSubUiVisibilityListener(new SubUiVisibilityListener() {

                  @Override
                  public void onSubUiVisibilityChanged(boolean isVisible) {
                    if (isVisible) {
                      cancelHideChrome();
                    } else if (gotoMenu.getVisibility() != View.VISIBLE) {
                      hideChromeSoon();
                    }
                  }
                });
              }
            }
          });
        }
      }
    }
  }

  /**
   * Progress shows only while syncing and while the chrome is visible.
   */
  private void updateFromAppSyncState(AppSyncState appSyncState) {
    if (appSyncState.isSyncing && getChromeVisibility()) {
      syncProgressBar.setVisibility(View.VISIBLE);
      syncProgressBar.setProgress(appSyncState.progressPermille);
    } else {
      syncProgressBar.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void applicationUpdated(final AppSyncState appSyncState, GlobalSyncState globalSyncState) {
    // Sync callbacks are handed to post before touching the view.
    post(true, new Runnable() {

      @Override
      public void run() {
        updateFromAppSyncState(appSyncState);
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    instance = null;
    pagedWidgetList.setDelegate(null);
    // The observer must come off the static adapter, which outlives this activity. The goto
    // adapter is closed because it belongs to this instance.
    editionAdapter.unregisterDataSetObserver(treeDataSetObserver);
    if (gotoMenuEditionAdapter != null) {
      gotoMenuEditionAdapter.close();
    }
    if (dataCollectionDialog != null) {
      dataCollectionDialog.dismiss();
    }
    syncUtil.requestAnalyticsSync();
    DotsDepend.webViewTracker().exitActivity();
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open goto menu. Otherwise it pops the back stack past entries equal to
    // the current location and navigates to the first different one. An exhausted stack leaves the
    // edition.
    if (gotoMenu != null && gotoMenu.getVisibility() == View.VISIBLE) {
      gotoMenu.setVisibility(View.INVISIBLE);
    } else {
      Location loc = null;
      // Pop till we find a location that represents a different appId/sectionId/postId combination.
      while (!backStack.isEmpty()) {
        // Example: with stack [A, B, B] while showing B, both B entries are popped and A is
        // chosen.
        loc = backStack.pop();
        if (!Objects.equal(loc.postId, currentLocation.postId) ||
            !Objects.equal(loc.sectionId, currentLocation.sectionId) ||
            !Objects.equal(loc.appId, currentLocation.appId) ||
            !Objects.equal(loc.currentPostFormat, currentLocation.currentPostFormat) ||
            allowInPostNavigation && !Objects.equal(loc.pageLocation, currentLocation.pageLocation)) {
          break;
        } else {
          loc = null;
        }
      }
      if (loc != null) {
        // Don't push this back navigation onto the back stack.
        backStackIgnoreNext = true;
        // Returning to a text post starts at its first page, fraction 0, rather than the stored
        // fraction.
        boolean forceAltText = loc.entryType == EntryType.SECTION_ENTRY &&
            loc.currentPostFormat == PostFormat.TEXT;
        navigator.showPost(this, loc.appId, loc.sectionId, loc.postId,
            forceAltText ? PageLocation.fromFraction(0f) : loc.pageLocation, false, false, null);
      } else {
        DotsInstrumentation.before(ScenarioTag.BACK_HOME);
        super.onBackPressed();
      }
      // Leaving full screen on every back keeps the lights-out bar visible for whatever is shown
      // next.
      setFullScreen(false);
    }
  }

  /**
   * Records currentLocation unless this navigation came from onBackPressed, no app is set yet or a
   * placeholder is shown. The ignore flag is always reset.
   */
  private void updateBackStack() {
    if (!backStackIgnoreNext && currentLocation.appId != null &&
        currentLocation.entryType != EntryType.PLACEHOLDER) {
      // Drops the oldest entry once over 30, so the stack holds at most 31 after the push.
      if (backStack.size() > 30) {
        backStack.remove(0);
      }
      // The top is the previous location. If the one beneath it equals the new current one, the
      // user went there and back, so both are dropped. Example: [X, A, B] with A current becomes
      // [X, A] after the push.
      if (backStack.size() > 1) {
        Location last = backStack.get(backStack.size() - 2);
        if (Objects.equal(last.postId, currentLocation.postId) &&
            Objects.equal(last.sectionId, currentLocation.sectionId) &&
            Objects.equal(last.appId, currentLocation.appId) &&
            Objects.equal(last.currentPostFormat, currentLocation.currentPostFormat) &&
            (!allowInPostNavigation || Objects.equal(last.pageLocation, currentLocation.pageLocation))) {
          backStack.pop(); // Don't provide a back history for duplicate current.
          backStack.pop(); // Don't provide a back history for duplicate previous.
        }
      }
      backStack.push(Location.from(currentLocation));
    }
    backStackIgnoreNext = false;
  }

  /**
   * Acts only on a real change: it fades the lights-out bar out or in and tells the pages with
   * fullscreenon or fullscreenoff.
   */
  @Override
  public void setFullScreen(boolean isFullScreen) {
    if (this.isFullScreen != isFullScreen) {
      this.isFullScreen = isFullScreen;
      if (isFullScreen) {
        AnimationUtil.fade(chromeBarLightsOut, AnimationUtil.ACTION_BAR_FADE_TIME,
            AnimationUtil.FADE_OUT, null);
      } else {
        AnimationUtil.fade(chromeBarLightsOut, AnimationUtil.ACTION_BAR_FADE_TIME,
            AnimationUtil.FADE_IN, null);
      }
      pagedWidgetList.notify(isFullScreen ? "fullscreenon" : "fullscreenoff");
    }
  }

  @Override
  public boolean isFullScreen() {
    return isFullScreen;
  }

  protected boolean isFullScreen;
  /**
   * Set in onCreate for magazines, so page-location changes inside one post count as separate
   * positions.
   */
  private boolean allowInPostNavigation;

}
