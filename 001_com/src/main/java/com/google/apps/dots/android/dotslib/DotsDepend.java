/*
 * Acts as a service locator: each static accessor forwards to one stored DotsDepend instance,
 * whose getters build their object on first call and keep it. Those getters fetch their own
 * dependencies through the same static accessors, so asking for any object builds whatever it
 * needs on the way. setup stores the application context and the instance once, under a lock, then
 * runs setupInternal, which builds everything in a fixed order. That order wipes data if needed
 * before the database exists, and it starts loading extra jars into cached class loaders in the
 * background. Until setup runs, impl and appContext are null, so the accessors and the resource,
 * extra, view and attribute helpers all depend on it having run first.
 */
package com.google.apps.dots.android.dotslib;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.apps.dots.android.dotslib.analytics.DotsTracker;
import com.google.apps.dots.android.dotslib.analytics.InternalAnalyticsTracker;
import com.google.apps.dots.android.dotslib.analytics.InternalProtoTracker;
import com.google.apps.dots.android.dotslib.analytics.MultiTracker;
import com.google.apps.dots.android.dotslib.analytics.V2AnalyticsTracker;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.auth.AuthHelper;
import com.google.apps.dots.android.dotslib.content.AppFamilySummaryCache;
import com.google.apps.dots.android.dotslib.content.ApplicationDesignCache;
import com.google.apps.dots.android.dotslib.content.ApplicationSummaryCache;
import com.google.apps.dots.android.dotslib.content.FileSynchronizer;
import com.google.apps.dots.android.dotslib.content.PostReadStateSyncableContent;
import com.google.apps.dots.android.dotslib.content.PostResultCache;
import com.google.apps.dots.android.dotslib.content.PostSummaryCache;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.content.SubscriptionCache;
import com.google.apps.dots.android.dotslib.http.AndroidIdRequestInterceptor;
import com.google.apps.dots.android.dotslib.http.AuthRequestInterceptor;
import com.google.apps.dots.android.dotslib.http.AuthResponseInterceptor;
import com.google.apps.dots.android.dotslib.http.CountryOverrideRequestInterceptor;
import com.google.apps.dots.android.dotslib.http.DeviceRequestInterceptor;
import com.google.apps.dots.android.dotslib.http.DotsClient;
import com.google.apps.dots.android.dotslib.http.HttpModule;
import com.google.apps.dots.android.dotslib.http.UpgradeRequiredResponseInterceptor;
import com.google.apps.dots.android.dotslib.http.UpgradeVersionRequestInterceptor;
import com.google.apps.dots.android.dotslib.http.UrlResolver;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.preference.PreferenceKeys;
import com.google.apps.dots.android.dotslib.provider.AttachmentStore;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.DatabaseProvider;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.BytePool;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.DataWipeUtil;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.ItemJsonSerializer;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ReadingActivityTracker;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.util.StrictChecker;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.WebViewTracker;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.magazines.CachingBitmapPool;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * Handles retrieving singleton dependencies such as caches, as well as injectable dependencies such
 * as cache configurations.
 */
public abstract class DotsDepend {

  private static final Logd LOGD = Logd.get(DotsDepend.class);

