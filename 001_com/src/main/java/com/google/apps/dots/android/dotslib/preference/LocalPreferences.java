/*
 * Keeps app preferences as strings in one private SharedPreferences file, and keeps each key per
 * account unless it is in GLOBAL_PREF_KEYS. Each typed getter reads through getString, which uses
 * an in-memory cache, and then parses the string or falls back to a default. Each setter goes
 * through setString, which updates the cache at once and then commits to disk on the DISK queue or
 * on the calling thread. Key resolution reads the global account key, so changing the account
 * moves every per-user read and write to that account's prefixed keys. registerListener maps keys
 * the same way and runs callbacks on the main thread.
 */
package com.google.apps.dots.android.dotslib.preference;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Handler;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.ArchiveMode;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Disposable;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.StrictChecker;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.apps.dots.shared.ArticleRenderSettings.FontSize;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to device-local preferences stored in the SharedPreferences. Apart from a small set of
 * global keys, every preference is stored per account.
 */
public final class LocalPreferences {

  /**
   * Name of the single SharedPreferences file. Every key below lives in it, with per-user keys
   * carrying an account prefix.
   */
  private static final String PREFS_NAME = "CurrentsPreferences";

  public static final String CLEAR_DATA_ON_RESTART = "clearDataOnRestart";

  public static final String AUTO_BOUNCE = "autoBounce";

  public static final String PREF_KEY_ACCOUNT = "account";

  public static final String PREF_KEY_STATUS_BAR = "showStatusBar";

  public static final String PREF_KEY_SHOW_READ_POSTS = "showReadPosts";
  public static final String PREF_KEY_SHOW_PICK_OF_THE_WEEK = "showPickOfTheWeek";

  public static final String PREF_PREFERRED_LANGUAGE = "preferredLanguage";

  public static final String FIRST_LAUNCH = "firstLaunch";

  public static final String FIRST_V2_LAUNCH = "firstV2Launch";

  public static final String PREF_KEY_AUTH_TOKEN = "authToken";
  public static final String PREF_DB_TYPE = "dbType";

  public static final String PREF_SERVER_TYPE = "serverType";

  public static final String PREF_COUNTRY_OVERRIDE = "countryOverride";

  public static final String PREF_SERVER_CUSTOM = "serverCustom";

  public static final String PREF_READING_POSITION_SYNC = "readingPositionSync";

  public static final String PREF_SYNC_ONLY_IF_CHARGING = "syncOnlyIfCharging";

  public static final String PREF_SYNC_ONLY_IF_UNMETERED_NETWORK = "syncOnlyIfUnmeteredNetwork";

  public static final String PREF_LAST_NOTIFICATION_TIME = "lastNotificationTime";

  public static final String PREF_SHOW_ARCHIVED_MAGAZINES = "showArchivedMagazines";

  public static final String PREF_C2DM_REGID = "c2dmRegistrationId";

  public static final String PREF_AVAILABLE_BREAKING_STORY_CATEGORY = "availableBreakingStoryCategories";

  public static final String PREF_MAGAZINES_HOME_SHOW_RECENT = "magazinesHomeShowRecent";

  public static final String DB_CURRENT_VERSION = "dbCurrentVersion";

  public static final String LIBRARY_CURRENT_CATEGORY = "libraryCurrentCategory";

  public static final String CURRENTS_LAST_ACTIVITY = "currentsLastActivity";
  public static final String CURRENTS_LOAD_LAST_ACTIVITY = "currentsLoadLastActivity";
  public static final String CURRENTS_HOME_CURRENT_CATEGORY = "currentsHomeCurrentCategory";
  public static final String CURRENTS_HOME_CURRENT_APP_ID = "currentsHomeCurrentAppId";
  public static final String CURRENTS_HOME_CURRENT_APP_PAGE = "currentsHomeCurrentAppPage";
  public static final String CURRENTS_HOME_CURRENT_SECTION_ID = "currentsHomeCurrentSectionId";
  public static final String CURRENTS_HOME_CURRENT_POST_ID = "currentsHomeCurrentPostId";
  public static final String CURRENTS_EDITION_ENTRY_TYPE = "currentsEditionEntryType";
  public static final String CURRENTS_EDITION_APP_ID = "currentsEditionAppId";
  public static final String CURRENTS_EDITION_SECTION_ID = "currentsEditionSectionId";
  public static final String CURRENTS_EDITION_POST_ID = "currentsEditionPostId";
  public static final String CURRENTS_EDITION_PAGE_LOCATION = "currentsEditionPageLocation";

  public static final String SHOW_ACCOUNT_SELECTION = "showAccountSelection";
  public static final String PREF_KEY_HAS_APP_LAUNCHED = "hasAppLaunched";

