/*
 * Value object for one position on the home screen: category, app and app page, section and
 * section page, and post. Only these six final fields take part in equals, hashCode, toString and
 * the parcel. The two summary fields travel only in memory. Category is stored as its enum
 * ordinal, with -1 for null, both in the parcel and in preferences, so any saved value decodes by
 * position in DotsCategory.values().
 */
package com.google.apps.dots.android.currents.home;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

public class CurrentsHomeState implements Parcelable {
  public static final Parcelable.Creator<CurrentsHomeState> CREATOR =
      new Parcelable.Creator<CurrentsHomeState>() {
        @Override
        public CurrentsHomeState createFromParcel(Parcel source) {
          // The read order must match writeToParcel exactly: category, appId, appPage, sectionId,
          // sectionPage, postId. A -1 maps back to a null category, and any other value indexes
          // values() directly.
          int catInt = source.readInt();
          DotsCategory category = catInt < 0 ? null : DotsCategory.values()[catInt];
          return new CurrentsHomeState(category, source.readString(), source.readInt(),
              source.readString(), source.readInt(), source.readString());
        }

        @Override
        public CurrentsHomeState[] newArray(int size) {
          return new CurrentsHomeState[size];
        }
      };
  private static final DotsCategory DEFAULT_CATEGORY = DotsCategory.NEWS;
  public final DotsCategory category;
  public final String appId;
  public final int appPage;
  public final String sectionId;
  public final int sectionPage;
  public final String postId;

  // these fields are not part of the definition of state and are not written
  // to the parcel
  public DotsShared.ApplicationSummary appSummary;
  public DotsShared.AppFamilySummary appFamilySummary;

  /**
   * Points at the default category with no app, section or post, and both pages at 0.
   */
  public CurrentsHomeState() {
    category = DEFAULT_CATEGORY;
    appId = null;
    appPage = 0;
    sectionId = null;
    sectionPage = 0;
    postId = null;
  }

  public CurrentsHomeState(DotsCategory category, String appId, int appPage) {
    this.category = category;
    this.appId = appId;
    this.appPage = appPage;
    this.sectionId = null;
    this.sectionPage = 0;
    this.postId = null;
  }

  public CurrentsHomeState(DotsCategory category, String appId, int appPage, String sectionId,
      int sectionPage, String postId) {
    this.category = category;
    this.appId = appId;
    this.appPage = appPage;
    this.sectionId = sectionId;
    this.sectionPage = sectionPage;
    this.postId = postId;
  }

  /** Build a new currents home state from what gets persisted in local preferences. */
  public static CurrentsHomeState fromPreferences(LocalPreferences prefs) {
    // A -1 default marks "no saved category", which becomes null. With nothing saved, both
    // category and appId are null and the method returns null.
    int catInt = prefs.getInt("currentsHomeCurrentCategory", -1);
    DotsCategory category = catInt < 0 ? null : DotsCategory.values()[catInt];
    String appId = prefs.getString("currentsHomeCurrentAppId");
    int appPage = prefs.getInt("currentsHomeCurrentAppPage", 0);
    String sectionId = prefs.getString("currentsHomeCurrentSectionId");
    String postId = prefs.getString("currentsHomeCurrentPostId");
    // The section page is not read from preferences and is always restored as 0. The result is
    // null only when neither a category nor an app id was saved.
    return (category != null || appId != null)
        ? new CurrentsHomeState(category, appId, appPage, sectionId, 0, postId) : null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof CurrentsHomeState) {
      CurrentsHomeState that = (CurrentsHomeState) other;
      // The summaries are left out, so two states that differ only in appSummary are equal.
      // hashCode uses the same six fields, which keeps the two methods consistent.
      return category == that.category &&
          appPage == that.appPage &&
          Objects.equal(appId, that.appId) &&
          Objects.equal(sectionId, that.sectionId) &&
          sectionPage == that.sectionPage &&
          Objects.equal(postId, that.postId);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(category, appId, appPage, sectionId, sectionPage, postId);
  }

  /**
   * Returns a new state and leaves this one unchanged. The summaries are not copied into it.
   */
  public CurrentsHomeState setCategory(DotsCategory category) {
    return new CurrentsHomeState(category, appId, appPage, sectionId, sectionPage, postId);
  }

  @Override
  public String toString() {
    return String.format("{%s/%s/%d/%s/%d/%s}", category, appId, appPage, sectionId,
        sectionPage, postId);
  }

  @Override
  public void writeToParcel(Parcel dest, int i) {
    // A null category is written as -1 so createFromParcel can tell it apart from ordinal 0.
    dest.writeInt(category == null ? -1 : category.ordinal());
    dest.writeString(appId);
    dest.writeInt(appPage);
    dest.writeString(sectionId);
    dest.writeInt(sectionPage);
    dest.writeString(postId);
  }
}
