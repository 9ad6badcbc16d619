/*
 * Immutable value describing one audio track by its URI plus the post, section and app it came
 * from, which can be compared, hashed and passed between Android components as a Parcelable. The
 * parcel stores the four strings in a fixed order that the creator reads back in that same order.
 */
package com.google.apps.dots.android.dotslib.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Model for an audio item.
 */
public class AudioItem implements Parcelable {
  public final String audioUri;
  public final String postId;
  public final String sectionId;
  public final String appId;

  public AudioItem(String audioUri, String postId, String sectionId, String appId) {
    // Only the URI is required; the post, section and app ids may be null, which equals, hashCode
    // and the parcel all tolerate.
    Preconditions.checkNotNull(audioUri);
    this.audioUri = audioUri;
    this.postId = postId;
    this.sectionId = sectionId;
    this.appId = appId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof AudioItem) {
      return Objects.equal(audioUri, ((AudioItem) o).audioUri)
          && Objects.equal(postId, ((AudioItem) o).postId)
          && Objects.equal(sectionId, ((AudioItem) o).sectionId)
          && Objects.equal(appId, ((AudioItem) o).appId);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(audioUri, postId, sectionId, appId);
  }

  @Override
  public String toString() {
    return "URI: " + audioUri + " postId: " + postId + " sectionId: " + sectionId + " appId: " + appId;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Fields are written in constructor-argument order because createFromParcel reads them back by
    // position, so the two must change together.
    dest.writeString(audioUri);
    dest.writeString(postId);
    dest.writeString(sectionId);
    dest.writeString(appId);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

    @Override
    public AudioItem createFromParcel(Parcel source) {
      return new AudioItem(source.readString(), source.readString(), source.readString(), source.readString());
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