  public static final String PREF_DEFAULT_SYNC_INTERVAL = "defaultSyncInterval";

  public static final String PREF_SYNC_ENABLED = "syncEnabled";

  /**
   * The user's display preferences for article content.
   */
  public static final String ARTICLE_FONT_SIZE = "articleFontSize";
  public static final String ARTICLE_FONT_COLOR = "articleFontColor";
  public static final String ARTICLE_FONT_FAMILY = "articleFontFamily";
  public static final String ARTICLE_LINE_HEIGHT = "articleLineHeight";
  public static final String ARTICLE_MARGIN_TOP = "articleMarginTop";
  public static final String ARTICLE_MARGIN_INNER = "articleMarginInner";
  public static final String ARTICLE_MARGIN_OUTER = "articleMarginOuter";

  public static final String PREF_KEY_ENTRY_FONT_SIZE = "entryFontSize";

  public static final String FONT_SIZE_SMALL = "small";
  public static final String FONT_SIZE_MEDIUM = "medium";
  public static final String FONT_SIZE_LARGE = "large";

  public static final String PREF_KEY_SYNC_IMAGES_MODE = "syncImagesMode";

  public static final String PREF_INITIAL_ARCHIVE_MODE = "initialArchiveMode";

  public static final String PREF_CONTENT_DOWNLOAD_MODE = "contentDownloadMode";

  public static final String PREF_NOTIFICATION_MODE = "notificationMode";

  public static final String PREF_SHOW_TRANSLATE_TOOLTIP_FOR_APP = "showTranslateTooltipFor";

  public static final String STARTUP_APP_FAMILY_ID = "startupAppFamilyId";
  public static final String STARTUP_POST_ID = "startupPostId";

  public static final String NEEDS_SYNC = "needsSync";

  public static final String PREF_WARNED_ABOUT_OFFLINE_IMAGES = "warnedOfflineImages";

  public static final String DB_CLEANUP_VERSION = "dbVersion";

  public static final String DB_TYPE_SQLITE = "sqlite";

  public static final String LAST_USED_TIME = "lastUsedTime";

  /**
   * Keys for the last screen and position. clearOnDbWipe removes each of them under the current
   * account's prefix.
   */
  private static final String[] CLEAR_ON_DB_WRITE_PROPERTIES = {
      CURRENTS_LAST_ACTIVITY,
      CURRENTS_LOAD_LAST_ACTIVITY,
      CURRENTS_HOME_CURRENT_CATEGORY,
      CURRENTS_HOME_CURRENT_APP_ID,
      CURRENTS_HOME_CURRENT_APP_PAGE,
      CURRENTS_HOME_CURRENT_SECTION_ID,
      CURRENTS_HOME_CURRENT_POST_ID,
      CURRENTS_EDITION_ENTRY_TYPE,
      CURRENTS_EDITION_APP_ID,
      CURRENTS_EDITION_SECTION_ID,
      CURRENTS_EDITION_POST_ID,
      CURRENTS_EDITION_PAGE_LOCATION
  };

  /**
   * Joins and splits the entries of a stored string set. Entries must not contain this text, or
   * splitting would break them apart.
   */
  private static final String STRING_SET_SEPARATOR = "*&*&*@*&*&*";

  // Sentinel cached for keys that have no stored value, so repeated requests for a missing
  // preference don't go back to the SharedPreferences.
  private static final Object NONE = new Object();

  // These are the global shared keys. Every other key is handled on a per-user basis.
  private static final Set<String> GLOBAL_PREF_KEYS = new ImmutableSet.Builder<String>()
      .add(PREF_KEY_ACCOUNT)
      .add(SHOW_ACCOUNT_SELECTION)
      .add(STARTUP_APP_FAMILY_ID)
      .add(STARTUP_POST_ID)
      .add(PREF_C2DM_REGID).build();

  public static enum ImageSyncMode {
    SYNC_REQUIRED_IMAGES, SYNC_ALL_IMAGES;
  }

  public static enum ContentDownloadMode {
    DOWNLOAD_CONTENT_ALWAYS, DOWNLOAD_CONTENT_UNMETERED_ONLY
  };

  public static enum NotificationMode {
    NOTIFICATIONS_DISABLED, NOTIFICATIONS_ENABLED
  }

  public static final int DEFAULT_COMMUTER_MODE_MINUTE_OF_DAY = -1;

  /**
   * 1 hour is 3600 seconds for Currents and 3 hours is 10800 seconds for Magazines.
   * getDefaultSyncFrequencySeconds returns one of these when nothing is stored.
   */
  private static final int DEFAULT_SYNC_INTERVAL_CURRENTS = secondsForHours(1);
  private static final int DEFAULT_SYNC_INTERVAL_MAGAZINES = secondsForHours(3);