  /**
   * Application context, set during setup.
   */
  protected static Context appContext;
  /**
   * Maps a jar name to its class loader, and stores null for a jar that failed to load, so a
   * failed jar is never retried. Reads and writes happen only while synchronized on this map.
   */
  protected static Map<String, ClassLoader> classLoaders = Maps.newHashMap();
  /**
   * Static rather than per-instance, so once built it is shared by every DotsDepend instance. It
   * is filled lazily by getDataWipeUtil.
   */
  protected static DataWipeUtil dataWipeUtil;
  /**
   * The instance that every static accessor forwards to. It is null until setup assigns it, so an
   * accessor called earlier throws NullPointerException.
   */
  protected static DotsDepend impl;
  /**
   * Recorded by setup or setupForFeedbackProcess. isMagazines() returns it unchanged.
   */
  private static boolean isMagazines;
  /**
   * Static like dataWipeUtil. It is created lazily by getLiveContentUtil.
   */
  protected static LiveContentUtil liveContentUtil;
  /**
   * Guards setup, so that only the first caller assigns impl and runs setupInternal.
   */
  private static Object lock = new Object();
  /**
   * Set only after setupInternal returns, or by setupForFeedbackProcess. clearCaches checks it so
   * that clearing before setup does nothing.
   */
  private static boolean setupIsDone;
  /**
   * Each instance field below holds one lazily built dependency, where null means not built yet.
   * The fields are protected, so a subclass can assign or replace them.
   */
  protected AccountManager accountManager;
  protected ApplicationDesignCache appDesignCache;
  protected AppFamilySummaryCache appFamilySummaryCache;
  protected ApplicationSummaryCache appSummaryCache;
  protected AttachmentStore attachmentStore;
  protected AuthHelper authHelper;
  protected CachingBitmapPool bitmapPool;
  protected BlobStore blobStore;
  protected BytePool bytePool;
  protected ColorHelper colorHelper;
  protected DotsConnectivityManager connectivityManager;
  protected DatabaseProvider databaseProvider;
  protected DotsClient dotsClient;
  protected DotsTracker dotsTracker;
  protected DotsUris dotsUris;
  protected FileSynchronizer fileSynchronizer;
  protected HttpClient httpClient;
  protected ItemJsonSerializer itemJsonSerializer;
  protected Navigator navigator;
  protected PostReadStateSyncableContent postReadStateSyncableContent;
  protected PostResultCache postResultCache;
  protected PostSummaryCache postSummaryCache;
  protected LocalPreferences prefs;
  protected ReadingActivityTracker readingActivityTracker;
  protected RelDate relDate;
  protected SavedPostCache savedPostCache;
  protected StrictChecker strictChecker;
  protected SubscriptionCache subscriptionCache;
  protected SyncManager syncManager;
  protected SyncUtil syncUtil;
  protected UrlResolver urlResolver;
  protected DotsStore dotsStore;
  protected GAServiceManager v2ServiceManager;
  protected WebViewTracker webViewTracker;
  protected AndroidUtil util;

  /**
   * Static accessors like this one forward to the matching getter on impl. A subclass that
   * overrides a getter therefore changes what every caller and every other getter receives.
   */
  public static AccountManager accountManager() {
    return impl.getAccountManager();
  }

  public static Context appContext() {
    // Holds context.getApplicationContext() as stored by setup, not the activity or service passed
    // in.
    return appContext;
  }

  public static ApplicationDesignCache appDesignCache() {
    return impl.getAppDesignCache();
  }

  public static AppFamilySummaryCache appFamilySummaryCache() {
    return impl.getAppFamilySummaryCache();
  }

  public static ApplicationSummaryCache appSummaryCache() {
    return impl.getAppSummaryCache();
  }

  public static AttachmentStore attachmentStore() {
    return impl.getAttachmentStore();
  }

  public static AuthHelper authHelper() {
    return impl.getAuthHelper();
  }

  public static CachingBitmapPool bitmapPool() {
    return impl.getBitmapPool();
  }

  public static BlobStore blobStore() {
    return impl.getBlobStore();
  }

  public static BytePool bytePool() {
    return impl.getBytePool();
  }

  private static void checkApplication() {
    // Throws NullPointerException with this message when neither setup nor setupForFeedbackProcess
    // has stored a context.
    Preconditions.checkNotNull(appContext, "DotsDepend.setup was never called");
  }

  private static void checkExtra(Activity activity, String extra, boolean required) {
    Preconditions.checkNotNull(extra, "Must supply an extra");
    Preconditions.checkNotNull(activity, "Must supply an activity to get extra: " + extra);
    // Only the required lookups insist that the activity has an intent. Both kinds insist on a
    // non-null extra name and activity.
    if (required) {
      Preconditions.checkNotNull(activity.getIntent(),
          "No intent found for activity, required extra: " + extra);
    }
  }

  public static void clearCaches() {
    LOGD.i("clearCaches");
    // Checking impl as well as the flag matters because setupForFeedbackProcess sets setupIsDone
    // without assigning impl. In that case the accessors would throw, so nothing is cleared.
    if (setupIsDone && impl != null) {
      appFamilySummaryCache().clear();
      appDesignCache().clear();
      appSummaryCache().clear();
      postSummaryCache().clear();
      postResultCache().clear();
      subscriptionCache().clear();
      // After the in-memory caches, the attachment view caches and the byte and bitmap pools are
      // released too.
      AttachmentViewCacheManager.clearCaches();
      freeNativeBodyMemory();
    }
  }

