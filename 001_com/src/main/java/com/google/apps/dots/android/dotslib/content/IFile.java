/*
 * Represents one file in a file system named by a path, and hands most operations to IFileSystem.
 * When isolated is set, a call goes to a static IFileSystem helper keyed by both paths. Otherwise
 * the call borrows an instance with getInstance, delegates to it, and returns it with freeInstance
 * in a finally block, so the instance is released even when the delegate throws. Stream and
 * descriptor access build on makeFileRegion, and write goes through writeStream.
 */
package com.google.apps.dots.android.dotslib.content;

import android.content.res.AssetFileDescriptor;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class IFile {
  public final String fileSystemPath;
  /**
   * Decides, in each method that branches, between the static isolated helpers and a borrowed
   * IFileSystem instance.
   */
  public final boolean isolated;

  public final String filePath;

  /**
   * Null paths fail here through Preconditions, so the methods below can rely on non-null paths.
   */
  public IFile(String fileSystemPath, String filePath, boolean isolated) {
    Preconditions.checkNotNull(fileSystemPath);
    Preconditions.checkNotNull(filePath);
    this.fileSystemPath = fileSystemPath;
    this.isolated = isolated;
    this.filePath = filePath;
  }

  public boolean delete() {
    if (isolated) {
      return IFileSystem.deleteIsolatedFile(fileSystemPath, filePath);
    } else {
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, isolated);
      // No file system instance is treated as nothing deleted.
      if (fs == null) {
        return false;
      }
      try {
        return fs.deleteFile(filePath, isolated);
      } finally {
        IFileSystem.freeInstance(fs);
      }
    }
  }

  public boolean exists() {
    if (isolated) {
      return IFileSystem.isolatedFileExists(fileSystemPath, filePath);
    } else {
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, isolated);
      if (fs == null) {
        return false;
      }
      try {
        return fs.fileExists(filePath, isolated);
      } finally {
        IFileSystem.freeInstance(fs);
      }
    }
  }

  /**
   * Always resolves through the isolated lookup, whatever the isolated flag holds.
   */
  public String getIsolatedFilepath() {
    return IFileSystem.getIsolatedFile(fileSystemPath, filePath).getAbsolutePath();
  }

  /**
   * Returns -1 both when no instance is available and when the delegate reports the file missing.
   */
  public int length() {
    if (isolated) {
      return IFileSystem.getIsolatedFileLength(fileSystemPath, filePath);
    } else {
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, isolated);
      if (fs == null) {
        return -1;
      }
      try {
        return fs.getLength(filePath, isolated);
      } catch (FileNotFoundException e) {
        return -1;
      } finally {
        IFileSystem.freeInstance(fs);
      }
    }
  }

  /**
   * Built from makeFileRegion, so it fails the same way that method does.
   */
  public AssetFileDescriptor makeAssetFileDescriptor() throws FileNotFoundException {
    return makeFileRegion().makeAssetFileDescriptor();
  }

  public FileRegion makeFileRegion() throws FileNotFoundException {
    if (isolated) {
      return IFileSystem.makeIsolatedFileRegion(fileSystemPath, filePath);
    } else {
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, isolated);
      if (fs == null) {
        // A missing file system is reported the same way as a missing file.
        throw new FileNotFoundException();
      }
      try {
        return fs.makeFileRegion(filePath, isolated);
      } finally {
        IFileSystem.freeInstance(fs);
      }
    }
  }

  /**
   * Chains region, then descriptor, then stream.
   */
  public InputStream makeInputStream() throws FileNotFoundException, IOException {
    return makeAssetFileDescriptor().createInputStream();
  }

  public byte[] read() throws FileNotFoundException, IOException {
    if (isolated) {
      return IFileSystem.readIsolatedFile(fileSystemPath, filePath);
    } else {
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, isolated);
      if (fs == null) {
        throw new FileNotFoundException();
      }
      try {
        return fs.readFile(filePath, isolated);
      } finally {
        IFileSystem.freeInstance(fs);
      }
    }
  }

  @Override
  public String toString() {
    return String.format("IFile[fs: %s, path:%s]", fileSystemPath, filePath);
  }

  public void write(byte[] bytes) throws IOException {
    // Wrapping the bytes lets both storage paths share one write routine.
    writeStream(new ByteArrayInputStream(bytes));
  }

  public void writeStream(InputStream inputStream) throws IOException {
    if (isolated) {
      IFileSystem.writeIsolatedStream(fileSystemPath, filePath, inputStream);
    } else {
      // Passes true to getInstance, while the delegate still gets the isolated flag, which is
      // false on this branch.
      IFileSystem fs = IFileSystem.getInstance(fileSystemPath, true);
      if (fs == null) {
        throw new IOException("Unable to create filesystem at path: " + fileSystemPath);
      }
      try {
        fs.writeStream(filePath, inputStream, isolated);
      } finally {
        IFileSystem.freeInstance(fs);
      }
    }
  }
}