  public static final ImageSyncMode DEFAULT_IMAGE_SYNC_MODE = ImageSyncMode.SYNC_REQUIRED_IMAGES;

  public static final DatabaseConstants.ArchiveMode DEFAULT_INITIAL_ARCHIVE_MODE_MAGAZINES =
      DatabaseConstants.ArchiveMode.DONT_DOWNLOAD;
  public static final DatabaseConstants.ArchiveMode DEFAULT_INITIAL_ARCHIVE_MODE_CURRENTS =
      DatabaseConstants.ArchiveMode.PINNED;

  public static final boolean DEFAULT_SYNC_ONLY_IF_CHARGING = false;
  public static final boolean DEFAULT_SYNC_ONLY_IF_UNMETERED_NETWORK = true;

  public static final ContentDownloadMode DEFAULT_CONTENT_DOWNLOAD_MODE_CURRENTS =
      ContentDownloadMode.DOWNLOAD_CONTENT_ALWAYS;
  public static final ContentDownloadMode DEFAULT_CONTENT_DOWNLOAD_MODE_MAGAZINES =
      ContentDownloadMode.DOWNLOAD_CONTENT_UNMETERED_ONLY;

  public static final NotificationMode DEFAULT_NOTIFICATION_MODE_CURRENTS =
      NotificationMode.NOTIFICATIONS_ENABLED;
  public static final NotificationMode DEFAULT_NOTIFICATION_MODE_MAGAZINES =
      NotificationMode.NOTIFICATIONS_DISABLED;

  private final SharedPreferences sharedPrefs;
  /**
   * Keyed by the resolved key, not the caller's key, so entries for different accounts never
   * collide. A key holds NONE when it is known to be absent, because this concurrent map cannot
   * store null values.
   */
  private final Map<String, Object> prefCache;
  /**
   * Bound to the main looper so that registerListener can move callbacks off background threads.
   */
  private final Handler handler;
  private final Context appContext;
  private final AndroidUtil util;
  private final StrictChecker strictChecker;

  public LocalPreferences(Context context, AndroidUtil util, StrictChecker strictChecker) {
    // Holding only the application context keeps the caller's Activity from being retained by this
    // long-lived object.
    this.appContext = context.getApplicationContext();
    this.handler = new Handler(context.getMainLooper());
    sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // A concurrent map, because getString and setString are reached from the UI thread and from
    // DISK queue tasks.
    prefCache = new MapMaker().concurrencyLevel(3).makeMap();
    this.util = util;
    this.strictChecker = strictChecker;
  }

  private boolean isMagazines() {
    // Only this flag chooses between the Magazines and Currents defaults in the getters below.
    return DotsDepend.isMagazines();
  }

  private String getUserKey(String prefKey) {
    // This reads the global account key, which resolves without calling getUserKey, so there is no
    // recursion.
    String accountName = getAccountName();
    // With no account set, the bare key is used. With account name "acct", "syncEnabled" becomes
    // "acct_syncEnabled".
    return (accountName == null) ? prefKey : accountName + "_" + prefKey;
  }

  private String getActualKey(String prefKey) {
    // Every read, write and listener goes through here, so a key's storage name depends on which
    // account is set at the moment of the call.
    return GLOBAL_PREF_KEYS.contains(prefKey) ? prefKey : getUserKey(prefKey);
  }

  /**
   * Returns defaultValue when the stored string is null, empty or not a constant name.
   * defaultValue must be non-null because its class picks the enum to parse.
   */
  private static <E extends Enum<E>> E tryParse(String value, E defaultValue) {
    if (!Strings.isNullOrEmpty(value)) {
      try {
        defaultValue = Enum.valueOf(defaultValue.getDeclaringClass(), value);
      } catch (IllegalArgumentException ignored) {
      }
    }
    return defaultValue;
  }

  public static int secondsForHours(int hours) {
    // Plain int multiply, so 3 gives 10800. Values above about 596523 hours overflow int.
    return hours * 3600;
  }

  public static int hoursForSeconds(long seconds) {
    // Rounds down.
    long millis = seconds * 1000;
    // Integer division truncates. For example, 7199 seconds is 7199000 ms, and 7199000 / 3600000
    // gives 1 hour.
    long hours = millis / (60 * 60 * 1000);
    return (int) hours;
  }

  /****************************************************************************
   * PREFERENCE ACCESSOR METHODS
   */

