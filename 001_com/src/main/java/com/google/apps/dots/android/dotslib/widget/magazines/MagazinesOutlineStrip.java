/*
 * Draws one page as a vertical column of thumbnail images inside the outline view's horizontal
 * list. A caller recycles or creates a strip with makeOrReuseView and configures it through the
 * chained setters. It then calls build(), which reads every configured value. build() creates a
 * background holder plus views for thumbnails near the visible area, and records each child's
 * rectangle in layoutPositions. onLayout places children from that map. onMeasure takes the width
 * from the margins plus the page width.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsImageView;
import com.google.apps.dots.android.dotslib.widget.DotsSpace;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.Map;

/**
 * MagazinesOutlineStrip generates a scrollable strip representing one page in the
 * MagazinesOutlineModeView.
 */
public class MagazinesOutlineStrip extends ViewGroup {

  private static final Logd LOGD = Logd.get(MagazinesOutlineStrip.class);
  /**
   * Images whose load takes longer than this threshold fade in over FADE_IN_DURATION_MS; faster
   * loads appear without a fade.
   */
  private static final int FADE_IN_SLOW_LOAD_THRESHOLD_MS = 20;
  private static final int FADE_IN_DURATION_MS = 150;

  protected final MagazinesOutlineModePostArrayAdapter adapter;
  /**
   * Stays -1 until setMargin is called; Java integer division turns -1 / 2 into 0, so an unset
   * margin adds no space.
   */
  protected int margin = -1;
  protected int screenHeight;
  protected int position;
  protected MagazinesOutlineModePostArrayAdapter.MagazinesStripData imageData;
  protected int rightMargin;
  protected int topHeight;
  protected int totalStripCount;
  protected int leftMargin;

  /**
   * Every child added to this group needs an entry here, because onLayout looks up each child's
   * rectangle without a null check.
   */
  protected Map<View, Rect> layoutPositions = Maps.newHashMap();

  public MagazinesOutlineStrip(Context context, MagazinesOutlineModePostArrayAdapter adapter) {
    super(context);
    this.adapter = adapter;
  }

  private void configureFadeIn(DotsImageView dotsImageView) {
    dotsImageView.setFadeIn(DotsImageView.FadeInType.IF_SLOW_LOAD);
    dotsImageView.setFadeInDuration(FADE_IN_DURATION_MS);
    dotsImageView.setFadeInSlowLoadThreshold(FADE_IN_SLOW_LOAD_THRESHOLD_MS);
  }

  public static MagazinesOutlineStrip makeOrReuseView(View view, Context context,
      MagazinesOutlineModePostArrayAdapter adapter) {
    // A null view yields a new strip. A recycled strip keeps the adapter it was created with,
    // since the field is final and the argument is ignored.
    MagazinesOutlineStrip magazinesStrip = (MagazinesOutlineStrip) view;
    if (magazinesStrip == null) {
      magazinesStrip = new MagazinesOutlineStrip(context, adapter);
    }
    // Clears the old children and rectangles so build() starts empty; position is reset to -1 and
    // must be set again.
    magazinesStrip.removeAllViews();
    magazinesStrip.layoutPositions.clear();
    magazinesStrip.position = -1;
    return magazinesStrip;
  }

