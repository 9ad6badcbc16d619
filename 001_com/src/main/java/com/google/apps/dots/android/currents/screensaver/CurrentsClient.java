/*
 * Reads content that a target package exports through a content provider whose authority is the
 * package name followed by ".exported". Edition and post queries return the provider's cursors as
 * they are. Blob and attachment reads open streams, and a missing file becomes null.
 * readPostResult opens a "pr" blob and parses it as a protocol buffer message. It returns null
 * when the blob is missing or parsing fails, and closes the stream in both cases.
 */
package com.google.apps.dots.android.currents.screensaver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.io.Closeables;
import com.google.protos.dots.DotsShared;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class to access the Currents content resolver
 */
public class CurrentsClient implements Constants {
  private static final ScreensaverLog LOG = ScreensaverLog.get(CurrentsClient.class);

  private final String targetPackageName;
  private final String contentUriBase;
  private final Context context;

  public CurrentsClient(Context context, String targetPackageName) {
    this.context = context;
    this.targetPackageName = targetPackageName;
    this.contentUriBase = "content://" + targetPackageName + ".exported";
  }

  private InputStream readBlob(String blobTypeDir, String aid, String key) {
    Uri uri = Uri.parse(String.format(contentUriBase + "/blob/%s/%s/%s", blobTypeDir, aid, key));
    ContentResolver resolver = context.getContentResolver();
    try {
      return resolver.openInputStream(uri);
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  /** Returns an input stream opened on the specified attachment, or null if none exists. */
  public InputStream getAttachmentStream(String attachmentId) {
    // The caller owns the returned stream and must close it.
    Uri uri = Uri.parse(contentUriBase + "/att/" + attachmentId + "?noplaceholder");
    ContentResolver resolver = context.getContentResolver();
    try {
      return resolver.openInputStream(uri);
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  public String getTargetPackageName() {
    return targetPackageName;
  }

  /**
   * A null projection and selection ask for every column and row, ordered by sortOrder.
   * ContentResolver.query can return null, for example when no provider matches the URI.
   */
  public Cursor queryEditions(String sortOrder) {
    String uriString = contentUriBase + "/edition";
    LOG.d(false, "queryEditions uri: " + uriString);
    Uri uri = Uri.parse(uriString);
    ContentResolver resolver = context.getContentResolver();
    return resolver.query(
        uri,
        null, // projection
        null, // selection
        null, // selectionArgs
        sortOrder);
  }

  public Cursor queryPosts(String sortOrder) {
    String uriString = contentUriBase + "/posts";
    LOG.d(false, "queryPosts uri: " + uriString);
    Uri uri = Uri.parse(uriString);
    ContentResolver resolver = context.getContentResolver();
    return resolver.query(
        uri,
        null, // projection
        null, // selection
        null, // selectionArgs
        sortOrder);
  }

  public DotsShared.PostResult readPostResult(String aid, String key) {
    InputStream in = readBlob("pr", aid, key);
    if (in == null) {
      return null;
    }
    try {
      // mergeFrom reads the stream to its end before build checks the message.
      return DotsShared.PostResult.newBuilder().mergeFrom(in).build();
    } catch (IOException e) {
      return null;
    } finally {
      // A quiet close means a failure while closing cannot replace the parsed result or the null.
      Closeables.closeQuietly(in);
    }

  }
}
