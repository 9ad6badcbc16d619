/*
 * Turns a saved-posts sync response into child nodes: one SavedPostItemGroupNode per POST group
 * and a SkipItemGroupNode for any other group type, added in group order. A final node is added
 * after every group node; it writes the saved-post update time into the content-state row through
 * the content resolver.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

public class SavedPostsSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(SavedPostsSyncResponseNode.class);

  private final Context context;

  public SavedPostsSyncResponseNode(Context context, SyncResponseHandler responseHandler,
                                    String syncPath) {
    super(responseHandler, syncPath);
    // Only the application context is kept, so these long-lived nodes do not hold on to the
    // caller's context.
    this.context = context.getApplicationContext();
  }

  @Override
  public void processResponse(SyncResponseData responseData) {
    // Process item groups.
    for (int i = 0; i < responseData.getGroupCount(); i++) {
      // The index i is used only to read the group's type; each group node gets the whole
      // responseData.
      if (responseData.getGroupType(i) == DotsSync.SyncResponseHeader.ItemGroup.Type.POST) {
        // Sync groups that are posts.
        addChild(new SavedPostItemGroupNode(context, responseData));
      } else {
        // Skip over unsupported item groups.
        LOGD.w("Unexpected group type in sync response: %s", responseData.getGroupType(i));
        addChild(new SkipItemGroupNode(context, responseData));
        // After an unsupported group, the loop goes on adding nodes for later groups. Only that one
        // group is skipped.
        continue;
      }
    }
    // Update the time the saved posts were last updated.
    addChild(new UpdateSavedPostSyncTimeNode(responseData));
  }

  private class UpdateSavedPostSyncTimeNode extends BaseSyncNode {
    private SyncResponseData responseData;

    UpdateSavedPostSyncTimeNode(SyncResponseData responseData) {
      this.responseData = responseData;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      long serverTime = responseData.getServerTime();
      // A server time of 0 falls back to the device clock, so a response without a server time
      // still records when saved posts were updated.
      if (serverTime == 0) {
        serverTime = System.currentTimeMillis();
      }
      ContentValues values = new ContentValues();
      values.put(Columns.SAVED_POST_UPDATE_TIME_COLUMN.name, serverTime);
      // With a null selection, the update applies to every row at the content-state URI.
      SavedPostsSyncResponseNode.this.context.getContentResolver()
          .update(DatabaseConstants.ContentState.contentUri(), values, null, null);
      // The database write happens first; the base class's result is then returned as this node's
      // result.
      return super.syncSelf();
    }
  }
}
