/*
 * Turns a sync response into one child node per item group, in response order. Handshake groups
 * get a HandshakeItemGroupNode; any other type is logged and gets a SkipItemGroupNode.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

public class HandshakeSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(HandshakeSyncResponseNode.class);
  private final Context context;

  public HandshakeSyncResponseNode(Context context, SyncResponseHandler handler, String path) {
    super(handler, path);
    // Keeping the application context means the node does not hold the shorter-lived context the
    // caller passed in.
    this.context = context.getApplicationContext();
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    // One child is added for every group, unexpected types included, so the child count always
    // equals getGroupCount().
    for (int i = 0; i < responseData.getGroupCount(); i++) {
      DotsSync.SyncResponseHeader.ItemGroup.Type type = responseData.getGroupType(i);
      switch (type) {
        case HANDSHAKE:
          addChild(new HandshakeItemGroupNode(context, responseData));
          break;
        default:
          LOGD.w("Unexpected group type in sync response: %s", type);
          addChild(new SkipItemGroupNode(context, responseData));
      }
    }
  }
}
