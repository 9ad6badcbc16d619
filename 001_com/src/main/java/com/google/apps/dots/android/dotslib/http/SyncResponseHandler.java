/*
 * Sends one sync request header as a POST to the sync URI and exposes the reply as a series of
 * framed responses. handleOk keeps the entity stream and marks the handler ready. Each
 * nextResponse call then reads one frame: a varint length, a gzipped SyncResponseHeader of that
 * length, then the item bytes. Reading stops when a DONE header closes the stream.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.sync.HttpSyncException;
import com.google.apps.dots.android.dotslib.sync.ResponseHandler;
import com.google.apps.dots.android.dotslib.util.LimitedInputStream;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.io.Closeables;
import com.google.protobuf.CodedInputStream;
import com.google.protos.dots.DotsSync.SyncRequestHeader;
import com.google.protos.dots.DotsSync.SyncResponseHeader;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ResponseType;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class SyncResponseHandler extends ResponseHandler<Void> {

  private static final Logd LOGD = Logd.get(SyncResponseHandler.class);
  private InputStream is;
  private boolean ready = false;

  public SyncResponseHandler(SyncRequestHeader header) {
    // Turned off because the entity stream is kept in is and read after handleOk returns.
    autoCloseEntityStream = false;
    HttpPost request = new HttpPost(DotsDepend.dotsUris().getBlastSyncUri());
    HttpEntity entity = new ByteArrayEntity(header.toByteArray());
    request.setEntity(entity);
    request.addHeader("X-App-XSRF", "true");
    setRequest(request);
  }
  
  @Override
  public void abortConnection() {
    // Acts only while a stream is held, and leaves the handler not ready so that nextResponse
    // returns null afterwards.
    if (is != null) {
      super.abortConnection();
      is = null;
      ready = false;
      LOGD.i("Aborted stream");
    }
  }

  /** A reply without a stream never becomes ready, so it fails the request instead. */
  @Override
  protected Void handleNoContent() throws HttpSyncException {
    throw new HttpSyncException("Sync response had no content", 204);
  }

  @Override
  protected Void handleOk(HttpEntity entity) throws HttpSyncException {
    try {
      LOGD.i("Received stream");
      is = entity.getContent();
      ready = true;
    } catch (IOException e) {
      LOGD.w("Error handling sync response");
      Closeables.closeQuietly(is);
      throw new HttpSyncException(e, 200);
    }
    return null;
  }

  public boolean isReady() {
    return ready;
  }

  public SyncResponseData nextResponse() throws IOException {
    if (ready) {
      int b = is.read();
      // The first byte is read separately and passed in as the varint's first byte; the remaining
      // bytes are read from the stream.
      int headerLength = CodedInputStream.readRawVarint32(b, is);
      SyncResponseHeader header;
      InputStream limitedIs = new GZIPInputStream(new LimitedInputStream(is, headerLength));
      try {
        header = SyncResponseHeader.parseFrom(limitedIs);
      } finally {
        Closeables.closeQuietly(limitedIs);
      }
      LOGD.i("Received SyncResponseHeader of type %s", header.getResponseType());
      if (header.getResponseType() == ResponseType.DONE) {
        is.close();
        is = null;
        ready = false;
        LOGD.i("Closed stream");
        return null;
      } else {
        // The returned data reads its items from this same stream, so they must be consumed before
        // the next call here, which expects the next length varint.
        return new SyncResponseData(header, is);
      }
    } else {
      return null;
    }
  }

}
