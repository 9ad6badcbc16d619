/*
 * Turns the stories held in a cache into views for a tiled screensaver. Each call to newTileColumn
 * walks the cache from a shared index and packs stories into a one- or two-column group of tiles;
 * when the index runs past the end it returns a promo column that launches the target app. Detail
 * views are built on demand and carry an open button that starts the target package's preview
 * activity and then runs onExit. Tile views take over the bitmap loaded into the story while the
 * column is built, and recycleTile and recycleDetailView free those bitmaps when a view is
 * dropped.
 */
package com.google.apps.dots.android.currents.screensaver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.screensaver.CurrentsCache.Story;
import com.google.apps.dots.android.currents.screensaver.TileDreamView.Tile;
import com.google.apps.dots.android.currents.screensaver.TileDreamView.TileColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts data from a {@link CurrentsCache} into something that {@link TileDreamView} can display.
 */
public class CurrentsCacheAdapter implements Constants, TileDreamView.TileAdapter {

  private static final ScreensaverLog LOG = ScreensaverLog.get(CurrentsCacheAdapter.class);

  /**
   * Class name of the activity that a detail view's open button launches inside the target
   * package.
   */
  private static final String PREVIEW_ACTIVITY =
      "com.google.apps.dots.android.dotslib.activity.ArticlePreviewActivity";

  /**
   * Filled lazily by getBoldCondensed and then shared by every adapter instance in the process.
   */
  private static Typeface CONDENSED_BOLD;

  private final CurrentsCache currentsCache;

  private final Context context;

  private final LayoutInflater inflater;

  /**
   * Flipped on each column built around a tall story, so successive tall tiles alternate between
   * starting at row 0 and row 1.
   */
  private boolean shouldOffsetTall;

  /**
   * Index of the next story to consider; it carries over between newTileColumn calls and wraps to
   * 0 once it passes the last story.
   */
  private int storyIndex;

