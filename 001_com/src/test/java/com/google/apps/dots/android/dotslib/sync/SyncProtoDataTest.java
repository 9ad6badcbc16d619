/*
 * Checks SyncProtoData's two readers. readDelimited takes length-prefixed messages one at a time
 * from a shared CodedInputStream. readRepeatedField takes each element of a repeated field out of
 * a serialized parent message. Each result holds both the parsed proto and that message's own
 * bytes.
 */
package com.google.apps.dots.android.dotslib.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.protobuf.CodedInputStream;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.PostSummaryResult;
import com.google.protos.dots.DotsShared.PostSummaryResults;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import org.junit.Test;

public class SyncProtoDataTest {
  private static PostSummary summary(String title) {
    return PostSummary.newBuilder().setPostId("id-" + title).setTitle(title).build();
  }

  @Test
  public void delimitedStreamReadsBackMessageByMessage() throws Exception {
    PostSummary first = summary("first");
    PostSummary second = summary("second");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    first.writeDelimitedTo(out);
    second.writeDelimitedTo(out);
    byte[] buffer = out.toByteArray();

    // Both reads share this stream, so the second read starts where the first one stopped.
    CodedInputStream cis = CodedInputStream.newInstance(buffer);
    SyncProtoData<PostSummary> one =
        SyncProtoData.readDelimited(cis, buffer, null, PostSummary.newBuilder());
    SyncProtoData<PostSummary> two =
        SyncProtoData.readDelimited(cis, buffer, null, PostSummary.newBuilder());
    assertEquals(first, one.proto);
    // The data bytes are the message's own serialization, without the length prefix written before
    // it.
    assertArrayEquals(first.toByteArray(), one.data);
    assertEquals(second, two.proto);
    assertArrayEquals(second.toByteArray(), two.data);
  }

  @Test
  public void repeatedFieldReadsFromStreamWithEachMessagesBytes() throws Exception {
    PostSummaryResult a = PostSummaryResult.newBuilder().setSummary(summary("a")).build();
    PostSummaryResult b = PostSummaryResult.newBuilder().setSummary(summary("b")).build();
    byte[] bytes =
        PostSummaryResults.newBuilder().addSummary(a).addSummary(b).build().toByteArray();

    // Field 1 is the field under which addSummary stores the elements, and bytes.length bounds how
    // much of the stream is read.
    List<SyncProtoData<PostSummaryResult>> read = SyncProtoData.readRepeatedField(1,
        new ByteArrayInputStream(bytes), bytes.length, PostSummaryResult.newBuilder());
    // Exactly two elements are read back, in the order they were added.
    assertEquals(2, read.size());
    assertEquals(a, read.get(0).proto);
    assertArrayEquals(a.toByteArray(), read.get(0).data);
    assertEquals(b, read.get(1).proto);
    assertArrayEquals(b.toByteArray(), read.get(1).data);
  }
}
