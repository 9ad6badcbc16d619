/*
 * Feeds an action bar spinner with one row per section of an app, plus a trailing customize row
 * when the app id passes the ObjectId check and the category is not PICK_OF_WEEK. Section order
 * comes from the app's PreferredSectionAdapter, which is observed for changes until close()
 * unregisters it, or else is read once from the ApplicationDesign. Row ids are long hashes of
 * section ids, with a resource id for the customize row. The selection-event methods let the
 * caller skip spinner callbacks that repeat the current selection or that follow a data change
 * which dropped it.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Adapter for Currents Activity action bar dropdowns.
 */
public class AppActionBarSpinnerAdapter extends BaseAdapter {
    /**
     * Tag values set on inflated views; getView passes its tag to WidgetUtil.checkConvertViewTag
     * to decide whether a recycled view can be reused.
     */
    private static final String CURRENT_ITEM_VIEW_DROPDOWN_TAG = "d";
    private static final String CURRENT_ITEM_VIEW_SECTION_TAG = "s";

    /**
     * Values returned by getItemViewType; positions outside 0..getCount()-1 get -1 instead.
     */
    public static final int VIEW_TYPE_SECTION = 1;
    public static final int VIEW_TYPE_CUSTOMIZE = 2;

    /**
     * Set only when showCustomize is true; both stay null otherwise, which close() checks for.
     */
    private DataSetObserver preferredSectionObserver;
    private PreferredSectionAdapter preferredSectionAdapter;

    private final CategoryAndApp categoryAndApp;
    private List<DotsShared.Section> orderedSections = Lists.newArrayList();
    private DotsShared.ApplicationDesign appDesign;
    private final boolean showCustomize;
    private final Context context;
    /**
     * Id of the row the caller last reported as selected; Long.MIN_VALUE is also what getItemId
     * returns for out-of-range positions.
     */
    private long selectedAdapterId = Long.MIN_VALUE;
    /**
     * One-shot flag, consumed and cleared by ignoreSelectionEvent(long).
     */
    private boolean ignoreSelectionEvent;

    public AppActionBarSpinnerAdapter(Context context, final CategoryAndApp categoryAndApp,
                           DotsShared.ApplicationDesign appDesign) {
        // appDesign must be non-null; it is kept even when section order comes from the
        // preferred-section adapter.
        Preconditions.checkNotNull(appDesign);
        this.context = context;
        this.categoryAndApp = categoryAndApp;
        this.appDesign = appDesign;

        // Customize applies only when ObjectId.isNullOrFakeAppId returns false for the app id and
        // the category is not PICK_OF_WEEK; the same flag decides where section order comes from.
        showCustomize = !ObjectId.isNullOrFakeAppId(categoryAndApp.appSummary.getAppId()) &&
                        categoryAndApp.category != DotsCategory.PICK_OF_WEEK;
        if (showCustomize) {
            preferredSectionObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Reloads the order, then arms the ignore flag if the stored selected id no
                    // longer matches any row, so the next selection event checked through
                    // ignoreSelectionEvent is skipped.
                    orderedSections = preferredSectionAdapter.getPreferredSections();
                    ignoreSelectionEvent = !AppActionBarSpinnerAdapter.this.containsId(selectedAdapterId);
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    // Invalidation is handled the same way as a change: sections are re-read and
                    // the view refreshed.
                    onChanged();
                }
            };

