/*
 * Fans a sync response out into one child node per item group, in response order. Each group's
 * type picks the item-group node to add, and every node shares the same response data. Handshake,
 * library, app-family-summary and application-summary groups get their own nodes. Any other type
 * is logged as a warning and still gets a skip node, so no group index is left without a child.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

public class LibrarySyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(LibrarySyncResponseNode.class);

  private final Context context;

  public LibrarySyncResponseNode(Context context, SyncResponseHandler responseHandler,
      String syncContext) {
    super(responseHandler, syncContext);
    // Child nodes receive this application context rather than the caller's context.
    this.context = context.getApplicationContext();
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    for (int i = 0; i < responseData.getGroupCount(); i++) {
      DotsSync.SyncResponseHeader.ItemGroup.Type groupType = responseData.getGroupType(i);
      switch (groupType) {
        case HANDSHAKE:
          addChild(new HandshakeItemGroupNode(context, responseData));
          break;
        case LIBRARY:
          addChild(new LibraryItemGroupNode(context, responseData));
          break;
        case APP_FAMILY_SUMMARY:
          addChild(new AppFamilySummaryItemGroupNode(context, responseData));
          break;
        case APPLICATION_SUMMARY:
          addChild(new ApplicationSummaryItemGroupNode(context, responseData));
          break;
        default:
          LOGD.w("Unexpected group type in sync response: %s", groupType);
          addChild(new SkipItemGroupNode(context, responseData));
          break;
      }
    }
  }
}