  /**
   * Builds the strip of thumbnails for the given page.
   */
  public void build() {
    Rect range = new Rect();
    // The holder is the first child and paints the strip background; its rectangle, range, grows
    // to cover each thumbnail that gets a view.
    DotsSpace sizeHolder = new DotsSpace(getContext());
    sizeHolder.setBackgroundColor(
        this.getResources().getColor(R.color.magazines_outline_mode_strip_background));
    this.addView(sizeHolder);
    this.layoutPositions.put(sizeHolder, range);

    // The first strip has no left margin and the last has no right one; the others get half on
    // each side. With margin 20 and three strips, that gives 0/10, 10/10 and 10/0.
    leftMargin = this.position == 0 ? 0 : margin / 2;
    rightMargin = this.position == totalStripCount - 1 ? 0 : margin / 2;

    int count = imageData.images.size();
    // With no images, the content is scrolled down by topHeight and the holder takes the page's
    // full dimensions.
    if (count == 0) {
      LOGD.w("There are no thumbnails in the strip at position %d", this.position);
      this.scrollTo(0, -topHeight);
      range.top = 0;
      range.left = leftMargin;
      range.right = leftMargin + imageData.dimensions.width;
      range.bottom = imageData.dimensions.height;
      sizeHolder.setDimensions(imageData.dimensions.width, imageData.dimensions.height);
      return;
    }
    // The fraction is clamped to [0, 1] and mapped to an image index; for example 0.4 with 4
    // images gives round(1.2) = 1.
    float fraction = Math.min(Math.max(imageData.pageFraction, 0f), 1f);
    int pageIndex = Math.round(fraction * (count - 1));

    int stripPos = 0;
    Map<Integer, Rect> positions = Maps.newHashMap();
    // Images stack top to bottom at their own pixel sizes, each starting where the previous one
    // ended, shifted right by leftMargin.
    for (int i = 0; i < count; i++) {
      DotsShared.Item.Value.Image image = imageData.images.get(i);
      Integer index = i;
      positions.put(index, new Rect(leftMargin, stripPos, leftMargin + image.getWidth(),
          stripPos + image.getHeight()));
      stripPos += image.getHeight();
    }
    // Scrolls so the chosen image's top appears topHeight below the strip's top; with tops 0, 300
    // and 600, index 2 and topHeight 100, scroll is 500.
    int scroll = positions.get(pageIndex).top - topHeight;
    this.scrollTo(0, scroll);

    Transform transform = new Transform.Builder(Transform.ORIGINAL)
        .purgeable(true)
        .purgeable(true).build();

    for (int i = 0; i < imageData.images.size(); i++) {
      DotsShared.Item.Value.Image image = imageData.images.get(i);
      Rect rect = positions.get(i);

      // The visible window runs from scroll to scroll + screenHeight; rectangles touching an edge
      // still count as visible.
      int top = scroll;

      // Only thumbnails within the visible screen area get a view.
      if (rect.bottom < top || rect.top > top + screenHeight) {
        continue;
      }

      String attachmentId = image.getAttachmentId();
      // Views come from the SCRUBBER attachment cache.
      CacheableAttachmentView view = new CacheableAttachmentView(getContext(),
          AttachmentViewCacheManager.CacheName.SCRUBBER);
      configureFadeIn(view);
      view.setAttachmentIdPx(attachmentId, transform);
      layoutPositions.put(view, rect);
      range.union(rect);
      addView(view);
    }
    // An empty Rect takes on the first rectangle unioned into it, so range ends as the bounding
    // box of the visible thumbnails.
    sizeHolder.setDimensions(range.width(), range.height());
  }

  /**
   * Gets the position of the strip in the surrounding context.
   */
  public int getStripPosition() {
    return position;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    for (int childIndex = 0; childIndex < this.getChildCount(); childIndex++) {
      View child = this.getChildAt(childIndex);
      Rect range = layoutPositions.get(child);
      // Rectangles are in content coordinates; the earlier scrollTo shifts where they are drawn.
      child.layout(range.left, range.top, range.right, range.bottom);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    this.measureChildren(widthMeasureSpec, heightMeasureSpec);
    // The height is taken from the spec's size whatever its mode, so the strip fills the height
    // offered by the list.
    this.setMeasuredDimension(leftMargin + rightMargin + imageData.dimensions.width,
        MeasureSpec.getSize(heightMeasureSpec));
  }

  /**
   * Handle a click on the strip.
   */
  public void onSingleTapConfirmed() {
    // Passes this strip's position to the adapter.
    adapter.onItemClick(position);
  }

  public MagazinesOutlineStrip setMargin(int margin) {
    this.margin = margin;
    return this;
  }

  public MagazinesOutlineStrip setScreenHeight(int screenHeight) {
    this.screenHeight = screenHeight;
    return this;
  }

  public MagazinesOutlineStrip setStripData(MagazinesOutlineModePostArrayAdapter.MagazinesStripData magazinesStripData) {
    this.imageData = magazinesStripData;
    return this;
  }

  public MagazinesOutlineStrip setStripPosition(int position) {
    this.position = position;
    return this;
  }

  public MagazinesOutlineStrip setTopHeight(int topHeight) {
    this.topHeight = topHeight;
    return this;
  }

  public MagazinesOutlineStrip setTotalStripCount(int stripCount) {
    this.totalStripCount = stripCount;
    return this;
  }
}