  public static ColorHelper colorHelper() {
    return impl.getColorHelper();
  }

  public static DotsConnectivityManager connectivityManager() {
    return impl.getConnectivityManager();
  }

  public static DataWipeUtil dataWipeUtil() {
    return impl.getDataWipeUtil();
  }

  public static DatabaseProvider databaseProvider() {
    return impl.getDatabaseProvider();
  }

  public static DotsClient dotsClient() {
    return impl.getDotsClient();
  }

  public static DotsStore dotsStore() {
    return impl.getDotsStore();
  }

  public static DotsTracker dotsTracker() {
    return impl.getDotsTracker();
  }

  public static DotsUris dotsUris() {
    return impl.getDotsUris();
  }

  // Disk I/O done inside!
  private static ClassLoader dynamicallyLoadLibrary(String resourceName) throws IOException {
    Resources resources = getResources();
    // Both the storage directory name and the asset folder prefix come from string resources. For
    // instance, a prefix "libs/" with resourceName "a.jar" reads the asset "libs/a.jar" and writes
    // it to a file named "a.jar" in the storage directory.
    File storageDir = appContext.getDir(resources.getText(R.string.dex_storage_dir).toString(), Context.MODE_PRIVATE);
    final String source = resources.getText(R.string.asset_libs_dir) + resourceName;
    int blockSize = resources.getInteger(R.integer.dex_copy_buf_size);

    File jar = new File(storageDir, resourceName);
    BufferedInputStream in = null;
    BufferedOutputStream out = null;
    // Copy the jar out of the assets every time.
    try {
      in = new BufferedInputStream(appContext.getAssets().open(source));
      // FileOutputStream truncates any copy left from an earlier run, so the file on disk always
      // matches the current asset.
      out = new BufferedOutputStream(new FileOutputStream(jar));
      ByteStreams.copy(in, out);
      // Closing explicitly here lets a failure while flushing the buffer surface as an
      // IOException. On the failure path, the finally block closes both streams again and ignores
      // any errors.
      out.close();
    } finally {
      Closeables.closeQuietly(out);
      Closeables.closeQuietly(in);
    }

    // Each jar gets its own optimized-dex output directory, named by a resource prefix plus the
    // jar name, so two jars never share output.
    File outputDir = appContext.getDir(resources.getText(R.string.dex_output_prefix) + resourceName, Context.MODE_PRIVATE);
    // The app's class loader is the parent, so by normal parent delegation a class already in the
    // app resolves there before the jar. Passing null for the library path means no native
    // libraries are searched.
    return new DexClassLoader(jar.getAbsolutePath(), outputDir.getAbsolutePath(), null, appContext.getClassLoader());
  }

  public static FileSynchronizer fileSynchronizer() {
    return impl.getFileSynchronizer();
  }

  public static void freeNativeBodyMemory() {
    // Called from clearCaches, and it can also be called alone to release only the pools.
    bytePool().purge();
    bitmapPool().purge();
  }

  public static boolean getBooleanResource(int resId) {
    checkApplication();
    return appContext.getResources().getBoolean(resId);
  }

  /**
   * Returns the cached loader, or loads the jar and caches the result, which may be null. The
   * check and the load both run while holding the map's lock, so two threads asking for the same
   * jar load it only once. A caller can block while another jar is being copied from disk.
   */
  public static ClassLoader getClassLoaderForJar(String jarName) {
    checkApplication();
    ClassLoader ret = null;
    synchronized (classLoaders) {
      if (classLoaders.containsKey(jarName)) {
        ret = classLoaders.get(jarName);
      } else {
        try {
          ret = dynamicallyLoadLibrary(jarName);
          LOGD.d("Extra library loaded: " + jarName);
        } catch (Exception e) {
          // The error is logged only when util().isMagazines() returns true. Otherwise a failed
          // load leaves no log and simply caches null.
          if (DotsDepend.util().isMagazines()) {
            LOGD.e(e, "Could not load library: " + jarName);
          }
        }
        classLoaders.put(jarName, ret);
      }
    }
    return ret;
  }

