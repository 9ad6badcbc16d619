package com.google.apps.dots.android.dotslib.widget.magazines;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.shared.Orientation;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.Section;

import java.util.List;

public class MagazinesOutlineModePostArrayAdapter extends BaseAdapter {

  private final DotsActivity dotsActivity;
  private final boolean isPortrait;
  private final String appId;
  private final Section section;
  private final Handler handler = new Handler();

  protected int viewWidth;
  protected int viewHeight;
  protected int viewTopHeight;
  protected int viewThumbnailMargin;

  private List<MagazinesStripData> strips = Lists.newArrayList();

  public MagazinesOutlineModePostArrayAdapter(String appId, Section section, DotsActivity dotsActivity) {
    this.appId = appId;
    this.section = section;
    this.dotsActivity = dotsActivity;
    this.isPortrait = AndroidUtil.getOrientation(dotsActivity) == Orientation.PORTRAIT;
    // Strip data is built off the UI thread. The handler is created on the thread running this
    // constructor, so the result is published back on that thread.
    new QueueTask(Queue.CACHE_WARMUP) {
      @Override
      protected void doInBackground() {
        fetchStripData();

      }
    }.execute(null, handler);
  }

  /**
   * Spreads images evenly from 0 to 1; with 3 images they get 0, 0.5 and 1. With zero or one image
   * it returns 0 rather than dividing by zero.
   */
  private float computePageFraction(int imageIndex, int numImages) {
    return numImages <= 1 ? 0 : (float) imageIndex / (numImages - 1);
  }

  private void fetchStripData() {
    synchronized (this) {
      final List<MagazinesStripData> tempStrips = Lists.newArrayList();
      int postIndex = 0;
      for (String postId : PostUtil.getOrderedPostsInSection(dotsActivity, section)) {
        fetchStripDataForPost(tempStrips, postId, postIndex++);
      }
      // The list is filled in a temporary copy and swapped in on the handler thread, so getCount
      // and getView never see a half-built list.
      handler.post(new Runnable() {
        @Override
        public void run() {
          strips = tempStrips;
          notifyDataSetChanged();
        }
      });
    }
  }

  /**
   * Generate one strip per image in a collection (e.g. a vertical collection will have only one entry, but a
   * horizontal one may have many entries, one per thumbnail). In cases where there was text, but no thumbnails
   * at all, set that strip as the initial navigation target.
   */
  private void fetchStripDataForPost(List<MagazinesStripData> outStripsList, String postId,
      int postIndex) {
    Post post = PostUtil.getPostById(appId, postId);
    if (post == null) {
      return;
    }
    boolean isHorizontal = false;
    for (Item item : post.getItemList()) {
      if ("thumbnail_layout".equals(item.getFieldId())) {
        // Only the first thumbnail_layout item counts. Its first value must exist, and any text
        // other than "horizontal" means one strip for the whole post.
        isHorizontal = "horizontal".equals(item.getValue(0).getText().getValue());
        break;
      }
    }
    float postFractionForInitialNavigation = getPageFractionForPost(postId);
    if (isHorizontal) {
      PostTextMetadata postMetadata = new PostTextMetadata(post);
      List<Image> images = grabImages(post);
      if (images.size() == 0) {
        MagazinesStripData data = new MagazinesStripData();
        data.postIndex = postIndex;
        data.postId = postId;
        // Position of this strip across the whole section, not within its post.
        data.index = outStripsList.size();
        data.pageFraction = 0;
        data.navigateToPageFraction = postFractionForInitialNavigation;
        data.metadata = postMetadata;
        data.images = Lists.newArrayList();
        data.containsInitialPageFraction = true;
        setWidthAndHeight(data);
        outStripsList.add(data);
      } else {
        int imageIndex = 0;
        MagazinesStripData stripData = null;
        for (Image image : images) {
          MagazinesStripData data = new MagazinesStripData();
          data.postIndex = postIndex;
          data.postId = postId;
          data.index = outStripsList.size();
          data.pageFraction = 0;
          data.navigateToPageFraction = computePageFraction(imageIndex, images.size());
          data.metadata = postMetadata;
          data.images = Lists.newArrayList();
          data.images.add(image);
          data.containsInitialPageFraction = false;
          // The first image always has fraction 0, and the initial fraction is clamped to [0, 1],
          // so at least one strip matches. That keeps stripData non-null below. With 3 images and
          // an initial fraction of 0.6, the 0.5 strip is marked.
          if (data.navigateToPageFraction <= postFractionForInitialNavigation) {
            // This will only be set for the last strip that is less than or equal to the initial fraction.
            stripData = data;
          }
          setWidthAndHeight(data);
          outStripsList.add(data);
          imageIndex++;
        }
        // Designate the strip that corresponds to initial page fraction.
        stripData.containsInitialPageFraction = true;
      }
    } else {
      // A non-horizontal post gets exactly one strip, holding all of its images. The strip is
      // positioned at, and navigates to, the post's initial fraction.
      MagazinesStripData data = new MagazinesStripData();
      data.postIndex = postIndex;
      data.postId = postId;
      data.index = outStripsList.size();
      data.pageFraction = postFractionForInitialNavigation;
      data.navigateToPageFraction = data.pageFraction;
      data.metadata = new PostTextMetadata(post);
      data.images = grabImages(post);
      data.containsInitialPageFraction = true;
      setWidthAndHeight(data);
      outStripsList.add(data);
    }
  }

