/*
 * Adapter whose every position supplies a child EntryAdapter and a string id.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.widget.Adapter;

public interface EntryAdapterProvider extends Adapter {
  EntryAdapter getEntryAdapter(int position);

  String getEntryId(int position);
}