  public static <T> T getFragment(FragmentActivity activity, int id) {
    Preconditions.checkNotNull(activity, "Must supply an activity to get a fragment");
    // The cast is unchecked. If the fragment has a type other than the one the caller assigns it
    // to, the ClassCastException is raised at the caller's assignment, not here.
    T ret = (T) activity.getSupportFragmentManager().findFragmentById(id);
    return ret;
  }

  public static boolean getOptionalBooleanExtra(Activity activity, String extra) {
    checkExtra(activity, extra, false);
    // Returns false when the extra is absent.
    return activity.getIntent().getBooleanExtra(extra, false);
  }

  public static String getOptionalStringExtra(Activity activity, String extra) {
    checkExtra(activity, extra, false);
    return activity.getIntent().getStringExtra(extra);
  }

  public static boolean getRequiredBooleanExtra(Activity activity, String extra) {
    checkExtra(activity, extra, true);
    // getBooleanExtra cannot tell an absent extra from false. For booleans, "required" therefore
    // only enforces that the intent exists, and a missing extra still yields false.
    return activity.getIntent().getBooleanExtra(extra, false);
  }

  public static String getRequiredStringExtra(Activity activity, String extra) {
    checkExtra(activity, extra, true);
    String ret = activity.getIntent().getStringExtra(extra);
    // Unlike the boolean version, a missing string extra fails here with NullPointerException.
    Preconditions.checkNotNull(ret, "No intent extra found for activity, required extra: " + extra);
    return ret;
  }

  public static int getResourceId(AttributeSet attrs, int styleableAttr, int defaultValue) {
    Context context = DotsDepend.appContext;
    // A one-element attribute array makes index 0 refer to styleableAttr. defaultValue comes back
    // when attrs does not set it.
    TypedArray a = context.obtainStyledAttributes(attrs, new int[] {styleableAttr});
    int resourceId = a.getResourceId(0, defaultValue);
    // recycle returns the TypedArray for reuse, so it must come after the value is read.
    a.recycle();
    return resourceId;
  }

  /**
   * A useful debugging method for getting the resource name of a view's id, or null if it has none.
   */
  public static String getResourceName(View view) {
    String name = null;
    try {
      // A view without an id reports View.NO_ID, for which the lookup throws NotFoundException.
      // That case ends with null being returned.
      name = getResources().getResourceName(view.getId());
    } catch (NotFoundException e) {
      // UNUSUAL CIRCUMSTANCE. No need to care.
    }
    return name;
  }

  public static Resources getResources() {
    checkApplication();
    return appContext.getResources();
  }

  public static String getStringResource(int resId) {
    checkApplication();
    return appContext.getResources().getString(resId);
  }

  public static Drawable getStyledDrawableAttribute(AttributeSet attrs, int defStyleAttr, int defStyleRes,
      int[] styles, int valueIndex) {
    // Values resolve from attrs first, then from the theme attribute defStyleAttr, then from the
    // style defStyleRes. valueIndex is a position in the styles array, not a resource id.
    TypedArray a = appContext.obtainStyledAttributes(attrs, styles, defStyleAttr, defStyleRes);
    Drawable ret = a.getDrawable(valueIndex);
    a.recycle();
    return ret;
  }

  public static int getStyledIntAttribute(AttributeSet attrs, int defStyleAttr, int defStyleRes,
      int[] styles, int valueIndex, int defaultValue) {
    TypedArray a = appContext.obtainStyledAttributes(attrs, styles, defStyleAttr, defStyleRes);
    // defaultValue is returned when the attribute is not set anywhere along that chain.
    int ret = a.getInt(valueIndex, defaultValue);
    a.recycle();
    return ret;
  }

  public static String getStyledStringAttribute(AttributeSet attrs, int defStyleAttr, int defStyleRes,
      int[] styles, int valueIndex) {
    TypedArray a = appContext.obtainStyledAttributes(attrs, styles, defStyleAttr, defStyleRes);
    // Returns null when the attribute is not set.
    String ret = a.getString(valueIndex);
    a.recycle();
    return ret;
  }