  /**
   * Extract the images out of the post.
   */
  private List<Image> grabImages(Post post) {
    List<Image> images = Lists.newArrayList();
    // Prefer the regular thumbnail fields for the current orientation.
    grabImages(post, "thumbnail_landscape", "thumbnail", images);
    if (images.size() == 0) {
      // No regular thumbnails; fall back to the scrubber thumbnails.
      grabImages(post, "scrubber_thumbnail_landscape", "scrubber_thumbnail_portrait", images);
    }
    return images;
  }

  /**
   * Orientation is fixed when the adapter is constructed. In portrait the plain "thumbnail" field
   * is used, and values are appended in item order.
   */
  private void grabImages(Post post, String fieldIdLandscape, String fieldIdPortrait, List<Image> images) {
    for (Item item : post.getItemList()) {
      String itemFieldId = item.getFieldId();
      if (isPortrait) {
        if (fieldIdPortrait.equals(itemFieldId)) {
          for (Value value : item.getValueList()) {
            images.add(value.getImage());
          }
        }
      } else {
        if (fieldIdLandscape.equals(itemFieldId)) {
          for (Value value : item.getValueList()) {
            images.add(value.getImage());
          }
        }
      }
    }
  }

  /**
   * Strips built here never set layoutHorizontally, so the stacked branch applies: the widest
   * image sets the width and heights add up. A strip with no images uses viewWidth at call time;
   * with viewWidth 800 that is 200 by 400.
   */
  private void setWidthAndHeight(MagazinesStripData data) {
    if (data.images.size() == 0) {
      data.dimensions = new Dimensions(viewWidth / 4, viewWidth / 2);
      return;
    }
    int width = 0;
    int height = 0;
    if (data.layoutHorizontally) {
      for (Image image : data.images) {
        width += image.getWidth();
        height = Math.max(height, image.getHeight());
      }
    } else {
      for (Image image : data.images) {
        width = Math.max(width, image.getWidth());
        height += image.getHeight();
      }
    }
    data.dimensions = new Dimensions(width, height);
  }

  @Override
  public int getCount() {
    return strips.size();
  }

  public Dimensions getDimensions(int position) {
    return getStripData(position).dimensions;
  }

  /**
   * Returns 0 when no strip of that post is marked as holding its initial fraction.
   */
  public int getIndexOfPost(int postIndex) {
    for (int i = 0; i < strips.size(); i++) {
      MagazinesStripData data = strips.get(i);
      if (data.postIndex == postIndex && data.containsInitialPageFraction) {
        return i;
      }
    }
    return 0;
  }

  @Override
  public MagazinesStripData getItem(int position) {
    return strips.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they change whenever the strip list is replaced.
    return position;
  }

  public PostTextMetadata getMetadata(int position) {
    return getStripData(position).metadata;
  }

  float getPageFractionForPost(String postId) {
    float pageFraction = PostUtil.getPageFractionForPost(dotsActivity, postId);
    // Out-of-range stored fractions fall back to the start of the post. Strip selection depends on
    // the value staying within [0, 1].
    if (pageFraction < 0 || pageFraction > 1) {
      pageFraction = 0;
    }
    return pageFraction;
  }

  public MagazinesStripData getStripData(int position) {
    Preconditions.checkArgument(position >= 0 && position < strips.size());
    return strips.get(position);
  }

  @Override
  public View getView(int position, View recycleView, ViewGroup parent) {
    MagazinesOutlineStrip view = MagazinesOutlineStrip.makeOrReuseView(recycleView, dotsActivity, this);
    view.setScreenHeight(viewHeight).setTopHeight(viewTopHeight).setMargin(viewThumbnailMargin)
      .setTotalStripCount(getCount()).setStripPosition(position).setStripData(getStripData(position)).build();
    return view;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The adapter view's position is one ahead of the strip index, so position 1 opens strip 0.
    onItemClick(position - 1);
  }

  public void onItemClick(int position) {
    MagazinesStripData stripData = strips.get(position);
    DotsDepend.navigator().showPost(dotsActivity, stripData.postId, stripData.navigateToPageFraction);
  }

  public void setViewDimensions(int width, int height, int topHeight, int margin) {
    viewWidth = width;
    viewHeight = height;
    viewTopHeight = topHeight;
    viewThumbnailMargin = margin;
  }


  public static class MagazinesStripData {

    /** Fraction of the way through the post shown by this strip. */
    public float pageFraction;
    /** Fraction of the way through the post that we will change to when this strip is tapped. */
    public float navigateToPageFraction;
    /** The index of the post in the section of posts. */
    public int postIndex;
    /** A flag to indicate if this strip corresponds to initial page fraction of the post. */
    public boolean containsInitialPageFraction;
    /** Index of the strip. */
    public int index;
    Dimensions dimensions;
    /** ID of the post for this image or collection of images. */
    public String postId;
    /** True if images are side by side horizontally. */
    public boolean layoutHorizontally;

    /** Images to display in this strip. */
    public List<Image> images;

    /** Text data for the post. */
    public PostTextMetadata metadata;
  }
}
