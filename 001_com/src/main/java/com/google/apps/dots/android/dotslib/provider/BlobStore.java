package com.google.apps.dots.android.dotslib.provider;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Environment;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.content.IFileSystem;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.sync.BaseSyncNode;
import com.google.apps.dots.android.dotslib.sync.SyncException;
import com.google.apps.dots.android.dotslib.sync.SyncNode;
import com.google.apps.dots.android.dotslib.util.FileUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.StrictChecker;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.protobuf.MessageLite;
import com.google.protos.dots.DotsShared;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Formatter;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The BlobStore caches data to disk. It is intended for binary blobs such as attachments,
 * but can also cache protos via its {@link #read(String, String, BlobType, MessageLite.Builder)}
 * and {@link #store(String, String, BlobType, com.google.protobuf.MessageLite, byte[])} methods.
 */
public class BlobStore {
  public static final String BLOB_DIR_PREFIX = "blobs.";

  /*
   * Minimum free space that must remain on a file system before a new blob is placed on it.
   */
  private static final long DELETABLE_HEADROOM = 200000000L; // 200mb deletable
  private static final long NONDELETABLE_HEADROOM = 50000000L; // 50mb non-deletable

  /**
   * Total internal storage above which the internal files directory is preferred for
   * deletable blobs.
   */
  private static final long LARGE_INTERNAL_CACHE_THRESHOLD = 4000000000L;

  private static final boolean CONSIDER_NONPREFERRED_STORAGE = true;

  /** Not implemented */
  private static final boolean ALLOW_WRITES_TO_NONPREFERRED_STORAGE = true;

  private static final Logd LOGD = Logd.get(BlobStore.class);

  /**
   * A slim set of characters that represents a compromise between the needs of
   * URLs to be used in filenames without having to worry about sub-directory
   * lookup attacks (i.e. .. and /), and the desire to keep the filename-safe
   * names readable to humans.
   */
  private static final Pattern BAD_CHARS = Pattern.compile("[^ $%&()+,\\-.0-9;=@A-Z\\[\\]^_`a-z{}~]");

  /**
   * The various blobs we care to store.
   */
  public enum BlobType {
    APP_DESIGN("ad", true /* isolated */, false /* deletable */),
    ATTACHMENT("att", false /* isolated */, true /* deletable */),
    APPLICATION_ATTACHMENTS("aa", true /* isolated */, true /* deletable */),
    POST_RESULT("pr", false /* isolated */, false /* deletable */),
    SAVED_POST_RESULT("spr", true /* isolated */, false /* deletable */),
    URL_ATTACHMENT("url", true, true /* deletable */);

    // Constant short name, used as the directory name for blobs of this type.
    final String dirName;

    // true if the attachments are delete-able. (i.e. false if they contain important data.)
    final boolean isDeletable;

    // Whether or not the files should be isolated.
    final boolean isolated;

    /**
     * The parameter order is (dirName, isolated, mayDelete), which differs from the field
     * declaration order. The enum constants pass isolated second.
     */
    BlobType(String dirName, boolean isolated, boolean mayDelete) {
      this.dirName = dirName;
      this.isolated = isolated;
      this.isDeletable = mayDelete;
    }

    public String getDirName() {
      return dirName;
    }
  }

  /**
   * Returns the entries found in the app's external and internal files and cache directories.
   */
  public static List<File> getPossibleStores(Context context) {
    List<File> blobFiles = Lists.newArrayList();
    // Roots are collected in this order: external files, external cache, internal files, internal
    // cache. Roots that are null or do not exist are skipped.
    addToPossibleStores(context.getExternalFilesDir(null /* type */), blobFiles);
    addToPossibleStores(context.getExternalCacheDir(), blobFiles);
    addToPossibleStores(context.getFilesDir(), blobFiles);
    addToPossibleStores(context.getCacheDir(), blobFiles);
    return blobFiles;
  }

  private static void addToPossibleStores(File storeDir, List<File> blobFiles) {
    if (storeDir != null && storeDir.exists()) {
      blobFiles.addAll(Lists.newArrayList(storeDir.listFiles()));
    }
  }

  private final Context appContext;
  private final LocalPreferences prefs;
  private final String prefixWithVersion;
  private final BroadcastReceiver sdcardMounted;
  private final StrictChecker strictChecker;

  // Cached list of directories on which we'll store data. These should be
  // suffixed by makeLocalFileSystemPath to get a location for each account/AppId
  // combination.
  private List<String> persistentDirPaths;
  private List<String> deletableDirPaths;

  public BlobStore(Context appContext, LocalPreferences prefs, StrictChecker strictChecker) {
    this.appContext = appContext.getApplicationContext();
    this.prefs = prefs;
    this.strictChecker = strictChecker;
    // Magazines get "blobs.130." and other builds "blobs.131.". Changing the version moves every
    // blob path, so blobs under the old prefix are no longer found.
    this.prefixWithVersion = BLOB_DIR_PREFIX + getVersion() + ".";

    // Refresh the root directories whenever external storage is mounted.
    sdcardMounted = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updateRootDirs();
      }
    };
    IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
    // ACTION_MEDIA_MOUNTED broadcasts carry a file: data URI. A filter without a data scheme would
    // not match them.
    filter.addDataScheme("file");
    this.appContext.registerReceiver(sdcardMounted, new IntentFilter(filter));

    updateRootDirs();
  }

  /**
   * Adds possible blobs dirs based on whether or not the desired type is
   * deletable
   */
  private void addPossibleBlobDirs(List<String> fsPaths, boolean deletable) {
    List<String> storesToConsider = (deletable)
        ? deletableDirPaths
        : persistentDirPaths;
    // The null appId yields the account-level directory in each root, whose entries are the
    // per-app directories that getAppIds lists.
    fsPaths.addAll(concatStrings(storesToConsider, makeLocalFileSystemPath(null /* appId */)));
  }

  /**
   * Adds file system paths from persistentDirPaths and deletableDirPaths based on whether or not
   * the desired blob type is deletable.
   */
  private void addPossibleFileSystems(List<String> fsPaths, String appId, boolean deletable) {
    List<String> storesToConsider = (deletable)
        ? deletableDirPaths
        : persistentDirPaths;
    fsPaths.addAll(concatStrings(storesToConsider, makeLocalFileSystemPath(appId)));
  }

  /**
   * Returns true if the BlobStore has room to store the specified amount of each class of blobs.
   */
  public boolean hasCapacity(BlobstoreCapacity capacity) {
    boolean sufficientCacheSpace = canStore(capacity.cacheByteCount, true /* deletable */);
    boolean sufficientPersistentSpace = canStore(capacity.persistentByteCount,
        false /* deletable */);
    return sufficientCacheSpace && sufficientPersistentSpace;
  }

  /** Returns a blob stored in the BlobStore as the specified proto type. */
  public <T extends MessageLite> T read(String appId, String blobName,
      BlobType blobType, MessageLite.Builder builder) {
    T result = null;
    if (readBuilder(appId, blobName, blobType, builder)) {
      // buildPartial does not throw when required fields are missing from the stored bytes.
      result = (T) builder.buildPartial();
    }

    return result;
  }

  /**
   * Reads a blob from the BlobStore into the given builder.
   * @return true if the builder was populated, false if there's no data or an error occurred.
   */
  public boolean readBuilder(String appId, String blobName, BlobType blobType,
      MessageLite.Builder builder) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Preconditions.checkNotNull(blobName);
    if (appId == null) {
      // When appId is null it is taken from the application id embedded in blobName. If none is
      // found, the check below throws.
      appId = ObjectId.findIdOfType(blobName, DotsShared.ObjectIdProto.Type.APPLICATION);
    }
    Preconditions.checkNotNull(appId);

    try {
      IFile blobFile = getBlobFile(appId, blobType, blobName, false /* allowNonpreferred */);
      // A zero-length file is treated as absent when reading. contains() still reports it as
      // present.
      if (blobFile == null || blobFile.length() == 0) {
        return false;
      }
      InputStream input = null;
      try {
        input = blobFile.makeInputStream();
        // The builder is cleared first so fields left in the caller's builder do not survive into
        // the merged result.
        builder.clear();
        builder.mergeFrom(input);
        return true;
      } catch (IOException e) {
        LOGD.e(e, "Error reading proto from file: %s", blobFile);
        return false;
      } finally {
        Closeables.closeQuietly(input);
      }
    } finally {
      strictChecker.finish();
    }
  }

  /** Returns bytes stored in the BlobStore belonging to the specified blob. */
  public byte[] read(String appId, String blobName, BlobType blobType) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(blobName);
    byte[] result = null;

    IFile blobFile = getBlobFile(appId, blobType, blobName, false /* allowNonpreferred */);
    if (blobFile == null || blobFile.length() == 0) {
      strictChecker.finish();
      return result;
    }
    InputStream input = null;
    try {
      input = blobFile.makeInputStream();
      result = ByteStreams.toByteArray(input);
    } catch (IOException e) {
      LOGD.e(e, "Error reading proto from file: %s", blobFile);
    } finally {
      Closeables.closeQuietly(input);
      strictChecker.finish();
    }

    return result;
  }

  /**
   * Stores the specified byte array in the BlobStore under the blob-id blobName.
   */
  public IFile store(String appId, String blobName, BlobType blobType, byte[] blobData)
      throws IOException {
    return storeStream(appId, blobName, blobType, new ByteArrayInputStream(blobData));
  }

  /**
   * Stores the specified proto into the BlobStore under the blob-id blobName.
   */
  public <T extends MessageLite> void store(String appId, String blobName,
      BlobType blobType, T proto, byte[] protoBytes) throws IOException {
    Preconditions.checkNotNull(blobName);
    // When both are given, protoBytes wins and proto is not serialized.
    Preconditions.checkState(protoBytes != null || proto != null,
        "A proto or proto bytes are required");
    if (appId == null) {
      appId = ObjectId.findIdOfType(blobName, DotsShared.ObjectIdProto.Type.APPLICATION);
    }

    if (protoBytes == null) {
      protoBytes = proto.toByteArray();
    }
    store(appId, blobName, blobType, protoBytes);
  }

  /** Writes the contents of inputStream to the file with name blobName */
  public IFile storeStream(String appId, String blobName, BlobType blobType,
      InputStream inputStream) throws IOException {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_WRITE);
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(blobName);
    Preconditions.checkNotNull(inputStream);

    IFile blobFile = getBlobFile(appId, blobType, blobName, true /* allowNonpreferred */);
    if (blobFile == null) {
      // getBlobFile returns null here only when no candidate root has enough headroom.
      strictChecker.finish();
      throw new NoSpaceLeftException("No filesystem headroom.");
    }

    try {
      blobFile.writeStream(inputStream);
    } catch (IOException e) {
      strictChecker.finish();
      // Out-of-space failures are rethrown as NoSpaceLeftException. Any other IOException is
      // logged and rethrown unchanged.
      if (NoSpaceLeftException.detect(e)) {
        throw NoSpaceLeftException.create(e);
      }
      LOGD.w("Error %s saving stream to file: %s", e, blobFile);
      throw e;
    }

    // Caches are cleared only after a successful write, so a cached copy is never dropped for data
    // that failed to land on disk.
    clearCache(blobType, appId, blobName);

    strictChecker.finish();
    return blobFile;
  }

  /**
   * Returns an asset file descriptor for the specified blob, or null if it is missing or empty.
   */
  public AssetFileDescriptor open(String appId, String blobName, BlobType blobType)
      throws FileNotFoundException {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(blobName);

    IFile blobFile = getBlobFile(appId, blobType, blobName, false /* allowNonpreferred */);
    try {
      if (blobFile == null) return null;
      // Missing and empty blobs both yield null, as in the read methods.
      if (blobFile.length() <= 0) return null;
      return blobFile.makeAssetFileDescriptor();
    } finally {
      strictChecker.finish();
    }
  }

  public IFile getFile(String appId, String blobName, BlobType blobType, boolean allowNonPreferred) {
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(blobName);

    return getBlobFile(appId, blobType, blobName, allowNonPreferred);
  }

  /**
   * Determines whether or not the specified blob is present in the BlobStore.
   */
  public boolean contains(String appId, String blobName, BlobType blobType) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(blobName);
    try {
      // This reports only existence; an empty file counts as present.
      return getBlobFile(appId, blobType, blobName, false /* allowNonpreferred */) != null;
    } finally {
      strictChecker.finish();
    }
  }

  /**
   * Deletes the specified blob in the BlobStore, and returns whether the blob was successfully
   * deleted.
   *
   * We expect clients to provide appId. If they don't provide one, we fall back to
   * just parsing the blob name.
   */
  public boolean delete(String appId, String blobName, BlobType blobType) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_WRITE);
    if (appId == null) {
      appId = ObjectId.findIdOfType(blobName, DotsShared.ObjectIdProto.Type.APPLICATION);
    }
    Preconditions.checkNotNull(appId);
    boolean result = false;
    IFile blobFile = getBlobFile(appId, blobType, blobName, false /* allowNonpreferred */);
    if (blobFile != null) {
      boolean blobWasDeleted = blobFile.delete();
      if (blobWasDeleted) {
        result = true;
      }
    }
    // Caches are cleared only when a file was actually deleted.
    if (result) clearCache(blobType, appId, blobName);
    strictChecker.finish();
    return result;
  }

  /**
   * Returns the names of the application directories found in the blob directories, except
   * those in the given exclusions.
   */
  public Collection<String> getAppIds(Collection<String> exclusions) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Set<String> exclusionSet = Sets.newHashSet(exclusions);
    Collection<String> result = Lists.newArrayList();

    List<String> fsPaths = Lists.newLinkedList();
    // Both persistent and deletable roots are scanned, and the result is a list. An app directory
    // present in several roots is reported once per root.
    addPossibleBlobDirs(fsPaths, false);
    addPossibleBlobDirs(fsPaths, true);
    try {
      for (String fsPath : fsPaths) {
        File directory = new File(fsPath);
        File[] files = directory.listFiles();
        if (files == null) {
          continue;
        }
        for (File file : files) {
          String name = file.getName();
          if (!exclusionSet.contains(name)) {
            result.add(name);
          }
        }
      }
    } finally {
      strictChecker.finish();
    }
    return result;
  }

  /**
   * Returns the list of blob-IDs of the specified {@code BlobType} for the given application ID.
   */
  public List<String> getBlobIds(String appId, BlobType blobType) {
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(blobType);
    List<String> result = Lists.newArrayList();

    try {
      List<String> fsPaths = Lists.newLinkedList();
      addPossibleFileSystems(fsPaths, appId, blobType.isDeletable);
      for (String fsPath : fsPaths) {
        IFileSystem directory = IFileSystem.getInstance(fsPath, false);
        if (directory == null) {
          continue;
        }
        try {
          // Names from every root are concatenated, so a blob present in two roots is listed
          // twice.
          String[] files = directory.listFilenames(blobType.dirName, blobType.isolated);
          result.addAll(Arrays.asList(files));
        } finally {
          // Every successful getInstance is paired with freeInstance, even when listing throws.
          IFileSystem.freeInstance(directory);
        }
      }
    } finally {
      strictChecker.finish();
    }
    return result;
  }

  /**
   * Attempts to delete all the files belonging to the specified appId.
   * <p>
   * Because the BlobStore is best-effort, this will not guarantee deletion of all files.
   */
  public SyncNode getDeleteAppFilesSyncNode(String appId) {
    return new DeleteAppFilesSyncNode(this, appId);
  }

  /**
   * Attempts to delete all the blobs of the given {@code BlobType} belonging to the specified
   * appId.
   * <p>
   * Because the BlobStore is best-effort, this will not guarantee deletion of all files.
   */
  public SyncNode getDeleteAppFilesSyncNode(String appId, BlobType blobType) {
    return new DeleteBlobsForAppSyncNode(this, appId, blobType);
  }

  /**
   * Returns the app's internal files directory, creating it if necessary.
   */
  private File getPersistentRoot() {
    File persistentRoot = appContext.getFilesDir();
    if (!persistentRoot.exists()) persistentRoot.mkdirs();
    return persistentRoot;
  }

  /**
   *  Returns the directories for deletable blobs: the external cache directory if external
   *  storage is mounted and not emulated, the internal files directory for magazines, and the
   *  internal cache directory.
   */
  @SuppressLint("NewApi")
  private List<String> getDeletableDirs() {
    List<String> deletableDirs = Lists.newArrayList();

    // Purposefully order external cache directory first so that it's preferred.
    File externalCacheDir = null;
    String externalState = Environment.getExternalStorageState();
    // Emulated external storage is skipped. isExternalStorageEmulated only exists from HONEYCOMB
    // on, and the SDK check short-circuits before it is called on older releases.
    if (externalState.equals(Environment.MEDIA_MOUNTED) && (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
            || !Environment.isExternalStorageEmulated())) {
      externalCacheDir = appContext.getExternalCacheDir();
    }
    if (externalCacheDir != null && (externalCacheDir.exists() || externalCacheDir.mkdirs())) {
      deletableDirs.add(externalCacheDir.getAbsolutePath());
    }

    // For magazines, also use the internal files directory, and prefer it if the device has
    // a lot of internal storage.
    if (DotsDepend.isMagazines()) {
      boolean useInternalCache = hasLargeInternalStorage();
      File internalFileDir = appContext.getFilesDir();
      if (internalFileDir.exists() || internalFileDir.mkdirs()) {
        if (useInternalCache) {
          // Inserting at index 0 puts the internal files directory ahead of the external cache.
          // Since lookups and new writes take roots in list order, this makes it the preferred
          // root.
          deletableDirs.add(0, internalFileDir.getAbsolutePath());
        } else {
          deletableDirs.add(internalFileDir.getAbsolutePath());
        }
      }
    }
    File internalCacheDir = appContext.getCacheDir();
    if (internalCacheDir.exists() || internalCacheDir.mkdirs()) {
      deletableDirs.add(internalCacheDir.getAbsolutePath());
    }
    return deletableDirs;
  }

  private int getVersion() {
    if (DotsDepend.isMagazines()) {
      return 130;
    } else {
      return 131;
    }
  }

  /**
   * Returns whether or not the device has enough internal storage that we'll prefer it for
   * cache storage.
   */
  private boolean hasLargeInternalStorage() {
    // The total size is measured on the file system holding the cache directory. It must exceed
    // 4,000,000,000 bytes for the internal files directory to be preferred.
    return (FileUtil.getTotalBytes(appContext.getCacheDir()) > LARGE_INTERNAL_CACHE_THRESHOLD);
  }

  private void updateRootDirs() {
    // Both lists are replaced rather than modified in place. Persistent blobs only ever go to the
    // internal files directory.
    persistentDirPaths = ImmutableList.of(getPersistentRoot().getAbsolutePath());
    deletableDirPaths = getDeletableDirs();
  }

  /** Returns whether or not a store in the specified directories has the capacity to support store. */
  private boolean canStore(long capacity, boolean deletable) {
    List<String> consideredRoots = deletable ? deletableDirPaths : persistentDirPaths;
    for (String rootDirPath : consideredRoots) {
      // A single root must have more free bytes than the whole request; space is not summed across
      // roots. Two roots with 30,000,000 free bytes each cannot satisfy 50,000,000.
      if (FileUtil.getFreeBytes(new File(rootDirPath)) > capacity) {
        return true;
      }
    }
    return false;
  }

  /** Commits all file systems belonging to this app ID. */
  public void commit(String appId) throws IOException {
    Preconditions.checkNotNull(appId);

    List<String> unrolledPossibleRoots = Lists.newLinkedList();
    // Both deletable and persistent roots are committed. getInstance returning null means there is
    // nothing to commit at that path.
    addPossibleFileSystems(unrolledPossibleRoots, appId, true /* deletable */);
    addPossibleFileSystems(unrolledPossibleRoots, appId, false /* deletable */);
    for (String rootPath : unrolledPossibleRoots) {
      IFileSystem fs = IFileSystem.getInstance(rootPath, false);
      if (fs == null) {
        continue;
      }
      try {
        fs.commit();
      } finally {
        IFileSystem.freeInstance(fs);
      }
    }
  }

  private IFile getBlobFile(String appId, BlobType blobType, String blobName,
      boolean allowNonpreferred) {
    Preconditions.checkNotNull(appId);
    Preconditions.checkNotNull(blobName);
    Preconditions.checkNotNull(blobType);
    strictChecker.start(StrictChecker.IOType.BLOBSTORE_READ);

    IFile originFile = null;
    List<IFile> possibleFiles = getPossibleBlobFiles(appId, blobType, blobName);
    for (IFile file : possibleFiles) {
      if (file.exists()) {
        originFile = file;
        break;
      }
    }

    // A file that already exists in any root is returned, whatever that root's position in the
    // list. A new location is picked only when nothing exists and the caller allows it, which only
    // storeStream does.
    if (originFile != null || !allowNonpreferred) {
      strictChecker.finish();
      return originFile;
    }

    // Otherwise use the first file system that has enough free space for this blob type.
    for (IFile file : possibleFiles) {
      // The headroom check asks for free space strictly greater than the limit. Deletable blobs
      // need more than 200,000,000 free bytes on that root and other blobs need more than
      // 50,000,000. Roots are tried in list order, so the first root with room wins.
      long headroom = FileUtil.getFreeBytes(new File(file.fileSystemPath));
      if (blobType.isDeletable) {
        if (headroom > DELETABLE_HEADROOM) {
          strictChecker.finish();
          return file;
        }
      } else {
        if (headroom > NONDELETABLE_HEADROOM) {
          strictChecker.finish();
          return file;
        }
      }
    }

    strictChecker.finish();
    return null; // didn't find anything in headroom.
  }

  /** Clear caches for the cached types of blobs when things change etc */
  private void clearCache(BlobType blobType, String appId, String blobName) {
    switch (blobType) {
      case APP_DESIGN:
        DotsDepend.appDesignCache().clear(appId);
        break;
      case POST_RESULT:
      case SAVED_POST_RESULT:
        DotsDepend.postSummaryCache().clear(appId, blobName);
        DotsDepend.postResultCache().clear(appId, blobName);
        break;
    }
  }

  private void clearCache(BlobType blobType, String appId) {
    switch (blobType) {
      case APP_DESIGN:
        DotsDepend.appDesignCache().clear(appId);
        break;
      case POST_RESULT:
      case SAVED_POST_RESULT:
        DotsDepend.postSummaryCache().clearApp(appId);
        DotsDepend.postResultCache().clearApp(appId);
        break;
    }
  }

  private void clearCache(String appId) {
    DotsDepend.appDesignCache().clear(appId);
    DotsDepend.postSummaryCache().clearApp(appId);
    DotsDepend.postResultCache().clearApp(appId);
  }

  public String getBlobstorePrefixWithVersion() {
    return prefixWithVersion;
  }

  /**
   * Returns name for the file in a particular filesystem. This is meant to be combined
   * with the results of {@link #makeLocalFileSystemPath(String)} in order to retrieve
   * the absolute path of a file.
   */
  private String getFilename(String blobName, BlobType blobType) {
    String filename;
    // Only the two attachment types are escaped. For every other type blobName is used verbatim,
    // so a '/' in it adds a directory level to the path.
    if (blobType == BlobType.APPLICATION_ATTACHMENTS || blobType == BlobType.ATTACHMENT) {
      // Make the filesystem-unsafe name safe(r) for a particular filesystem
      StringBuilder safeName = new StringBuilder(1 + blobType.dirName.length() + blobName.length());
      safeName.append(blobType.dirName);
      safeName.append('/');

      // Prefix the filename if it is empty or starts with a period so that it
      // doesn't become a hidden or special entry.
      if (blobName.length() == 0 || blobName.startsWith(".")) {
        // The '#' marker keeps empty or dot-leading names from becoming hidden or special entries.
        // "" maps to "att/#" and ".x" maps to "att/#.x". A real '#' in the name is always escaped,
        // so the marker cannot collide with one.
        safeName.append('#');
      }

      Matcher matcher = BAD_CHARS.matcher(blobName);
      int start = 0;
      Formatter fmt = new Formatter(safeName, null);
      while (matcher.find(start)) {
        safeName.append(blobName, start, matcher.start());
        // Each disallowed character becomes its code point in hex between '#' signs. For example,
        // "a/b" under ATTACHMENT becomes "att/a#2f#b". Since '#' is itself outside the allowed
        // set, a literal '#' is written as "#23#", so escapes cannot be confused with the name's
        // own characters.
        fmt.format("#%x#", matcher.group().codePointAt(0)).flush();
        start = matcher.end();
      }
      fmt.close();
      safeName.append(blobName, start, blobName.length());
      filename = safeName.toString();
    } else {
      filename = blobType.dirName + "/" + blobName;
    }
    return filename;
  }

  /**
   * Returns a path relative to one of the persistentDirPaths or deletableDirPaths where files can
   * be stored. Prepend any of those, and the account path, and returned name to create an absolute
   * path within the file system.
   */
  private String makeLocalFileSystemPath(String appId) {
    // Example: with prefix "blobs.130.", account hash "h" and appId "A", this gives
    // "/blobs.130.h/A". A null appId stops at "/blobs.130.h", the level where app directories
    // live.
    StringBuilder fileSystemPath = new StringBuilder("/");
    fileSystemPath.append(getBlobstorePrefixWithVersion());
    fileSystemPath.append(prefs.getAccountHash());
    if (appId != null) {
      fileSystemPath.append("/");
      fileSystemPath.append(appId);
    }
    return fileSystemPath.toString();
  }

  /**
   * The returned files follow root order, which getBlobFile relies on for preference.
   */
  private List<IFile> getPossibleBlobFiles(String appId, BlobType blobType, String blobName) {
    List<String> fileSystemPath = Lists.newLinkedList();
    addPossibleFileSystems(fileSystemPath, appId, blobType.isDeletable);
    String fullName = getFilename(blobName, blobType);
    List<IFile> blobFiles = Lists.newArrayListWithCapacity(fileSystemPath.size());
    for (String fsPath : fileSystemPath) {
      blobFiles.add(new IFile(fsPath, fullName, blobType.isolated));
    }
    return blobFiles;
  }

  /**
   * Returns a new list holding each of the given strings with toAppend appended.
   */
  private static List<String> concatStrings(List<String> strings, String toAppend) {
    List<String> result = Lists.newArrayListWithExpectedSize(strings.size());
    for (String s : strings) {
      result.add(s + toAppend);
    }
    return result;
  }

  private static class DeleteAppFilesSyncNode extends BaseSyncNode {
    private final String appId;
    private final BlobStore blobStore;

    public DeleteAppFilesSyncNode(BlobStore blobStore, String appId) {
      this.appId = appId;
      this.blobStore = blobStore;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Caches for the whole app are cleared before any file system is deleted. The deletion
      // itself runs in one child node per root.
      blobStore.clearCache(appId);
      List<String> fsPaths = Lists.newLinkedList();
      blobStore.addPossibleFileSystems(fsPaths, appId, true /* deletable */);
      blobStore.addPossibleFileSystems(fsPaths, appId, false /* deletable */);
      for (String path : fsPaths) {
        addChild(new DeleteFileSystemNode(path));
      }
      return super.syncSelf();
    }
  }

  private static class DeleteFileSystemNode extends BaseSyncNode {
    private final String path;

    public DeleteFileSystemNode(String path) {
      this.path = path;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      try {
        IFileSystem.delete(path);
      } catch (IOException e) {
        // Deletion is best-effort; a failing root is logged and does not stop the sync.
        logd().w("Error deleting file system at path %s", path);
      }
      return super.syncSelf();
    }
  }

  private static class DeleteBlobsForAppSyncNode extends BaseSyncNode {

    private final String appId;
    private final BlobType blobType;
    private final BlobStore blobStore;

    public DeleteBlobsForAppSyncNode(BlobStore blobStore, String appId, BlobType blobType) {
      this.appId = appId;
      this.blobType = blobType;
      this.blobStore = blobStore;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      blobStore.clearCache(blobType, appId);
      List<String> fsPaths = Lists.newLinkedList();
      blobStore.addPossibleFileSystems(fsPaths, appId, blobType.isDeletable);
      for (String path : fsPaths) {
        IFileSystem fileSystem = IFileSystem.getInstance(path, false);
        if (fileSystem == null) {
          continue;
        }
        try {
          boolean isolated = blobType.isolated;
          String[] blobFilenames = fileSystem.listFilenames(blobType.dirName, isolated);
          for (String blobName : blobFilenames) {
            // Names from listFilenames are already on-disk names, so getFilename's escaping is not
            // applied again.
            fileSystem.deleteFile(blobType.dirName + "/" + blobName, isolated);
          }
          try {
            // A commit failure is logged and the loop moves on to the next root.
            fileSystem.commit();
          } catch (IOException e) {
            logd().w("Error deleting blobs for appId %s, blobType: %s", appId, blobType);
          }
        } finally {
          IFileSystem.freeInstance(fileSystem);
        }
      }
      return super.syncSelf();
    }
  }
}
