package com.google.apps.dots.android.currents.provider;

import com.google.apps.dots.android.dotslib.provider.SuggestionProvider;

/** Currents-specific SuggestionProvider. */
public class CurrentsSuggestionProvider extends SuggestionProvider {}
