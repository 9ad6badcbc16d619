/*
 * Opens the wrapped stream only on the first read. tryGetSource calls the supplier once, wraps any
 * Throwable it throws in an IOException, and hands each read overload to the stream it returned.
 * available, skip and close never call the supplier; until a read has opened the stream they
 * return 0 or do nothing.
 */
package com.google.apps.dots.android.dotslib.util;

import com.google.common.base.Supplier;

import java.io.IOException;
import java.io.InputStream;

public class WrappedSupplierInputStream extends InputStream {
  private final Supplier<InputStream> supplier;
  private boolean triedToGet;
  private InputStream is;

  public WrappedSupplierInputStream(Supplier<InputStream> supplier) {
    this.supplier = supplier;
  }

  private InputStream tryGetSource() throws IOException {
    try {
      // triedToGet is set before get() runs, so a supplier that throws or returns null is never
      // asked again. Later reads then fail at the null check with "Supplier returned null."
      if (!triedToGet) {
        triedToGet = true;
        is = supplier.get();
      }
    } catch (Throwable e) {
      throw new IOException(e);
    }
    if (is == null) {
      throw new IOException("Supplier returned null.");
    }
    return is;
  }

  @Override
  public int available() throws IOException {
    return is != null ? is.available() : 0;
  }

  @Override
  public void close() throws IOException {
    if (is != null) {
      is.close();
    }
  }

  @Override
  public int read() throws IOException {
    return tryGetSource().read();
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    return tryGetSource().read(buffer);
  }

  @Override
  public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
    return tryGetSource().read(buffer, byteOffset, byteCount);
  }

  @Override
  public long skip(long byteCount) throws IOException {
    return is != null ? is.skip(byteCount) : 0;
  }
}
