package com.google.apps.dots.android.currents.screensaver;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.SystemClock;

import com.google.common.io.Closeables;
import com.google.protos.dots.DotsShared;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This class indexes stories and loads their images.
 *
 * Indexing runs on a single background thread; the story list is shared
 * and guarded by a lock.
 *
 */
public class CurrentsCache implements Constants {

  private static final ScreensaverLog LOG = ScreensaverLog.get(CurrentsCache.class);

  private final Random random = new Random();
  private final CurrentsClient currentsClient;

  /**
   * A single thread runs every reindex in submission order, so doReindex calls from this executor
   * never overlap.
   */
  private final Executor background = Executors.newSingleThreadExecutor();
  private final Runnable reindexRunnable = new Runnable() {
    @Override
    public void run() {
      doReindex();
    }
  };
  private volatile boolean isReindexing;
  private volatile boolean isFirstTime;

  /**
   * Static, so the list outlives one CurrentsCache; a later instance that finds stories already
   * present skips the short initial pass.
   */
  private static final Object storiesLock = new Object();
  private static List<Story> stories;

  public CurrentsCache(Context context, CurrentsClient currentsClient) {
    LOG.d(false, "new CurrentsCache(%s)", currentsClient.getClass().getSimpleName());

    this.currentsClient = currentsClient;
    synchronized (storiesLock) {
      isFirstTime = stories == null;
    }
    // Indexing starts as soon as the cache is built; readers block in blockUntilFirstTimeComplete
    // until the first pass ends.
    background.execute(reindexRunnable);
  }

