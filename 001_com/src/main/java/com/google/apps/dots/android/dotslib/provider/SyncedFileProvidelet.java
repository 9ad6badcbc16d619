/*
 * Serves files held by the file synchronizer, naming each file by the URI's last path segment.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;

import java.io.FileNotFoundException;
import java.net.URLConnection;

public class SyncedFileProvidelet extends AbstractProvidelet {
  public static final String PATH = "synced";

  private String getFilename(Uri uri) {
    return uri.getLastPathSegment();
  }

  public String getContentType(Uri uri) {
    // Guesses from the extension at the end of the full URI string, and returns null when that
    // extension is not recognized.
    return URLConnection.guessContentTypeFromName(uri.toString());
  }

  @Override
  public AssetFileDescriptor openAssetFile(int match, Uri uri, String mode, ContentProvider provider)
      throws FileNotFoundException {
    String filename = getFilename(uri);
    // Offset 0 with unknown length exposes the whole descriptor.
    return new AssetFileDescriptor(DotsDepend.fileSynchronizer()
        .getParcelFileDescriptor(filename), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
  }
}
