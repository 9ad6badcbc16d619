/*
 * Turns an edition's stored section blacklist into one row per section, each marked preferred or
 * not, for a checkable list. The query reads only the blacklist column for appId. filterResults
 * expands that result into a row per ordered section from the cached app design, with a
 * table-of-contents row first when the design has one. Instances come from get, which keeps one
 * auto-querying adapter per appId on the main thread and then locks its query state.
 * setPreferredSections edits the flags in place and notifies only on a change.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.content.WeakDataSetObserver;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A ContentAdapter which transparently transforms the section/blacklist information for a given
 * edition into a list of sections annotated with whether or not the user wants to keep them in
 * their edition.
 */
public class PreferredSectionAdapter extends BaseContentQueryAdapter {
  // The section associated with this entry.
  public static final String SECTION_KEY = "_section";
  // The name of the section (e.g. "Sports", "Technology").
  public static final String SECTION_NAME_KEY = "_sectionName";
  // The sectionId of the section (e.g. editorial, tech).
  public static final String SECTION_ID_KEY = "_sectionId";
  // Whether or not this section should be included in the current edition.
  public static final String IS_PREFERRED_KEY = "_preferred";
  // A map of adapters tied to a specific appId.
  private static final Map<String, PreferredSectionAdapter> adapterMap = Maps.newHashMap();
  /**
   * Columns handed to the base class through equalityFields for comparing rows; the section id and
   * section object are not among them.
   */
  protected static final String[] DEFAULT_EQUALITY_FIELDS = {SECTION_NAME_KEY, IS_PREFERRED_KEY};
  /**
   * Null until setAppId runs; initQuery then installs a null query instead of an application
   * query.
   */
  private String appId;

  // Adapters vended by get() are shared per appId, so they are not mutable: starting or
  // stopping auto-querying on them is not allowed.
  private boolean isMutable = true;

  /**
   * Drops only the per-appId cache: adapters already handed out keep running, and a later get
   * builds a new one.
   */
  public static void clearCache() {
    adapterMap.clear();
  }

  public static PreferredSectionAdapter get(String appId, Context appContext) {
    Preconditions.checkNotNull(appId);
    // The shared map is a plain HashMap, so lookups and inserts are held to the main thread.
    Preconditions.checkState(AndroidUtil.isMainThread(appContext));
    PreferredSectionAdapter adapter = adapterMap.get(appId);
    if (adapter == null) {
      adapter = new PreferredSectionAdapter(appContext);
      // Auto-querying starts before setAppId so that setAppId sees isAutoQuerying and issues the
      // first query, and before isMutable is cleared, since startAutoQuery refuses once the
      // adapter is locked.
      adapter.startAutoQuery();
      adapter.setAppId(appId);
      adapterMap.put(appId, adapter);
      // From here on, startAutoQuery and stopAutoQuery throw IllegalStateException, so no caller
      // of the shared adapter can stop it for the others.
      adapter.isMutable = false;
    }
    return adapter;
  }

  private PreferredSectionAdapter(Context appContext) {
    super(appContext);
  }

  private PreferredSectionAdapter setAppId(String appId) {
    // Setting the same id again does nothing; a new id rebuilds the query and, if auto-querying,
    // runs it once right away.
    if (!Objects.equal(this.appId, appId)) {
      this.appId = appId;
      initQuery();
      if (isAutoQuerying()) {
        queryOnce();
      }
    }
    return this;
  }

  // PreferredSectionAdapters should never be closed.
  @Override
  public void close() {
    // Adapters are shared through the static cache, so closing is refused with
    // IllegalStateException.
    throw new IllegalStateException();
  }

  @Override
  protected String[] equalityFields() {
    return DEFAULT_EQUALITY_FIELDS;
  }

  @Override
  protected List<ExtendedContentValues> filterResults(List<ExtendedContentValues> values) {
    // An empty result is passed through unchanged, and the adapter then shows no sections.
    if (!values.isEmpty()) {
      // Only the first row is read; the query selects just the blacklist column.
      String preferredBlacklist =
          values.get(0).getAsString(Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name);
      DotsShared.ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
      List<DotsShared.Section> sections = ApplicationDesignUtil.getOrderedSections(appDesign);
      Set<String> preferredSectionIds = SubscriptionUtil.convertBlacklistToPreferredSections(
          appDesign, sections, preferredBlacklist);
      boolean hasTOC = ApplicationDesignUtil.hasToc(appDesign);
      List<ExtendedContentValues> result =
          Lists.newArrayListWithCapacity(sections.size() + (hasTOC ? 1 : 0));
      boolean hasPreferred = false;
      if (hasTOC) {
        ExtendedContentValues tocContentValues = new ExtendedContentValues();
        String tocName = appDesign.getApplication().getTocName();
        if (Strings.isNullOrEmpty(tocName)) {
          tocName = appContext.getString(R.string.table_of_contents);
        }
        // The table of contents is not a section in the design, so a synthetic one with id "toc"
        // is built; its name falls back to the localized string when the design gives none.
        DotsShared.Section tocSection = DotsShared.Section.newBuilder().setAppId(appId)
            .setName(tocName).setSectionId("toc").build();
        tocContentValues.put(SECTION_KEY, tocSection);
        tocContentValues.put(SECTION_NAME_KEY, tocName);
        tocContentValues.put(SECTION_ID_KEY, "toc");
        boolean preferred = preferredSectionIds.contains("toc");
        tocContentValues.put(IS_PREFERRED_KEY, preferred);
        hasPreferred |= preferred;
        result.add(tocContentValues);
      }
      for (DotsShared.Section s : sections) {
        String sectionId = s.getSectionId();
        ExtendedContentValues cv = new ExtendedContentValues();
        cv.put(SECTION_KEY, s);
        cv.put(SECTION_NAME_KEY, s.getName());
        cv.put(SECTION_ID_KEY, sectionId);
        // A section counts as preferred when its id is in preferredSectionIds.
        boolean preferred = preferredSectionIds.contains(sectionId);
        cv.put(IS_PREFERRED_KEY, preferred);
        hasPreferred |= preferred;
        result.add(cv);
      }
      // With none preferred, every row, the table of contents included, is shown as preferred: if
      // preferredSectionIds has neither A nor B for sections A and B, both rows end up true.
      if (!hasPreferred) {
        // No section is preferred. Make them all preferred.
        for (ExtendedContentValues cv : result) {
          cv.put(IS_PREFERRED_KEY, true);
        }
      }
      values = result;
    }
    return values;
  }

