/*
 * Supplies the ordered sections of one application to an adapter-backed view, exposing them
 * through getCount, getItemId and getSection while getItem and getView throw. Changing the app id,
 * the post-format filter or the content of the app's edition Uri all lead to updateSections. That
 * method picks an empty list, the single synthetic saved-post section, or an asynchronous load of
 * the app design that is filtered by post format when a filter is on. replaceSections notifies
 * observers only when the section ids or update times actually differ.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat.PostFormat;
import com.google.protos.dots.DotsShared.Section;

import java.util.List;

public class SectionAdapter extends BaseContentAdapter {
  /**
   * Pending design loads are cancelled when the app id changes, so a late result for the old app
   * cannot replace the sections.
   */
  private final AsyncHelper asyncHelper;
  private String appId;
  /**
   * filteredPostFormat is used only while filterPostFormat is true.
   */
  private boolean filterPostFormat = false;
  private PostFormat filteredPostFormat = PostFormat.TEXT;
  protected ImmutableList<Section> orderedSections = ImmutableList.of();

  public SectionAdapter(Context context) {
    super(context);
    this.asyncHelper = new AsyncHelper();
  }

  /**
   * Compares the lists position by position on section id and update time. For example, [A, B]
   * replaced by [A, B] with the same times causes no notification, while [B, A] does.
   */
  private void replaceSections(ImmutableList<Section> updated) {
    logd.d("replaceSections - ordered = %d.  updated = %d", orderedSections.size(), updated.size());
    boolean same = orderedSections.size() == updated.size();
    if (same) {
      for (int i = 0; i < orderedSections.size(); i++) {
        Section a = orderedSections.get(i);
        Section b = updated.get(i);
        same = same && a.getSectionId().equals(b.getSectionId())
            && a.getUpdated() == b.getUpdated();
        if (!same) {
          break;
        }
      }
    }

    if (!same) {
      orderedSections = updated;
      notifyDataSetChanged();
    }
  }

  private void updateSections() {
    if (Strings.isNullOrEmpty(appId)) {
      replaceSections(ImmutableList.<Section> of());
    } else if (SavedPostCache.isSavedPostEdition(appId)) {
      replaceSections(ImmutableList.<Section>of(SavedPostCache.getSavedPostEditionSection(appContext)));
    } else {
      // The callback runs with the loaded design; a null design empties the list.
      DotsDepend.appDesignCache().get(appId, asyncHelper, new AsyncHelperCallback<ApplicationDesign>(asyncHelper) {
        @Override
        public void onResultPosted(ApplicationDesign result) {
          if (result == null) {
            replaceSections(ImmutableList.<Section>of());
          } else {
            List<Section> sections;
            if (filterPostFormat) {
              sections = ApplicationDesignUtil.getOrderedSections(result, filteredPostFormat);
            } else {
              sections = ApplicationDesignUtil.getOrderedSections(result);
            }
            replaceSections(ImmutableList.copyOf(sections));
          }
        }
      });
    }
  }

  public String getAppId() {
    return appId;
  }

  @Override
  public int getCount() {
    return orderedSections.size();
  }

  @Override
  public Object getItem(int position) {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getItemId(int position) {
    // Ids are hashes of the section ids, so they follow a section when the order changes, which
    // matches hasStableIds returning true; positions out of range give -1.
    return position < 0 || position >= orderedSections.size() ? -1 :
        StringUtil.getLongHash(orderedSections.get(position).getSectionId());
  }

  public Section getSection(int position) {
    return position < 0 || position >= orderedSections.size() ? null :
        orderedSections.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  /**
   * True as soon as any section has a corresponding image section id.
   */
  public boolean hasTextSection() {
    for (Section section : orderedSections) {
      if (section.hasCorrespondingImageSectionId()) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void onContentChange(Uri uri, boolean selfChange) {
    updateSections();
  }

  public void setAppId(String appId) {
    // Objects.equal treats two nulls as equal, so setting the same id, or null again, does
    // nothing.
    if (!Objects.equal(this.appId, appId)) {
      logd.d("setAppId changed %s", appId);
      asyncHelper.cancelAll();
      // Observers for the old app are removed before the new Uri is registered, so changes to the
      // old app no longer trigger reloads.
      unregisterContentUris();
      this.appId = appId;
      updateSections();
      if (!Strings.isNullOrEmpty(appId)) {
        // Only a non-empty id gets an observer; onContentChange then reloads the sections.
        registerContentUri(DatabaseConstants.Editions.getApplicationUri(appId), false);
      }
    }
  }

  public void setFilter(PostFormat postFormat) {
    // Refreshes only when no filter was set or the format changes.
    if (!filterPostFormat || filteredPostFormat != postFormat) {
      // The format is stored before the flag is set and updateSections runs, so the load uses the
      // new format.
      filteredPostFormat = postFormat;
      filterPostFormat = true;
      updateSections();
    }
  }

  /**
   * Always reloads, even when no filter was set.
   */
  public void unsetFilter() {
    filterPostFormat = false;
    updateSections();
  }
}