  public static <T> T getView(Activity activity, int id) {
    Preconditions.checkNotNull(activity, "Must supply an activity to get a view");
    // The result is null when no view has this id. The cast is unchecked, as in getFragment.
    T ret = (T) activity.findViewById(id);
    return ret;
  }

  public static HttpClient httpClient() {
    return impl.getHttpClient();
  }

  private static void initClassLoaders() {
    // Runs on the DISK queue so that copying jars stays off the thread calling setup. The loaders
    // are discarded here, because the call only fills the classLoaders cache. A later
    // getClassLoaderForJar either hits the cache or blocks on the map lock until the load in
    // progress finishes.
    new QueueTask(DotsAsyncTask.Queue.DISK) {
      @Override
      protected void doInBackground() {
        LOGD.d("Load dynamic libraries...");
        String[] extraLibraryFiles = getResources().getStringArray(R.array.extra_jars);
        for (String file : extraLibraryFiles) {
          getClassLoaderForJar(file);
        }
      }
    }.execute(null);
  }

  public static boolean isMagazines() {
    return isMagazines;
  }

  public static boolean isSetupDone() {
    return setupIsDone;
  }

  public static ItemJsonSerializer itemJsonSerializer() {
    return impl.getItemJsonSerializer();
  }

  public static LiveContentUtil liveContentUtil() {
    return impl.getLiveContentUtil();
  }

  public static Navigator navigator() {
    return impl.getNavigator();
  }

  private static HttpClient newHttpClient(Context context, AndroidUtil androidUtil, AuthHelper authHelper,
      LocalPreferences prefs) {
    // Builds the client with five request interceptors and two response interceptors, in the order
    // passed. The same authHelper backs both the auth request interceptor and the auth response
    // interceptor.
    HttpModule module = new HttpModule();
    return module.provideHttpClient(
        context,
        module.provideRequestInterceptors(
            new AuthRequestInterceptor(authHelper),
            new DeviceRequestInterceptor(androidUtil),
            new UpgradeVersionRequestInterceptor(context),
            new AndroidIdRequestInterceptor(context),
            new CountryOverrideRequestInterceptor(prefs)),
        module.provideResponseInterceptors(
            new AuthResponseInterceptor(authHelper),
            new UpgradeRequiredResponseInterceptor()));
  }

  public static PostReadStateSyncableContent postReadStateSyncableContent() {
    return impl.getPostReadStateSyncableContent();
  }

  public static PostResultCache postResultCache() {
    return impl.getPostResultCache();
  }

  public static PostSummaryCache postSummaryCache() {
    return impl.getPostSummaryCache();
  }

  public static LocalPreferences prefs() {
    return impl.getPrefs();
  }

  public static ReadingActivityTracker readingActivityTracker() {
    return impl.getReadingActivityTracker();
  }

  public static RelDate relDate() {
    return impl.getRelDate();
  }

  public static SavedPostCache savedPostCache() {
    return impl.getSavedPostCache();
  }

  protected static void setup(Context context, boolean isMagazines, DotsDepend dotsDepend) {
    Preconditions.checkNotNull(context, "context cannot be null");
    // The lock ensures that concurrent callers run setupInternal only once. Any later call, even
    // with a different dotsDepend, is ignored without error.
    synchronized (lock) {
      if (!setupIsDone) {
        LOGD.i("Setup");
        DotsDepend.isMagazines = isMagazines;
        // appContext and impl are assigned before setupInternal runs because the getters read
        // appContext, and the static accessors they call read impl.
        appContext = context.getApplicationContext();
        impl = dotsDepend;
        impl.setupInternal();
        // Set only after setupInternal returns. If setupInternal throws, the flag stays false and
        // a later setup call runs it again.
        setupIsDone = true;
        LOGD.i("Setup complete.");
      }
    }
  }

  protected static void setupContentAuthority() {
    String contentAuthority = appContext.getResources().getString(R.string.content_authority);
    // checkState throws IllegalStateException while the content_authority resource still equals
    // "MUST_OVERRIDE". An app therefore has to define its own value before setup succeeds.
    Preconditions.checkState(!"MUST_OVERRIDE".equals(contentAuthority));
    DotsContentUris.init(contentAuthority);
  }