  /**
   * Keeps adapter order, with the table of contents first when present; the Set variant below
   * makes the same selection without order or duplicates.
   */
  public List<String> getPreferredSectionIdList() {
    List<String> preferredIds = Lists.newArrayList();
    for (int i = 0; i < getCount(); i++) {
      if (isPreferred(i)) {
        preferredIds.add(getSectionId(i));
      }
    }
    return preferredIds;
  }

  public Set<String> getPreferredSectionIdSet() {
    Set<String> preferredIds = Sets.newHashSet();
    for (int i = 0; i < getCount(); i++) {
      if (isPreferred(i)) {
        preferredIds.add(getSectionId(i));
      }
    }
    return preferredIds;
  }

  public List<DotsShared.Section> getPreferredSections() {
    List<DotsShared.Section> preferredSections = Lists.newArrayList();
    for (int i = 0; i < getCount(); i++) {
      if (isPreferred(i)) {
        preferredSections.add(getSection(i));
      }
    }
    return preferredSections;
  }

  public DotsShared.Section getSection(int position) {
    // Out-of-range positions yield null instead of throwing.
    return isPositionValid(position)
        ? (DotsShared.Section) getContentValues(position).get(SECTION_KEY)
        : null;
  }

  public String getSectionId(int position) {
    return isPositionValid(position) ? getContentValues(position).getAsString(SECTION_ID_KEY)
        : null;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Recycles the row only if it is already a CheckedTextView; anything else gets a freshly
    // inflated row.
    CheckedTextView view = convertView instanceof CheckedTextView ? (CheckedTextView) convertView
        : null;
    if (view == null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      // Inflated without a parent, so layout params on the row's root are not applied against the
      // list.
      view = (CheckedTextView) inflater.inflate(R.layout.preferred_section_row, null);
    }
    // getSection returns null for an invalid position, so this expects a position within the
    // current count.
    view.setText(getSection(position).getName().toUpperCase());
    return view;
  }

  protected void initQuery() {
    if (appId == null) {
      setNullQuery();
    } else {
      // Selects one column, the preferred-sections blacklist; filterResults builds the actual
      // section rows from it.
      setQuery(
          new ContentQuery(DatabaseConstants.Editions.getApplicationUri(appId),
              new String[] {Columns.PREFERRED_SECTIONS_BLACKLIST_COLUMN.name}, null, null, null),
          SECTION_ID_KEY, 3);
    }
  }

  public boolean isPreferred(int position) {
    // Reads the stored Boolean, which every row built by filterResults carries.
    return isPositionValid(position) ? getContentValues(position).getAsBoolean(IS_PREFERRED_KEY)
        : false;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    // Each observer is wrapped in a WeakDataSetObserver; unregistering wraps it again, so removal
    // depends on how that wrapper compares to the registered one.
    super.registerDataSetObserver(new WeakDataSetObserver(observer));
  }

  /**
   * Unlike filterResults, an empty set is not widened: every row, the table of contents included,
   * becomes not preferred. Ids absent from the adapter are ignored.
   */
  public void setPreferredSections(Set<String> preferredSections) {
    boolean modified = false;
    for (int i = 0; i < getCount(); i++) {
      ExtendedContentValues cv = getContentValues(i);
      boolean isPreferred = preferredSections.contains(cv.getAsString(SECTION_ID_KEY));
      if (isPreferred(i) != isPreferred) {
        cv.put(IS_PREFERRED_KEY, isPreferred);
        modified = true;
      }
    }
    // Observers are notified once, and only if at least one flag actually changed.
    if (modified) {
      notifyDataSetChanged();
    }
  }

  @Override
  public BaseContentQueryAdapter startAutoQuery() {
    // Passes only while the adapter is still mutable, that is, before get has locked it.
    Preconditions.checkState(isMutable);
    return super.startAutoQuery();
  }

  @Override
  public BaseContentQueryAdapter stopAutoQuery() {
    Preconditions.checkState(isMutable);
    return super.stopAutoQuery();
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    super.unregisterDataSetObserver(new WeakDataSetObserver(observer));
  }
}