            // The observer is registered here, so close() must be called later to unregister it.
            preferredSectionAdapter = PreferredSectionAdapter.get(getAppId(), context);
            preferredSectionAdapter.registerDataSetObserver(preferredSectionObserver);
            orderedSections = preferredSectionAdapter.getPreferredSections();
        } else {
            orderedSections = ApplicationDesignUtil.getOrderedSections(appDesign);
        }
    }

    /**
     * Linear scan over every row id, the customize row's id included.
     */
    private boolean containsId(long id) {
        for (int i = 0; i < getCount(); ++i) {
            if (getItemId(i) == id) {
                return true;
            }
        }
        return false;
    }

    private String getAppId() {
        return categoryAndApp.appSummary.getAppId();
    }

    /**
     * Returns the section name for a section position; the customize position and out-of-range
     * positions yield null.
     */
    private String getSubtitle(int position) {
        String subtitle = null;
        if (position >= 0 && position < orderedSections.size()) {
            appDesign.getApplication();
            DotsShared.Section section = getSection(position);
            subtitle =  section.getName();
        } else {
            subtitle = null;
        }
        return subtitle;
    }

    /**
     * Does nothing when no preferred-section adapter was created.
     */
    public void close() {
        if (null != preferredSectionAdapter) {
            preferredSectionAdapter.unregisterDataSetObserver(preferredSectionObserver);
        }
    }

    @Override
    public int getCount() {
        // An empty section list gives zero rows even when customize applies; otherwise, for
        // example, 3 sections with customize give 4 rows, the last one being customize.
        return orderedSections.isEmpty() ? 0 : orderedSections.size() + (showCustomize ? 1 : 0);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and tagged only when no view is supplied; a supplied view is
        // reused as is.
        if (convertView == null) {
            WidgetUtil.checkConvertViewTag(convertView, CURRENT_ITEM_VIEW_DROPDOWN_TAG);
            convertView = LayoutInflater.from(context).inflate(R.layout.currents_home_action_bar_list_item, parent, false);
            convertView.setTag(CURRENT_ITEM_VIEW_DROPDOWN_TAG);
        }
        // Customize is shown in italics; section rows set NORMAL back because a recycled view may
        // have been italic.
        if (getItemViewType(position) == VIEW_TYPE_CUSTOMIZE) {
            ((TextView) convertView).setText(R.string.customize);
            ((TextView) convertView).setTypeface(null, Typeface.ITALIC);
        } else {
            ((TextView) convertView).setText(getSubtitle(position));
            ((TextView) convertView).setTypeface(null, Typeface.NORMAL);
        }
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object; section data is reached through getSection.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Customize is always the last row when shown, so with 3 sections position 3 returns
        // R.id.customizeAppsChildId and positions 0-2 return hashes of their section ids;
        // out-of-range positions give Long.MIN_VALUE.
        if (position >= 0 && position < getCount()) {
            boolean isCustomize = showCustomize && position == getCount() - 1;
            if (isCustomize) {
                // Customize
                return R.id.customizeAppsChildId;
            } else {
                return StringUtil.getLongHash(getSection(position).getSectionId());
            }
        } else {
            return Long.MIN_VALUE;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position < getCount()) {
            boolean isCustomize = showCustomize && position == getCount() - 1;
            return isCustomize ? VIEW_TYPE_CUSTOMIZE : VIEW_TYPE_SECTION;
        } else {
            return -1;
        }
    }

    /**
     * Returns null for positions outside the section list, the customize row included.
     */
    public DotsShared.Section getSection(int position) {
        DotsShared.Section section = null;
        if (position >= 0 && position < orderedSections.size()) {
            section = orderedSections.get(position);
        }
        return section;
    }

    /**
     * Index in orderedSections of the given section id, or -1 when the id is null or not found.
     */
    public int getSelectedIndex(String sectionId) {
        if (sectionId != null) {
            for (int i = 0; i < orderedSections.size(); i++) {
                if (orderedSections.get(i).getSectionId().equals(sectionId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A section row's collapsed view shows the app title over the section name; customize
        // reuses the drop-down row, and invalid positions return null.
        switch (getItemViewType(position)) {

            case VIEW_TYPE_CUSTOMIZE:
                convertView = getDropDownView(position, null, parent);
                break;
            case VIEW_TYPE_SECTION:
                // A view is reused only when checkConvertViewTag hands one back; when it gives
                // null, the selected-item layout is inflated and tagged.
                View v = WidgetUtil.checkConvertViewTag(convertView, CURRENT_ITEM_VIEW_SECTION_TAG);
                if (v == null) {
                    v = LayoutInflater.from(context).inflate(R.layout.currents_home_action_bar_list_item_selected, parent, false);
                    v.setTag(CURRENT_ITEM_VIEW_SECTION_TAG);
                }
                ((TextView)v.findViewById(R.id.title)).setText(categoryAndApp.getTitle(context));
                ((TextView)v.findViewById(R.id.subtitle)).setText(getSubtitle(position));
                convertView = v;
                break;
            default:
                convertView = null;
                break;
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // A Spinner takes only single-type adapters; its drop-down wrapper reports one type anyway.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived from section ids, so a row keeps its id when the preferred order
        // changes.
        return true;
    }

    public void ignoreNextSelectionEvent() {
        ignoreSelectionEvent = true;
    }

    /**
     * True if the id equals the selected id or the flag was armed; the flag is always cleared, so
     * arming it suppresses exactly one call. For example, after ignoreNextSelectionEvent a call
     * with a new id returns true and the next such call returns false.
     */
    public boolean ignoreSelectionEvent(long adapterId) {
        boolean result = selectedAdapterId == adapterId || ignoreSelectionEvent;
        ignoreSelectionEvent = false;
        return result;
    }

    /**
     * The caller keeps this current; it feeds the duplicate check above and the containsId test
     * run on data changes.
     */
    public void setSelectedId(long selectedAdapterId) {
        this.selectedAdapterId = selectedAdapterId;
    }
}
