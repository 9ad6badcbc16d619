/*
 * Turns a section's posts into a horizontal strip of thumbnail views for a gallery, and grows the
 * parent view's height to fit the tallest thumbnail built so far. Counts, items and observers come
 * from a wrapped SectionPostEntryAdapter. When it is built, and whenever that adapter's data
 * changes, a background queue task walks the section's ordered posts and fills a shared map of
 * post images. getView reads that same map. collapse shrinks the parent back to its starting
 * height and cancels the warm-up, and a click logs a navigation event and opens the post.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder.AnalyticsEventProvider;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter.EntryType;
import com.google.apps.dots.android.dotslib.edition.SectionPostEntryAdapter;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager.CacheName;
import com.google.apps.dots.android.dotslib.widget.DotsImageView.FadeInType;
import com.google.apps.dots.shared.Orientation;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

import java.util.List;
import java.util.Map;

/**
 * A scrubber for a gallery view. Note that header views (non-items) are represented by null objects
 * in the underlying adapter that this class wraps.
 */
public class Scrubber extends BaseAdapter implements OnItemClickListener {

  private static final int FADE_IN_DURATION_MS = 150;
  /**
   * Used by configureFadeIn: a thumbnail fades in over 150 ms, but only when its load takes longer
   * than 20 ms.
   */
  private static final int FADE_IN_SLOW_LOAD_THRESHOLD_MS = 20;
  private static final Logd LOGD = Logd.get(Scrubber.class);
  private static final String LANDSCAPE_THUMBNAIL = "thumbnail_landscape";
  private static final String PORTRAIT_THUMBNAIL = "thumbnail";
  private static final String PORTRAIT_THUMBNAIL_0 = "thumbnail0";
  private static final String PORTRAIT_THUMBNAIL_1 = "thumbnail1";

  /**
   * Fields warmed for each post, covering all four lookups getView can make: landscape, portrait,
   * and the two-up pair.
   */
  private static final List<String> COMMON_FIELD_IDS =
      ImmutableList.of(LANDSCAPE_THUMBNAIL, PORTRAIT_THUMBNAIL, PORTRAIT_THUMBNAIL_0,
          PORTRAIT_THUMBNAIL_1);

  private final String appId;
  // Outer layer is the adapter we are wrapping.
  private final SectionPostEntryAdapter sectionAdapter;
  private final ViewGroup parent;
  /**
   * Parent height at construction; resetParentHeight adds maxHeight on top of it, so collapse
   * returns the parent to exactly this height.
   */
  private final int startingHeight;
  private Transform transform;
  private int bottomPadding;
  private int topPadding;
  private int horizontalPadding;
  private int chromeBarVerticalPadding;
  /**
   * Starts at -1 so the first item measured, whose padded height is at least 0, always resizes the
   * parent.
   */
  private int maxHeight = -1;
  /**
   * Widest item width built so far, padding included; it only grows and is read through
   * getMaxItemWidth.
   */
  private int maxItemWidth = 0;
  /**
   * Shared by the background warm-up and getView, so every access locks the map; null lookups are
   * stored too, so a missing image is not fetched twice.
   */
  private final Map<String, Image> cachedImages;
  private final DotsActivity context;
  /**
   * The running warm-up task or null; it is replaced under the Scrubber lock in
   * cacheThumbnailImages.
   */
  private QueueTask backgroundTask = null;

  // Base thumbnail width; landscape images are made 1.5 times as wide.
  private int portraitThumbnailWidth;

