/*
 * Collects attachments that each app still needs, then sends them all in one combined request. The
 * children run in order: one collector node per app fills the shared attachments list, and the
 * final node turns the list into a request header and queues a BlastSyncNode to send it.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsSync;

import java.util.List;

public class BlastAttachmentSync extends BaseSyncNode {

  private final Context context;
  private final List<String> appIds;
  private final List<AttachmentInfo> attachments = Lists.newLinkedList();
  private final boolean allowPostAttachmentSyncing;

  public BlastAttachmentSync(Context context, List<String> appIds,
      boolean allowPostAttachmentSyncing) {
    this.context = context;
    this.appIds = appIds;
    this.allowPostAttachmentSyncing = allowPostAttachmentSyncing;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    for (String appId : appIds) {
      // An app's post attachments are collected only when the constructor allows it and the app's
      // image sync mode is SYNC_ALL_IMAGES.
      boolean allowPostAttachmentSync = allowPostAttachmentSyncing
          && (DotsDepend.prefs().getImageSyncMode(appId)
              == LocalPreferences.ImageSyncMode.SYNC_ALL_IMAGES);
      addChild(new AddMissingAttachmentNode(appId, allowPostAttachmentSync));
    }
    // Queued after every collector, so it sees the whole list. Example: with 3 apps the weight is
    // 75 against 1 per collector, so building and sending the request accounts for 75/78 of the
    // progress.
    addChild(25 * appIds.size(), new MakeBlastNode());
    return super.syncSelf();
  }

  private class AddMissingAttachmentNode extends BaseSyncNode {
    private final String appId;
    private final boolean syncPostsAttachments;

    AddMissingAttachmentNode(String appId, boolean syncPostsAttachments) {
      this.appId = appId;
      this.syncPostsAttachments = syncPostsAttachments;
    }

    @Override
    protected SyncNode syncSelf() throws SyncException {
      AttachmentUtil.populateAttachmentsNeedingSyncing(context, appId, syncPostsAttachments,
          attachments);
      return super.syncSelf();
    }
  }

  private class MakeBlastNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // With no attachments, no request is made and this node finishes at once.
      if (!attachments.isEmpty()) {
        DotsSync.SyncRequestHeader.Builder syncReqHeader = SyncNodes.makeRequestHeader();
        for (AttachmentInfo attachmentInfo : attachments) {
          syncReqHeader.addApiRequest(DotsSync.SyncRequestHeader.ApiRequest.newBuilder()
              .setAttachmentRequest(SyncNodes.makeAttachmentRequest(attachmentInfo)).build());
        }
        // The list is cleared once it has been copied into the header, so the same attachments are
        // not sent again.
        attachments.clear();
        addChild(new BlastSyncNode(syncReqHeader.buildPartial(), context));
      }
      return super.syncSelf();
    }
  }
}
