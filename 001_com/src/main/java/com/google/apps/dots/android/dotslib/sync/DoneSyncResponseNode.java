/*
 * Response node for a request that expects no body: it passes null as the second superclass
 * argument and, if data arrives anyway, only logs a warning and does not stop the sync.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * A {@link SyncResponseNode} which does nothing except verify that no data is received.
 */
public class DoneSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(DoneSyncResponseNode.class);

  public DoneSyncResponseNode(SyncResponseHandler handler) {
    super(handler, null);
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    // Null is the expected case and does nothing.
    if (responseData != null) {
      LOGD.w("Received response data when not expecting any");
    }
  }
}