  public static void setupForFeedbackProcess(Context context, boolean isMagazines) {
    // A reduced setup that stores the context, the content authority and the flag, but assigns no
    // impl, so the dependency accessors are unusable here. Because it marks setup as done, a later
    // full setup call does nothing.
    if (!setupIsDone) {
      appContext = context.getApplicationContext();
      setupContentAuthority();
      DotsDepend.isMagazines = isMagazines;
      setupIsDone = true;
    }
  }

  public static void setupForTests(Context context, boolean isMagazines) {
    // The anonymous subclass overrides nothing, so every getter uses the default lazy
    // construction. If setup already ran, this call has no effect.
    setup(context, isMagazines, new DotsDepend(){});
  }

  public static StrictChecker strictChecker() {
    return impl.getStrictChecker();
  }

  public static SubscriptionCache subscriptionCache() {
    return impl.getSubscriptionCache();
  }

  public static SyncManager syncManager() {
    return impl.getSyncManager();
  }

  public static SyncUtil syncUtil() {
    return impl.getSyncUtil();
  }

  public static UrlResolver urlResolver() {
    return impl.getUrlResolver();
  }

  public static AndroidUtil util() {
    return impl.getUtil();
  }

  public static GAServiceManager v2ServiceManager() {
    return impl.getV2ServiceManager();
  }

  public static WebViewTracker webViewTracker() {
    return impl.getWebViewTracker();
  }

  public AccountManager getAccountManager() {
    // Every getter follows this pattern: build on the first call, then return the same object.
    // Dependencies are taken through the static accessors, so each missing one is built
    // recursively first.
    if (accountManager == null) {
      accountManager = AccountManager.get(appContext);
    }
    return accountManager;
  }

  public ApplicationDesignCache getAppDesignCache() {
    if (appDesignCache == null) {
      // Calling blobStore() first builds BlobStore, and through it prefs and strictChecker, if
      // they do not exist yet.
      appDesignCache = new ApplicationDesignCache(appContext, blobStore());
    }
    return appDesignCache;
  }

  public AppFamilySummaryCache getAppFamilySummaryCache() {
    if (appFamilySummaryCache == null) {
      appFamilySummaryCache = new AppFamilySummaryCache(appContext);
    }
    return appFamilySummaryCache;
  }

  public ApplicationSummaryCache getAppSummaryCache() {
    if (appSummaryCache == null) {
      appSummaryCache = new ApplicationSummaryCache(appContext);
    }
    return appSummaryCache;
  }

  public AttachmentStore getAttachmentStore() {
    if (attachmentStore == null) {
      // Shows how deep the recursion goes. dotsClient() needs dotsUris() and httpClient(), and
      // httpClient() in turn needs authHelper(), which needs syncManager() and accountManager().
      attachmentStore = new AttachmentStore(util(), blobStore(), dotsClient(), connectivityManager());
    }
    return attachmentStore;
  }

  public AuthHelper getAuthHelper() {
    if (authHelper == null) {
      authHelper = new AuthHelper(accountManager(), prefs(), syncManager());
    }
    return authHelper;
  }

  public CachingBitmapPool getBitmapPool() {
    if (bitmapPool == null) {
      bitmapPool = new CachingBitmapPool(util());
    }
    return bitmapPool;
  }

  public BlobStore getBlobStore() {
    if (blobStore == null) {
      blobStore = new BlobStore(appContext, prefs(), strictChecker());
    }
    return blobStore;
  }

  public BytePool getBytePool() {
    if (bytePool == null) {
      bytePool = new BytePool(util());
    }
    return bytePool;
  }

  public ColorHelper getColorHelper() {
    if (colorHelper == null) {
      colorHelper = new ColorHelper(util());
    }
    return colorHelper;
  }

  public DotsConnectivityManager getConnectivityManager() {
    if (connectivityManager == null) {
      connectivityManager = new DotsConnectivityManager(appContext, prefs());
    }
    return connectivityManager;
  }

