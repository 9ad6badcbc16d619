package com.google.apps.dots.android.dotslib.content;

import android.content.res.AssetFileDescriptor;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.util.BytePool;
import com.google.apps.dots.android.dotslib.util.FileUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A simple filesystem implemented contiguously.
 */
public class IFileSystem {

  // *** Static data ***
  private static final Logd LOGD = Logd.get(IFileSystem.class);
  /**
   * Store files are named "<storeIndex>.fs", e.g. "3.fs". Any name with this suffix is never
   * treated as an isolated file.
   */
  private static final String STORE_EXTENSION = ".fs";
  /**
   * Limit on a path's encoded bytes. With 12 bytes of fields per entry, a full header needs 8 +
   * 100 * (12 + 187) = 19,908 bytes, which fits in HEADER_SIZE.
   */
  private static final int MAX_ENCODED_FILE_PATH_LENGTH = 187;
  // The max number of files that may be encoded in a single header.
  private static final int MAX_FILES_PER_STORE = 100; // ~20,000 byte header
  /**
   * Every store file is at least this long, so file data always starts at or after this offset.
   */
  private static final int HEADER_SIZE = 20000;
  /**
   * When more than this many instances are open, getInstance closes every instance whose refCount
   * is 0.
   */
  private static final int FS_CLEANUP_THRESHOLD = 6;
  private static final FilenameFilter isolatedFileFilter = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String filename) {
      return !filename.endsWith(STORE_EXTENSION);
    }
  };

  private static final FilenameFilter storesFileFilter = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String filename) {
      return filename.endsWith(STORE_EXTENSION);
    }
  };

  /**
   * Concurrency level matches the number of write threads that may touch fileMap and storeMap at
   * once.
   */
  private final static MapMaker concurrentMapMaker = new MapMaker().concurrencyLevel(
      DotsAsyncTask.writeThreadCount());

  private static int tmpFileCounter = 0;

  // Initiating object fields.
  private final File rootDir;
  private final String path;
  private final boolean supportLegacyFiles;

  /**
   * Location of one file's bytes inside a store file: [offset, offset + length).
   */
  private static class StoreFileEntry {
    public final int storeIndex;
    public final String filePath;
    public final byte[] encodedFilepath;
    public final int offset;
    public final int length;

    public StoreFileEntry(int storeIndex, byte[] encodedFilepath, int offset, int length)
        throws IOException {
      this.storeIndex = storeIndex;
      // Uses the platform default charset, the same one getBytes() uses when writing, so a path
      // round-trips on the same device.
      this.filePath = new String(encodedFilepath);
      this.encodedFilepath = encodedFilepath;
      this.offset = offset;
      this.length = length;
      validateEncodedFileLength();
    }

    public StoreFileEntry(int storeIndex, String filePath, int offset, int length)
        throws IOException {
      this.storeIndex = storeIndex;
      this.filePath = filePath;
      this.encodedFilepath = filePath.getBytes();
      this.offset = offset;
      this.length = length;
      validateEncodedFileLength();
    }

    /**
     * Throws for paths longer than MAX_ENCODED_FILE_PATH_LENGTH bytes, so an entry can never
     * overflow the fixed-size header.
     */
    private void validateEncodedFileLength() throws IOException {
      if (encodedFilepath.length > MAX_ENCODED_FILE_PATH_LENGTH) {
        throw new IOException("Encoded file path too long: " + encodedFilepath.length);
      }
    }
  }

  // Reference counting enables sharing of instances between threads.
  private int refCount = 0;

  // State used internally
  // TODO: figure out the apporopriate synchronization so we don't need to use
  // concurrent maps. Do we need to synchronize on open instance always enough?
  private final Object writeLock = new Object();
  private final byte[] buffer = new byte[8192];

  private Map<String, StoreFileEntry> fileMap;
  private int currentStoreIndex = 0;
  private Map<Integer, StoreEntry> storeMap;

  private boolean opened;

  // Bookkeeping maps for filesystem construction.
  private static final Map<String, IFileSystem> openedInstances = Maps.newHashMap();

  // *** Static public methods *** 

  /**
   * Deletes the filesystem at the given path, calling close if necessary. Returns true if
   * successful, false if the filesystem is still in use.
   * 
   * Synchronized on openedInstances.
   * 
   * @throws IOException
   */
  public static boolean delete(String path) throws IOException {
    // Holding openedInstances keeps getInstance from handing out this instance while it is being
    // closed and deleted.
    synchronized (openedInstances) {
      IFileSystem instance = openedInstances.get(path);
      if (instance != null) {
        // If the instance has already been opened, close it before deleting (if no one's using
        // it).
        if (instance.refCount > 0) {
          LOGD.i("Failed to delete fs because in use: %s", path);
          return false;
        }
        closeInstance(instance);
      }
      boolean result = FileUtil.deleteDir(new File(path));
      if (result) {
        LOGD.i("Deleted fs: %s", path);
      } else {
        LOGD.i("Failed to delete fs because in it doesn't exist: %s", path);
      }
      return result;
    }
  }

  /**
   * Legacy isolated files are supported only when DotsDepend.isMagazines() is true.
   */
  public static IFileSystem getInstance(String path, boolean createIfNecessary) {
    return getInstance(path, createIfNecessary, DotsDepend.isMagazines());
  }

  /**
   * Returns a handle to an IFileSystem instance at the specified path. Synchronized on
   * openedInstances. The instance needs to be freed when it's no longer in use.
   * 
   * @param path File path of the specified IFileSystem.
   * @param createIfNecessary Whether to force the creation of the IFileSystem at path if one does
   *        not exist at that location.
   * 
   * @return An instance of the specified IFileSystem, or null if either the open operation failed
   *         or createIfNecessary is false and the IFileSystem does not exist.
   */
  public static IFileSystem getInstance(String path, boolean createIfNecessary,
      boolean supportLegacyFiles) {
    synchronized (openedInstances) {
      IFileSystem instance = openedInstances.get(path);
      if (instance == null) {
        instance = new IFileSystem(path, supportLegacyFiles);
        try {
          // Without createIfNecessary, open returns false for a missing directory; that yields
          // null without logging an error.
          if (instance.open(createIfNecessary)) {
            openedInstances.put(path, instance);
            LOGD.i("Opened fs: %s", path);
          } else {
            if (createIfNecessary) {
              LOGD.e("Failed to create fs: %s", path);
            }
            instance = null;
          }
        } catch (IOException e) {
          LOGD.e("Failed to open fs: %s", path);
          instance = null;
        }
      }
      // Each successful call takes one reference, which must be returned through freeInstance.
      if (instance!= null) {
        instance.refCount++;
      }
      // The instance being returned already has refCount >= 1, so this cleanup cannot close it.
      if (openedInstances.size() > FS_CLEANUP_THRESHOLD) {
        // Try to close some unused instances.
        freeUnusedInstances();
      }
      return instance;
    }
  }

  /**
   * Returns null when the name ends in STORE_EXTENSION, so callers cannot reach store files as
   * isolated files.
   */
  protected static File getIsolatedFile(String parentPath, String path) {
    return isolatedFileFilter.accept(null, path) ?  new File(parentPath + "/" + path) : null;
  }

  public static boolean isolatedFileExists(String parentPath, String path) {
    File file = getIsolatedFile(parentPath, path);
    return file != null && file.exists();
  }

  public static int getIsolatedFileLength(String parentPath, String path) {
    File file = getIsolatedFile(parentPath, path);
    return file == null ? 0 : (int) file.length();
  }

  public static boolean deleteIsolatedFile(String parentPath, String path) {
    if (isolatedFileFilter.accept(null, path)) {
      return getIsolatedFile(parentPath, path).delete();
    }
    return false;
  }

  public static void writeIsolatedStream(String parentPath, String path, InputStream is)
      throws IOException {
    File f = getIsolatedFile(parentPath, path);
    if (f == null) {
      throw new IOException("Invalid isolated file name: " + path);
    }
    f.getParentFile().mkdirs();
    FileUtil.writeStream(LOGD.getTag(), "isolated file", f, is);
  }

  public static void writeIsolatedFile(String parentPath, String path, byte[] data)
      throws IOException {
    writeIsolatedStream(parentPath, path, new ByteArrayInputStream(data));
  }

  public static byte[] readIsolatedFile(String parentPath, String path)
      throws FileNotFoundException, IOException {
    File f = getIsolatedFile(parentPath, path);
    if (f == null) {
      throw new FileNotFoundException(path);
    }
    byte[] bytes = FileUtil.readBytes(f);
    // If nothing could be read and the file does not exist, throw an exception.
    if (bytes == null && !f.exists()) {
      throw new FileNotFoundException();
    }
    return bytes;
  }

  public static String[] listIsolatedFilenames(String parentPath, String path) {
    // File.list returns null for a missing or non-directory path; that is turned into an empty
    // array.
    String[] result = getIsolatedFile(parentPath, path).list(isolatedFileFilter);
    if (result == null) {
      result = new String[0];
    }
    return result;
  }

  public static FileRegion makeIsolatedFileRegion(String parentPath, String path)
      throws FileNotFoundException {
    File f = getIsolatedFile(parentPath, path);
    if (f == null) {
      throw new FileNotFoundException(path);
    }
    return new FileRegion(f.getAbsolutePath(), 0, f.length());
  }

  public static void freeInstance(IFileSystem instance) {
    if (instance != null) {
      synchronized (openedInstances) {
        // Fails on a release without a matching getInstance.
        Preconditions.checkState(instance.refCount > 0);
        instance.refCount--;
      }
    }
  }

  public static void freeUnusedInstances() {
    int before;
    int after;
    synchronized (openedInstances) {
      before = openedInstances.size();
      // Avoid concurrent modification by creating a new collection. 
      List<IFileSystem> unused = Lists.newLinkedList();
      for (IFileSystem instance : openedInstances.values()) {
        if (instance.refCount == 0) {
          unused.add(instance);
        }
      }
      for (IFileSystem instance : unused) {
        try {
          closeInstance(instance);
        } catch (IOException e) {
          LOGD.w("Error closing filesystem %s", instance.path);
        }
      }
      after = openedInstances.size();
    }
    LOGD.i("Closed %d instances, %d remaining open", before - after, after);
  }

  /**
   * Closes the given filesystem instance and removes it from the openedInstances Map.
   * 
   * Caller should synchronize on openedInstances.
   * 
   * @throws IOException
   */
  private static void closeInstance(IFileSystem instance) throws IOException {
    // Caller must hold openedInstances.
    instance.close();
    openedInstances.remove(instance.path);
    LOGD.i("Closed fs: %s", instance.path);
  }

  protected IFileSystem(String pathStr, boolean supportLegacyFiles) {
    this.fileMap = concurrentMapMaker.makeMap();
    this.storeMap = concurrentMapMaker.makeMap();
    this.path = pathStr;
    this.rootDir = new File(pathStr);
    this.supportLegacyFiles = supportLegacyFiles;
  }

  // *** Private static classes ***

  /** Hold a MappedByteBuffer for efficient access to an FS Store. */
  private static class StoreEntry {
    public Map<String, StoreFileEntry> entryMap;

    /** The number of contiguous files stored in this store. */
    public int fileCount;

    public RandomAccessFile raf;

    public MappedByteBuffer buf;

    public boolean uncommitted;

    /**
     * With commit false, no force() is done. Callers that want the header on disk call commit()
     * first.
     */
    void close(boolean commit) throws IOException {
      if (commit) {
        commit();
      }
      raf.close();
      // A later commit() on this entry throws IllegalStateException.
      buf = null;
      uncommitted = false;
    }

    void commit() throws IOException {
      if (buf == null) {
        throw new IllegalStateException("Trying to commit a closed StoreEntry");
      }
      if (!uncommitted) {
        return;
      }
      buf.force();
      // Passing false syncs file content only, not file metadata.
      raf.getChannel().force(false);
      uncommitted = false;
    }

    void open(String path) throws IOException {
      raf = new RandomAccessFile(path, "rw");
      // A new or empty store is grown to HEADER_SIZE so the header region can be mapped.
      if (raf.length() == 0) {
        raf.setLength(HEADER_SIZE);
      }
      buf = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, HEADER_SIZE);
    }
  }

  // *** Private instance methods ***

  /**
   * Create the IFileSystem at the path. Assumes that there is no such valid IFS at path when called.
   * 
   * @throws IOException Thrown when there are problems with IFileSystem functionality or the file
   *         system itself.
   */
  private void create() throws IOException {
    if (rootDir.exists()) {
      throw new IOException("Filesystem already exists at path: " + path);
    }
    rootDir.getParentFile().mkdirs();
    rootDir.mkdir();
  }

  private StoreEntry getOrMakeStoreEntry(int storeIndex) throws IOException {
    StoreEntry entry = storeMap.get(storeIndex);
    if (entry == null) {
      entry = new StoreEntry();
      entry.entryMap = Maps.newHashMap();
      String storePath = getStorePath(storeIndex);
      // Checked before open(), since open() creates the file.
      boolean create = !new File(storePath).exists();
      entry.open(storePath);
      if (create) {
        // Gives a new store a valid empty header (fileCount 0, no entries).
        writeHeader(entry);
      }
      storeMap.put(storeIndex, entry);
    }
    return entry;
  }

  /**
   * Returns the store path for the specified store.
   */
  private String getStorePath(int storeIndex) {
    return path + "/" + storeIndex + STORE_EXTENSION;
  }

  /**
   * Reads a single store and initializes the data structurse in in-memory format.
   * 
   * TODO: make a MappedByteBuffer version where you pass in the byte buffer.
   * 
   * @throws FileNotFoundException
   * @throws IOException
   */
  private void readHeader(int storeIndex) throws IOException {
    String path = getStorePath(storeIndex);
    StoreEntry storeEntry = new StoreEntry();
    storeEntry.open(path);

    MappedByteBuffer buffer = storeEntry.buf;
    buffer.position(0);
    // Reads in the same field order writeHeader uses.
    storeEntry.fileCount = buffer.getInt();
    int numEntries = buffer.getInt();
    storeEntry.entryMap = Maps.newHashMapWithExpectedSize(numEntries);

    while (numEntries > 0) {
      int offset = buffer.getInt();
      int length = buffer.getInt();
      int encodedFilepathSize = buffer.getInt();
      long rafLength = storeEntry.raf.length();

      // Buffer validation. It may be most efficient to implement limit so that
      // an exception throws when
      // essential information is outside the buffer range.
      if (offset < 0 || offset > rafLength) {
        throw new IFileSystemStoreCorruptionException(path, "Invalid offset " + offset);
      }
      if (length < 0 || length + offset > rafLength) {
        throw new IFileSystemStoreCorruptionException(path, "Invalid length " + length);
      }

      if (encodedFilepathSize < 0 || encodedFilepathSize > MAX_ENCODED_FILE_PATH_LENGTH) {
        throw new IFileSystemStoreCorruptionException(path, "Invalid encodedFilepathSize "
            + encodedFilepathSize);
      }

      byte[] filePathBytes = new byte[encodedFilepathSize];
      buffer.get(filePathBytes);
      StoreFileEntry entry = new StoreFileEntry(storeIndex, filePathBytes, offset, length);
      // Entries from all stores share fileMap keyed by path. If two stores list the same path, the
      // store read last wins.
      fileMap.put(entry.filePath, entry);
      storeEntry.entryMap.put(entry.filePath, entry);
      --numEntries;
    }
    // Record the store entry.
    storeMap.put(storeIndex, storeEntry);
  }

  /**
   * Reads all contiguous filesystem store headers and constructs the in-memory objects.
   * 
   * @throws FileNotFoundException
   * @throws IOException
   */
  private void readHeaders() throws IOException {
    String[] storesList = new File(path).list(storesFileFilter);
    if (storesList != null) {
      for (String storeFilename : storesList) {
        // "12.fs" gives store index 12.
        int storeIndex =
            Integer.parseInt(storeFilename.substring(0, storeFilename.length()
                - STORE_EXTENSION.length()));
        readHeader(storeIndex);
        // Empty stores are deleted and never become the write target. Writes go to the
        // highest-numbered store that still holds files, whatever order the list is in.
        if (!reclaimCheck(storeIndex)) {
          currentStoreIndex = Math.max(currentStoreIndex, storeIndex);
        }
      }
    }
    StoreEntry storeEntry = storeMap.get(currentStoreIndex);

    // A full store is not reused. Its index + 1 names a store that does not exist yet.
    if (storeEntry != null && storeEntry.fileCount == MAX_FILES_PER_STORE) {
      ++currentStoreIndex;
    }
  }

  /**
   * Returns true if a file was reclaimed, false if not.
   */
  private boolean reclaimCheck(int storeIndex) {
    StoreEntry storeEntry = storeMap.get(storeIndex);
    Preconditions.checkNotNull(storeEntry);
    // Deletes the store file once no live entries remain. The bytes of deleted files stay in the
    // file until then.
    if (storeEntry.entryMap.size() == 0) {
      storeMap.remove(storeIndex);
      try {
        storeEntry.close(false);
      } catch (IOException e) {
        LOGD.w("Error closing store %d", storeIndex);
      }
      String path = getStorePath(storeIndex);
      LOGD.i("Reclaiming store at path %s", path);
      File dataFile = new File(path);
      dataFile.delete();
      return true;
    }
    return false;
  }

  /**
   * Write a single header to the MappedByteBuffer.
   */
  private void writeHeader(StoreEntry storeEntry) {
    Preconditions.checkNotNull(storeEntry);
    MappedByteBuffer buffer = storeEntry.buf;
    buffer.position(0);
    // Only entries still in entryMap are written. Deleted ones drop out and the stale bytes after
    // them are left unused.
    buffer.putInt(storeEntry.fileCount);
    buffer.putInt(storeEntry.entryMap.size());
    for (StoreFileEntry entry : storeEntry.entryMap.values()) {
      buffer.putInt(entry.offset);
      buffer.putInt(entry.length);
      buffer.putInt(entry.encodedFilepath.length);
      buffer.put(entry.encodedFilepath);
    }
    // Material has been written to the buffer, but not to the disk.
    storeEntry.uncommitted = true;
  }

  private void writeStreamSynchronized(String path, InputStream is) throws IOException {
    synchronized (writeLock) {
      Preconditions.checkState(opened);
      // Removes any previous version from its store header first, so the path has exactly one
      // entry afterwards.
      deleteFile(path, false);
      // currentStoreIndex may advance at the end of this method; the entry must keep the store it
      // was actually written to.
      int storeIndex = currentStoreIndex; // Use as local variable to avoid concurrent modification.
      StoreEntry entry = getOrMakeStoreEntry(storeIndex);
      RandomAccessFile raf = entry.raf;
      // New data is appended at the current end of the store file, never over existing bytes.
      int offset = (int) raf.length();
      raf.seek(offset);
      int byteCount = 0;
      int read;

      // A read of 0 bytes also ends the copy, not only -1.
      while ((read = is.read(buffer)) > 0) {
        raf.write(buffer, 0, read);
        byteCount += read;
      }

      // Update header to buffered storeMap entry.
      StoreFileEntry fse = new StoreFileEntry(storeIndex, path, offset, byteCount);
      fileMap.put(path, fse);

      StoreEntry storeEntry = storeMap.get(fse.storeIndex);
      ++storeEntry.fileCount;
      storeEntry.entryMap.put(fse.filePath, fse);
      writeHeader(storeEntry);
      // If that was the last file available in the store, increment the currentStoreIndex so that
      // the next write will cause a new file to be created.
      if (storeEntry.fileCount == MAX_FILES_PER_STORE) {
        ++currentStoreIndex;
      }
    }
  }

  // *** Public instance methods ***

  public String path() {
    return path;
  }

  protected void close() throws IOException {
    if (!opened) {
      return;
    }
    // Stores are closed without forcing pending header writes to disk.
    for (StoreEntry entry : storeMap.values()) {
      entry.close(false);
    }
    boolean reclaim = true;
    String[] fileList = rootDir.list(isolatedFileFilter);
    if (fileList != null) {
      for (String file : fileList) {
        // Lists isolated files under each top-level isolated entry. The directory is kept if any
        // of them is a file or holds files.
        String[] list = listFilenames(file, true);
        if (list.length > 0 || new File(rootDir, file).isFile()) {
          reclaim = false;
          break;
        }
      }
    }
    // The whole directory is deleted only when no store files and no isolated files remain.
    if (storeMap.isEmpty() && reclaim) {
      LOGD.i("Reclaiming filesystem at path %s", path);
      File dataFile = new File(path);
      if (dataFile.exists()) {
        FileUtil.deleteDir(dataFile);
      }
    }
    // The instance cannot be reopened after this; later calls fail the opened check or dereference
    // null maps.
    storeMap = null;
    fileMap = null;
    opened = false;
  }

  /**
   * Synchronously writes all pending writes to the filesystem.
   */
  public void commit() throws IOException {
    Preconditions.checkState(opened);
    // Under writeLock, so reclaimCheck cannot close a store while it is being forced.
    synchronized (writeLock) {
      for (StoreEntry entry : storeMap.values()) {
        entry.commit();
      }
    }
  }

  /**
   * Deletes a file from the filesystem. Returns true if the file was deleted, false if the file
   * didn't exist.
   */
  public boolean deleteFile(String path, boolean isolated) {
    boolean inFilesystem = false;
    if (!isolated) {
      Preconditions.checkState(opened);
      synchronized (writeLock) {
        StoreFileEntry entry = fileMap.get(path);
        if (entry == null) {
          inFilesystem = false;
        } else {
          // Removed from fileMap under writeLock, together with the header rewrite and store
          // reclaim.
          fileMap.remove(path);
          inFilesystem = true;
          StoreEntry storeEntry = storeMap.get(entry.storeIndex);
          storeEntry.entryMap.remove(path);
          writeHeader(storeEntry);
          reclaimCheck(entry.storeIndex);
        }
      }
    }
    // Isolated files are used when asked for directly, or as a fallback when the path is not in a
    // store and legacy files are supported.
    return (isolated || (!inFilesystem && supportLegacyFiles)) ? deleteIsolatedFile(this.path, path)
        : inFilesystem;
  }

  public boolean fileExists(String path, boolean isolated) {
    boolean fsExists = false;
    if (!isolated) {
      Preconditions.checkState(opened);
      fsExists = fileMap.containsKey(path);
    }
    return (isolated || (!fsExists && supportLegacyFiles)) ? isolatedFileExists(this.path, path)
        : fsExists;
  }

  /**
   * Returns the file length. Throws a FileNotFoundException if the file isn't in the store and
   * legacy files aren't supported.
   */
  public int getLength(String path, boolean isolated) throws FileNotFoundException {
    // -1 marks "not found in a store" and triggers the isolated fallback below.
    int fsLength = -1;
    if (!isolated) {
      Preconditions.checkState(opened);
      StoreFileEntry entry = fileMap.get(path);
      if (entry == null) {
        if (!supportLegacyFiles) {
          throw new FileNotFoundException(path);
        }
      } else {
        fsLength = entry.length;
      }
    }
    return (isolated || (fsLength == -1 && supportLegacyFiles)) ? getIsolatedFileLength(this.path,
        path) : fsLength;
  }

  /**
   * Lists files in this filesystem in the subdirectory rootPath. Use "" to list files in the root
   * dir, "path" to list files in the directory "path".
   * 
   * rootPath should not be null but can be empty
   */
  public String[] listFilenames(String rootPath, boolean isolated) {
    ArrayList<String> fsResult = null;
    String[] isolatedResult = null;
    if (!isolated) {
      Preconditions.checkState(opened);
      String prefix = Strings.isNullOrEmpty(rootPath) ? "" : rootPath + "/";
      int rootPathLength = prefix.length();
      fsResult = Lists.newArrayListWithCapacity(fileMap.size());
      for (String key : fileMap.keySet()) {
        if (key.startsWith(prefix)) {
          fsResult.add(key.substring(rootPathLength));
        }
      }
    }
    if (isolated || supportLegacyFiles) {
      isolatedResult = listIsolatedFilenames(this.path, rootPath);
    }
    int fsResultLength = fsResult == null ? 0 : fsResult.size();
    int isolatedResultLength = isolatedResult == null ? 0 : isolatedResult.length;
    String[] result = new String[fsResultLength + isolatedResultLength];
    if (fsResultLength > 0) {
      fsResult.toArray(result);
    }
    if (isolatedResultLength > 0) {
      System.arraycopy(isolatedResult, 0, result, fsResultLength, isolatedResultLength);
    }
    return result;
  }

  public FileRegion makeFileRegion(String path, boolean isolated) throws FileNotFoundException {
    FileRegion result = null;
    if (!isolated) {
      String fsPath = null;
      int offset = -1;
      int length = -1;
      Preconditions.checkState(opened);
      StoreFileEntry entry = fileMap.get(path);
      if (entry == null) {
        if (!supportLegacyFiles) {
          throw new FileNotFoundException(path);
        }
      } else {
        fsPath = getStorePath(entry.storeIndex);
        offset = entry.offset;
        length = entry.length;
      }
      if (fsPath != null) {
        // Region covers only this file's bytes inside the shared store file.
        result = new FileRegion(fsPath, offset, length);
      }
    }
    return (isolated || (result == null && supportLegacyFiles)) ? makeIsolatedFileRegion(this.path,
        path) : result;
  }

  protected boolean open(boolean createIfNecessary) throws IOException {
    if (!opened) {
      File rootDir = new File(path);
      if (rootDir.exists()) {
        if (!rootDir.isDirectory()) {
          throw new IOException("Expected a directory at path: " + path);
        }
      } else if (createIfNecessary) {
        create();
      } else {
        return false;
      }
      try {
        readHeaders();
      } catch (IFileSystemStoreCorruptionException e) {
        LOGD.e(e, "Detected a corrupt ifilesytem store: %s", e.storePath);
        // Clear all application data, in hopes that this resolves the problem.
        // This is an irrecoverable situation (other than a complete local or remote flush).
        DotsDepend.dataWipeUtil().forceClearDataOnRestart();
      }
      opened = true;
    }
    return true;
  }

  /**
   * Reads the given file into a byte[].
   */
  public byte[] readFile(String filename, boolean isolated) throws FileNotFoundException,
      IOException {
    byte[] result = null;
    FileRegion region = makeFileRegion(filename, isolated);
    AssetFileDescriptor afd = region.makeAssetFileDescriptor();
    if (afd != null) {
      InputStream is = afd.createInputStream();
      try {
        result = ByteStreams.toByteArray(is);
      } finally {
        is.close();
      }
      return result;
    }
    return result;
  }

  @Override
  public String toString() {
    return String.format("IFS[%s]", path);
  }

  /**
   * Writes the given data to a file path. If an existing path exists, it will be overwritten.
   */
  public void writeFile(String path, byte[] data, boolean isolated) throws IOException {
    writeStream(path, new ByteArrayInputStream(data), isolated);
  }

  /**
   * Convenience method for doing partial writes to a contiguously stored file without introducing
   * concurrency errors.
   */
  public void writeStream(String path, InputStream is, boolean isolated) throws IOException {
    if (is instanceof ByteArrayInputStream) {
      ByteArrayInputStream bais = (ByteArrayInputStream) is;
      if (isolated) {
        writeIsolatedStream(this.path, path, bais);
      } else {
        writeStreamSynchronized(path, bais);
      }
    } else {
      // Efficiently buffer in a stream 
      if (isolated) {
        writeIsolatedStream(this.path, path, is);
        return;
      }
      BytePool pool = DotsDepend.bytePool();
      final int INITIAL_BUFFER_SIZE = 64 * 1024;
      // The read buffer is 64 KB, scaled by DotsDepend.util().scaleForMemoryClass.
      byte[] buf = pool.acquire(DotsDepend.util().scaleForMemoryClass(INITIAL_BUFFER_SIZE, 16));
      int length = ByteStreams.read(is, buf, 0, buf.length);
      InputStream bufferedStream = new ByteArrayInputStream(buf, 0, length);
      // ByteStreams.read returns fewer bytes than asked only at end of stream. A stream of exactly
      // buf.length bytes takes the temp-file path, which gives the same result.
      boolean atEof = length < buf.length;
      if (atEof) {
        writeStreamSynchronized(path, bufferedStream);
      } else {
        // Otherwise -- create a temp file.
        LOGD.i("Creating tmp file: %d", tmpFileCounter++);
        File dir = new File(this.path);
        dir.mkdirs();

        File tmpFile = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
          String filename = new File(path).getName();
          tmpFile = File.createTempFile(filename, ".tmp", dir);
          fos = new FileOutputStream(tmpFile);
          // Opened before the copy; it reads the bytes once fos has been flushed.
          fis = new FileInputStream(tmpFile);
          // Joins the bytes already read into buf with the rest of the source stream.
          InputStream pis = new SequenceInputStream(bufferedStream, is);
          ByteStreams.copy(pis, fos);
          pis.close();
          fos.flush();
          writeStreamSynchronized(path, fis);
        } finally {
          if (tmpFile != null && tmpFile.exists()) {
            tmpFile.delete();
          }
          Closeables.closeQuietly(fos);
          Closeables.closeQuietly(fis);
        }
      }
      pool.release(buf);
    }
  }
}
