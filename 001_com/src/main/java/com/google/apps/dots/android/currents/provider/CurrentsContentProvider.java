/*
 * Supplies this app's dependency wiring to the generic content provider through its setup hook.
 */
package com.google.apps.dots.android.currents.provider;

import android.content.Context;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentProvider;

/**
 * Contains currents specific configuration for the generic DotsContentProvider.
 */
public class CurrentsContentProvider extends DotsContentProvider {
  @Override
  protected void setupDependencies(Context context) {
    // Same setup call as the exported provider, so both share one configuration.
    CurrentsDepend.setup(context);
  }
}
