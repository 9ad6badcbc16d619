package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;

import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.common.base.Supplier;
import com.google.protos.dots.DotsShared;

/**
 * Provides the single section of the saved-post edition.
 */
public class SavedPostEditionSectionEntryAdapterProvider extends SectionEntryAdapterProvider {

  private final DotsShared.Section section;

  public SavedPostEditionSectionEntryAdapterProvider(Context appContext) {
    // The saved-post edition shows every saved post, so this does not limit posts to go-to-menu
    // ones.
    super(appContext, false);
    // The section is read once, at construction.
    this.section = SavedPostCache.getSavedPostEditionSection(appContext);
  }

  @Override
  public int getCount() {
    // This edition always has exactly one section.
    return 1;
  }

  @Override
  public EntryAdapter getEntryAdapter(int position) {
    // The position is ignored. The one adapter is cached as the parent class does, so that close,
    // pause and resume reach it.
    SectionPostEntryAdapter adapter = adapterMap.get(section.getSectionId());
    if (adapter == null) {
      adapter = new SavedPostEditionSectionPostEntryAdapter(getAppContext(),
          new CustomEditionSectionSupplier());
      adapterMap.put(section.getSectionId(), adapter);
    }
    return adapter;
  }

  @Override
  public DotsShared.Section getSection(int position) {
    return section;
  }

  class CustomEditionSectionSupplier implements Supplier<DotsShared.Section> {

    @Override
    public DotsShared.Section get() {
      return section;
    }
  }
}