  public Account getAccount() {
    String accountName = getAccountName();
    // Built fresh on each call from the stored name, with a fixed account type. Returns null when
    // no account is stored.
    return (accountName != null) ? new Account(accountName, "com.google") : null;
  }

  public String getAccountHash() {
    Account account = getAccount();
    // Gives the decimal hashCode of the account name, or "shared" when no account is set. Two
    // names with the same hashCode map to the same hash.
    return (account != null) ? String.valueOf(account.name.hashCode()) : "shared";
  }

  private String getAccountName() {
    return getString(LocalPreferences.PREF_KEY_ACCOUNT);
  }

  public String getAuthToken() {
    return getString(PREF_KEY_AUTH_TOKEN);
  }

  public boolean getFirstLaunch() {
    return getBoolean(FIRST_LAUNCH, true);
  }

  public boolean getHasAppLaunched() {
    return getBoolean(PREF_KEY_HAS_APP_LAUNCHED, false);
  }

  public boolean getNeedsSync() {
    return getBoolean(NEEDS_SYNC, true);
  }

  public boolean shouldLoadLastActivity() {
    return getBoolean(CURRENTS_LOAD_LAST_ACTIVITY, false);
  }

  public boolean useReadingPositionSync() {
    return getBoolean(PREF_READING_POSITION_SYNC, false);
  }

  public String getServerType() {
    // The fallback comes from app resources, so the environment used when nothing is stored is
    // decided per build.
    return getString(PREF_SERVER_TYPE, appContext.getResources().getString(R.string.default_environment));
  }

  public String getCountryOverride() {
    return getString(PREF_COUNTRY_OVERRIDE, "");
  }

  public String getCustomServer() {
    return getString(PREF_SERVER_CUSTOM, "");
  }

  public long getLastNotificationTime() {
    String lastNotificationTime = getString(PREF_LAST_NOTIFICATION_TIME);
    if (Strings.isNullOrEmpty(lastNotificationTime)) {
      // A missing or empty value reads as 0. Any other non-numeric string makes Long.valueOf throw
      // NumberFormatException.
      lastNotificationTime = "0";
    }
    return Long.valueOf(lastNotificationTime);
  }

  public boolean getShowArchivedMagazines() {
    return getBoolean(PREF_SHOW_ARCHIVED_MAGAZINES, false);
  }

  public String getC2dmRegistrationId() {
    return getString(PREF_C2DM_REGID);
  }

  public Set<DotsCategory> getAvailableBreakingStoryCategories() {
    Set<DotsCategory> categories = Sets.newLinkedHashSet();
    String categoriesString = getString(PREF_AVAILABLE_BREAKING_STORY_CATEGORY);
    if (!Strings.isNullOrEmpty(categoriesString)) {
      // Wrapping the split in a LinkedHashSet drops repeated names but keeps first-seen order.
      // Empty pieces are skipped below, and an unknown name makes valueOf throw.
      for (String category : Sets.newLinkedHashSet(Splitter.on(STRING_SET_SEPARATOR).split(categoriesString))) {
        if (!Strings.isNullOrEmpty(category)) {
          categories.add(DotsCategory.valueOf(category));
        }
      }
    }
    return categories;
  }

  public DotsCategory getLastLibraryManagementCategory() {
    // Stored as an ordinal, with FEATURED's ordinal as the default. A stored value outside
    // values() throws ArrayIndexOutOfBoundsException, and reordering DotsCategory changes what
    // stored values mean.
    return DotsCategory.values()[getInt(LIBRARY_CURRENT_CATEGORY, DotsCategory.FEATURED.ordinal())];
  }

  public int getDefaultSyncFrequencySeconds() {
    int defaultFrequency = isMagazines() ? DEFAULT_SYNC_INTERVAL_MAGAZINES : DEFAULT_SYNC_INTERVAL_CURRENTS;
    return getInt(PREF_DEFAULT_SYNC_INTERVAL, defaultFrequency);
  }

  public boolean getSyncEnabled() {
    return getBoolean(PREF_SYNC_ENABLED, true);
  }

  public boolean getSyncOnlyIfCharging() {
    return getBoolean(PREF_SYNC_ONLY_IF_CHARGING, DEFAULT_SYNC_ONLY_IF_CHARGING);
  }

  public boolean getSyncOnlyIfUnmeteredNetwork() {
    return getBoolean(PREF_SYNC_ONLY_IF_UNMETERED_NETWORK, DEFAULT_SYNC_ONLY_IF_UNMETERED_NETWORK);
  }

  public boolean getMagazinesHomeShowRecent() {
    // The recent view is the default only when blind-accessibility mode is off. A stored value
    // overrides this either way.
    boolean defaultHomeMode = !util.isBlindAccessibilityEnabled();
    return getBoolean(PREF_MAGAZINES_HOME_SHOW_RECENT, defaultHomeMode);
  }

