package com.google.apps.dots.android.dotslib.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.StatFs;
import android.util.Log;

import com.google.apps.dots.android.dotslib.provider.NoSpaceLeftException;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper methods for working with files including a central method for handling errors uniformly,
 * making sure they are logged and treating out of space errors specially.
 */
public class FileUtil {

  private static final Logd LOGD = Logd.get(FileUtil.class);
  private static final String TEMP_SUFFIX = ".tmp";

  /**
   * Returns true if the filename is a temp file.
   */
  public static boolean isTempFile(String filename) {
    return filename != null && filename.endsWith(TEMP_SUFFIX);
  }

  /**
   * Returns the bytes in this file or null if the file is empty or does not exist.
   */
  public static byte[] readBytes(File file) throws IOException {
    byte[] result = null;
    // An empty or missing file yields null rather than a zero-length array, so callers must check
    // for null.
    if (file != null && file.exists() && file.length() != 0) {
      InputStream in = null;
      try {
        in = new FileInputStream(file);
        result = ByteStreams.toByteArray(in);
      } finally {
        Closeables.closeQuietly(in);
      }
    }
    return result;
  }

  /**
   * Try to recursively delete a directory. Returns true if it existed.
   */
  public static boolean deleteDir(File fileOrDir) {
    boolean deleted = false;
    if (fileOrDir != null && fileOrDir.exists()) {
      deleteDirInternal(fileOrDir);
      deleted = true;
    }
    return deleted;
  }

  private static void deleteDirInternal(File fileOrDir) {
    // listFiles returns null for a plain file or on an I/O error, in which case only fileOrDir
    // itself is deleted.
    File[] contents = fileOrDir.listFiles();
    if (contents != null) {
      for (File file : contents) {
        if (file.isDirectory()) {
          deleteDirInternal(file);
        } else {
          file.delete();
        }
      }
    }
    // Children go first because File.delete does not remove a non-empty directory.
    fileOrDir.delete();
  }

  /**
   * Writes a bitmap to a file with specified compression format and quality.
   */
  public static void writeBitmap(String resourceId, String format, File file, Bitmap bitmap,
      CompressFormat compressFormat, int quality) throws IOException {
    // Data goes to a temp file beside the target and is then renamed over it, so the rename stays
    // on one filesystem and the target never holds a partial write.
    File tempFile = createTempFileFor(file);
    boolean wroteFile = false;
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(tempFile);
      bitmap.compress(compressFormat, quality, out);
      wroteFile = tempFile.renameTo(file);
    } catch (IOException e) {
      handle(resourceId, format, tempFile, e);
    } finally {
      // The temp file is removed whenever the rename did not happen, including after an exception.
      cleanup(out, !wroteFile, tempFile);
    }
  }

  /**
   * Writes the specified bytes in a single operation.
   */
  public static void writeBytes(
      String resourceId, String format, File file, byte[] bytes) throws IOException {
    writeBytes(resourceId, format, file, bytes, 0, bytes.length);
  }

  /**
   * Writes the specified bytes at the specified offset and length in a single operation.
   */
  public static void writeBytes(
      String resourceId, String format, File file, byte[] bytes, int offset, int length)
      throws IOException {
    File tempFile = createTempFileFor(file);
    boolean wroteFile = false;
    OutputStream out = null;
    try {
      out = new FileOutputStream(tempFile);
      out.write(bytes, offset, length);
      wroteFile = tempFile.renameTo(file);
    } catch (IOException e) {
      handle(resourceId, format, tempFile, e);
    } finally {
      cleanup(out, !wroteFile, tempFile);
    }
  }

  /**
   * Writes from an InputStream to a temp file in a single operation.
   */
  public static void writeStream(
      String resourceId, String format, File file, InputStream in) throws IOException {
    File tempFile = createTempFileFor(file);
    boolean wroteFile = false;
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(tempFile);
      ByteStreams.copy(in, out);
      wroteFile = tempFile.renameTo(file);
    } catch (IOException e) {
      handle(resourceId, format, tempFile, e);
    } finally {
      cleanup(out, !wroteFile, tempFile);
    }
  }

  /**
   * Removes a file if it exists.
   */
  public static boolean removeFile(File file) {
    boolean deleted = false;
    try {
      if (file != null && file.exists()) {
        deleted = file.delete();
      }
    } catch (RuntimeException e) {
      LOGD.w(e, "Unable to remove file: %s", file);
    }
    return deleted;
  }

  /**
   * Removes a empty file if it exist.
   */
  public static boolean removeEmptyFile(File file) {
    boolean deleted = false;
    try {
      if (file != null && file.exists() && file.length() == 0) {
        deleted = file.delete();
      }
    } catch (RuntimeException e) {
      LOGD.w(e, "Unable to remove empty file: %s", file);
    }
    return deleted;
  }

  /**
   * Best effort to find the amount of free space at the location where {@code file} will be
   * stored. Returns zero if it failed to get the free space.
   */
  public static long getFreeBytes(File file) {
    long freeBytes = 0;
    StatFs stats = getStatFs(file);
    if (stats != null) {
      // Cast before multiplying to avoid int overflow: 2,000,000 blocks of 4096 bytes is
      // 8,192,000,000, past the int maximum.
      freeBytes = (long) stats.getAvailableBlocks() * stats.getBlockSize();
    }
    return freeBytes;
  }

  /**
   * Best effort to find the amount of total space at the location where {@code file} will be
   * stored. Returns zero if it failed to get the total space.
   */
  public static long getTotalBytes(File file) {
    long freeBytes = 0;
    StatFs stats = getStatFs(file);
    if (stats != null) {
      freeBytes = (long) stats.getBlockCount() * stats.getBlockSize();
    }
    return freeBytes;
  }

  /**
   * Returns the closest ancestor of the given file that exists. Will return the File 'file'
   * itself, if it exists. Returns {@code null} if no ancestor exists.
   */
  public static File getNearestExistingAncestor(File file) {
    Preconditions.checkNotNull(file);
    // Walks up through parents; the result is null only when even the root is missing.
    while (file != null && !file.exists()) {
      file = file.getParentFile();
    }
    return file;
  }

  public static StatFs getStatFs(File file) {
    StatFs stats = null;
    // StatFs needs an existing path, so space for a file not yet created is read from its nearest
    // existing ancestor.
    File ancestor = getNearestExistingAncestor(file);
    if (ancestor != null) {
      stats = new StatFs(ancestor.getAbsolutePath());
    }
    return stats;
  }

  private static File createTempFileFor(File file) throws IOException {
    // File.createTempFile requires a prefix of at least three characters, so the target name must
    // be that long; a random part and .tmp are appended.
    return File.createTempFile(file.getName(), TEMP_SUFFIX, file.getParentFile());
  }

  private static void cleanup(OutputStream out, boolean deleteTempFile, File tempFile) {
    Closeables.closeQuietly(out);
    if (deleteTempFile) {
      removeFile(tempFile);
    }
  }

  private static void handle(
      String resourceId, String format, File file, IOException e) throws IOException {
    Log.w(resourceId, String.format("Error %s writing %s to file %s", e, format, file));
    // Always throws: out-of-space errors become NoSpaceLeftException and others are rethrown
    // unchanged, after logging with resourceId as the tag.
    if (NoSpaceLeftException.detect(e)) {
      throw NoSpaceLeftException.create(e);
    } else {
      throw e;
    }
  }
}
