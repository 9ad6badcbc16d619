/*
 * Lists the sections of an application and hands out, per section id, a lazily created
 * SectionPostEntryAdapter for that section's posts. Child adapters are cached in adapterMap so
 * repeat requests share one instance. pause and resume forward to every cached child, and close
 * shuts them all and empties the cache. Each child looks up its section in the app design cache on
 * every request rather than holding a copy.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.SectionAdapter;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.Map;

/**
 * ContentAdapter representing all sections enabled for an application. Provides, per section, an
 * EntryAdapter listing that section's posts.
 */
public class SectionEntryAdapterProvider extends SectionAdapter implements EntryAdapterProvider {
  /**
   * Keyed by section id; protected so subclasses can cache their own adapters here and have them
   * closed, paused and resumed too.
   */
  protected final Map<String, SectionPostEntryAdapter> adapterMap = Maps.newHashMap();
  private final boolean showOnlyGotoMenuPosts;

  public SectionEntryAdapterProvider(Context appContext, boolean showOnlyGotoMenuPosts) {
    super(appContext);
    this.showOnlyGotoMenuPosts = showOnlyGotoMenuPosts;
  }

  @Override
  public void close() {
    super.close();
    for (SectionPostEntryAdapter adapter : adapterMap.values()) {
      adapter.close();
    }
    // Clearing after closing means a later getEntryAdapter creates a fresh adapter instead of
    // returning a closed one.
    adapterMap.clear();
  }

  @Override
  public EntryAdapter getEntryAdapter(int index) {
    String entryId = getEntryId(index);
    // An index with no section yields no adapter rather than one for a null id.
    if (entryId == null) {
      return null;
    }
    SectionPostEntryAdapter adapter = adapterMap.get(entryId);
    if (adapter == null) {
      adapter = new SectionPostEntryAdapter(getAppContext(),
          new SectionFromAppDesignCache(entryId), showOnlyGotoMenuPosts);
      adapterMap.put(entryId, adapter);
    }
    return adapter;
  }

  @Override
  public String getEntryId(int index) {
    DotsShared.Section section = getSection(index);
    return section != null ? section.getSectionId() : null;
  }

  public String getItemDisplayName(int position) {
    DotsShared.Section section = getSection(position);
    return section != null ? section.getName() : null;
  }

  public void pause() {
    for (SectionPostEntryAdapter adapter : adapterMap.values()) {
      adapter.pauseAutoQuerying();
    }
  }

  public void resume() {
    for (SectionPostEntryAdapter adapter : adapterMap.values()) {
      adapter.resumeAutoQuerying();
    }
  }

  private class SectionFromAppDesignCache implements Supplier<DotsShared.Section> {
    private final String sectionId;

    public SectionFromAppDesignCache(String sectionId) {
      this.sectionId = sectionId;
    }

    @Override
    public DotsShared.Section get() {
      // Calls getAppId at lookup time, so the section follows the provider's current app and the
      // latest cached design.
      return DotsDepend.appDesignCache().getSection(getAppId(), sectionId);
    }
  }
}
