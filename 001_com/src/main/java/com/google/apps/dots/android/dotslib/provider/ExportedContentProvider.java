/*
 * Serves images, blobs and post and edition rows from this app to other apps through a
 * ContentProvider, dispatching each URI by the pattern it matches in uriMatcher to a providelet or
 * to local handling. Limited attachment requests are resolved here: the size comes from the query
 * parameters or the path and is capped at 600 by 600, and the attachment bitmap is written as a
 * PNG into a cache subdirectory and served read-only. Each served temp file's last request time is
 * kept in a map that also serves as the lock, and a Timer task deletes entries idle for five
 * minutes, rescheduling itself while any remain. Subclasses must supply setupDependencies, which
 * onCreate calls before building the providelets.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.store.DotsStoreException;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A supertype {@link android.content.ContentProvider} for exporting content to other Android
 * applications. This provider should be subclassed by an application flavor, and {@link
 * #setupDependencies(android.content.Context)} overridden appropriately.
 */
public abstract class ExportedContentProvider extends ContentProvider {
  private static final Logd LOGD = Logd.get(ExportedContentProvider.class);

  /**
   * The providelets are built in onCreate; the attachment one also supplies the fallback image
   * path used when a limited attachment can't be produced.
   */
  private AttachmentProvidelet attachmentsProvidelet;
  private BlobProvidelet blobProvidelet;
  private EditionProvidelet editionProvidelet;
  private PostProvidelet postProvidelet;

  private UriMatcher uriMatcher;

  /**
   * Single background timer thread; every deletion task it runs delegates to
   * tempFileDeletionRunnable.
   */
  private Timer tempFileDeleter;
  /**
   * Maps each served temp file to the last time it was handed out; every read and write, including
   * the timer's sweep, synchronizes on this map.
   */
  private Map<File, Long> tempFileLastRequestedTimestamp;
  private Runnable tempFileDeletionRunnable;

  private File tmpDir;

  /**
   * The maximum time a temporary file can sit without being requested before it can be deleted (in
   * milliseconds).
   */
  private static final int TEMP_FILE_DELETION_DELAY = 5 * 60 * 1000;

  /**
   * The name of the directory where temporary files are stored.
   */
  private static final String EXPORTED_CONTENT_TMPDIR = "exported_content_tmpdir";

  /**
   * Upper bounds for limited attachment images; larger requests are shrunk, and a request with no
   * usable size gets exactly 600 by 600.
   */
  private static final int MAXIMUM_WIDTH = 600;
  private static final int MAXIMUM_HEIGHT = 600;

  /**
   * Hook to set up the various static objects before the providelets are created.
   */
  protected abstract void setupDependencies(Context context);

  @Override
  public boolean onCreate() {
    Context context = getContext();
    // Must run first, since the providelets below take their stores and database providers from
    // DotsDepend.
    setupDependencies(context);

    attachmentsProvidelet = new AttachmentProvidelet(context);
    blobProvidelet = new BlobProvidelet(DotsDepend.blobStore());
    editionProvidelet = new EditionProvidelet(context, DotsDepend.databaseProvider());
    postProvidelet = new PostProvidelet(context, DotsDepend.databaseProvider());

    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // "attachment" paths are handled locally with a size cap, while "att" paths go to the
    // attachment providelet; in both, one segment is an id and two are an id plus a transform.
    final String authority = DotsContentUris.exportedContentAuthority();
    uriMatcher.addURI(authority, "attachment/", DotsContract.LIMITED_ATTACHMENT);
    uriMatcher.addURI(authority, "attachment/*", DotsContract.LIMITED_ATTACHMENT);
    uriMatcher.addURI(authority, "attachment/*/*", DotsContract.LIMITED_ATTACHMENT_TRANSFORM);
    uriMatcher.addURI(authority, "att/", DotsContract.ATTACHMENT);
    uriMatcher.addURI(authority, "att/*", DotsContract.ATTACHMENT);
    uriMatcher.addURI(authority, "att/*/*", DotsContract.ATTACHMENT_TRANSFORM);
    uriMatcher.addURI(authority, "blob_ids/*/*", DotsContract.BLOB_IDS);
    uriMatcher.addURI(authority, "blob/*/*/*", DotsContract.BLOB);

    uriMatcher.addURI(authority, "posts", DotsContract.ALL_POSTS);
    uriMatcher.addURI(authority, "edition", DotsContract.ALL_EDITIONS);

    tmpDir = new File(context.getCacheDir(), EXPORTED_CONTENT_TMPDIR);
    // The map of tracked temp files lives only in memory, so files left by an earlier process
    // would never be scheduled for deletion; they are removed here. Only plain files are deleted,
    // and subdirectories are left alone.
    if (tmpDir.exists()) {
      // Wipe out any files left over in the temporary directory.
      File[] files = tmpDir.listFiles();
      if (files != null) {
        for (File file : files) {
          if (file.isFile()) {
            file.delete();
          }
        }
      }
    } else {
      tmpDir.mkdirs();
    }

    // The map must exist before any openAssetFile call, since both scheduling and the sweep lock
    // on it.
    tempFileDeleter = new Timer();
    tempFileLastRequestedTimestamp = Maps.newHashMap();
    setUpTempFileDeletionRunnable();

    return true;
  }