  /**
   * The parent must already have layout params, since its height is read here; dimensions are
   * computed before the first warm-up.
   */
  public Scrubber(String appId, String sectionId, final ViewGroup parent, DotsActivity context) {
    this.context = context;
    this.startingHeight = parent.getLayoutParams().height;
    this.appId = appId;
    this.parent = parent;
    this.cachedImages = Maps.newHashMap();
    this.sectionAdapter =
        new SectionPostEntryAdapter(context,
            Suppliers.ofInstance(DotsDepend.appDesignCache().getSection(appId, sectionId)), false);
    // Every change in the wrapped adapter restarts the warm-up, cancelling any run still in
    // progress.
    this.sectionAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        cacheThumbnailImages();
      }
    });
    computeDimensions();
    cacheThumbnailImages();
  }

  /**
   * Called only for the side effect of filling cachedImages; the returned images are discarded.
   */
  private void cacheAllThumbnailsForPost(String postId) {
    for (String fieldId : COMMON_FIELD_IDS) {
      getImageFromCache(postId, fieldId);
    }
  }

  private void cacheThumbnailImages() {
    // The lock makes cancelling the old task and installing the new one a single step relative to
    // other calls of this method.
    synchronized (Scrubber.this) {
      cancelBackgroundTaskIfNeeded();
      // The section is captured now, so the task works on the section as it was when scheduled.
      final Section section = sectionAdapter.getSection();
      this.backgroundTask = new QueueTask(Queue.CACHE_WARMUP) {
        @Override
        protected void doInBackground() {
          Iterable<String> posts = PostUtil.getOrderedPostsInSection(context, section);
          for (String postId : posts) {
            // Cancellation is checked between posts, so a cancelled run still finishes the current
            // post's four fields.
            if (isCancelled()) {
              return;
            }
            cacheAllThumbnailsForPost(postId);
          }
        }

        @Override
        protected void onPostExecute() {
          backgroundTask = null;
        }

      };
      // A Handler created with no arguments binds to the calling thread's looper.
      this.backgroundTask.execute(null, new Handler());
    }
  }

  private void cancelBackgroundTaskIfNeeded() {
    if (backgroundTask != null) {
      backgroundTask.cancel();
      backgroundTask = null;
    }
  }

  /**
   * Thumbnails load through a default transform scaled to 0.33 and marked purgeable. Base width is
   * a fraction of screen width: a 1280x800 landscape screen gives 1280/8.5 = 150 px, and an
   * 800x1280 portrait screen gives 800/5 = 160 px.
   */
  private void computeDimensions() {
    transform = DotsDepend.util().getScaledDefaultTransform(0.33f);
    transform = new Transform.Builder(transform)
        .purgeable(true)
        .performance(true)
        .build();

    Resources res = context.getResources();
    bottomPadding = res.getDimensionPixelSize(R.dimen.thumbnail_scrubber_bottom_padding);
    topPadding = res.getDimensionPixelSize(R.dimen.thumbnail_scrubber_top_padding);
    horizontalPadding = res.getDimensionPixelSize(R.dimen.thumbnail_scrubber_horizontal_padding);
    chromeBarVerticalPadding = res.getDimensionPixelSize(R.dimen.chrome_bar_vertical_padding);
    DisplayMetrics displaymetrics = res.getDisplayMetrics();
    // Landscape display
    if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
      portraitThumbnailWidth = (int) (displaymetrics.widthPixels / 8.5f);
    } else {
      portraitThumbnailWidth = (int) (displaymetrics.widthPixels / 5f);
    }
  }

  private void configureFadeIn(DotsImageView view) {
    view.setFadeIn(FadeInType.IF_SLOW_LOAD);
    view.setFadeInDuration(FADE_IN_DURATION_MS);
    view.setFadeInSlowLoadThreshold(FADE_IN_SLOW_LOAD_THRESHOLD_MS);
  }

  private Orientation flipOrientation(Orientation orientation) {
    // Any value other than LANDSCAPE maps to LANDSCAPE.
    return (orientation == Orientation.LANDSCAPE) ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
  }

  /**
   * Returns null when either image or either attachment id is missing, so getView can try another
   * layout.
   */
  private View getDoubleImageView(String imageFieldId1, String imageFieldId2, int position,
      View convertView, ViewGroup parent, PostSummary postSummary) {
    Image image0 = getImageFromCache(postSummary.getPostId(), imageFieldId1);
    Image image1 = getImageFromCache(postSummary.getPostId(), imageFieldId2);

    if (image0 == null || image1 == null) {
      return null;
    }

    String attachmentId0 = image0.getAttachmentId();
    String attachmentId1 = image1.getAttachmentId();
    if (attachmentId0 == null || attachmentId1 == null) {
      return null;
    }
    Dimensions dimens0 = widthAndHeight(image0);
    int width0 = dimens0.width;
    int height0 = dimens0.height;
    Dimensions dimens1 = widthAndHeight(image1);
    int width1 = dimens1.width;
    int height1 = dimens1.height;
    // The pair is laid out side by side, so the taller of the two sets the parent height.
    resetMaxHeight(Math.max(height0, height1));

    // See javadoc for convert view in BaseAdapter; check to see if we can re-use
    boolean needNewViews = true;
    LinearLayout v = null;
    CacheableAttachmentView attachmentView0 = null;
    CacheableAttachmentView attachmentView1 = null;
    // convertView is reused only when it is a LinearLayout with exactly two attachment children
    // whose current heights match the new ones; otherwise fresh views are built.
    if (convertView instanceof LinearLayout) {
      v = (LinearLayout) convertView;
      if (v.getChildCount() == 2) {
        View viewChild0 = v.getChildAt(0);
        View viewChild1 = v.getChildAt(1);
        if (viewChild0 instanceof CacheableAttachmentView
            && viewChild0.getHeight() == height0
            && viewChild1 instanceof CacheableAttachmentView
            && viewChild1.getHeight() == height1) {
          // All systems are go!
          needNewViews = false;
          attachmentView0 = (CacheableAttachmentView) v.getChildAt(0);
          attachmentView1 = (CacheableAttachmentView) v.getChildAt(1);
        }
      }
    }
    if (needNewViews) {
      v = new LinearLayout(context);
      attachmentView0 = new CacheableAttachmentView(context, CacheName.SCRUBBER);
      attachmentView1 = new CacheableAttachmentView(context, CacheName.SCRUBBER);

      attachmentView0.setBackgroundColor(Color.BLACK);
      attachmentView1.setBackgroundColor(Color.BLACK);

      v.setOrientation(LinearLayout.HORIZONTAL);

      LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(width0, height0);
      LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width1, height1);
      // Half the padding goes on each outer edge, so the pair takes the full horizontalPadding,
      // just as a single item does.
      params0.setMargins(horizontalPadding / 2, 0, 0, 0);
      params1.setMargins(0, 0, horizontalPadding / 2, 0);
      v.addView(attachmentView0, params0);
      v.addView(attachmentView1, params1);
    }
    attachmentView0.setAttachmentIdPx(attachmentId0, transform);
    attachmentView1.setAttachmentIdPx(attachmentId1, transform);
    configureFadeIn(attachmentView0);
    configureFadeIn(attachmentView1);

    // The recorded width counts both images plus the padding.
    resetMaxItemWidth(width1 + width0 + horizontalPadding);
    v.setPadding(0, topPadding, 0, bottomPadding);
    return v;
  }

  private Image getImageFromCache(String postId, String imageFieldId) {
    // The key is plain concatenation: post "p1" and field "thumbnail" give "p1thumbnail".
    String cacheKey = postId + imageFieldId;
    synchronized (cachedImages) {
      if (cachedImages.containsKey(cacheKey)) {
        return cachedImages.get(cacheKey);
      }
    }
    // The fetch runs outside the lock, so two threads may both fetch one key; the last put wins.
    Image image = PostUtil.getPostImage(appId, postId, imageFieldId);
    synchronized (cachedImages) {
      cachedImages.put(cacheKey, image);
    }
    return image;
  }

  /**
   * Always builds new views and ignores convertView. Returns null when there is no image or
   * attachment id.
   */
  private View getSingleImageView(String imageFieldId, int position, View convertView,
      ViewGroup parent, PostSummary postSummary) {
    Image image = getImageFromCache(postSummary.getPostId(), imageFieldId);
    if (image == null) {
      return null;
    }
    String attachmentId = image.getAttachmentId();
    if (attachmentId != null) {
      CacheableAttachmentView thisAttachmentView =
          new CacheableAttachmentView(context, CacheName.SCRUBBER);
      configureFadeIn(thisAttachmentView);
      Dimensions dimens = widthAndHeight(image);
      int width = dimens.width;
      int height = dimens.height;
      thisAttachmentView.setAttachmentIdPx(attachmentId, transform);
      LinearLayout linearLayout = new LinearLayout(context);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

      // Add margin on the left or right side if this is the first or last thumbnail scrubber
      int leftPadding = (position == 0) ? width : (horizontalPadding / 2);
      int rightPadding = (position == (getCount() - 1)) ? width : (horizontalPadding / 2);
      params.setMargins(leftPadding, 0, rightPadding, 0);
      linearLayout.addView(thisAttachmentView, params);
      linearLayout.setPadding(0, topPadding, 0, bottomPadding);
      resetMaxHeight(height);
      resetMaxItemWidth(width + horizontalPadding);
      return linearLayout;
    }
    return null;
  }

  private View getThumbnailViewWithOrientation(int position, View convertView, ViewGroup parent,
      PostSummary postSummary, Orientation orientation) {
    switch (orientation) {
      case LANDSCAPE:
        return getSingleImageView(LANDSCAPE_THUMBNAIL, position, convertView, parent, postSummary);
      case PORTRAIT:
        return getSingleImageView(PORTRAIT_THUMBNAIL, position, convertView, parent, postSummary);
      // Returning null lets getView move on to its next fallback.
      default:
        LOGD.e("Unrecognized screen orientation.");
        return null;
    }
  }

  private View getTwoUpView(int position, View convertView, ViewGroup parent,
      PostSummary postSummary) {
    // End positions use the single portrait thumbnail; every other position pairs thumbnail0 with
    // thumbnail1.
    if (position == 0 || position == (getCount() - 1)) {
      // if it's first or last, just make it occupy one scrubber
      return getSingleImageView(PORTRAIT_THUMBNAIL, position, convertView, parent, postSummary);
    } else {
      return getDoubleImageView(PORTRAIT_THUMBNAIL_0, PORTRAIT_THUMBNAIL_1,
          position, convertView, parent, postSummary);
    }
  }

  /**
   * Height only grows here; collapse is what resets it. maxHeight stores the height plus the
   * chrome and scrubber paddings, so a later item grows the parent only if its own padded height
   * exceeds that total.
   */
  private void resetMaxHeight(int value) {
    // With value 200, chrome padding 10, and top and bottom padding of 8 each, the padded height
    // is 226; the parent is resized only if this exceeds the stored maximum.
    int paddedHeight = value + chromeBarVerticalPadding + topPadding + bottomPadding;
    if (maxHeight < paddedHeight) {
      maxHeight = paddedHeight;
      resetParentHeight();
    }
  }

  private void resetMaxItemWidth(int value) {
    maxItemWidth = Math.max(value, maxItemWidth);
  }

  private void resetParentHeight() {
    android.view.ViewGroup.LayoutParams params = parent.getLayoutParams();
    // The parent height is its starting height plus the tallest padded item.
    params.height = maxHeight + startingHeight;
    parent.setLayoutParams(params);
    parent.requestLayout();
  }

  private Dimensions widthAndHeight(Image image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int baseWidth = portraitThumbnailWidth;
    // With a base of 160 and a 1200x800 image, the image counts as landscape, so the base becomes
    // 240 (int truncation) and the height is 800*240/1200 = 160.
    if (width > height) {
      baseWidth *= 1.5; // landscape photos should have a greater width.
    }
    // Image width must be nonzero, since it is the divisor.
    return new Dimensions(baseWidth, height * baseWidth / width);
  }

  public void collapse() {
    // Resetting to 0 rather than -1 means the next item regrows the parent only if its padded
    // height is positive.
    maxHeight = 0;
    resetParentHeight();
    cancelBackgroundTaskIfNeeded();
  }

  @Override
  public int getCount() {
    // Counts only section entries, while getItem and getItemId pass positions straight through to
    // the wrapped adapter.
    return sectionAdapter.getEntryCount(EntryType.SECTION_ENTRY);
  }

  @Override
  public Object getItem(int position) {
    return sectionAdapter.getItem(position);
  }

  @Override
  public long getItemId(int position) {
    return sectionAdapter.getItemId(position);
  }

  /**
   * This is 0 until some view has been built.
   */
  public int getMaxItemWidth() {
    return maxItemWidth;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    PostSummary postSummary = sectionAdapter.getPostSummary(position);
    View view = null;
    if (postSummary != null) {
      Orientation orientation = AndroidUtil.getOrientation(context);
      view = getThumbnailViewWithOrientation(position, convertView, parent, postSummary,
          orientation);
      if (view == null) {
        view = getTwoUpView(position, convertView, parent, postSummary);
      }
      if (view == null) {
        view = getThumbnailViewWithOrientation(position, convertView, parent, postSummary,
            flipOrientation(orientation));
      }
    }
    if (view == null) {
      LOGD.e("Failed to get attachmentId for position" + position);
      view = new LinearLayout(context);
    }
    return view;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    final PostSummary summary = sectionAdapter.getPostSummary(position);
    // Header positions have no summary, so a click on them does nothing.
    if (summary == null) {
      return;
    }
    // The analytics event is tracked under the app-family id taken from the summary's app id.
    String familyId = ObjectId.tryFindIdOfType(
        summary.getAppId(), ObjectIdProto.Type.APP_FAMILY);
    DotsActivity.track(familyId, new AnalyticsEventProvider() {
        @Override
        public AnalyticsEvent get() {
          return AnalyticsEventBuilder.getBasicAnalyticsEvent(summary)
              .setCategory("navigation")
              .setAction("navthumbnailscrubber")
              .build();
        }
    });

    DotsDepend.navigator().showPost(context, summary);
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    // Observers attach to the wrapped adapter directly, so they hear its changes without going
    // through this adapter.
    sectionAdapter.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    sectionAdapter.unregisterDataSetObserver(observer);
  }
}
