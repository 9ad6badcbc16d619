package com.google.apps.dots.android.dotslib.sync;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Wraps an {@link InputStream} around a {@link ByteBuffer}, storing all the bytes consumed until a
 * call to getData(). The size of the internal {@link ByteBuffer} must exceed the number of bytes
 * read from the input stream.
 */
public class ProtoStream extends FilterInputStream {

  public ProtoStream(InputStream in, int capacity) {
    super(in);
    buffer = ByteBuffer.allocate(capacity);
  }

  /**
   * Copies length bytes from offset start of the recorded data, then restores the write position
   * so later reads keep appending.
   */
  public byte[] getData(int start, int length) {
    int position = buffer.position();

    buffer.position(start);
    byte[] data = new byte[length];
    buffer.get(data);
    buffer.position(position);
    return data;
  }

  @Override
  public int read() throws IOException {
    int b = in.read();

    // A return of -1 marks end of stream and records nothing.
    if (b >= 0) {
      buffer.put((byte) b);
    }
    return b;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    int len = in.read(buffer);

    if (len >= 0) {
      // ByteBuffer.put throws BufferOverflowException once more bytes arrive than the capacity
      // allows.
      this.buffer.put(buffer, 0, len);
    }
    return len;
  }

  @Override
  public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
    int len = in.read(buffer, byteOffset, byteCount);

    if (len >= 0) {
      this.buffer.put(buffer, byteOffset, len);
    }
    return len;
  }

  @Override
  public long skip(long byteCount) throws IOException {
    long result = in.skip(byteCount);

    // Skipped bytes are not recorded; the position only moves past them, leaving those slots
    // unwritten.
    buffer.position(buffer.position() + (int) result);
    return result;
  }

  private final ByteBuffer buffer;
}