  public String getPreferredLanguage() {
    String pref = getString(PREF_PREFERRED_LANGUAGE);
    // Only a missing value falls back to the translation default. An empty stored string is
    // returned as it is.
    return (pref != null ? pref : getDefaultPreferredLanguage());
  }

  public String getDefaultPreferredLanguage() {
    return Translation.getDefault().toLanguageCode();
  }

  public ImageSyncMode getImageSyncMode(String appId) {
    // Each edition has its own key, "syncImagesMode" followed by the appId. Unlike tryParse,
    // valueOf throws on a stored name it doesn't know.
    String imageSyncMode = getString(PREF_KEY_SYNC_IMAGES_MODE + appId, DEFAULT_IMAGE_SYNC_MODE.toString());
    return ImageSyncMode.valueOf(imageSyncMode);
  }

  public boolean getShowReadPosts() {
    return getBoolean(PREF_KEY_SHOW_READ_POSTS, true);
  }

  public boolean getShowPickOfTheWeek() {
    return getBoolean(PREF_KEY_SHOW_PICK_OF_THE_WEEK, true);
  }

  public String getEntryFontSizeString() {
    String sizePref = getString(PREF_KEY_ENTRY_FONT_SIZE);
    // A missing value becomes "medium". The string form is kept separate so callers can show or
    // store it as text.
    return (sizePref == null) ? getDefaultEntryFontSize() : sizePref;
  }

  public FontSize getEntryFontSize() {
    String sizePref = getEntryFontSizeString();
    FontSize result;
    // Any value other than "small" or "large", such as "huge", maps to MEDIUM.
    if (sizePref.equals(FONT_SIZE_SMALL)) {
      result = FontSize.SMALL;
    } else if (sizePref.equals(FONT_SIZE_LARGE)) {
      result = FontSize.LARGE;
    } else {
      result = FontSize.MEDIUM;
    }
    return result;
  }

  public String getDefaultEntryFontSize() {
    return FONT_SIZE_MEDIUM;
  }

  public boolean getShowTranslateTooltipForApp(String appId) {
    return getBoolean(makeTranslateTooltipKey(appId), true);
  }

  private String makeTranslateTooltipKey(String appId) {
    // Per-app key, for example "showTranslateTooltipFor_" followed by the appId. This key is still
    // account-prefixed because it is not global.
    return PREF_SHOW_TRANSLATE_TOOLTIP_FOR_APP + "_" + appId;
  }

  public boolean autoBounceIsEnabled() {
    return getBoolean(AUTO_BOUNCE, true);
  }

  public String getStartupAppFamilyId() {
    String startupAppFamilyId = getString(STARTUP_APP_FAMILY_ID);
    // The stored value stays in place. A string that doesn't parse as an app-family id is only
    // reported as null to callers.
    if (startupAppFamilyId != null && ObjectId.tryFindIdOfType(startupAppFamilyId, Type.APP_FAMILY) == null) {
      startupAppFamilyId = null;
    }
    return startupAppFamilyId;
  }

  public String getStartupPostId() {
    String startupPostId = getString(STARTUP_POST_ID);
    // Same check as for the app family, with POST ids resolved by findIdOfType.
    if (startupPostId != null && ObjectId.findIdOfType(startupPostId, Type.POST) == null) {
      startupPostId = null;
    }
    return startupPostId;
  }

  public NotificationMode getNotificationMode() {
    NotificationMode defaultMode = DEFAULT_NOTIFICATION_MODE_CURRENTS;
    if (isMagazines()) {
      // In Magazines, an account whose name ends with this domain suffix gets notifications on by
      // default, and other accounts get them off. A stored value parsed by tryParse wins over
      // either default.
      if (Strings.nullToEmpty(getAccountName()).endsWith("google.com")) {
        defaultMode = NotificationMode.NOTIFICATIONS_ENABLED;
      } else {
        defaultMode = DEFAULT_NOTIFICATION_MODE_MAGAZINES;
      }
    }
    return tryParse(getString(PREF_NOTIFICATION_MODE), defaultMode);
  }

  public boolean getClearDataOnRestart() {
    return getBoolean(CLEAR_DATA_ON_RESTART, false);
  }

  public ArchiveMode getInitialArchiveMode() {
    // An unknown stored name falls back to the app-specific default instead of throwing.
    return tryParse(getString(PREF_INITIAL_ARCHIVE_MODE), isMagazines() ? DEFAULT_INITIAL_ARCHIVE_MODE_MAGAZINES :
        DEFAULT_INITIAL_ARCHIVE_MODE_CURRENTS);
  }

