package com.google.apps.dots.android.dotslib.util;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets callers read at most limit bytes of the wrapped stream. pos counts the bytes consumed so
 * far.
 */
public class LimitedInputStream extends InputStream {

  private final InputStream in;
  private final int limit;
  private int pos;

  /**
   * Wrap a given InputStream with a LimitedInputStream, so that a maximum
   * number of bytes will be read from the stream.
   * Attempts to skip over the remaining bytes when closing.
   *
   * @param in input connection to limit
   * @param limit maximum number of bytes to read
   */
  public LimitedInputStream(final InputStream in, final int limit) {
    super();
    // A limit of zero is allowed, and then every read reports end of stream at once.
    Preconditions.checkArgument(limit >= 0);
    this.in = in;
    this.limit = limit;
  }

  /**
   * Skip over remaining bytes up to the limit. The underlying stream is left open.
   *
   * @throws IOException in case of problems reading from the stream
   */
  @Override
  public void close() throws IOException {
    // Draining up to the limit leaves the wrapped stream just past the limited bytes. in itself is
    // never closed here.
    while (pos < limit) {
      long skip = in.skip(limit - pos);
      if (skip == 0L) {
        // The skip will return 0 if the connection is already closed
        throw new IOException("Unable to skip, connection probably dead");
      }
      pos += skip;
    }
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  /**
   * Returns -1 when reaching the limit.
   * {@inheritDoc}
   */
  @Override
  public int read() throws IOException {
    if (pos >= limit) {
      return -1;
    }
    pos++;
    return in.read();
  }

  /**
   * Reads at most up to the limit.
   * {@inheritDoc}
   */
  @Override
  public int read(byte[] dest) throws IOException {
    int result;
    if (pos >= limit) {
      result = -1;
    } else if (pos + dest.length > limit) {
      // Clamps the read, e.g. with pos 90, limit 100 and a 50-byte buffer, at most 10 bytes are
      // read.
      result = read(dest, 0, limit - pos);
    } else {
      result = in.read(dest);
      pos += Math.max(result, 0);
    }
    return result;
  }

  /**
   * Only reads up to the limit.
   * {@inheritDoc}
   */
  @Override
  public int read(byte[] dest, int off, int len) throws IOException {
    int result;
    if (pos >= limit) {
      // C'mon, why'd you ask for data when you know you reached the limit
      // already?
      result = -1;
    } else if (pos + len > limit) {
      // The recursive call always takes the last branch, because pos + (limit - pos) equals limit.
      result = read(dest, off, limit - pos);
    } else {
      result = in.read(dest, off, len);
      pos += Math.max(result, 0);
    }
    return result;
  }

  @Override
  public void reset() throws IOException {
    throw new IOException("reset not supported");
  }

  /**
   * Skips up to the limit, return potentially lower number than requested.
   * {@inheritDoc}
   */
  @Override
  public long skip(long requested) throws IOException {
    // The request is clamped so that pos never moves past the limit.
    if ((requested + pos) > limit) {
      requested = limit - pos;
    }
    long skipped = in.skip(requested);
    pos += skipped;
    return skipped;
  }
}
