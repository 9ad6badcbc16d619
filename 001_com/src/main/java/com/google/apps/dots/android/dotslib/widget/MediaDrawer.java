/*
 * Builds a swipeable drawer over a post's media: the constructor collects one entry per media
 * value, then hands them to a PagedWidgetList through a single-group delegate that builds an
 * image, video, location or streaming-video page on demand. The shared currentIndex is first set
 * by setIndex, then updated by the delegate as pages are shown, and read by getFieldId and
 * getOffset. Image pages place their caption next to the scaled image, and redo that layout on
 * load, on layout, at the end of a pinch and on configuration change. Single taps toggle the
 * caption and the activity chrome, or open a location or a video through the navigator.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.OfflineSyncException;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList.LayoutContext;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList.PagedWidgetListDelegate;
import com.google.apps.dots.shared.FieldIds;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.Item.Value.Location;
import com.google.protos.dots.DotsShared.Item.Value.StreamingVideo;
import com.google.protos.dots.DotsShared.Item.Value.Video;
import com.google.protos.dots.DotsShared.Post;

import java.util.List;

/**
 * Implements a drawer for displaying media. This is used for displaying images, videos, and a map.
 */
public class MediaDrawer extends FrameLayout {

  /**
   * Item types that getMediaToDisplay accepts; getView's switch has one case for each of these
   * four types, so every collected entry yields a view.
   */
  private static final List<Item.Type> SUPPORTED_MEDIA_TYPES = ImmutableList.of(Item.Type.VIDEO,
      Item.Type.LOCATION, Item.Type.IMAGE, Item.Type.STREAMING_VIDEO);

  // Animation timing parameters
  private static final int CAPTION_FADE_DURATION = 500;

  // Size parameters for the Caption
  private static final int MIN_CAPTION_DIP_HEIGHT = 150;
  /**
   * Lower bound for the caption width, in dips; setupCaptionView converts it to pixels before
   * comparing it with the image width.
   */
  private static final int MIN_CAPTION_DIP_WIDTH = 250;

  private final DotsActivity activity;
  private final PagedWidgetList pagedWidgetList;
  private final ProgressDots progressDots;

  /**
   * Each entry pairs an item with the index of one of its values, so an item with several values
   * takes several pages, in post order.
   */
  private final List<Pair<Item, Integer>> currentItems;
  /**
   * Also decides whether a streaming video starts by itself and closes the activity when playback
   * completes.
   */
  private final boolean restrictToSingleField;

  private Navigator navigator;
  private AndroidUtil util;
  /**
   * Page index into currentItems; it stays 0 unless setIndex finds a match or the pager reports
   * another page.
   */
  private int currentIndex = 0;
  private final Post post;
  private final LayoutInflater layoutInflater;

  public MediaDrawer(DotsActivity activity, Post post, String fieldId, int offset,
      boolean restrictToSingleField) {
    super(activity);
    this.post = post;
    this.activity = activity;
    this.restrictToSingleField = restrictToSingleField;
    // Runs before display() in this constructor, because building pages reads util and navigator.
    dotsDepend();
    currentItems = getMediaToDisplay(fieldId, restrictToSingleField);
    // Must come after currentItems is filled, since it searches that list.
    setIndex(fieldId, offset);
    layoutInflater = LayoutInflater.from(this.activity);
    layoutInflater.inflate(R.layout.media_drawer, this, true);

    pagedWidgetList = (PagedWidgetList) findViewById(R.id.mediaDrawerPagedWidgetList);
    pagedWidgetList.setSaveEnabled(false);
    pagedWidgetList.setBackgroundColor(Color.TRANSPARENT);

    progressDots = (ProgressDots) findViewById(R.id.mediaDrawerProgressDots);
    progressDots.setBackgroundColor(Color.TRANSPARENT);

    final MarginLayoutParams params = (MarginLayoutParams) progressDots.getLayoutParams();
    final int navBarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height);
    // Centers the dots vertically inside the nav bar height; for example, a 48 px bar and 8 px
    // dots give (48 - 8) / 2 = 20 px of bottom margin.
    params.bottomMargin = (navBarHeight - getResources().getDimensionPixelSize(
        R.dimen.chrome_bar_large_dot_size)) / 2;

