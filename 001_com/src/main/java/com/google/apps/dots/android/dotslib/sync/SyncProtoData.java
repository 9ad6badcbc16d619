package com.google.apps.dots.android.dotslib.sync;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A wrapper around a parsed proto along with its raw bytes.
 * @param <T> The type of the proto.
 */
public class SyncProtoData<T extends MessageLite> {
  public final T proto;
  /**
   * The message bytes without the length prefix, except in readSingle, which stores the whole
   * buffer.
   */
  public final byte[] data;

  protected SyncProtoData(T proto, byte[] data) {
    this.proto = proto;
    this.data = data;
  }

  /**
   * Reads the data for a delimited message from {@code CodedInputStream} and returns a
   * {@code SyncProtoData} object.
   */
  protected static <T extends MessageLite> SyncProtoData<T> readDelimited(
      ProtoStream protoInputStream, CodedInputStream cis, MessageLite.Builder builder) throws IOException {
    // Length prefix of the delimited message; offset is taken right after it, so it points at the
    // first message byte.
    final int limit = cis.readRawVarint32();
    final int offset = cis.getTotalBytesRead();
    // The limit stops the builder at the message end; popLimit restores the outer limit so later
    // fields are still read.
    final int oldLimit = cis.pushLimit(limit);
    builder.mergeFrom(cis);
    cis.popLimit(oldLimit);
    final byte[] msgData = protoInputStream.getData(offset, limit);
    return new SyncProtoData<T>((T) builder.build(), msgData);
  }

  /**
   * Copies the data for a delimited message from the passed {@code cis} and {@code buffer} and
   * returns a {@code SyncProtoData} object. If {@code protoToReuse} is given, the message is
   * skipped instead of parsed.
   */
  public static <T extends MessageLite> SyncProtoData<T> readDelimited(CodedInputStream cis,
      byte[] buffer, T protoToReuse, MessageLite.Builder builder)
      throws IOException {
    int limit = cis.readRawVarint32();
    int offset = cis.getTotalBytesRead();
    if (protoToReuse == null) {
      int oldLimit = cis.pushLimit(limit);
      builder.mergeFrom(cis);
      cis.popLimit(oldLimit);
    } else {
      // Skipping keeps the stream aligned with the buffer when the parsed proto is reused.
      cis.skipRawBytes(limit);
    }
    byte[] msgData = new byte[limit];
    // offset indexes buffer only because cis was created over this same array from position 0.
    // E.g. a 1-byte prefix and a 10-byte message copy buffer[1..10].
    System.arraycopy(buffer, offset, msgData, 0, limit);
    T proto = (protoToReuse != null) ? protoToReuse : (T) builder.build();
    return new SyncProtoData<T>(proto, msgData);
  }

  /**
   * Reads in a repeated message field from the passed {@code protoInputStream} and returns a list
   * of {@code SyncProtoData} objects.
   */
  public static <T extends MessageLite> List<SyncProtoData<T>> readRepeatedField(int fieldNumber,
      InputStream protoInputStream, int maxMemSize, MessageLite.Builder builder) throws IOException {
    List<SyncProtoData<T>> res = Lists.newArrayList();
    ProtoStream protoStream = new ProtoStream(protoInputStream, maxMemSize);
    CodedInputStream cis = CodedInputStream.newInstance(protoStream);
    while (!cis.isAtEnd()) {
      int tag = cis.readTag();
      // The field number is in the upper bits of the tag, the wire type in the lowest three.
      if ((tag >> 3) != fieldNumber) {
        // Other fields are skipped, so only occurrences of fieldNumber are returned.
        cis.skipField(tag);
      } else {
        // Wire type 2 is length-delimited.
        Preconditions.checkState((tag & 7) == 2);
        res.add(readDelimited(protoStream, cis, builder));
        // Without clearing, the next message would be merged into this one's fields.
        builder.clear();
      }
    }
    return res;
  }


  /**
   * Copies the data for a repeated message field from the passed {@code buffer} and returns a list
   * of {@code SyncProtoData} objects.
   *
   * @param protosToReuse prepopulated protos for the repeated field. Passing in the already-built
   *        protos allows us to avoid parsing the data for messages that have already been
   *        previously parsed from the same source.
   */
  public static <T extends MessageLite> List<SyncProtoData<T>> readRepeatedField(int fieldNumber,
      byte[] buffer, List<T> protosToReuse, MessageLite.Builder builder) throws IOException {
    List<SyncProtoData<T>> res = Lists.newArrayList();
    CodedInputStream cis = CodedInputStream.newInstance(buffer);
    while (!cis.isAtEnd()) {
      int tag = cis.readTag();
      if ((tag >> 3) != fieldNumber) {
        cis.skipField(tag);
      } else {
        Preconditions.checkState((tag & 7) == 2);
        // Reused protos are matched by position among matching fields, so the list needs at least
        // one entry per occurrence or get throws.
        T proto = (protosToReuse != null) ? protosToReuse.get(res.size()) : null;
        res.add(readDelimited(cis, buffer, proto, builder));
        // The builder is untouched when reusing, so no clear is needed.
        if (protosToReuse == null) {
          builder.clear();
        }
      }
    }
    return res;
  }

  public static <T extends MessageLite> SyncProtoData<T> readSingle(CodedInputStream cis,
      byte[] buffer, MessageLite.Builder builder) throws IOException {
    // Parses to the end of cis, so the stream must hold exactly one message.
    builder.mergeFrom(cis);
    return new SyncProtoData<T>((T) builder.build(), buffer);
  }

  public static <T extends MessageLite> SyncProtoData<T> readSingle(InputStream stream,
      MessageLite.Builder builder) throws IOException {
    // The whole stream is read into memory.
    byte[] buffer = ByteStreams.toByteArray(stream);
    return readSingle(CodedInputStream.newInstance(buffer), buffer, builder);
  }
}
