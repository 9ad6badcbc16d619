package com.google.apps.dots.android.dotslib.content;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;

import com.google.apps.dots.android.dotslib.util.FileUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.protos.dots.DotsShared.SyncFile;
import com.google.protos.dots.DotsShared.SyncHandshake;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * FileSynchronizer provides an interface for working with a set of files that can be synced from a
 * remote source.
 *
 * <p>Synced files live locally in a file system directory and are copied from assets at startup.
 */
public class FileSynchronizer {

  public interface UpdateListener {
    /** Called sometime after a synced file has been updated. */
    void syncedFileUpdated(String filename);
  }

  // Layout engine version reported in sync handshakes.
  public static final int LAYOUT_ENGINE_VERSION = 2;

  private static final Logd LOGD = Logd.get(FileSynchronizer.class);

  private static final int BUF_SIZE = 4096;
  private static final String SYNCED_OUTPUT_DIR = "synced";
  private static final String TEMP_FILE_EXTENSION = ".tmp";
  private static final String SYNCED_ASSETS_DIR = "synced";
  private static FileSynchronizer singleton;

  private final Set<UpdateListener> updateListeners = Sets.newHashSet();
  /** Handshake describing the files currently in the managed directory */
  private SyncHandshake currentSyncHandshake;

  /** The {@link Context} with which this object was created */
  private final Context applicationContext;

  /** Path to managed directory, which is created if it doesn't exist */
  private final String managedDirectoryPath;
  /** Last modification time of the installed package */
  private final long packageTime;

  /**
   * Count of open file readers; file updates must not occur when this is greater than zero.
   */
  private final AtomicInteger readerCount = new AtomicInteger();

  /**
   * Constructor, which sets up the directory for synced files, if necessary
   *
   * @param context The application's context
   */
  private FileSynchronizer(Context context) {
    // Prep the output directory for synced files
    applicationContext = context.getApplicationContext();
    managedDirectoryPath = applicationContext.getDir(SYNCED_OUTPUT_DIR,
        android.content.Context.MODE_PRIVATE).getAbsolutePath();
    new File(managedDirectoryPath).mkdirs();

    // Retrieve the package install time for comparisons
    PackageManager manager = applicationContext.getPackageManager();
    ApplicationInfo info;
    try {
      info = manager.getApplicationInfo(applicationContext.getPackageName(), 0);
    } catch (NameNotFoundException nnfe) {
      throw new RuntimeException("Failed to retrieve application info", nnfe);
    }

    // The modification time of the installed package file; an app update makes it newer than
    // previously copied assets.
    packageTime = new File(info.sourceDir).lastModified();
    updateFromLocalFiles();
  }

  /**
   * One IOException ends the loop, so assets after the failing one are not copied on this pass.
   */
  private void copyAssetFilesIfNewer() {
    try {
      // Loop through assets and copy files, as needed
      AssetManager assetManager = applicationContext.getAssets();
      for (String filename : assetManager.list(SYNCED_ASSETS_DIR)) {
        File localFile = getFile(filename);

        // Copy if the file does not already exist in storage or if its
        // timestamp is older than the package
        if (!localFile.exists() || localFile.lastModified() < packageTime) {
          // Retrieve the file from assets
          InputStream assetInput = assetManager.open(SYNCED_ASSETS_DIR + "/" + filename);
          // saveFile gives the local file a fresh modification time, so it is not copied again
          // until the package becomes newer. A synced file older than the package is overwritten
          // by the bundled asset.
          try {
            saveFile(filename, ByteStreams.toByteArray(assetInput));
          } finally {
            Closeables.closeQuietly(assetInput);
          }
          LOGD.i("Copied synced file from assets: %s", filename);
        }
      }
    } catch (IOException ie) {
      // Don't crash, just log the failure.
      LOGD.e(ie, "Failed to copy synced assets");
    }
  }

