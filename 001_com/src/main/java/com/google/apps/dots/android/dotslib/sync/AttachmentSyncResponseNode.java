/*
 * Stores attachment bytes delivered in a sync response into the attachment store. Every insert in
 * every group is stored under the app id, attachment id and transform parsed from this node's
 * request context. Each stream is closed after the store call, whether or not that call succeeds.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.store.DotsStoreException;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;

/**
 * A SyncResponseNode responsible for storing received attachments.
 */
public class AttachmentSyncResponseNode extends SyncResponseNode {

  private static final Logd LOGD = Logd.get(AttachmentSyncResponseNode.class);

  public AttachmentSyncResponseNode(SyncResponseHandler syncResponseHandler, String requestContext) {
    super(syncResponseHandler, requestContext);
  }

  @Override
  protected Logd logd() {
    return LOGD;
  }

  @Override
  public void processResponse(SyncResponseData responseData) throws IOException {
    while (responseData.nextGroup()) {
      while (responseData.nextInsert()) {
        // The request context has the form appId/attachmentId/transform.
        final String[] contextParams = responseData.getRequestContext().split("/");
        final String appId = contextParams[0];
        final String attachmentId = contextParams[1];
        final String transformString = contextParams[2];
        try {
          Transform transform = Transform.parse(transformString);
          InputStream is = responseData.getCurrentItemStream();
          // A null stream is logged and skipped, and the loop moves on to the next insert.
          if (is == null) {
            LOGD.w("AttachmentSyncResponse with empty attachment for context: %s",
                responseData.getRequestContext());
            continue;
          }
          try {
            DotsDepend.attachmentStore().storeAttachment(is, appId, attachmentId, transform);
          } finally {
            // Closing in the finally block releases the stream even when storeAttachment throws.
            Closeables.closeQuietly(is);
          }
        } catch (DotsStoreException e) {
          // This catch covers a DotsStoreException from either Transform.parse or storeAttachment.
          // In both cases the insert is logged and the loop continues with the next one.
          logd().e("Failed to parse transform" + transformString);
        }
      }
    }
  }
}
