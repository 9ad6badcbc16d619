/*
 * IOException that also records which store file path was found corrupt, separately from the
 * message.
 */
package com.google.apps.dots.android.dotslib.content;

import java.io.IOException;

public class IFileSystemStoreCorruptionException extends IOException {

  public final String storePath;

  public IFileSystemStoreCorruptionException(String path, String message) {
    super(message);
    storePath = path;
  }

}