  /**
   * Generates a SyncHandshake with SyncFile objects representing files managed by this
   * synchronizer.
   */
  private SyncHandshake generateHandshakeSync() {
    SyncHandshake.Builder builder = SyncHandshake.newBuilder()
        .setLayoutEngineVersion(LAYOUT_ENGINE_VERSION);
    // list() returns null if the directory is missing or cannot be read; the handshake then has no
    // files.
    String[] filenames = new File(managedDirectoryPath).list();
    if (filenames != null) {
      for (String filename : filenames) {
        // Skips intermediate files left by saveFile.
        if (!filename.endsWith(TEMP_FILE_EXTENSION)) {
          builder.addFile(generateSyncFile(filename));
        }
      }
    }
    return builder.build();
  }

  /** Generates a SyncFile object for the specified filename */
  private SyncFile.Builder generateSyncFile(String filename) {
    SyncFile.Builder builder = SyncFile.newBuilder().setFilename(filename);
    CRC32 checksum = new CRC32();
    FileInputStream input = null;
    try {
      // Read the file, calculating a checksum along the way
      input = new FileInputStream(getFile(filename));
      byte[] buf = new byte[BUF_SIZE];
      int bytesRead = 0;

      // Generate CRC
      while ((bytesRead = input.read(buf)) != -1) {
        checksum.update(buf, 0, bytesRead);
      }
    } catch (IOException ie) {
      // On a read failure the hash covers only the bytes read so far; a missing file hashes as 0,
      // the CRC32 of no data.
      LOGD.e(ie, "Failed to generate SyncFile for %s", filename);
    } finally {
      Closeables.closeQuietly(input);
    }
    builder.setHash(checksum.getValue());
    LOGD.i("Computed hash for file: %s, checksum: %d", filename, builder.getHash());
    return builder;
  }

  /** Gets the File instance from the managed directory */
  private File getFile(String filename) {
    return new File(managedDirectoryPath, filename);
  }

  /** Gets the File instance for a name that must resolve to a location inside the managed directory */
  private File getFileInManagedDirectory(String filename) throws IOException {
    File file = getFile(filename);
    // The trailing separator stops a sibling such as "synced2/x" from matching the prefix
    // "synced". Names like "../x" resolve outside and are rejected, and so does the directory
    // itself.
    String basePath = new File(managedDirectoryPath).getCanonicalPath() + File.separator;
    if (!file.getCanonicalPath().startsWith(basePath)) {
      throw new IOException("Invalid synced file name: " + filename);
    }
    return file;
  }

  public static FileSynchronizer getInstance(Context context, boolean maybeRefreshFiles) {
    Preconditions.checkNotNull(context);

    // The context is used only by the first call.
    if (singleton == null) {
      singleton = new FileSynchronizer(context);
    } else if (maybeRefreshFiles) {
      singleton.updateFromLocalFiles();
    }
    return singleton;
  }

  /** Notifies all registered listeners that a synced file has been modified. */
  private void notifyUpdateListeners(String filename) {
    // Copy the set of listeners to allow concurrent modification
    ImmutableList<UpdateListener> listeners;
    synchronized (updateListeners) {
      listeners = ImmutableList.copyOf(updateListeners);
    }
    // Iterates a copy, so a listener may unregister during its callback.
    for (UpdateListener listener : listeners) {
      listener.syncedFileUpdated(filename);
    }
  }

  /** Saves the given byte array as a file in the managed directory */
  private void saveFile(final String filename, byte[] data) throws IOException {
    // First write to an intermediate file
    File synchedFile = getFileInManagedDirectory(filename);
    File temp = getFileInManagedDirectory(filename + TEMP_FILE_EXTENSION);
    // Writing to a temp file and then renaming means readers never see a partly written file.
    FileUtil.writeBytes(LOGD.getTag(), "synced file", temp, data);
    int attemptCount = 0;
    while (true) {
      synchronized (this) {
        // Checked under the same lock that getInputStream and getParcelFileDescriptor take, so no
        // reader can open between this check and the rename. Sleeping while holding the lock also
        // holds off new readers.
        if (readerCount.get() == 0) {
          if (!temp.renameTo(synchedFile)) {
            LOGD.e("Failed to save: %s", filename);
          }
          // Leaving the loop releases the lock before listeners run.
          break;  // don't retake this lock for the notification
        }
        try {
          Thread.sleep(10);
        } catch (InterruptedException ex) {
          // no biggie
        }

        // 200 attempts of 10 ms is about 2 s. A stream that is never closed would otherwise block
        // every save forever.
        if (++attemptCount == 200) {
          // About 2s has elapsed; assume the reader count is stale
          readerCount.set(0);
        }
      }
    }

    // Notify observers of the update
    notifyUpdateListeners(filename);
  }