  public DataWipeUtil getDataWipeUtil() {
    // Needs navigator(), which pulls in ten further dependencies. That is why setupInternal asks
    // for this near the end.
    if (dataWipeUtil == null) {
      dataWipeUtil = new DataWipeUtil(appContext, prefs(), navigator());
    }
    return dataWipeUtil;
  }

  public DatabaseProvider getDatabaseProvider() {
    if (databaseProvider == null) {
      databaseProvider = new DatabaseProvider(appContext, prefs());
    }
    return databaseProvider;
  }

  public DotsClient getDotsClient() {
    if (dotsClient == null) {
      dotsClient = new DotsClient(dotsUris(), httpClient());
    }
    return dotsClient;
  }
  
  public DotsStore getDotsStore() {
    if (dotsStore == null) {
      dotsStore = new DotsStore(attachmentStore(), dotsClient(), connectivityManager());
    }
    return dotsStore;
  }

  public DotsTracker getDotsTracker() {
    if (dotsTracker == null) {
      // A single GoogleAnalytics instance is shared by the two trackers that take one. The three
      // trackers are combined into one MultiTracker, which is what callers receive.
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
      InternalProtoTracker internalTracker = new InternalProtoTracker(appContext);
      V2AnalyticsTracker v2 = new V2AnalyticsTracker(appContext, analytics);
      InternalAnalyticsTracker internalAnalyticsTracker = new InternalAnalyticsTracker(appContext, analytics, util());
      dotsTracker = new MultiTracker(internalTracker, v2, internalAnalyticsTracker);
    }
    return dotsTracker;
  }

  public DotsUris getDotsUris() {
    if (dotsUris == null) {
      dotsUris = new DotsUris(urlResolver(), prefs(), appFamilySummaryCache());
    }
    return dotsUris;
  }

  public FileSynchronizer getFileSynchronizer() {
    if (fileSynchronizer == null) {
      // The instance returned by getInstance is kept here, so later calls skip the lookup.
      fileSynchronizer = FileSynchronizer.getInstance(appContext, false);
    }
    return fileSynchronizer;
  }

  public HttpClient getHttpClient() {
    if (httpClient == null) {
      // The client is assembled once by newHttpClient. Every DotsClient built afterwards through
      // getDotsClient shares it.
      httpClient = newHttpClient(appContext, util(), authHelper(), prefs());
    }
    return httpClient;
  }

  public ItemJsonSerializer getItemJsonSerializer() {
    if (itemJsonSerializer == null) {
      itemJsonSerializer = new ItemJsonSerializer(relDate(), postResultCache());
    }
    return itemJsonSerializer;
  }
  
  public LiveContentUtil getLiveContentUtil() {
    if (liveContentUtil == null) {
      liveContentUtil = new LiveContentUtil(appContext, connectivityManager());
    }
    return liveContentUtil;
  }

  public Navigator getNavigator() {
    if (navigator == null) {
      // The largest dependency set in this class. Building it causes anything still missing among
      // these ten to be built first.
      navigator = new Navigator(appContext, prefs(), dotsStore(), syncUtil(),
        appDesignCache(), subscriptionCache(), urlResolver(), dotsUris(), connectivityManager(), postReadStateSyncableContent());
    }
    return navigator;
  }

  public PostReadStateSyncableContent getPostReadStateSyncableContent() {
    if (postReadStateSyncableContent == null) {
      postReadStateSyncableContent = new PostReadStateSyncableContent(appContext);
    }
    return postReadStateSyncableContent;
  }

  public PostResultCache getPostResultCache() {
    if (postResultCache == null) {
      postResultCache = new PostResultCache(appContext, blobStore());
    }
    return postResultCache;
  }

  public PostSummaryCache getPostSummaryCache() {
    if (postSummaryCache == null) {
      postSummaryCache = new PostSummaryCache(appContext, blobStore());
    }
    return postSummaryCache;
  }

  public LocalPreferences getPrefs() {
    if (prefs == null) {
      // Takes util and strictChecker, which is why setupInternal builds those two before prefs.
      prefs = new LocalPreferences(appContext, util(), strictChecker());
    }
    return prefs;
  }

  public ReadingActivityTracker getReadingActivityTracker() {
    if (readingActivityTracker == null) {
      // The only getter here whose object takes no dependencies at all.
      readingActivityTracker = new ReadingActivityTracker();
    }
    return readingActivityTracker;
  }

