/*
 * Dialog that lets the user choose an app's preferred sections from a checkable list, and saves
 * the choice when the dialog is dismissed. onCreateDialog reads appId and the edition name from
 * the arguments set by newInstance, binds the PreferredSectionAdapter, and fills in the checked
 * states. A DataSetObserver reloads those states whenever the adapter's data changes. Taps edit
 * the preferredSectionIds set in memory and mark it dirty, and onDismiss writes the set through
 * SubscriptionUtil only if it is dirty.
 */
package com.google.apps.dots.android.dotslib.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;

import java.util.Set;

public class PreferredSectionsDialog extends DotsDialogFragment {
  private static final String KEY_EDITION_NAME = "editionName";
  private static final String KEY_APP_ID = "appId";

  private Context appContext;
  private ListView sectionListView;
  private PreferredSectionAdapter adapter;
  private String appId;
  private String editionName;
  private Set<String> preferredSectionIds;
  /**
   * Set by any tap, even one that was refused, and read only in onDismiss to decide whether to
   * save.
   */
  private boolean dirty;
  private DataSetObserver observer;

  /**
   * Reassigns the working set from the adapter, then sets every row's check mark from
   * adapter.isPreferred so the list matches the adapter's current data.
   */
  private void loadCheckedStates() {
    preferredSectionIds = adapter.getPreferredSectionIdSet();
    for (int i = 0; i < adapter.getCount(); i++) {
      sectionListView.setItemChecked(i, adapter.isPreferred(i));
    }
  }

  /**
   * Values are stored in the fragment arguments so onCreateDialog can read them back, including
   * after the fragment is recreated.
   */
  public static PreferredSectionsDialog newInstance(String appId, String editionName) {
    PreferredSectionsDialog fragment = new PreferredSectionsDialog();
    Bundle args = new Bundle();
    args.putString(KEY_APP_ID, appId);
    args.putString(KEY_EDITION_NAME, editionName);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Save off, because application outlasts the activity.
    appContext = getActivity().getApplicationContext();
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View responseDialog = inflater.inflate(R.layout.preferred_sections_dialog, null);
    sectionListView = (ListView) responseDialog.findViewById(R.id.section_list);

    Bundle arguments = getArguments();
    appId = arguments.getString(KEY_APP_ID);
    editionName = arguments.getString(KEY_EDITION_NAME);
    sectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps made before the first loadCheckedStates are ignored, because there is no set to
        // edit yet.
        if (preferredSectionIds == null) return;
        String sectionId = adapter.getSectionId(position);
        boolean preferred = preferredSectionIds.contains(sectionId);
        // A "toc" entry is left out of the count unless it is the tapped section. With {toc, a},
        // tapping a gives count 1, so a stays selected. With {a, b}, tapping a gives count 2, so a
        // is removed. With {toc, a}, tapping toc gives count 2, so toc can be removed.
        int count = ("toc".equals(sectionId) || !preferredSectionIds.contains("toc"))
            ? preferredSectionIds.size() : preferredSectionIds.size() - 1;
        if (preferred) {
          // Don't allow deselecting the last section.
          if (count > 1) {
            preferredSectionIds.remove(sectionId);
            preferred = false;
          }
        } else {
          preferredSectionIds.add(sectionId);
          preferred = true;
        }
        // Sets the row's check mark to the final result, which keeps it checked when a deselect
        // was refused.
        sectionListView.setItemChecked(position, preferred);
        dirty = true;
      }
    });

    // Both callbacks lead to the same reload, which is posted through asyncHelper rather than run
    // inside the adapter's notification.
    observer = new DataSetObserver() {
      @Override
      public void onChanged() {
        onInvalidated();
      }

      @Override
      public void onInvalidated() {
        asyncHelper.post(new Runnable() {
          @Override
          public void run() {
            loadCheckedStates();
          }
        });
      }
    };
    adapter = PreferredSectionAdapter.get(appId, getActivity());
    sectionListView.setAdapter(adapter);
    adapter.registerDataSetObserver(observer);

    // If the adapter already has data, the states are loaded now; otherwise the observer loads
    // them when the first query notifies it.
    if (adapter.hasQueriedOnce()) {
      loadCheckedStates();
    }

    return new AlertDialog.Builder(getActivity())
        .setTitle(editionName)
        .setView(responseDialog)
        .setPositiveButton(R.string.done,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
              }
            }).create();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregistering stops the adapter from calling back into this destroyed dialog, and clearing
    // the list's adapter unbinds it from the list.
    adapter.unregisterDataSetObserver(observer);
    sectionListView.setAdapter(null);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Not all users will toggle preferences, so avoid saving them off unless there's a change.
    if (dirty && preferredSectionIds != null) {
      SubscriptionUtil.savePreferredSectionIds(appContext, appId, preferredSectionIds, true);
    }
    super.onDismiss(dialog);
  }
}