  public CurrentsCacheAdapter(Context context, CurrentsCache cache) {
    this.context = context;
    currentsCache = cache;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * The image is fetched again from the cache by id, because the story's primaryImageBitmap was
   * handed to its tile and cleared.
   */
  private View createArticleDetailView(final Story story) {
    View detailView = inflater.inflate(R.layout.screensaver_article_detail, null);
    ImageView imageView = (ImageView) detailView.findViewById(R.id.screensaver_article_image);
    imageView.setImageBitmap(currentsCache.getBitmap(story.primaryImageId));

    TextView headlineView = (TextView) detailView.findViewById(R.id.screensaver_article_title);
    headlineView.setText(story.title);
    headlineView.setTypeface(getBoldCondensed(context));

    TextView bylineView = (TextView) detailView.findViewById(R.id.screensaver_article_author);
    bylineView.setText(story.author);

    TextView timeView = (TextView) detailView.findViewById(R.id.screensaver_article_time);
    setTimeDisplay(timeView, story.time);

    TextView bodyView = (TextView) detailView.findViewById(R.id.screensaver_article_text);
    bodyView.setVisibility(View.VISIBLE);
    bodyView.setText(story.text);
    return detailView;
  }

  /**
   * numberOfSlots is the tile's row span: 2 shows the headline image and body text, 1 shows only
   * the small image, and any other value leaves just the text fields.
   */
  private View createArticleTileView(final Story story, int numberOfSlots) {
    final View tileView = inflater.inflate(R.layout.screensaver_article_tile, null);

    TextView headlineView = (TextView) tileView.findViewById(R.id.screensaver_article_title);
    headlineView.setText(story.title);
    headlineView.setTypeface(getBoldCondensed(context));

    TextView bylineView = (TextView) tileView.findViewById(R.id.screensaver_article_author);
    bylineView.setText(story.author);

    TextView timeView = (TextView) tileView.findViewById(R.id.screensaver_article_time);
    setTimeDisplay(timeView, story.time);

    if (numberOfSlots == 2) {
      ImageView imageView =
          (ImageView) tileView.findViewById(R.id.screensaver_article_headline_image);
      imageView.setVisibility(View.VISIBLE);
      imageView.setImageBitmap(story.primaryImageBitmap);
      // The ImageView now owns this bitmap and recycleTile frees it; clearing the field stops the
      // story from keeping a reference.
      story.primaryImageBitmap = null;

      TextView bodyView = (TextView) tileView.findViewById(R.id.screensaver_article_text);
      bodyView.setVisibility(View.VISIBLE);
      bodyView.setText(story.text);
    }

    if (numberOfSlots == 1) {
      ImageView imageView = (ImageView) tileView.findViewById(R.id.screensaver_article_image);
      imageView.setVisibility(View.VISIBLE);
      imageView.setImageBitmap(story.primaryImageBitmap);
      story.primaryImageBitmap = null;
    }

    return tileView;
  }

  private View createPhotoDetailView(final Story story) {
    View detailView = inflater.inflate(R.layout.screensaver_photo_detail, null);
    ImageView imageView = (ImageView) detailView.findViewById(R.id.screensaver_photo_image);
    imageView.setImageBitmap(currentsCache.getBitmap(story.primaryImageId));
    imageView.setScaleType(ScaleType.CENTER_CROP);

    TextView titleView = (TextView) detailView.findViewById(R.id.screensaver_photo_title);
    titleView.setText(story.title);

    TextView bylineView = (TextView) detailView.findViewById(R.id.screensaver_photo_byline);
    bylineView.setText(story.author);

    return detailView;
  }

  private View createPhotoTileView(final Story story) {
    View tileView = inflater.inflate(R.layout.screensaver_photo_tile, null);
    ImageView imageView = (ImageView) tileView.findViewById(R.id.screensaver_photo_image);
    imageView.setImageBitmap(story.primaryImageBitmap);
    story.primaryImageBitmap = null;

    TextView titleView = (TextView) tileView.findViewById(R.id.screensaver_photo_title);
    titleView.setText(story.title);

    TextView bylineView = (TextView) tileView.findViewById(R.id.screensaver_photo_byline);
    bylineView.setText(story.author);

    return tileView;
  }

  private Tile createStoryTile(final Story story, int columnSpan, int rowSpan, int columnIndex,
      int rowIndex) {
    // Article tiles change layout with rowSpan, while photo tiles use one layout at any span.
    View tileView = (!story.isPhoto)
        ? createArticleTileView(story, rowSpan)
        : createPhotoTileView(story);

    return new Tile(story.postId, tileView, columnSpan, rowSpan, columnIndex, rowIndex);
  }

  /**
   * Gets the bold condensed Roboto typeface, loading it from the assets once and caching it.
   */
  private static Typeface getBoldCondensed(Context context) {
    if (CONDENSED_BOLD == null) {
      String fontPath = "fonts/" + "Roboto-BoldCondensed" + ".ttf";
      CONDENSED_BOLD = Typeface.createFromAsset(context.getAssets(), fontPath);
    }
    return CONDENSED_BOLD;
  }

  /**
   * Body text longer than 500 characters makes an article eligible for a two-row tile.
   */
  private boolean isTall(final Story story) {
    return story.text.length() > 500;
  }

  private boolean isWide(final Story story) {
    // A primaryImageBounds x value of at least 900 makes a story eligible for the 2x2 tile.
    return story.primaryImageBounds.x >= 900;
  }

  /**
   * The promo tile spans all slots of a single column and has hasDetail set to false; a tap
   * launches the target app and then runs onExit.
   */
  private TileColumn newPromoTileColumn(final int slots, final Runnable onExit) {
    final View tileView = inflater.inflate(R.layout.screensaver_promo_tile, null);
    tileView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        openApp();
        onExit.run();
      }

    });
    Tile tile = new Tile("promo", tileView, 1, slots, 0, 0);
    tile.hasDetail = false;
    return new TileColumn(1, new Tile[] {tile});
  }

  private void openApp() {
    final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
    // The launch intent comes from the package manager for the package the cache targets.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(
        currentsCache.getTargetPackageName());
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    context.startActivity(intent);
  }

  /**
   * Recycling the bitmap behind a BitmapDrawable frees its memory at once, so the view must not be
   * drawn again afterward. imageView is null when the inflated layout has no view with that id.
   */
  private void recycleImageView(String postId, ImageView imageView) {
    if (imageView != null) {
      LOG.d(false, "Recycling tile %s %s", postId, context.getResources().getResourceEntryName(
          imageView.getId()));
      Drawable d = imageView.getDrawable();
      if (d instanceof BitmapDrawable) {
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        if (b != null) {
          b.recycle();
        }
      }
    }
  }

  private void setTimeDisplay(TextView timeView, long storyTime) {
    String timeDisplay = timeDisplay(storyTime);
    // Stories past the cutoff get null text, and GONE hides the time view so that it takes no
    // space.
    timeView.setVisibility(timeDisplay == null ? View.GONE : View.VISIBLE);
    timeView.setText(timeDisplay);
  }

  /**
   * Picks a relative label from the story's age. Example: a story 90 minutes old gives deltaMillis
   * 5,400,000, which is past one hour but under two, so the singular hour string is returned. At 5
   * hours, deltaHours is 5 and is passed as the quantity. An age of 50 hours or more returns null.
   * A negative age, meaning a time in the future, falls into the first branch.
   */
  private String timeDisplay(long storyTime) {
    Resources res = context.getResources();
    final long MILLIS_PER_HOUR = 1000l * 3600;
    final long MILLIS_PER_MINUTE = 1000l * 60;
    long deltaMillis = System.currentTimeMillis() - storyTime;
    int deltaMinutes = (int) (deltaMillis / MILLIS_PER_MINUTE);
    int deltaHours = (int) (deltaMillis / MILLIS_PER_HOUR);
    if (deltaMillis < MILLIS_PER_MINUTE) {
      return res.getString(R.string.right_now);
    } else if (deltaMillis < 2 * MILLIS_PER_MINUTE) {
      return res.getQuantityString(R.plurals.minute_count, 1);
    } else if (deltaMillis < MILLIS_PER_HOUR) {
      return res.getQuantityString(R.plurals.minute_count, deltaMinutes, deltaMinutes);
    } else if (deltaMillis < 2 * MILLIS_PER_HOUR) {
      return res.getQuantityString(R.plurals.hour_count, 1);
    } else if (deltaMillis < 50 * MILLIS_PER_HOUR) {
      return res.getQuantityString(R.plurals.hour_count, deltaHours, deltaHours);
    } else {
      return null;
    }
  }

  @Override
  public View getDetailView(final Context context, String postId, final Runnable onExit) {
    // Returns null when the postId is no longer in the cache.
    Story story = currentsCache.getStory(postId);
    if (story == null) {
      return null;
    }
    View detailView = (story.isPhoto) ? createPhotoDetailView(story)
        : createArticleDetailView(story);
    Button button = (Button) detailView.findViewById(R.id.screensaver_open);
    button.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        LOG.d(false, "Package name: %s", currentsCache.getTargetPackageName());
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // An explicit component in the target package is used. FLAG_ACTIVITY_NEW_TASK is needed
        // because the context may be a service rather than an activity.
        intent.setComponent(new ComponentName(currentsCache.getTargetPackageName(), PREVIEW_ACTIVITY));
        intent.putExtra("postId", story.postId);
        intent.putExtra("appId", story.appId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Runs after the launch, so the screensaver closes once the article opens.
        onExit.run();
      }

    });

    return detailView;
  }

  @Override
  public int getZeroStateLabelIcon() {
    return R.mipmap.ic_launcher_currents;
  }

  @Override
  public int getZeroStateLabelText() {
    return R.string.screensaver_no_content_available;
  }

  @Override
  public boolean isEmpty() {
    return currentsCache.getStoryCount() == 0;
  }

  /**
   * Fills one column of slots rows. A normal story uses 1 slot, and a tall story uses 2 when it is
   * the column's only large story. A wide story turns the group into two columns: it adds slots -
   * 4 and takes back the slot a tall story had taken. Example with slots 4 and stories normal,
   * tall, normal: spaceLeft goes 4, 3, 1, 0. If shouldOffsetTall turns true, the result is a
   * single tile in row 0, the tall tile in rows 1 and 2, and a single tile in row 3. Otherwise the
   * tall tile is in rows 0 and 1 and the singles are in rows 2 and 3.
   */
  @Override
  public TileColumn newTileColumn(Context context, int slots, float aspectRatio, int maxColumnSpan,
      Runnable onExit) {
    Story keyStory = null;
    Story secondaryStory = null;
    List<Story> colStories = new ArrayList<>();
    for (int spaceLeft = slots; spaceLeft > 0;) {
      int storyCount = currentsCache.getStoryCount();
      // At the end of a pass the stories gathered so far will get no tiles, so their bitmaps are
      // recycled here. The partial column is dropped, and either null (no stories) or the promo
      // column is returned instead.
      if (storyIndex >= storyCount) {
        // Reset storyIndex once all stories have been shown.
        storyIndex = 0;
        for (Story gathered : colStories) {
          gathered.primaryImageBitmap.recycle();
          gathered.primaryImageBitmap = null;
        }
        if (storyCount == 0) {
          return null;
        } else {
          if (storyCount > 10) {
            // The cache is asked to reindex only when it holds more than 10 stories.
            currentsCache.reindex();
          }
          return newPromoTileColumn(slots, onExit);
        }
      }

      Story story = currentsCache.getStory(storyIndex);
      if (story == null) {
        return null;
      }
      // The bitmap is loaded before slots are counted, so a story without an image is skipped and
      // costs no space. The bitmap stays on the story until createStoryTile hands it to a view.
      story.primaryImageBitmap = currentsCache.getBitmap(story.primaryImageId);
      if (story.primaryImageBitmap == null) {
        // Skip stories whose image isn't available.
        storyIndex++;
        continue;
      }
      colStories.add(story);
      if (maxColumnSpan >= 2 // device can support larger tiles
          && spaceLeft >= 1 // at least one card left
          && secondaryStory == null // didn't get one yet
          && isWide(story)) {
        secondaryStory = story;
        if (keyStory != null) {
          keyStory = null;
          spaceLeft++;
        }
        // Example with slots 4: the 2x2 tile uses 4 of the 8 cells in two columns, so spaceLeft
        // gains 0. The next four stories then fill the remaining four single cells.
        spaceLeft += slots - 4; // a second column's slots, minus 4 for the wide tile
      } else if (secondaryStory == null && keyStory == null // only one large per column
          && spaceLeft >= 2 // need at least 2 cards for a tall story
          && isTall(story)) {
        keyStory = story;
        spaceLeft -= 2;
      } else {
        spaceLeft -= 1;
      }
      storyIndex++;
    }
    LOG.d(false, "column stories size %s", colStories.size());
    Tile[] tiles = new Tile[colStories.size()];
    if (secondaryStory != null) {
      tiles[0] = createStoryTile(secondaryStory, 2, 2, 0, 0);
      colStories.remove(secondaryStory);
      // nonColumnSlots is the number of rows below the 2x2 tile. Dividing by it fills column 0
      // first and then column 1. With slots 4, i = 0..3 lands at (0,2), (0,3), (1,2), (1,3).
      int nonColumnSlots = slots - 2;
      for (int i = 0; i < colStories.size(); i++) {
        tiles[i + 1] =
            createStoryTile(colStories.get(i), 1, 1, i / nonColumnSlots, 2 + i % nonColumnSlots);
      }
      return new TileColumn(2, tiles);
    } else {
      int nextTileId = 0;
      int startPos = 0;
      if (keyStory != null) {
        colStories.remove(keyStory);
        // Flipped before the check, so the offset layout alternates from one tall column to the
        // next. The offset is skipped when no single story is left to put above the tall tile.
        shouldOffsetTall = !shouldOffsetTall;
        if (shouldOffsetTall && !colStories.isEmpty()) {
          tiles[nextTileId++] = createStoryTile(colStories.get(0), 1, 1, 0, 0);
          colStories.remove(0);
          startPos++;
        }
        tiles[nextTileId++] = createStoryTile(keyStory, 1, 2, 0, startPos);
        startPos += 2;
      }
      for (int i = 0; i < colStories.size(); i++) {
        tiles[nextTileId++] = createStoryTile(colStories.get(i), 1, 1, 0, startPos++);
      }
      return new TileColumn(1, tiles);
    }
  }

  @Override
  public void onClickZeroStateLabel() {
    openApp();
  }

  @Override
  public void recycleDetailView(View tileView, String postId) {
    // A detail view holds one of these two ids. The id its layout lacks gives null, and
    // recycleImageView skips it.
    recycleImageView(postId, (ImageView) tileView.findViewById(R.id.screensaver_photo_image));
    recycleImageView(postId, (ImageView) tileView.findViewById(R.id.screensaver_article_image));
  }

  @Override
  public void recycleTile(View tileView, String postId) {
    // Tiles use any of these three image ids, depending on story type and row span.
    ImageView[] imageViews = {
        (ImageView) tileView.findViewById(R.id.screensaver_photo_image),
        (ImageView) tileView.findViewById(R.id.screensaver_article_headline_image),
        (ImageView) tileView.findViewById(R.id.screensaver_article_image)};
    for (ImageView imageView : imageViews) {
      recycleImageView(postId, imageView);
    }
  }

  @Override
  public void restart() {
    currentsCache.restart();
  }

}