  /**
   * Builds the sweep that every deletion task runs; it holds the map's lock for the whole pass, so
   * openAssetFile can't add entries mid-iteration.
   */
  private void setUpTempFileDeletionRunnable() {
    tempFileDeletionRunnable = new Runnable() {

      @Override
      public void run() {
        synchronized (tempFileLastRequestedTimestamp) {
          Iterator<Map.Entry<File, Long>> entries = tempFileLastRequestedTimestamp.entrySet().iterator();
          // Go through all the temp files and delete the ones that have not been requested
          // within the deletion delay.
          while (entries.hasNext()) {
            Map.Entry<File, Long> entry = entries.next();
            // Check if current time is greater than the next cache time.
            if ((entry.getValue() + TEMP_FILE_DELETION_DELAY) <= System.currentTimeMillis()) {
              LOGD.d("Deleting temporary file " + entry.getKey().getName());
              if (entry.getKey().exists()) {
                entry.getKey().delete();
              }
              // Removing through the iterator keeps the entry set consistent during iteration; the
              // entry goes even if the file had already vanished.
              entries.remove();
            }
          }
          // The chain of tasks ends once every tracked file has been deleted; openAssetFile starts
          // a new chain when it adds to an empty map.
          if (!tempFileLastRequestedTimestamp.isEmpty()) {
            LOGD.d(tempFileLastRequestedTimestamp.size() + " remaining temporary files. "
                + "Scheduling another deletion.");
            // Schedule deletion again to get rid of any remaining elements.
            tempFileDeleter.schedule(makeTempFileDeletionTask(), TEMP_FILE_DELETION_DELAY + 500);
          }
        }
      }
    };
  }

  /**
   * A fresh TimerTask is needed for each schedule call, because a java.util.TimerTask can be
   * scheduled only once.
   */
  private TimerTask makeTempFileDeletionTask() {
    return new TimerTask() {

      @Override
      public void run() {
        tempFileDeletionRunnable.run();
      }
    };
  }