  /**
   * Busy wait until the CurrentsCache is initialized enough to function.
   */
  private void blockUntilFirstTimeComplete() {
    // Polls every 100 ms until isFirstTime clears; an interrupt is printed, kept on the thread,
    // and ends the wait.
    while (isFirstTime) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {

        e.printStackTrace();
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  //
  // Indexing the cache
  //

  private void doReindex() {
    final String what = isFirstTime ? "initial" : "full";
    LOG.d(false, "doReindex(%s)", what);
    if (isReindexing) {
      LOG.d(false, "Already reindexing, aborting");
      return;
    }

    isReindexing = true;
    final boolean initialPass = isFirstTime;
    final long started = SystemClock.uptimeMillis();

    // sort stories by section id
    final Map<String, Queue<Story>> photoStories = new HashMap<String, Queue<Story>>();
    final Map<String, Queue<Story>> articleStories = new HashMap<String, Queue<Story>>();

    // check title uniqueness
    final Set<String> withTitlesAndText = new HashSet<String>();

    // check image ID uniqueness
    final Set<String> withImages = new HashSet<String>();

    int accepted = 0; // articles indexed
    int photoCount = 0; // photos indexed
    // The first pass stops after 10 posts so readers are released quickly; later passes allow up
    // to 1000.
    int reached = isFirstTime ? INDEX_INITIAL_CUTOFF : INDEX_FULL_CUTOFF;
    // 400 / 2 = 200 photo stories, used by the second stop rule below.
    int desired = INDEX_DESIRED_SIZE / 2;

    Cursor postCursor = null;

    try {
      Map<String, String> appNamesById = getAppNamesById();

      // newest posts first
      postCursor = currentsClient.queryPosts("postExternalCreatedTime desc");

      while (postCursor != null && postCursor.moveToNext()) {

        String appId = getString(postCursor, "appId");
        String sectionId = getString(postCursor, "sectionId");
        String postId = getString(postCursor, "postId");
        long createdTime = Long.parseLong(getString(postCursor, "postExternalCreatedTime"));
        String title = getString(postCursor, "postTitle");

        // Posts arrive newest first, so of posts sharing a title only the newest is kept.
        if (withTitlesAndText.contains(title)) {
          LOG.d(false, "Skipping (%s, %s), duplicate title: ", appId, postId, title);
          continue;
        }
        withTitlesAndText.add(title);

        DotsShared.PostResult postResult = currentsClient.readPostResult(appId, postId);
        if (postResult == null) {
          LOG.d(false, "Skipping (%s,%s), PostResult not found", appId, postId);
          continue;
        }

        DotsShared.Item.Value.Image primaryImage =
            postResult.getPost().getSummary().getPrimaryImage();

        // skip small images
        if (!primaryImage.hasAttachmentId()
            || (primaryImage.getWidth() < MIN_IMAGE_WIDTH || primaryImage.getHeight() < MIN_IMAGE_HEIGHT)) {
          LOG.d(false, "Skipping (%s, %s), not a great image", appId, postId);
          continue;
        }

        String imageId = primaryImage.getAttachmentId();
        if (withImages.contains(imageId)) {
          LOG.d(false, "Skipping (%s, %s), duplicate imageId: ", appId, postId, imageId);
          continue;
        }
        withImages.add(imageId);

        Point imageBounds = new Point(primaryImage.getWidth(), primaryImage.getHeight());
        String text = postResult.getPost().getSummary().getAbstract();
        String edition = appNamesById.get(appId);
        DotsShared.PostSummary.Author author = postResult.getPost().getSummary().getAuthor();
        String authorName = (author == null) ? null : author.getName();
        String byline = edition;

        if (authorName != null && authorName.length() > 0) {
          byline += " | " + authorName;
        }

        // A story is a photo story if it sits in a PHOTOS section or its abstract is null or under
        // 100 characters.
        boolean isPhotoStory =
            (postResult.getPost().getSummary().getSectionType()
                    == DotsShared.Section.SectionType.PHOTOS)
                || (text == null || text.length() < PHOTO_STORY_CHARCOUNT);

        Story story =
            new Story(postId, appId, imageId, imageBounds, title, byline, createdTime, text,
                isPhotoStory);

        if (isPhotoStory) {
          if (!photoStories.containsKey(sectionId)) {
            photoStories.put(sectionId, new LinkedList<Story>());
          }
          photoStories.get(sectionId).add(story);
        } else {
          if (!articleStories.containsKey(sectionId)) {
            articleStories.put(sectionId, new LinkedList<Story>());
          }
          articleStories.get(sectionId).add(story);
        }

        if (isPhotoStory) {
          photoCount++;
        } else {
          accepted++;
        }

        // Stops at the overall cap, or once there are 200 photos and 400 stories in total.
        if (accepted + photoCount >= reached) {
          LOG.d(false, "Overall limit reached: %s", reached);
          break;
        } else if (photoCount >= desired && accepted + photoCount >= INDEX_DESIRED_SIZE) {
          // if we have used that desired quota,
          // lets also be sure to grab up to total size
          LOG.d(false, "Desired photos reached: %s", photoCount);
          break;
        }
      }

      List<Story> finalList = new ArrayList<Story>();

      int fPCount = 0; // photos
      int fACount = 0; // articles

      // With both kinds left, even positions take a photo and odd ones an article; once one kind
      // runs out, the other fills the rest.
      while (!articleStories.isEmpty() || !photoStories.isEmpty()) {

        // alternate between article and photos
        Map<String, Queue<Story>> tilesToUse;
        if (articleStories.isEmpty()) {
          tilesToUse = photoStories;
        } else if (photoStories.isEmpty()) {
          tilesToUse = articleStories;
        } else {
          if (finalList.size() % 2 == 0) {
            tilesToUse = photoStories;
          } else {
            tilesToUse = articleStories;
          }
        }

        // choose a random group from our selection
        int cnt = tilesToUse.size();
        // Picks a random section on each turn to spread tiles across sections.
        int index = random.nextInt(cnt);
        String group = elementAt(tilesToUse.keySet(), index);
        Queue<Story> list = tilesToUse.get(group);

        // take this tile from our cache list and add it to our final list.
        Story next = list.poll();
        finalList.add(next);

        // if our tile group is used up, remove it entirely
        if (list.isEmpty()) {
          // Emptied sections are removed, so every remaining key has a non-empty queue, poll never
          // returns null, and the loop ends when both maps are empty.
          tilesToUse.remove(group);
        }

        // increment & break when desired reached.
        if (next.isPhoto) {
          ++fPCount;
        } else {
          ++fACount;
        }

        if ((finalList.size()) >= INDEX_DESIRED_SIZE) {
          LOG.d(false, "Desired size reached: %s", INDEX_DESIRED_SIZE);
          break;
        }
      }

      long finished = SystemClock.uptimeMillis();
      LOG.d(
          false,
          "Index(%s) completed in %sms: Total(%s) = Photos(%s) + Articles(%s)",
          what,
          (finished - started),
          finalList.size(),
          fPCount,
          fACount);

      // The whole list is swapped under the lock, so readers see either the old list or the new
      // one.
      synchronized (storiesLock) {
        // replace stories safely
        stories = finalList;
      }

      // Must be cleared before queuing the follow-up pass, or the isReindexing guard would make
      // that pass return at once.
      isReindexing = false;

      // After the short initial pass, clearing isFirstTime releases waiting readers and queues the
      // full pass.
      if (isFirstTime) {
        isFirstTime = false;
        background.execute(reindexRunnable);
      }

    } catch (RuntimeException e) {
      isReindexing = false;
      if (initialPass) {
        isFirstTime = false;
      }
      throw e;
    } finally {
      if (postCursor != null) {
        postCursor.close();
      }
    }
  }

  /**
   * Returns the i'th item in iteration order, walking linearly; throws NoSuchElementException when
   * i is past the end.
   */
  private static <T> T elementAt(Iterable<T> list, int i) {
    for (T item : list) {
      if (i-- <= 0) {
        return item;
      }
    }
    throw new NoSuchElementException();
  }

  private Map<String, String> getAppNamesById() {

    // do a fast scan through editions
    Map<String, String> appNamesById = new HashMap<String, String>();
    Cursor editionCursor = null;
    try {
      editionCursor = currentsClient.queryEditions(null);
      while (editionCursor != null && editionCursor.moveToNext()) {
        appNamesById.put(getString(editionCursor, "appId"), getString(editionCursor, "appName"));
      }
    } finally {
      if (editionCursor != null) {
        editionCursor.close();
      }
    }

    return appNamesById;
  }

  private static String getString(Cursor cursor, String column) {
    // getColumnIndex returns -1 for an unknown column, and Cursor.getString then throws.
    return cursor.getString(cursor.getColumnIndex(column));
  }

  //
  // Accessing the cache
  //

  public void clear() {
    LOG.d(false, "clear()");
    synchronized (storiesLock) {
      stories = null;
    }
  }

  /**
   * Get the bitmap for the given image ID, blocking if necessary.
   *
   * @param imageId The ID of the image attachment.
   * @return The bitmap, or null if not found.
   */
  public Bitmap getBitmap(String imageId) {
    InputStream stream = null;
    // one retry after an out of memory error
    int attempts = 2;
    while (attempts > 0) {
      attempts--;
      try {
        stream = currentsClient.getAttachmentStream(imageId);
        if (stream == null) {
          return null;
        }
        Bitmap bmp = BitmapFactory.decodeStream(stream);
        if (bmp != null) {
          LOG.d(false, "%sx%s bitmap for image %s", bmp.getWidth(), bmp.getHeight(), imageId);
        }
        return bmp;

      } catch (OutOfMemoryError oom) {
        if (attempts <= 0) {
          throw oom;
        }
        LOG.w("Out of memory caught, forcing GC");
        System.gc();
      } finally {
        // Runs after every attempt, including the successful return, so each stream is closed
        // once.
        Closeables.closeQuietly(stream);
        stream = null;
      }
    }
    // Unreachable: each pass through the loop either returns or throws.
    throw new IllegalStateException("Should not get here");
  }

  /**
   * Get the i'th story, blocking until the first index is complete.
   *
   * @param i The requested story index
   * @return The requested story
   */
  public Story getStory(int i) {
    LOG.d(false, "getStory(%s)", i);
    blockUntilFirstTimeComplete();
    synchronized (storiesLock) {
      // Null after clear(); an index past the end throws from List.get.
      return (stories == null) ? null : stories.get(i);
    }
  }

  /**
   * Get a story by post ID. This is slow and linear.
   *
   * @param postId The post ID
   * @return The story.
   */
  public Story getStory(String postId) {
    blockUntilFirstTimeComplete();
    synchronized (storiesLock) {
      if (stories == null) {
        return null;
      }
      for (Story story : stories) {
        if (story.postId.equals(postId)) {
          return story;
        }
      }
    }
    return null;
  }

  /**
   * Return the number of stories in the cache.
   *
   * @return The number of stories in the cache.
   */
  public int getStoryCount() {
    blockUntilFirstTimeComplete();
    synchronized (storiesLock) {
      return (stories == null) ? 0 : stories.size();
    }
  }

  /**
   * Returns the target package name of the client.
   */
  public String getTargetPackageName() {
    return currentsClient.getTargetPackageName();
  }

  /**
   * Reindex the cache, asynchronously in the background.
   */
  public void reindex() {
    LOG.d(false, "reindex()");
    background.execute(reindexRunnable);
  }

  /**
   * Restart the cache, triggering a first-time index if it holds no stories.
   */
  public void restart() {
    LOG.d(false, "restart()");
    synchronized (storiesLock) {
      // Starts a fresh short initial pass only if none is already pending, and makes readers block
      // again until it ends.
      if (!isFirstTime && (stories == null || stories.isEmpty())) {
        LOG.d(false, "no stories in the cache! trigger first time");
        isFirstTime = true;
        background.execute(reindexRunnable);
      }
    }
  }

  public static class Story {
    public final String postId;
    public final String appId;
    public final String primaryImageId;
    public final Point primaryImageBounds;
    /**
     * The only mutable field; it stays null until a caller sets it.
     */
    public Bitmap primaryImageBitmap;
    public final String title;
    public final String author;
    public final long time;
    public final String text;
    public final boolean isPhoto;

    Story(
        String postId,
        String appId,
        String imageId,
        Point bounds,
        String title,
        String author,
        long time,
        String text,
        boolean isPhoto) {
      this.postId = postId;
      this.appId = appId;
      this.primaryImageId = imageId;
      this.primaryImageBounds = bounds;
      this.title = title;
      this.author = author;
      this.time = time;
      this.text = text;
      this.isPhoto = isPhoto;
    }
  }
}