  public ContentDownloadMode getContentDownloadMode() {
    return tryParse(getString(PREF_CONTENT_DOWNLOAD_MODE), isMagazines() ? DEFAULT_CONTENT_DOWNLOAD_MODE_MAGAZINES :
        DEFAULT_CONTENT_DOWNLOAD_MODE_CURRENTS);
  }

  public boolean getShouldShowStatusBar() {
    // Currents always reports true. Only Magazines reads the stored flag, which defaults to false.
    return isMagazines() ? getBoolean(PREF_KEY_STATUS_BAR, false) : true;
  }

  /****************************************************************************
   * PREFERENCE MUTATOR METHODS
   */

  public void setAccount(Account account) {
    // A null account removes the global key, so later per-user reads and writes use bare,
    // unprefixed keys.
    setString(PREF_KEY_ACCOUNT, (account != null) ? account.name : null);
  }

  public void setAuthToken(final String authToken) {
    setString(PREF_KEY_AUTH_TOKEN, authToken);
  }

  public void setServerType(String serverType) {
    setString(PREF_SERVER_TYPE, serverType);
  }

  public void setCountryOverride(String country) {
    setString(PREF_COUNTRY_OVERRIDE, country);
  }

  public void setCustomServer(String customServerName) {
    setString(PREF_SERVER_CUSTOM, customServerName);
  }

  public void setReadingPositionSync(boolean enabled) {
    setBoolean(PREF_READING_POSITION_SYNC, enabled);
  }

  public void setShowArchivedMagazines(boolean enabled) {
    setBoolean(PREF_SHOW_ARCHIVED_MAGAZINES, enabled);
  }

  public void setAvailableBreakingStoryCategories(List<DotsShared.Category> breakingStoryCategories) {
    // A null or empty list leaves the previously stored set unchanged. Each element is stored in
    // its toString form.
    if (breakingStoryCategories != null && !breakingStoryCategories.isEmpty()) {
      setString(PREF_AVAILABLE_BREAKING_STORY_CATEGORY,
          Joiner.on(STRING_SET_SEPARATOR).join(breakingStoryCategories));
    }
  }

  public void setLastNotificationTime(long time) {
    setLong(PREF_LAST_NOTIFICATION_TIME, time);
  }

  public void setC2dmRegistrationId(String registrationId) {
    setString(PREF_C2DM_REGID, registrationId);
  }

  public void clearC2dmRegistrationId() {
    setString(PREF_C2DM_REGID, null);
  }

  public void setMagazinesHomeShowRecent(boolean enabled) {
    setBoolean(PREF_MAGAZINES_HOME_SHOW_RECENT, enabled);
  }

  public void setDefaultSyncFrequencySeconds(int seconds) {
    setInt(PREF_DEFAULT_SYNC_INTERVAL, seconds);
  }

  public void setSyncOnlyIfCharging(boolean enabled) {
    setBoolean(PREF_SYNC_ONLY_IF_CHARGING, enabled);
  }

  public void setSyncOnlyIfUnmeteredNetwork(boolean enabled) {
    setBoolean(PREF_SYNC_ONLY_IF_UNMETERED_NETWORK, enabled);
  }

  public void setSyncEnabled(boolean enabled) {
    // The cache already holds the new value when the task runs, so updatePeriodicSync sees it even
    // if the disk commit is still queued.
    setBoolean(PREF_SYNC_ENABLED, enabled);
    (new QueueTask(Queue.DISK) {
      @Override
      public void doInBackground() {
        DotsSyncService.updatePeriodicSync(appContext, LocalPreferences.this);
      }
    }).execute();
  }

  public void setLoadLastActivity(boolean enabled) {
    setBoolean(CURRENTS_LOAD_LAST_ACTIVITY, enabled);
  }

  public void setPreferredLanguage(String code) {
    setString(PREF_PREFERRED_LANGUAGE, code);
  }

  public void setImageSyncMode(String appId, ImageSyncMode syncMode) {
    String key = PREF_KEY_SYNC_IMAGES_MODE + appId;
    if (syncMode == DEFAULT_IMAGE_SYNC_MODE) {
      // Also removes any earlier non-default value, so that stored strings exist only for
      // non-default modes.
      setString(key, null); // A missing value reads back as the default
    } else {
      setString(key, syncMode.toString());
    }
  }

  public void setShowReadPosts(boolean showReadPosts) {
    setBoolean(PREF_KEY_SHOW_READ_POSTS, showReadPosts);
  }

  public void setShowPickOfTheWeek(boolean pickOfTheWeek) {
    setBoolean(PREF_KEY_SHOW_PICK_OF_THE_WEEK, pickOfTheWeek);
  }