  public RelDate getRelDate() {
    if (relDate == null) {
      relDate = RelDate.getInstance(appContext);
    }
    return relDate;
  }

  public SavedPostCache getSavedPostCache() {
    if (savedPostCache == null) {
      savedPostCache = new SavedPostCache(appContext, blobStore());
    }
    return savedPostCache;
  }

  public StrictChecker getStrictChecker() {
    if (strictChecker == null) {
      strictChecker = new StrictChecker(util());
    }
    return strictChecker;
  }

  public SubscriptionCache getSubscriptionCache() {
    if (subscriptionCache == null) {
      subscriptionCache = new SubscriptionCache(appContext);
    }
    return subscriptionCache;
  }

  public SyncManager getSyncManager() {
    if (syncManager == null) {
      syncManager = new SyncManager(appContext, appSummaryCache());
    }
    return syncManager;
  }

  public SyncUtil getSyncUtil() {
    if (syncUtil == null) {
      syncUtil = new SyncUtil(appContext, prefs());
    }
    return syncUtil;
  }

  public UrlResolver getUrlResolver() {
    if (urlResolver == null) {
      urlResolver = new UrlResolver(appContext, prefs());
    }
    return urlResolver;
  }

  public AndroidUtil getUtil() {
    if (util == null) {
      util = new AndroidUtil(appContext);
    }
    return util;
  }
  
  public GAServiceManager getV2ServiceManager() {
    if (v2ServiceManager == null) {
      // GAServiceManager.getInstance supplies a process-wide instance, and this field only caches
      // it.
      v2ServiceManager = GAServiceManager.getInstance();
      // Disable periodic dispatching.
      v2ServiceManager.setDispatchPeriod(-1);
    }
    return v2ServiceManager;
  }

  public WebViewTracker getWebViewTracker() {
    if (webViewTracker == null) {
      webViewTracker = new WebViewTracker(appContext);
    }
    return webViewTracker;
  }
    
  protected void setupInternal() {
    // Runs first so that a missing content authority fails setup before any dependency is built.
    setupContentAuthority();
    LOGD.d("Starting async queues ...");
    // The async queues have to be started before initClassLoaders, at the end of this method,
    // queues its task on the DISK queue.
    DotsAsyncTask.init();

    LOGD.d("Setting dependencies...");
    // Preference keys are initialized here, before the first LocalPreferences is created.
    PreferenceKeys.initialize(appContext);
    // Built before prefs because the LocalPreferences constructor takes both util and
    // strictChecker.
    util();
    strictChecker();
    // Initialize prefs
    prefs();
    // Clear data if necessary before any database initialization.
    if (DataWipeUtil.clearDataOnRestartIfNeeded(appContext, prefs())) {
      // Update the prefs after clearing.
      prefs = null;
      prefs();
    }
    // Everything from here on is built after any wipe and prefs reset. As a result, the database
    // provider and every other holder of prefs receives the fresh LocalPreferences instance.
    databaseProvider();
    blobStore();
    relDate();
    appFamilySummaryCache();
    // Calls whose object an earlier call already built simply return it. For example,
    // appDesignCache finds the blobStore that was built just above.
    appDesignCache();
    appSummaryCache();
    postSummaryCache();
    postResultCache();
    subscriptionCache();
    syncManager();
    syncUtil();
    fileSynchronizer();
    v2ServiceManager();
    dotsTracker();
    urlResolver();
    dotsUris();
    accountManager();
    savedPostCache();
    postReadStateSyncableContent();
    authHelper();
    httpClient();
    dotsClient();
    connectivityManager();
    attachmentStore();
    dotsStore();
    colorHelper();
    readingActivityTracker();
    bitmapPool();
    bytePool();
    itemJsonSerializer();
    liveContentUtil();
    webViewTracker();
    // Asked for late, once most of what it needs already exists.
    navigator();
    dataWipeUtil();
    // Only queues the jar loading, so setup can return before any extra jar is available.
    initClassLoaders();
    // The util field is read directly rather than through util(). It is non-null here because
    // util() ran earlier in this method.
    AttachmentViewCacheManager.initCaches(appContext, util);
  }
}
