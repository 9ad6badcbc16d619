package com.google.apps.dots.android.dotslib.content;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A run of bytes inside a file on disk: a whole isolated file, or one file's slice of a shared
 * IFileSystem store file.
 */
public class FileRegion {

  public final String path;
  public final long offset;
  public final long length;

  public FileRegion(String path, long offset, long length) {
    this.path = path;
    this.offset = offset;
    this.length = length;
  }

  /**
   * Opens the file read-only; the descriptor covers only this region.
   */
  public AssetFileDescriptor makeAssetFileDescriptor() throws FileNotFoundException {
    ParcelFileDescriptor pfd =
        ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    return new AssetFileDescriptor(pfd, offset, length);
  }

  @Override
  public String toString() {
    return String.format("FileRegion[%s, %d, %d]", path, offset, length);
  }
}
