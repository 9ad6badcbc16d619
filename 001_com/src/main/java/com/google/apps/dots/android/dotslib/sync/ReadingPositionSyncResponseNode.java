/*
 * Turns a reading-position sync response into child nodes. For each item group, a READING_POSITION
 * group gets a ReadingPositionItemGroupNode, and any other type is logged and gets a
 * SkipItemGroupNode, so every group still has a child node. Children are added in group order, and
 * each one receives the same response data.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

/**
 * Process sync responses for READING_POSITION.
 */
public class ReadingPositionSyncResponseNode extends SyncResponseNode {

  public ReadingPositionSyncResponseNode(Context context, SyncResponseHandler handler,
      String tag) {
    super(handler, tag);
    this.context = context.getApplicationContext();
  }

  @Override
  public void processResponse(SyncResponseData data) {
    // A response with no groups adds no children.
    for (int i = 0; i < data.getGroupCount(); i++) {
      DotsSync.SyncResponseHeader.ItemGroup.Type type = data.getGroupType(i);
      switch (type) {
        case READING_POSITION:
          addChild(new ReadingPositionItemGroupNode(context, data));
          break;
        default:
          LOGD.w("Unexpected group type in sync response: %s", type);
          addChild(new SkipItemGroupNode(context, data));
          break;
      }
    }
  }

  private static final Logd LOGD = Logd.get(ReadingPositionSyncResponseNode.class);
  private final Context context;
}
