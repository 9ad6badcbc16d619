/*
 * Maps the app's section categories to a title string, an optional icon drawable and, where one
 * exists, the matching shared proto category. On its first call, getCategory fills a static lookup
 * from proto category to constant. Later calls read from that lookup, and any proto value that no
 * constant carries falls back to OTHER with an error log. getImage decodes a constant's icon only
 * when it has one.
 */
package com.google.apps.dots.android.dotslib.constants;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.Map;

/**
 * An enumeration of all section categories.
 */
public enum DotsCategory {

  /**
   * ADD is the only constant built with an image resource; every other constant uses the
   * two-argument constructor and so has imageResource 0.
   */
  ADD(null, R.string.add_subscriptions, R.drawable.add_light), SAVED(null, R.string.saved_post_edition_title),
  ALL(null, R.string.category_all),
  FEATURED(null, R.string.category_featured),
  RECOMMENDED(null, R.string.category_recommended),
  BREAKING_STORIES(null, R.string.breaking_stories),
  NEWS(DotsShared.Category.NEWS, R.string.category_news),
  LIFESTYLE(DotsShared.Category.LIFESTYLE, R.string.category_lifestyle),
  BUSINESS(DotsShared.Category.BUSINESS, R.string.category_business),
  SCIENCE_TECH(DotsShared.Category.SCIENCE_TECH, R.string.category_science),
  SPORTS(DotsShared.Category.SPORTS, R.string.category_sports),
  ENTERTAINMENT(DotsShared.Category.ENTERTAINMENT, R.string.category_entertainment),
  DESIGN(DotsShared.Category.DESIGN, R.string.category_design),
  /**
   * BLOGS and WEB share one title string, so both show the same label.
   */
  BLOGS(DotsShared.Category.BLOGS, R.string.feed_editions),
  WEB(DotsShared.Category.WEB, R.string.feed_editions),
  CURATORS(DotsShared.Category.CURATORS, R.string.category_curators),
  YOUTUBE(DotsShared.Category.YOUTUBE, R.string.category_youtube),
  OTHER(DotsShared.Category.OTHER, R.string.category_other),
  PICK_OF_WEEK(null, R.string.pick_of_the_week),
  ;

  private static final Logd LOGD = Logd.get(DotsCategory.class);
  /**
   * Filled lazily by getCategory instead of in a static block, and only from constants whose
   * protoCategory is non-null.
   */
  private static final Map<DotsShared.Category, DotsCategory> CATEGORY_MAP = Maps.newHashMap();

  public final DotsShared.Category protoCategory;
  public final int titleResource;
  public final int imageResource;
  DotsCategory(DotsShared.Category protoCategory, int titleResource, int imageResource) {
    this.protoCategory = protoCategory;
    this.titleResource = titleResource;
    this.imageResource = imageResource;
  }

  DotsCategory(DotsShared.Category protoCategory, int titleResource) {
    this.protoCategory = protoCategory;
    this.titleResource = titleResource;
    // 0 marks "no image"; getImage checks for it and returns null.
    this.imageResource = 0;
  }

  /**
   * Synchronized so that the one-time fill of CATEGORY_MAP cannot interleave with another thread's
   * lookup.
   */
  public static synchronized DotsCategory getCategory(DotsShared.Category protoCategory) {
    // An empty map means it has not been built yet; constants such as NEWS always add an entry, so
    // the fill runs only once.
    if (CATEGORY_MAP.isEmpty()) {
      for (DotsCategory category : DotsCategory.values()) {
        if (category.protoCategory != null) {
          CATEGORY_MAP.put(category.protoCategory, category);
        }
      }
    }
    DotsCategory category = CATEGORY_MAP.get(protoCategory);
    // A null argument or an unmapped proto value ends up here, so for example getCategory(null)
    // returns OTHER instead of throwing.
    if (category == null) {
      LOGD.e("Unable to convert protoCategory %s to DotsCategory", protoCategory);
      category = OTHER;
    }
    return category;
  }

  public Bitmap getImage(Context context) {
    if (imageResource == 0) {
      return null;
    }
    BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
    // With inScaled false, the bitmap keeps the drawable's own pixel size instead of being scaled
    // for the screen density.
    decodeOpts.inScaled = false;
    return BitmapFactory.decodeResource(context.getResources(), imageResource, decodeOpts);
  }
}
