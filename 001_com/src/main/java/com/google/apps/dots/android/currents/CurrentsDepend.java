/*
 * Dependency provider that registers a CurrentsDepend instance as the shared implementation and
 * returns its own auth helper, navigator and util objects in place of the base ones. setup must
 * run before impl() or currentsNavigator(), because both cast a shared instance that setup
 * creates. Each overridden getter builds its object on first call, stores it in an inherited
 * field, and returns that same object afterwards. The cast in currentsNavigator holds only while
 * the navigator in use is the CurrentsNavigator that getNavigator builds.
 */
package com.google.apps.dots.android.currents;

import android.content.Context;

import com.google.apps.dots.android.currents.auth.CurrentsAuthHelper;
import com.google.apps.dots.android.currents.util.CurrentsAndroidUtil;
import com.google.apps.dots.android.currents.util.CurrentsNavigator;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.auth.AuthHelper;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Navigator;

public class CurrentsDepend extends DotsDepend {

  /**
   * Casts the inherited static instance. This succeeds only after setup has stored a
   * CurrentsDepend in it.
   */
  protected static CurrentsDepend impl() {
    return (CurrentsDepend) impl;
  }

  public static void setup(Context appContext) {
    // Passes a fresh CurrentsDepend, so every later lazy getter call resolves to the overrides in
    // this class.
    setup(appContext, false, new CurrentsDepend());
  }

  public static CurrentsNavigator currentsNavigator() {
    return (CurrentsNavigator) navigator();
  }

  // -- Shared dependencies -----
  @Override
  protected void setupInternal() {
    super.setupInternal();
  }

  @Override
  public AuthHelper getAuthHelper() {
    if (authHelper == null) {
      // The helper is built from other shared dependencies, so those getters must be usable at the
      // time of the first call.
      authHelper = new CurrentsAuthHelper(accountManager(), prefs(), syncManager(),
          savedPostCache());
    }
    return authHelper;
  }

  @Override
  public Navigator getNavigator() {
    if (navigator == null) {
      // Many shared dependencies are fetched here, so the first navigator request also triggers
      // any lazy creation they need.
      navigator = new CurrentsNavigator(appContext, prefs(), dotsStore(), syncUtil(),
          appDesignCache(), subscriptionCache(), urlResolver(), dotsUris(), connectivityManager(),
          postReadStateSyncableContent());
    }
    return navigator;
  }

  @Override
  public AndroidUtil getUtil() {
    if (util == null) {
      util = new CurrentsAndroidUtil(appContext);
    }
    return util;
  }

}