    // Runs last, because it needs both views found above and an index already chosen.
    display();
  }

  private void display() {
    progressDots.setPageCount(currentItems.size());
    // With zero or one page there is nothing to page through, so the dots are hidden.
    progressDots.setVisibility(currentItems.size() <= 1 ? View.GONE : View.VISIBLE);
    pagedWidgetList.setDelegate(new PagedWidgetListDelegate() {
      @Override
      public void didShowView(int groupIndex, int viewIndex) {
        // getGroupCount reports a single group, so only group 0 ever carries pages; the other
        // branches are fallbacks.
        if (groupIndex == 0) {
          currentIndex = viewIndex;
          progressDots.setPageNumber(viewIndex);
        }
      }

      @Override
      public View getView(int groupIndex, int viewIndex, LayoutContext layoutContext) {
        return groupIndex == 0 ? MediaDrawer.this.getView(viewIndex) : null;
      }

      @Override
      public int getViewCount(int groupIndex) {
        return groupIndex == 0 ? currentItems.size() : 0;
      }

      @Override
      public void subpageDidChange(int groupIndex, int viewIndex, boolean done) {
        // Do nothing
      }

      @Override
      public int getGroupCount() {
        return 1;
      }
    });
    // Opens the pager at the index picked by setIndex, or at 0 when no entry matched.
    pagedWidgetList.reloadViews(0, currentIndex);
  }

  private void dotsDepend() {
    navigator = DotsDepend.navigator();
    util = DotsDepend.util();
  }

  private View getLocationView(final Item originalItem, Location location) {
    // Location pages show only the static thumbnail; the map itself is opened through the
    // navigator.
    AsyncImageView imageView = new AsyncImageView(activity);
    imageView.setScaleType(ScaleType.CENTER_CROP);
    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    Image image = location.getThumbnail();
    // Requests the thumbnail at its own stored size, with no cropping or upscaling; the view's
    // CENTER_CROP then fills the page.
    Transform transform = new Transform.Builder().dimensions(image.getWidth(), image.getHeight())
        .noCrop(true).noUpscale(true).build();
    imageView.setAttachmentId(image.getAttachmentId(), transform);
    final GestureDetector detector = new GestureDetector(new SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        // Consuming the confirmed tap opens the location for the whole item rather than for a
        // single value.
        navigator.showLocation(activity, originalItem);
        return true;
      }
    });
    imageView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
      }
    });
    return imageView;
  }

  private List<Pair<Item, Integer>> getMediaToDisplay(String fieldId, boolean restrictToSingleField) {
    List<Pair<Item, Integer>> media = Lists.newArrayList();
    for (Item item : post.getItemList()) {
      // When restricted, items from every other field are skipped before any type check.
      if (restrictToSingleField && !item.getFieldId().equals(fieldId)) {
        continue;
      }
      // An item needs a supported type and a field outside NON_MEDIA_FIELDS; for example, an image
      // item with 3 values adds (item, 0), (item, 1) and (item, 2).
      if (SUPPORTED_MEDIA_TYPES.contains(ItemUtil.getItemType(item))
          && !FieldIds.NON_MEDIA_FIELDS.contains(item.getFieldId())) {
        for (int offset = 0; offset < item.getValueCount(); offset++) {
          media.add(new Pair<Item, Integer>(item, offset));
        }
      }
    }
    return media;
  }

  /**
   * Prefers the zoomed and panned size reported by a DotsImageView and falls back to the
   * drawable's default size; it may still return null, which the image-load callback treats as a
   * failure.
   */
  private static Dimensions getScaledDimensions(ImageView imageView) {
    Dimensions dimensions = null;
    if (imageView instanceof DotsImageView) {
      DotsImageView dotsImageView = (DotsImageView) imageView;
      // Dimensions when zooming and panning.
      dimensions = dotsImageView.getScaledDimensions();
    }
    if (dimensions == null) {
      // Dimensions at default scale.
      dimensions = Dimensions.fromBitmapDrawable(imageView);
    }
    return dimensions;
  }

  private View getView(int index) {
    Pair<Item, Integer> pair = currentItems.get(index);
    Item item = pair.first;
    // The pair's second element selects which value of the item this page shows.
    Value value = item.getValue(pair.second);
    View view = null;
    switch (ItemUtil.getItemType(item)) {
      case IMAGE:
        view = getImageView(value.getImage());
        break;
      case VIDEO:
        view = getVideoView(item, value.getVideo());
        break;
      case LOCATION:
        view = getLocationView(item, value.getLocation());
        break;
      case STREAMING_VIDEO:
        view = getStreamingVideoView(item, value.getStreamingVideo());
        break;
    }
    return view;
  }

  private void setupCaptionView(final TextView caption, final ScrollView captionScroll,
      Dimensions scale) {
    // An empty caption keeps its container hidden and skips all layout work.
    if (caption.getText() == null || Strings.isNullOrEmpty(caption.getText().toString())) {
      captionScroll.setVisibility(View.INVISIBLE);
      return;
    }
    // All heights here are in pixels on a display with the status bar removed; for example, 1025
    // px with a 25 px status bar gives displayHeight 1000.
    int displayHeight = util.getMetrics().heightPixels
        - getResources().getDimensionPixelSize(R.dimen.status_bar_height);
    int navBarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height);
    // Calculate the top and bottom of the scaled image.
    int scaledHeight = Math.min(displayHeight, scale.height);
    // The image is centered vertically; with displayHeight 1000, a 50 px nav bar and a 600 px
    // image, imageBottom is min(800, 950) = 800 and imageTop is max(200, 0) = 200.
    int imageBottom = Math.min((displayHeight + scaledHeight) / 2, displayHeight - navBarHeight);
    int imageTop = Math.max((displayHeight - scaledHeight) / 2, 0);

    // Free space above the image below the nav bar; in the example above this is 200 - 50 = 150.
    int availableSpace = Math.max(imageTop - navBarHeight, 0);
    int padding = (int) util.getPixelsFromDips(5);
    // MIN_CAPTION_DIP_HEIGHT is compared with pixels here without conversion; in the example, 150
    // > 150 is false, so the space is used only if the caption's current measured height is under
    // 150.
    boolean useAvailableSpace = availableSpace > MIN_CAPTION_DIP_HEIGHT
        || caption.getMeasuredHeight() < availableSpace;

    // Calculate the width of the scaled image, and make sure this falls
    // within the display boundaries
    int targetWidth = (int) Math.max(scale.width, util.getPixelsFromDips(MIN_CAPTION_DIP_WIDTH));
    // The caption width is at least the minimum width and at most the screen width, so a narrow
    // image still gets a readable caption.
    int width = Math.min(util.getMetrics().widthPixels, targetWidth);

    // Measuring at the final width gives the wrapped height and line count used below.
    caption.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.UNSPECIFIED);
    // Without enough room above the image the caption is capped at a quarter of the display, 250
    // px in the example, and scrolls inside its ScrollView.
    int maxHeightIfNotScrolling = useAvailableSpace ? availableSpace : displayHeight / 4;
    // Adds 5 dip of padding on each side, then caps the height.
    int sHeight = Math.min(caption.getMeasuredHeight() + 2 * padding, maxHeightIfNotScrolling);
    captionScroll.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(sHeight, MeasureSpec.EXACTLY));
    // Both margins stay at least the nav bar height, so the caption never sits under the bar.
    int captionBottom = useAvailableSpace ? Math.max(navBarHeight, imageTop - sHeight)
        : Math.max(navBarHeight, imageTop);
    // In the capped case the top margin is the larger of imageBottom - sHeight and navBarHeight +
    // sHeight, which places the caption over the lower part of the image.
    int captionTop = useAvailableSpace ? imageBottom : Math.max(imageBottom - sHeight, navBarHeight + sHeight);
    LayoutParams params = new LayoutParams(width, sHeight, Gravity.CENTER_HORIZONTAL);
    params.setMargins(0, captionTop, 0, captionBottom);

    captionScroll.setLayoutParams(params);

    boolean fitsOnOneLine = caption.getLineCount() == 1;
    // A single line is centered; wrapped text is left aligned.
    int gravity = fitsOnOneLine ? Gravity.CENTER : Gravity.LEFT;
    caption.setGravity(gravity);
    // The container is laid out but left hidden; a tap fades it in.
    captionScroll.setVisibility(View.INVISIBLE);
  }

  private void setupErrorCaptionView(TextView captionView, String errorMessage) {
    // Error text reuses the caption view, centered on the page at its own size.
    captionView.setText(errorMessage);
    captionView.setVisibility(View.VISIBLE);
    captionView.setLayoutParams(
        new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
  }

  /**
   * Returns the field ID for the current item.
   */
  public String getFieldId() {
    // Returns an empty string when the index is past the end, for example when the post has no
    // media.
    return currentIndex < currentItems.size() ? currentItems.get(currentIndex).first.getFieldId()
        : "";
  }

  /**
   * Returns a view for the image.
   */
  public View getImageView(final Image image) {
    // Inflated with no parent; the pager adds the returned view itself.
    View view = layoutInflater.inflate(R.layout.image_drawer_item, null);
    final TextView captionView = (TextView) view.findViewById(R.id.caption);
    final ScrollView captionContainer = (ScrollView) view.findViewById(R.id.caption_container);
    final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.spinner);
    final AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.image);
    String caption = image.getCaption();
    if (!Strings.isNullOrEmpty(caption)) {
      // Repositions the caption each time the image lays out, since its scaled size may have
      // changed.
      imageView.setRunOnLayout(new Runnable() {
        @Override
        public void run() {
          Dimensions scale = getScaledDimensions(imageView);
          setupCaptionView(captionView, captionContainer, scale);
        }
      });
      imageView.setRunOnScaleBegin(new Runnable() {
        @Override
        public void run() {
          // Hides the caption entirely when zooming starts, so it doesn't cover the image.
          captionContainer.setVisibility(View.GONE);
        }
      });
      captionView.setText(caption);

      final GestureDetector detector = new GestureDetector(new SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
          // The fade target depends on the current visibility: 0 when INVISIBLE, 1 otherwise.
          int endAlpha = captionContainer.getVisibility() == View.INVISIBLE ? 0 : 1;
          AnimationUtil.fade(captionContainer, CAPTION_FADE_DURATION, endAlpha, null);
          activity.toggleChromeVisibility();
          // Don't consume event
          return false;
        }

      });

      // Remembers the caption's visibility at pinch start, hides it while zooming, then lays it
      // out again for the new scale and restores it.
      final ScaleGestureDetector scaleDetector =
          new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            private int viewVisibility = View.INVISIBLE;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
              // Returning false leaves the detector's scale factor unconsumed; this listener only
              // reacts to the start and end of a pinch.
              return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
              viewVisibility = captionContainer.getVisibility();
              captionContainer.setVisibility(View.INVISIBLE);
              return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
              Dimensions scale = getScaledDimensions(imageView);
              setupCaptionView(captionView, captionContainer, scale);
              captionContainer.setVisibility(viewVisibility);
              // Only a caption that was showing before the pinch fades back in.
              if (viewVisibility == View.VISIBLE) {
                AnimationUtil.fade(captionContainer, CAPTION_FADE_DURATION,
                    AnimationUtil.FADE_IN, null);
              }
            }
          });

      // Use touch events to toggle the caption and the chrome.
      imageView.setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // The scale detector sees every event, but only the tap detector's result is returned; a
          // false result lets the image view's own touch handling run.
          scaleDetector.onTouchEvent(event);
          return detector.onTouchEvent(event);
        }
      });
    } else {
      final GestureDetector detector = new GestureDetector(new SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
          activity.toggleChromeVisibility();
          // Don't consume event
          return false;
        }
      });

      // Use touch events to toggle the chrome.
      imageView.setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return detector.onTouchEvent(event);
        }
      });
    }
    // The spinner stays up until this callback runs, whether the load succeeded or failed.
    imageView.setAttachmentId(image.getAttachmentId(), util.getDefaultTransform(),
        new UiThreadErrorHandledCallback<Void>(activity) {
          @Override
          public void onSuccessUi(Void result) {
            Dimensions scale = getScaledDimensions(imageView);
            // Success without any dimensions is routed to the error branch, which shows the
            // not-found message.
            if (scale == null) {
              // No bitmap dimensions are available; treat as an error.
              onExceptionUi(null);
            } else {
              spinner.setVisibility(View.GONE);
              // The image stays hidden until its bitmap is fitted, and the caption is then placed
              // against that fitted size.
              imageView.centerInside();
              imageView.setVisibility(View.VISIBLE);
              setupCaptionView(captionView, captionContainer, scale);
            }
          }

          @Override
          public void onExceptionUi(Throwable t) {
            spinner.setVisibility(View.GONE);
            // Offline failures get their own message; any other failure, or a missing exception,
            // shows the not-found text.
            if (t instanceof OfflineSyncException) {
              String caption = getResources().getString(R.string.image_unavailable_offline_message);
              setupErrorCaptionView(captionView, caption);
            } else {
              String caption = getResources().getString(R.string.image_not_found_message);
              setupErrorCaptionView(captionView, caption);
            }
          }
        });
    return view;
  }

  public int getOffset() {
    // Returns -1 when there is no current entry.
    return currentIndex < currentItems.size() ? currentItems.get(currentIndex).second : -1;
  }

  public View getStreamingVideoView(Item item, final StreamingVideo video) {
    MediaView mediaView = new MediaView(getContext(), new AsyncHelper());
    // An attachment id wins over the original URI; a missing URI becomes an empty string before it
    // is parsed.
    if (video.hasAttachmentId()) {
      mediaView.setAttachmentId(video.getAttachmentId());
    } else {
      mediaView.setVideoUri(Uri.parse(Strings.nullToEmpty(video.getOriginalUri())));
    }
    // A drawer opened for a single field plays the video immediately and closes the activity when
    // playback completes.
    if (restrictToSingleField) {
      mediaView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          activity.finish();
        }
      });
      mediaView.start();
    }
    return mediaView;
  }

  public View getVideoView(final Item originalItem, Video video) {
    View videoView = layoutInflater.inflate(R.layout.video_drawer_item, null);
    TextView title = (TextView) videoView.findViewById(R.id.title);
    String caption = video.getThumbnail().getCaption();

    // With no thumbnail caption the title view is removed from the layout instead of showing blank
    // text.
    if (!Strings.isNullOrEmpty(caption)) {
      title.setText(caption);
    } else {
      title.setVisibility(View.GONE);
    }

    String id = video.getThumbnail().getAttachmentId();
    // The thumbnail loads only when it has an attachment id and stays hidden until the load
    // succeeds.
    if (!Strings.isNullOrEmpty(id)) {
      final AsyncImageView imageView = (AsyncImageView) videoView.findViewById(R.id.image);
      imageView.setAttachmentId(id, util.getDefaultTransform(),
          new UiThreadErrorHandledCallback<Void>(activity) {
            @Override
            public void onSuccessUi(Void result) {
              imageView.centerInside();
              imageView.setVisibility(View.VISIBLE);
            }
          });
    }

    final GestureDetector detector = new GestureDetector(new SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        // The tap is consumed and opens the full video player for the item.
        navigator.showVideo(activity, post, originalItem);
        return true;
      }
    });

    videoView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
      }
    });
    return videoView;
  }

  /**
   * Handle changes in screen dimensions and orientation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Reposition the caption for the new screen dimensions.
    View view = pagedWidgetList.getCurrentView();
    // The current page may not be an image page; the check below skips the layout when there is no
    // caption view or no image size.
    TextView captionView = (TextView) view.findViewById(R.id.caption);
    ScrollView captionContainer = (ScrollView) view.findViewById(R.id.caption_container);
    AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.image);
    Dimensions scale = getScaledDimensions(imageView);
    if (captionView != null && scale != null) {
      setupCaptionView(captionView, captionContainer, scale);
    }
  }

  /**
   * The first entry with a matching field and value offset wins; with no match, currentIndex keeps
   * its previous value, and the pager is not reloaded here.
   */
  public void setIndex(String fieldId, int offset) {
    for (int i = 0; i < currentItems.size(); ++i) {
      Pair<Item, Integer> pair = currentItems.get(i);
      Item item = pair.first;
      int value = pair.second;
      if (item.getFieldId().equals(fieldId) && value == offset) {
        currentIndex = i;
        break;
      }
    }
  }
}
