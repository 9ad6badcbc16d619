/*
 * Serves blob files and blob id listings from a BlobStore, driven by the uri path. The last path
 * segments give the blob type directory name, the app id and, for a single blob, the blob id;
 * getBlobType turns the directory name into a BlobType by comparing it with each type's dir name.
 * openAssetFile handles only the BLOB code and query only the BLOB_IDS code; any other code throws
 * IllegalArgumentException.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.res.AssetFileDescriptor;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Handles requests for files in the Dots blobstore, responding with a file descriptor pointing to
 * the appropriate, open file.
 *
 * For queries for blob ids, a cursor is returned with the list of blob ids for the given directory.
 */
public class BlobProvidelet extends AbstractProvidelet {
  /**
   * Uri patterns: blob/<type dir>/<app id>/<blob id> for one file and blob_ids/<type dir>/<app id>
   * for a listing.
   */
  public static final String PATH_BLOB = "blob/*/*/*";
  public static final String PATH_BLOB_IDS = "blob_ids/*/*";
  private final BlobStore blobStore;

  public BlobProvidelet(BlobStore blobStore) {
    this.blobStore = blobStore;
  }

  /**
   * Linear scan over all BlobType values; a name that matches none throws
   * IllegalArgumentException, which then propagates out of openAssetFile or query.
   */
  private static BlobStore.BlobType getBlobType(String dirName) {
    for (BlobStore.BlobType blobType : BlobStore.BlobType.values()) {
      if (blobType.getDirName().equals(dirName)) {
        return blobType;
      }
    }
    throw new IllegalArgumentException(dirName + " not a valid BlobType dir name");
  }

  private AssetFileDescriptor openBlob(List<String> pathSegments) throws FileNotFoundException {
    // Segments are read from the end, so segments ahead of the pattern don't shift them; e.g.
    // [blob, <dir>, app1, b7] gives type dir <dir>, app id app1 and blob id b7.
    String blobTypeDirName = pathSegments.get(pathSegments.size() - 3);
    String appId = pathSegments.get(pathSegments.size() - 2);
    String blobId = pathSegments.get(pathSegments.size() - 1);
    return blobStore.open(appId, blobId, getBlobType(blobTypeDirName));
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
  private Cursor queryBlobIds(List<String> pathSegments) {
    // Here the last two segments are the type dir and the app id, since a listing has no blob id.
    String blobTypeDirName = pathSegments.get(pathSegments.size() - 2);
    String appId = pathSegments.get(pathSegments.size() - 1);

    List<String> blobIds = blobStore.getBlobIds(appId, getBlobType(blobTypeDirName));
    // One-column cursor named blobId with one row per id, its initial capacity sized to the list.
    MatrixCursor cursor = new MatrixCursor(new String[] { "blobId" }, blobIds.size());
    for (String blobId : blobIds) {
      cursor.addRow(new Object[] { blobId });
    }
    return new CrossProcessCursorWrapper(cursor);
  }

  @Override
  public AssetFileDescriptor openAssetFile(int code, Uri uri, String mode, ContentProvider provider)
      throws FileNotFoundException {
    switch (code) {
      // Blob uri.
      case DotsContract.BLOB:
        return openBlob(uri.getPathSegments());
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
  }

  @Override
  public Cursor query(
      int code, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    switch (code) {
      // Blob ids uri.
      case DotsContract.BLOB_IDS:
        return queryBlobIds(uri.getPathSegments());
      default:
        throw new IllegalArgumentException("Unsupported uri: " + uri);
    }
  }
}
