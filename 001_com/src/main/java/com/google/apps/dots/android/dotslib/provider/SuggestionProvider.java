/*
 * Sets up recent-query search suggestions under an authority read from resources, and exposes that
 * authority statically once the provider has been created.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.SearchRecentSuggestionsProvider;

import com.google.apps.dots.android.dotslib.R;
import com.google.common.base.Preconditions;

/**
 * Provider implementation for handling search suggestions.
 */
public abstract class SuggestionProvider extends SearchRecentSuggestionsProvider {

  public static final int MODE = DATABASE_MODE_QUERIES;
  private static String authority;

  public static String authority() {
    // Throws NullPointerException if called before any onCreate has stored the authority.
    Preconditions.checkNotNull(authority);
    return authority;
  }

  @Override
  public boolean onCreate() {
    authority = getContext().getString(R.string.search_suggestion_content_authority);

    setupSuggestions(authority, MODE);
    return super.onCreate();
  }
}
