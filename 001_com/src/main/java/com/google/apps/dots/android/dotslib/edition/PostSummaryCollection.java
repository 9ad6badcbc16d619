/*
 * Closeable view of a list of posts by position, giving each row's summary, raw content values,
 * section, app design and display attributes such as title, render hint, image and read or
 * featurable flags. Holders release it by calling close() when finished.
 */
package com.google.apps.dots.android.dotslib.edition;

import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.protos.dots.DotsShared;

import java.io.Closeable;

public interface PostSummaryCollection extends Closeable {

  public DotsShared.ApplicationDesign getAppDesign(int position);

  public ExtendedContentValues getContentValues(int position);

  public int getCount();

  public String getPostId(int position);

  public DotsShared.PostSummary getPostSummary(int position);

  public String getPrimaryImageId(int position);

  public String getRenderHint(int position);

  public DotsShared.Section getSection(int position);

  public String getTitle(int position);

  public boolean isFeaturable(int position);

  public boolean isPostRead(int position);
}
