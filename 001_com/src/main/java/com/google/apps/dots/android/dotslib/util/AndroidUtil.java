package com.google.apps.dots.android.dotslib.util;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.support.v4.view.accessibility.AccessibilityManagerCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.accessibility.AccessibilityManager;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.http.UrlResolver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.apps.dots.shared.Orientation;
import com.google.protos.dots.DotsShared.DisplayTemplate;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.DisplayStyle;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Locale;

/**
 * Functions that add generic utility on top of the basic Android SDK or that abstract pieces of the
 * SDK.
 */
public class AndroidUtil {

  private static final Logd LOGD = Logd.get(AndroidUtil.class);

  /**
   * Package name of the installer that marks an install from an official app store.
   */
  private static final String MARKET_INSTALLER = "com.google.android.feedback";

  private final boolean isTouchExplorationEnabled;
  private final Context appContext;
  private int memoryClass = -1;
  private DeviceCategory deviceCategory;
  private int minimumFeaturedImageSize = -1;

  /**
   * Touch exploration is sampled once here, so isTouchExplorationEnabled() does not follow later
   * changes in the system settings.
   */
  @SuppressLint("NewApi")
  public AndroidUtil(Context context) {
    appContext = context.getApplicationContext();
    ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
    if (am != null) {
      memoryClass = am.getMemoryClass();
      if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
        // On Honeycomb and later the large memory class replaces the normal one. It stays -1 when
        // no ActivityManager is available.
        memoryClass = am.getLargeMemoryClass();
      }
    }
    isTouchExplorationEnabled = isTouchExplorationEnabledFromContext(appContext);
  }

  /**
   * Keeps the order of the non-null entries. Null input gives an empty array. componentType is
   * needed because a generic array cannot be created directly.
   */
  public static <T> T[] filterNonNull(Class<? extends T> componentType, T[] provided) {
    if (provided == null) {
      return (T[]) Array.newInstance(componentType, 0);
    }
    int nonNullEntries = 0;
    for (T provider : provided) {
      if (provider != null) {
        nonNullEntries++;
      }
    }
    // With no nulls present, the caller's own array is returned rather than a copy.
    if (nonNullEntries == provided.length) {
      return provided;
    }
    T[] filtered = (T[]) Array.newInstance(componentType, nonNullEntries);
    int index = 0;
    for (int i = 0; i < provided.length; i++) {
      if (provided[i] != null) {
        filtered[index++] = provided[i];
      }
    }
    return filtered;
  }

  public static String getAppName(Context context) {
    return context.getString(ResourceResolver.getLongAppName());
  }

  public static String getAppSubtitle(Context context) {
    return context.getString(R.string.release, getVersionName(context), getVersionCode(context));
  }

  /**
   * Gets the {@link DeviceCategory} corresponding to the provided context.
   */
  public static DeviceCategory getDeviceCategory(Context context) {
    // Both XLARGE and an undefined size (0) fall through to NORMAL_TABLET.
    switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
      case Configuration.SCREENLAYOUT_SIZE_SMALL:
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        return DeviceCategory.PHONE;
      case Configuration.SCREENLAYOUT_SIZE_LARGE:
        return DeviceCategory.SMALL_TABLET;
      default:
        return DeviceCategory.NORMAL_TABLET;
    }
  }

  public static Orientation getOrientation(Context context) {
    // Any orientation other than landscape, including undefined, reports PORTRAIT.
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
        Orientation.LANDSCAPE
        : Orientation.PORTRAIT;
  }

  private static PackageInfo getPackageInfo(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (NameNotFoundException e) {
      // Wrapped so callers need not declare the checked exception. isLocalDevelopment relies on
      // catching this.
      throw new RuntimeException(e);
    }
  }

  public static String getStackTrace(Thread thread) {
    // A null thread means the calling thread.
    if (thread == null) {
      thread = Thread.currentThread();
    }
    StringBuilder sb = new StringBuilder();
    StackTraceElement[] frames = thread.getStackTrace();
    for (StackTraceElement frame : frames) {
      sb.append(frame.toString());
      sb.append("\n");
    }
    return sb.toString();
  }

  public static int getVersionCode(Context context) {
    return getPackageInfo(context).versionCode;
  }

  public static String getVersionName(Context context) {
    return getPackageInfo(context).versionName;
  }

  /**
   * Picks up change set in response to toggling system accessibility options on the device.
   */
  public static boolean isBlindAccessibilityEnabledFromContext(Context context) {
    // Checks run cheapest first: the touch exploration flag, then enabled spoken-feedback
    // services, then querying each screen reader's status provider.
    if (isTouchExplorationEnabledFromContext(context)) {
      return true;
    }
    List<AccessibilityServiceInfo> accessibilityServices =
        AccessibilityManagerCompat.getEnabledAccessibilityServiceList(
            (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE),
            AccessibilityServiceInfo.FEEDBACK_SPOKEN);
    if (!accessibilityServices.isEmpty()) {
      return true;
    }
    // Finally we resort to parsing the mapping between service info names and package ids for this
    // device and check if any FEEDBACK_SPOKEN service (aka Screen Reader) is enabled.
    Intent baseIntent = new Intent(AccessibilityService.SERVICE_INTERFACE);
    baseIntent.addCategory("android.accessibilityservice.category.FEEDBACK_SPOKEN");
    List<ResolveInfo> screenReaderServices =
        context.getPackageManager().queryIntentServices(baseIntent, 0);
    ContentResolver contentResolver = context.getContentResolver();
    for (ResolveInfo resolveInfo : screenReaderServices) {
      String packageName = resolveInfo.serviceInfo.packageName;
      Uri uri = Uri.parse("content://" + packageName +
          ".providers.StatusProvider");
      Cursor screenReaderCursor =
          contentResolver.query(uri, null, null, null, null);
      // The query returns null when the package has no such provider, and that package is skipped.
      if (screenReaderCursor != null) {
        try {
          if (screenReaderCursor.moveToFirst() &&
              screenReaderCursor.getColumnCount() > 0) {
            // The first column of the first row holds the status, and 1 means active.
            int status = screenReaderCursor.getInt(0);
            if (status == 1) {
              return true;
            }
          }
        } catch (Exception e) {
          // This is not expected.
          LOGD.w(e, "Could not detect screen reader due to broken cursor.");
        } finally {
          // Runs on the early return as well, so the cursor is closed in every case.
          screenReaderCursor.close();
        }
      }
    }
    return false;
  }

  /**
   * Returns true if R.bool.is_magazines is true.
   */
  public static boolean isMagazinesFromContext(Context context) {
    return context.getResources().getBoolean(R.bool.is_magazines);
  }

  public static boolean isMainThread(Context context) {
    return Thread.currentThread() == context.getMainLooper().getThread();
  }

  /**
   * Determines whether touch exploration is enabled.
   */
  @SuppressLint("NewApi")
  public static boolean isTouchExplorationEnabledFromContext(Context context) {
    if (VERSION.SDK_INT < VERSION_CODES.ICE_CREAM_SANDWICH) {
      return false;
    }
    AccessibilityManager am =
        (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    return am.isTouchExplorationEnabled();
  }

  /**
   * Returns true if the device supports statusbar
   */
  public boolean deviceHasStatusBar() {
    // This is false only for normal tablets on API 11 through 16.
    return (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1
        || VERSION.SDK_INT < VERSION_CODES.HONEYCOMB
        || getDeviceCategory() == DeviceCategory.PHONE
        || getDeviceCategory() == DeviceCategory.SMALL_TABLET);
  }

  public String getApiUrl(LocalPreferences prefs) {
    UrlResolver urlResolver = new UrlResolver(appContext, prefs);
    return urlResolver.getApiUrl();
  }

  /**
   * The main template or phone template, depending on device type. Does NOT consider form and post
   * templates.
   */
  public DisplayTemplate.Template getCorrectTemplate(DisplayTemplate displayTemplate) {
    switch (getDeviceCategory()) {
      case PHONE:
        // A phone without its own phone template falls back to the main template. Tablets always
        // use the main template.
        return displayTemplate.hasPhoneTemplate() ?
            displayTemplate.getPhoneTemplate() : displayTemplate.getMainTemplate();
      default:
        return displayTemplate.getMainTemplate();
    }
  }

  /**
   * Picks the correct form and post templates for the given device type.
   *
   * Returns null if either form or post is null. If both are non-null, merges them together,
   * overriding top-level fields in the form with those found in the post.
   */
  public DisplayTemplate.Template getCorrectTemplate(Form form, Post post) {
    if (form == null || post == null) {
      return null;
    }
    DisplayTemplate.Template formTemplate = getCorrectTemplate(form.getPostTemplate());
    if (post.hasPostTemplate()) {
      DisplayTemplate.Template postTemplate = getCorrectTemplate(post.getPostTemplate());
      // This uses protobuf merge semantics. Fields set in the post win, repeated fields from both
      // are concatenated, and nested messages are merged field by field.
      formTemplate = formTemplate.toBuilder().mergeFrom(postTemplate).build();
    }
    return formTemplate;
  }

  public Transform getDefaultTransform() {
    return getScaledDefaultTransform(1.0f);
  }

  public int getDensityDpi() {
    return getMetrics().densityDpi;
  }

  /**
   * Same as {@link #getDeviceCategory(Context)} but uses internal context.
   */
  public DeviceCategory getDeviceCategory() {
    // Cached on first use, so later configuration changes are not reflected.
    if (deviceCategory == null) {
      deviceCategory = getDeviceCategory(appContext);
    }
    return deviceCategory;
  }

  /**
   * The ANDROID_ID constant from android.provider.Settings.
   */
  public String getDeviceIdString() {
    return Settings.Secure.getString(appContext.getContentResolver(), Secure.ANDROID_ID);
  }

  public DisplayStyle getDisplayStyle(Section section) {
    if (section != null && section.hasDisplayOptions()) {
      DisplayStyle displayStyle = section.getDisplayOptions().getDisplayStyle();
      // On phones the phone style applies unless it is SAME_AS_TABLET.
      if (!getDeviceCategory().isTablet()
          && section.getDisplayOptions().getPhoneDisplayStyle() != DisplayStyle.SAME_AS_TABLET) {
        displayStyle = section.getDisplayOptions().getPhoneDisplayStyle();
      }
      return displayStyle;
    }
    // A null section or one without display options yields NONE.
    return DisplayStyle.NONE;
  }

  /**
   * Returns the package name of the app that installed this application.
   */
  public String getInstallerPackageName() {
    return appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
  }

  public DisplayMetrics getMetrics() {
    return appContext.getResources().getDisplayMetrics();
  }

  /**
   * A query-able source of truth for what the defined minimum is for featured image widths. The
   * value is cached once it is computed, and is the minimum of the current minimum dimension of the
   * device or 512, whichever is smaller.
   */
  public int getMinimumFeaturedImageSize() {
    // -1 marks "not yet computed". For example, 720x1280 gives min(720, 512) = 512, and 480x800
    // gives 480. Taking the smaller side means rotation does not change the result.
    if (minimumFeaturedImageSize == -1) {
      DisplayMetrics displayMetrics = getMetrics();
      minimumFeaturedImageSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
      minimumFeaturedImageSize = Math.min(minimumFeaturedImageSize, 512);
    }
    return minimumFeaturedImageSize;
  }

  public int getPerApplicationMemoryClass() {
    return memoryClass;
  }

  /**
   * Convenience method to convert theme attrs to pixels.
   */
  public int getPixelSize(int pixelSizeResourceId, Context context) {
    TypedValue result = new TypedValue();
    // resolveRefs is true so a reference to a dimension resource is followed to its value.
    context.getTheme().resolveAttribute(pixelSizeResourceId, result, true);
    return TypedValue.complexToDimensionPixelSize(result.data, getMetrics());
  }

  public float getPixelsFromDips(int dips) {
    // Not rounded; for example, 16 dips at density 2.0 gives 32.0.
    return dips * getMetrics().density;
  }

  public Resources getResources() {
    return appContext.getResources();
  }

  /**
   * Returns a transform sized to the larger screen dimension times the given multiplier, without
   * cropping or upscaling.
   */
  public Transform getScaledDefaultTransform(float defaultScaleMultiplier) {
    DisplayMetrics displayMetrics = getMetrics();
    int max = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    // The cast truncates. For example, 1080x1920 with multiplier 0.5 gives 960x960.
    int dimension = (int) (defaultScaleMultiplier * max);
    return new Transform.Builder()
        .dimensions(dimension, dimension)
        .noCrop(true)
        .noUpscale(true)
        .build();
  }

  /**
   * Returns the height of the top status bar.
   */
  public int getStatusBarHeight() {
    // Zero whenever deviceHasStatusBar() is false.
    return deviceHasStatusBar() ? getResources()
        .getDimensionPixelSize(R.dimen.status_bar_height) : 0;
  }

  public String getSystemAnalyticsId() {
    return appContext.getString(R.string.analytics_application_id);
  }

  public int getTheme(LocalPreferences prefs, boolean isReading) {
    // The status bar is hidden only when the preference is off and a sliding status bar is not
    // available.
    boolean shouldHideStatusBar = !prefs.getShouldShowStatusBar() && !useSlidingStatusBar();
    int magazinesTheme;
    switch (getDeviceCategory()) {
      case SMALL_TABLET:
        magazinesTheme = shouldHideStatusBar ? R.style.FullscreenSmallTabletDotsActivityTheme_Magazines
                        : R.style.SmallTabletDotsActivityTheme_Magazines;
        break;
      case NORMAL_TABLET:
        magazinesTheme = shouldHideStatusBar ? R.style.FullscreenNormalTabletDotsActivityTheme_Magazines
                        : R.style.NormalTabletDotsActivityTheme_Magazines;
        break;
      // PHONE is handled here.
      default:
        magazinesTheme = shouldHideStatusBar ? R.style.FullscreenPhoneDotsActivityTheme_Magazines
                        : R.style.PhoneDotsActivityTheme_Magazines;
        break;
    }
    return magazinesTheme;
  }

  public boolean isBlindAccessibilityEnabled() {
    return false;
  }

  public boolean isEnglishLocale() {
    // Matches any "en" language regardless of country.
    return Locale.getDefault().getLanguage().startsWith("en");
  }

  public boolean isHoneycomb() {
    // Covers API 11 through 13 only.
    return VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        && VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;
  }

  /**
   * Determines whether the app was installed by an official app store
   */
  public boolean isInstalledFromMarketOrBazaar() {
    // A null installer, such as a sideloaded install, gives false because equals is called on the
    // constant.
    return MARKET_INSTALLER.equals(getInstallerPackageName());
  }

  public boolean isLocalDevelopment() {
    // Version codes below 10000000 mark local builds.
    try {
      return getVersionCode(appContext) < 10000000;
    } catch (RuntimeException e) {
      // If the version code cannot be read, the build counts as not local.
      return false;
    }
  }

  public boolean isMagazines() {
    return isMagazinesFromContext(appContext);
  }

  /**
   * Returns true if the current thread is the main/UI thread
   */
  public boolean isMainThread() {
    return isMainThread(appContext);
  }

  public boolean isProduction(LocalPreferences prefs) {
    // Rough heuristic to detect if this is a production build.
    UrlResolver urlResolver = new UrlResolver(appContext, prefs);
    return urlResolver.getApiUrl().contains("www.google.com") && !isLocalDevelopment();
  }

  /**
   * Determines whether touch exploration is enabled.
   */
  public boolean isTouchExplorationEnabled() {
    return this.isTouchExplorationEnabled;
  }

  public int scaleForMemoryClass(int size, int maxScale) {
    // Memory class is measured against a 24 MB baseline.
    return Math.max(1, Math
        .round(Math.min(memoryClass / 24.0f, maxScale) * size));
  }

  /**
   * The custom crash dialog is used unless this is a production build installed from the store.
   */
  public boolean shouldUseCustomCrashDialog(LocalPreferences prefs) {
    return !(isProduction(prefs) && isInstalledFromMarketOrBazaar());
  }

  public boolean useSlidingStatusBar() {
    return VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN;
  }
}