  /** Copies newer assets and regenerates the current handshake */
  private void updateFromLocalFiles() {
    copyAssetFilesIfNewer();
    // Replaced under the lock that getSyncHandshake reads with.
    synchronized (this) {
      currentSyncHandshake = generateHandshakeSync();
    }
  }

  /** Gets the absolute path to a synced file */
  String getFilePath(String filename) {
    return getFile(filename).getAbsolutePath();
  }

  /**
   * Allows to get an InputStream from managed file. FileSynchronizer keeps track of all the
   * InputStreams that are open and delay file updates until all input streams have been properly
   * closed.
   */
  public InputStream getInputStream(String filename) throws FileNotFoundException {
    Preconditions.checkNotNull(filename);
    synchronized (this) {
      // Counted under the lock, so a save cannot rename the file while this stream is being
      // opened.
      InputStream stream = new FileInputStream(getFile(filename)) {
        private boolean closed = false;

        @Override
        public void close() throws IOException {
          super.close();
          // A repeated close decrements the count only once.
          if (!closed) {
            closed = true;
            int count = readerCount.decrementAndGet();
            if (count < 0) {
              throw new IllegalStateException("Invalid readerCount: " + readerCount);
            }
          }
        }
      };
      readerCount.incrementAndGet();
      return stream;
    }
  }

  /**
   * Allows to get an ParcelFileDescriptor from managed file. FileSynchronizer keeps track of all
   * the PFDs that are open and delay file updates until all PFDs have been properly closed.
   */
  public ParcelFileDescriptor getParcelFileDescriptor(String filename) throws FileNotFoundException {
    Preconditions.checkNotNull(filename);
    synchronized (this) {
      ParcelFileDescriptor pfd = new ParcelFileDescriptor(ParcelFileDescriptor.open(getFile(filename),
          ParcelFileDescriptor.MODE_READ_ONLY)) {
        private boolean closed = false;

        @Override
        public void close() throws IOException {
          super.close();
          if (!closed) {
            closed = true;
            int count = readerCount.decrementAndGet();
            // Unlike the stream variant, a negative count is reset to zero instead of thrown.
            if (count < 0) {
              // Rather than throwing an exception, just set it to zero after logging.
              LOGD.w("Reader count below zero: %d", count);
              readerCount.set(0);
            }
          }
        }
      };
      readerCount.incrementAndGet();
      return pfd;
    }
  }

  /** Returns the SyncHandshake for internal use. */
  public SyncHandshake getSyncHandshake() {
    synchronized (this) {
      return currentSyncHandshake;
    }
  }

  /** Adds a listener that gets notified when a synced file has been saved */
  public void registerUpdateListener(UpdateListener listener) {
    Preconditions.checkNotNull(listener);
    synchronized (updateListeners) {
      updateListeners.add(listener);
    }
  }

  /** Removes a listener from the list of those that will get update callbacks. */
  public void unregisterUpdateListener(UpdateListener listener) {
    Preconditions.checkNotNull(listener);
    synchronized (updateListeners) {
      updateListeners.remove(listener);
    }
  }

  /**
   * Updates the repository from a list of SyncFile protos that have had their byte data filled in
   */
  public void updateFromHandshake(SyncHandshake handshake) {
    Preconditions.checkNotNull(handshake);

    // Save the files
    for (SyncFile file : handshake.getFileList()) {
      try {
        saveFile(file.getFilename(), file.getContent().toByteArray());
        LOGD.i("Updated synced file: %s", file.getFilename() + ", checksum: "
            + file.getHash());
      } catch (IOException ie) {
        // A failed file is logged and the remaining files are still saved.
        LOGD.e("Failed to save synced filed: %s", file.getFilename());
      }
    }

    // Refresh from assets and regenerate the handshake if any files were received.
    if (handshake.getFileCount() > 0) {
      // Regenerates the handshake so its hashes reflect the received files.
      updateFromLocalFiles();
    }
  }
}