  public void setEntryFontSize(String sizePref) {
    setString(PREF_KEY_ENTRY_FONT_SIZE, sizePref);
  }

  public void setShowTranslateTooltipForApp(String appId, boolean showTooltip) {
    setBoolean(makeTranslateTooltipKey(appId), showTooltip);
  }

  public void setClearDataOnRestart(boolean enabled) {
    // Committed on the calling thread, so the value is on disk when this returns.
    setBoolean(CLEAR_DATA_ON_RESTART, enabled, false);
  }

  public void disableAutoBounce() {
    setBoolean(AUTO_BOUNCE, false);
  }

  public void makeLastActivity(DotsActivity activity) {
    // Stores the fully qualified class name of the activity's runtime class.
    setString(CURRENTS_LAST_ACTIVITY, activity.getClass().getName());
  }

  public void deleteAllPreferences() {
    Editor editor = sharedPrefs.edit();
    // Clears the whole file, covering every account and the global keys. prefCache is not touched,
    // so reads keep returning cached values until clearCache runs.
    editor.clear();
    editor.commit();
  }

  public void setLastNotificationTimeAsNow() {
    setLastNotificationTime(System.currentTimeMillis());
  }

  public void setInitialArchiveMode(ArchiveMode mode) {
    // The analytics event is sent before the value is stored. The same order holds for the two
    // mode setters below.
    trackPreference(PREF_INITIAL_ARCHIVE_MODE, mode.name());
    setString(PREF_INITIAL_ARCHIVE_MODE, mode.name());
  }

  public void setContentDownloadMode(ContentDownloadMode mode) {
    trackPreference(PREF_CONTENT_DOWNLOAD_MODE, mode.name());
    setString(PREF_CONTENT_DOWNLOAD_MODE, mode.name());
  }

  public void setNotificationMode(NotificationMode mode) {
    trackPreference(PREF_NOTIFICATION_MODE, mode.name());
    setString(PREF_NOTIFICATION_MODE, mode.name());
  }

  public void setShouldShowStatusBar(boolean enabled) {
    setBoolean(PREF_KEY_STATUS_BAR, enabled);
  }

  private void trackPreference(final String preferenceName, final String value) {
    // The event is built only when the provider's get is called, from the captured name and value.
    DotsActivity.track(null, new AnalyticsEventBuilder.AnalyticsEventProvider() {
      @Override
      public DotsShared.AnalyticsEvent get() {
        return AnalyticsEventBuilder.preferenceAnalyticsEvent(preferenceName, value).build();
      }
    });
  }

  public void setWarnAboutOfflineImages(boolean warn) {
    setBoolean(PREF_WARNED_ABOUT_OFFLINE_IMAGES, warn);
  }

  public boolean shouldWarnAboutOfflineImages() {
    return getBoolean(PREF_WARNED_ABOUT_OFFLINE_IMAGES, true);
  }

  public void clearCache() {
    // Forces the next getString for each key to read SharedPreferences again.
    prefCache.clear();
  }

  // Use only if you need read/write access to the SharedPreferences
  public SharedPreferences getSharedPreferences() {
    return sharedPrefs;
  }

  public void clearOnDbWipe() {
    for (String key : CLEAR_ON_DB_WRITE_PROPERTIES) {
      // Each removal goes through setString, so it applies to the current account's prefixed keys
      // and updates the cache right away.
      setString(key, null);
    }
  }

