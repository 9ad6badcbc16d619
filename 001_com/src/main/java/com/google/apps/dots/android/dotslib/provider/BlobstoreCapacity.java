/*
 * Holds the persistent and cache blobstore limits in bytes, converted from megabytes with decimal
 * units: 250 becomes 1000L * 250000 = 250,000,000 bytes.
 */
package com.google.apps.dots.android.dotslib.provider;

public class BlobstoreCapacity {
  public final long persistentByteCount;
  public final long cacheByteCount;

  public BlobstoreCapacity(int persistentMegabytes, int cacheMegabytes) {
    persistentByteCount = 1000L * (persistentMegabytes * 1000);
    cacheByteCount = 1000L * (cacheMegabytes * 1000);
  }
}