  /**
   * This provider only reads: call and every write or type operation throw
   * UnsupportedOperationException.
   */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    throw newUnsupportedOperationException("call");
  }

  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    // getMatch already throws for unknown URIs; the default branch covers matched types such as
    // BLOB_IDS or ALL_POSTS that have no file form.
    int uriType = getMatch(uri);
    switch (uriType) {
      case DotsContract.LIMITED_ATTACHMENT:
      case DotsContract.LIMITED_ATTACHMENT_TRANSFORM:
        return openLimitedAttachmentFile(uriType, uri, mode);
      case DotsContract.BLOB:
        return blobProvidelet.openAssetFile(uriType, uri, mode, this);
      case DotsContract.ATTACHMENT:
      case DotsContract.ATTACHMENT_TRANSFORM:
        return attachmentsProvidelet.openAssetFile(uriType, uri, mode, this);
      default:
        throw newIllegalArgumentException(uri);
    }
  }

  /**
   * Serves a size-capped PNG of an attachment, cached in tmpDir under a name built from id and
   * transform; falls back to the not-found image when the store fails, and throws
   * FileNotFoundException for zero sizes, empty ids, null bitmaps or names resolving outside
   * tmpDir.
   */
  private AssetFileDescriptor openLimitedAttachmentFile(int uriType, Uri uri, String mode)
      throws FileNotFoundException {
    String attachmentId = null;
    Transform providedTransform = null;
    switch(uriType) {
      case DotsContract.LIMITED_ATTACHMENT:
        attachmentId = uri.getLastPathSegment();
        break;
      case DotsContract.LIMITED_ATTACHMENT_TRANSFORM:
        // For "attachment/<id>/<transform>" the id is the second-to-last segment and the transform
        // the last; a transform that fails to parse is logged and treated as absent.
        List<String> segments = uri.getPathSegments();
        attachmentId = segments.get(segments.size() - 2);
        String transformQueryPart = segments.get(segments.size() - 1);
        try {
          providedTransform = Transform.parse(transformQueryPart);
        } catch (DotsStoreException e) {
          LOGD.w("Failed to parse transform: %s", transformQueryPart);
        }
        break;
    }
    
    // Fetch the transform from the query parameters if it has been provided. This
    // can override the transform we fetched from the path.
    Transform transform = parseDimensionParameters(uri);
    // Query size wins over the path: "attachment/abc/<transform>?w=300" is served at 300 by 300
    // whatever the path transform says; with neither, the cap below yields 600 by 600.
    if (transform == null) {
      transform = providedTransform;
    }
    // From here on transform is never null and never crops.
    transform = capTransformAt(transform, MAXIMUM_WIDTH, MAXIMUM_HEIGHT);
    
    // May be null if any encoding failures cause the image to fail to stream. We
    // throw non-uri type dependent FileNotFoundExceptions later on.
    String path = null;

    File tempFile = null;

    // A zero side can come from w=0 or h=0 in the query, or from a zero in the path transform,
    // because Math.min keeps it.
    if (transform.getWidth() == 0 || transform.getHeight() == 0) {
      throw new FileNotFoundException("Requesting image of size 0: " +  uri.toString());
    }
    // An empty id, as in "attachment/", leaves path null and ends in FileNotFoundException below.
    if (!Strings.isNullOrEmpty(attachmentId)) {
      // Check if we've already made a temp file for this.
      tempFile = new File(tmpDir, attachmentId + "," + transform.toString());
      // Canonical paths resolve "." and ".." parts, so an id such as ".." or one holding a
      // separator that would place the file outside tmpDir is refused.
      if (!isInsideTmpDir(tempFile)) {
        throw new FileNotFoundException(uri.toString());
      }

      if (tempFile.exists()) {
        path = tempFile.getAbsolutePath();
      } else {      
        TransformAttachment attachment = null;
        // Any failure in the store, runtime errors included, is logged and handled like a missing
        // attachment.
        try {
          attachment = DotsDepend.attachmentStore().getAttachment(null, attachmentId, transform, true);
        } catch (Throwable e) {
          LOGD.w("Error getting the attachment from the attachmentStore: %s", e.getMessage());
        }

        if (attachment == null) {
          LOGD.w("Unable to fetch attachment %s", attachmentId);
          // The not-found image is served instead of failing; tempFile is never created in this
          // branch, so nothing is tracked for deletion.
          path = attachmentsProvidelet.getNotFoundImagePath();
        } else {
          Bitmap bitmap = attachment.getBitmap().bitmap;
  
          // A null bitmap leaves path null, which turns into FileNotFoundException below.
          if (bitmap != null) {
            FileOutputStream fOut = null;
            File partFile = null;
            try {
              // The PNG goes to a uniquely named part file that is then renamed, so tempFile
              // appears only when complete and a concurrent request that sees it existing never
              // reads a half-written image.
              partFile = File.createTempFile("part", null, tmpDir);
              fOut = new FileOutputStream(partFile);
              bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
              if (!partFile.renameTo(tempFile)) {
                throw new IOException("Unable to rename " + partFile.getName());
              }
              path = tempFile.getAbsolutePath();
            } catch (IOException ex) {
              // Covers failures to create, write or rename; the caller still gets an image, though
              // not the requested one.
              path = attachmentsProvidelet.getNotFoundImagePath();
            } finally {
              Closeables.closeQuietly(fOut);
              // After a successful rename partFile no longer exists, so this only removes
              // leftovers of a failed write or rename.
              if (partFile != null && partFile.exists()) {
                partFile.delete();
              }
            }
          }
        }
      }
    }
    if (path == null) {
      throw new FileNotFoundException(uri.toString());
    } else {
      LOGD.d("Temporary file saved at: %s", path);
      // Only real temp files are tracked; the not-found image lies outside tmpDir and is never
      // scheduled. Each serve refreshes the timestamp, pushing that file's deletion back by
      // another five minutes.
      if (tempFile != null && tempFile.exists()) {
        synchronized (tempFileLastRequestedTimestamp) {
          // A non-empty map means a task is already pending and will reschedule itself, so a
          // second chain is not started.
          if (tempFileLastRequestedTimestamp.isEmpty()) {
            // We only need to schedule a deletion if we were previously empty.
            LOGD.d("Scheduling a deletion of temporary files.");
            tempFileDeleter.schedule(makeTempFileDeletionTask(), TEMP_FILE_DELETION_DELAY + 500);
          }
          // Keep track of the temp files that we create and when they were last provided.
          tempFileLastRequestedTimestamp.put(tempFile, System.currentTimeMillis());
        }
      }
      // Length -1 is AssetFileDescriptor.UNKNOWN_LENGTH, so the descriptor covers the whole file
      // from offset 0.
      return new AssetFileDescriptor(ParcelFileDescriptor.open(
          new File(path), ParcelFileDescriptor.MODE_READ_ONLY), 0, -1);
    }
  }



  /**
   * Returns whether the given file resolves to a location inside the temporary directory.
   */
  private boolean isInsideTmpDir(File file) {
    try {
      String base = tmpDir.getCanonicalPath();
      String target = file.getCanonicalPath();
      // Appending the separator stops a sibling such as "exported_content_tmpdir2" from passing as
      // inside, and tmpDir itself also fails; a path that can't be resolved counts as outside.
      return target.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Returns a non-cropping transform whose dimensions are capped at the given size.
   */
  private Transform capTransformAt(Transform transform, int width, int height) {
    // Never request a bitmap that will be larger than the provided size.
    if (transform != null) {
      // Example: a requested 1024 by 300 becomes 600 by 300, and smaller sizes pass through
      // unchanged; cropping is turned off whatever the input transform asked for.
      width = Math.min(width, transform.getWidth());
      height = Math.min(height, transform.getHeight());
    }
    return new Transform.Builder().noCrop(true).dimensions(width, height).build();
  }
  
  /**
   * Reads w and h, using one given alone for both: "?h=250" gives 250 by 250. A non-numeric value
   * or no parameters returns null, and the caller then falls back to the path transform.
   */
  private Transform parseDimensionParameters(Uri uri) {
    String widthParam = uri.getQueryParameter("w");
    String heightParam = uri.getQueryParameter("h");

    if (widthParam == null && heightParam != null) {
      widthParam = heightParam;
    } else if (widthParam != null && heightParam == null) {
      heightParam = widthParam;
    }

    if (widthParam != null && heightParam != null) {
      int width;
      int height;
      try {
        width = Integer.parseInt(widthParam);
        height = Integer.parseInt(heightParam);
      } catch (NumberFormatException e) {
        return null;
      }

      return new Transform.Builder().noCrop(true).dimensions(width, height).build();
    }
    return null;
  }

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Only blob ids, editions and posts can be queried; matched attachment and blob file types
    // fall to the default and throw.
    int uriType = getMatch(uri);

    switch (uriType) {
      case DotsContract.BLOB_IDS:
        return blobProvidelet.query(uriType, uri, projection, selection, selectionArgs, sortOrder);
      case DotsContract.ALL_EDITIONS:
        return editionProvidelet.query(uriType, uri, projection, selection, selectionArgs,
            sortOrder);
      case DotsContract.ALL_POSTS:
        return postProvidelet.query(uriType, uri, projection, selection, selectionArgs, sortOrder);
      default:
        throw newIllegalArgumentException(uri);
    }
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw newUnsupportedOperationException("update");
  }

  @Override
  public String getType(Uri uri) {
    throw newUnsupportedOperationException("getType");
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    throw newUnsupportedOperationException("bulkInsert");
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw newUnsupportedOperationException("insert");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw newUnsupportedOperationException("delete");
  }

  private int getMatch(Uri uri) {
    // The matcher was built with UriMatcher.NO_MATCH, which is -1, so unmatched URIs fail here
    // before any dispatch.
    int match = uriMatcher.match(uri);
    if (match < 0) {
      throw newIllegalArgumentException(uri);
    }
    return match;
  }

  private static IllegalArgumentException newIllegalArgumentException(Uri uri) {
    return new IllegalArgumentException("Unsupported uri: " + uri);
  }

  private static UnsupportedOperationException newUnsupportedOperationException(String apiName) {
    return new UnsupportedOperationException(apiName + "() is not supported");
  }
}
