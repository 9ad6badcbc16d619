/*
 * Gives the exported content provider this app's dependencies by running the shared setup from its
 * hook.
 */
package com.google.apps.dots.android.currents.provider;

import android.content.Context;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.provider.ExportedContentProvider;

/**
 * Currents-specific ExportedContentProvider.
 */
public class CurrentsExportedContentProvider extends ExportedContentProvider {
  @Override
  protected void setupDependencies(Context context) {
    // Passes the context from the base class straight through to the shared setup.
    CurrentsDepend.setup(context);
  }
}
