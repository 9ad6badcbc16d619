/*
 * Deletes a file as a sync step; for a directory with traverse set it expands into one traversing
 * child per entry plus a final non-traversing child for the directory itself, because File.delete
 * only removes empty directories.
 */
package com.google.apps.dots.android.dotslib.sync;

import java.io.File;

/**
 * Deletes a file, or a whole directory tree when traverse is set.
 */
public class DeleteFileNode extends BaseSyncNode {
  private final File file;
  private final boolean traverse;

  public DeleteFileNode(File file, boolean traverse) {
    this.file = file;
    this.traverse = traverse;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    if (file.isDirectory() && traverse) {
      // listFiles returns null on an I/O error, and then only the directory's own node is added.
      File[] files = file.listFiles();
      if (files != null) {
        for (File subfile : files) {
          addChild(new DeleteFileNode(subfile, true));
        }
      }
      addChild(new DeleteFileNode(file, false));
    } else {
      file.delete();
    }
    return super.syncSelf();
  }
}