  public Disposable registerListener(final Runnable onChanged, final String... keys) {
    // Returns null, with nothing registered, when the callback is null or no keys are given.
    // Callers must check for null before disposing.
    if (onChanged != null && keys != null && keys.length != 0) {
      final Set<String> actualKeys = Sets.newHashSetWithExpectedSize(keys.length);
      for (String key : keys) {
        // Keys resolve once, at registration time. If the account changes later, this listener
        // still watches the old account's keys.
        actualKeys.add(getActualKey(key));
      }
      final OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String changedKey) {
          // SharedPreferences reports the stored, prefixed key. Changes fire when a commit lands,
          // not when the cache is updated, so async writes notify later.
          if (!actualKeys.contains(changedKey)) {
            return;
          }
          if (AndroidUtil.isMainThread(appContext)) {
            onChanged.run();
          } else {
            // A change on a background thread, such as a DISK queue commit, is posted so that
            // onChanged always runs on the main thread.
            handler.post(onChanged);
          }
        }
      };
      sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
      // The caller must keep this object and call dispose to stop callbacks.
      return new Disposable() {
        @Override
        public void dispose() {
          sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
        }
      };
    } else {
      return null;
    }
  }

  public String getDefaultArticleMarginTop() {
    // Phones get smaller CSS pixel margins than other device categories. The inner and outer
    // margins below follow the same split.
    return (util.getDeviceCategory() == DeviceCategory.PHONE) ? "40px" : "60px";
  }

  public String getDefaultArticleMarginInner() {
    return (util.getDeviceCategory() == DeviceCategory.PHONE) ? "30px" : "45px";
  }

  public String getDefaultArticleMarginOuter() {
    return (util.getDeviceCategory() == DeviceCategory.PHONE) ? "22px" : "60px";
  }

  /****************************************************************************
   * ABSTRACTED ACCESSOR METHODS
   */

  public boolean getBoolean(String prefKey, boolean defaultValue) {
    String stringValue = getString(prefKey);
    // Parsed with Boolean.parseBoolean, so any stored string other than "true" in any case reads
    // as false. Only a missing value uses the default.
    return (stringValue != null) ? Boolean.parseBoolean(stringValue) : defaultValue;
  }

  public float getFloat(String prefKey, float defaultValue) {
    String stringValue = getString(prefKey);
    // A malformed stored value throws NumberFormatException here and in getInt and getLong.
    return (stringValue != null) ? Float.parseFloat(stringValue) : defaultValue;
  }

  public int getInt(String prefKey, int defaultValue) {
    String stringValue = getString(prefKey);
    return (stringValue != null) ? Integer.parseInt(stringValue) : defaultValue;
  }

  public long getLong(String prefKey, long defaultValue) {
    String stringValue = getString(prefKey);
    return (stringValue != null) ? Long.parseLong(stringValue) : defaultValue;
  }

  public String getString(String prefKey) {
    prefKey = getActualKey(prefKey);
    String value = null;
    Object cached = prefCache.get(prefKey);
    // A null from the cache means the key was never looked up. NONE means it was looked up and is
    // absent, which avoids reading from disk again.
    if (cached == null) {
      // The disk read is wrapped in StrictChecker start and finish calls, which are tagged as a
      // prefs read.
      strictChecker.start(StrictChecker.IOType.PREFS_READ);
      value = sharedPrefs.getString(prefKey, null);
      strictChecker.finish();
      prefCache.put(prefKey, (value == null) ? NONE : value);
    } else if (cached != NONE) {
      value = (String) cached;
    }
    return value;
  }

  public String getString(String prefKey, String defaultValue) {
    // Uses Guava's firstNonNull, which throws if both the stored value and defaultValue are null.
    // Callers must pass a non-null default.
    return Objects.firstNonNull(getString(prefKey), defaultValue);
  }

  public void setBoolean(String prefKey, boolean value) {
    // The convenience setters default to an async commit on the DISK queue.
    setBoolean(prefKey, value, /*async=*/ true);
  }

  public void setBoolean(String prefKey, boolean value, boolean async) {
    setString(prefKey, Boolean.toString(value), async);
  }

  public void setFloat(String prefKey, float value) {
    setString(prefKey, Float.toString(value));
  }

  public void setInt(String prefKey, int value) {
    setInt(prefKey, value, /*async=*/ true);
  }

  public void setInt(String prefKey, int value, boolean async) {
    setString(prefKey, Integer.toString(value), async);
  }

  public void setLong(String prefKey, long value) {
    setString(prefKey, Long.toString(value));
  }

  public void setString(final String prefKey, final String value) {
    setString(prefKey, value, true /* async */);
  }

  public void setString(final String prefKey, final String value, boolean async) {
    // Resolved now, not in the runnable, so a queued write lands under the account current at the
    // time of this call even if the account changes first.
    final String actualKey = getActualKey(prefKey);
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        Editor editor = sharedPrefs.edit();
        if (value != null) {
          editor.putString(actualKey, value);
        } else {
          // A null value removes the key instead of storing it, and a missing key reads back as
          // absent or as the getter's default.
          editor.remove(actualKey);
        }
        strictChecker.start(StrictChecker.IOType.PREFS_WRITE);
        // commit writes to disk on the thread that runs this runnable, which is the DISK queue
        // when async and the caller's thread otherwise.
        editor.commit();
        strictChecker.finish();
      }
    };
    // A null value caches NONE, so reads before the removal reaches disk already see it as absent.
    if (value == null) {
      prefCache.put(actualKey, NONE);
    } else {
      prefCache.put(actualKey, value);
    }
    if (async) {
      // Writes queued here commit in the order the DISK queue runs them. The cache already shows
      // the latest value either way.
      QueueTask.make(Queue.DISK, runnable).execute();
    } else {
      runnable.run();
    }
  }

}
