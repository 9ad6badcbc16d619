/*
 * Caches application designs loaded from the blob store as APP_DESIGN blobs, at most 15 entries,
 * and finds forms and sections inside a design. The get overloads forward app ids to the inherited
 * lookup methods. getFormForSection and getSection each come in two forms: a blocking one built on
 * get(appId), and a callback one that waits for the design, searches it, and logs a warning and
 * passes null when the design or the item is missing. splitKey uses the app id as both halves of
 * the key.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.util.Pair;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Section;

import java.util.List;

public class ApplicationDesignCache extends BlobStoreCache<ApplicationDesign> {

  private static final Logd LOGD = Logd.get(ApplicationDesignCache.class);

  private static final int MAX_ENTRIES = 15;

  public ApplicationDesignCache(Context context, BlobStore blobStore) {
    super(context, blobStore, MAX_ENTRIES, BlobStore.BlobType.APP_DESIGN, ApplicationDesign.newBuilder());
  }

  public ApplicationDesign get(String appId) {
    return (ApplicationDesign) getInternalSynchronous(appId);
  }

  public List<ApplicationDesign> get(List<String> appIds) {
    return getInternalSynchronous(appIds);
  }

  public void get(String appId, AsyncHelper helper, DotsSimpleCallback<ApplicationDesign> callback) {
    getInternal(appId, helper, callback);
  }

  public void get(List<String> appIds, AsyncHelper helper, DotsSimpleCallback<List<ApplicationDesign>> callback) {
    getInternal(appIds, helper, callback);
  }

  public Form getFormForSection(final String appId, final String sectionId) {
    // Runs synchronously; whatever get(appId) returns, null included, goes straight to
    // ApplicationDesignUtil.
    Form form = ApplicationDesignUtil.getFormForSection(get(appId), sectionId);
    if (form == null) {
      LOGD.w("Form not found for appId: %s, sectionId: %s", appId, sectionId);
    }
    return form;
  }

  public void getFormForSection(final String appId, final String sectionId,
      AsyncHelper helper, final DotsSimpleCallback<Form> callback) {
    get(appId, helper, new DotsSimpleCallback<ApplicationDesign>() {
      @Override
      public void onResult(ApplicationDesign applicationDesign) {
        // Starts as null so the callback is answered exactly once on every path, with null for a
        // missing design or form.
        Form form = null;
        if (applicationDesign == null) {
          LOGD.w("ApplicationDesign not found for appId: %s", appId);
        } else {
          form = ApplicationDesignUtil.getFormForSection(applicationDesign, sectionId);
          if (form == null) {
            LOGD.w("Form not found for appId: %s, sectionId: %s", appId, sectionId);
          }
        }
        // Reached on every path, so callers must handle a null form.
        callback.onResult(form);
      }});
  }

  public Section getSection(final String appId, final String sectionId) {
    // A null sectionId returns null without loading the design; unlike the callback version, a
    // missing design or section is not logged here.
    return (sectionId == null) ? null : ApplicationDesignUtil.getSection(get(appId), sectionId);
  }

  public void getSection(final String appId, final String sectionId,
      AsyncHelper helper, final DotsSimpleCallback<Section> callback) {
    get(appId, helper, new DotsSimpleCallback<ApplicationDesign>() {
      @Override
      public void onResult(ApplicationDesign applicationDesign) {
        Section section = null;
        if (applicationDesign == null) {
          LOGD.w("ApplicationDesign not found for appId: %s", appId);
        } else {
          // Unlike the blocking getSection, this path has no null-sectionId check and passes
          // sectionId straight to ApplicationDesignUtil.
          section = ApplicationDesignUtil.getSection(applicationDesign, sectionId);
          if (section == null) {
            LOGD.w("Section not found for appId: %s, sectionId: %s", appId, sectionId);
          }
        }
        callback.onResult(section);
      }});
  }

  public void put(String appId, ApplicationDesign applicationDesign) {
    // Stores the design under appId; nothing checks that the key matches the design.
    cache.put(appId, applicationDesign);
  }

  @Override
  protected Pair<String, String> splitKey(String key) {
    // The key is used for both halves of the pair, e.g. "abc" becomes ("abc", "abc").
    return Pair.create(key, key);
  }
}
