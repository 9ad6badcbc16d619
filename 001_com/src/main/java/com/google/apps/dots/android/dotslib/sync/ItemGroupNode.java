/*
 * Base node for handling one item group of a sync response held in a shared SyncResponseData.
 * syncSelf advances the response to the next group and checks its type against getGroupType(). It
 * then queues child nodes in this order: deletes, one insert node per item, and a final done step.
 * Subclasses supply the expected type and the delete and insert handling. The children read the
 * shared response cursor step by step, so they depend on running in the order they were added.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.io.Closeables;
import com.google.protos.dots.DotsSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Processes a single item group of a sync response.
 */
public abstract class ItemGroupNode extends BaseSyncNode {

  protected final Context context;
  protected final SyncResponseData responseData;

  public ItemGroupNode(Context context, SyncResponseData responseData) {
    this.responseData = responseData;
    this.context = context.getApplicationContext();
  }

  protected abstract DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType();

  protected abstract void processDeletes(List<String> ids) throws SyncException;

  protected abstract void processInsert(String id, InputStream inputStream)
      throws SyncException;

  @Override
  protected SyncNode syncSelf() throws SyncException {
    try {
      // Running out of groups is reported as a FatalSyncException. An IOException while advancing
      // is reported as a plain SyncException.
      if (!responseData.nextGroup()) {
        throw new FatalSyncException("Expected an item group");
      }
    } catch (IOException e) {
      logd().w("Error getting itemgroup");
      throw new SyncException(e);
    }
    DotsSync.SyncResponseHeader.ItemGroup.Type type = responseData.getCurrentGroupType();
    if (type != getGroupType()) {
      throw new SyncException("Expected an item group of type: " +
          getGroupType() + ", but got: " + type);
    }

    logd().i("Processing %s items: %d upserts, %d deletes", type,
        responseData.getCurrentInsertCount(), responseData.getCurrentDeleteCount());
    // Delete and insert children are added only for positive counts, so an empty group goes
    // straight to DoneNode.
    if (responseData.getCurrentDeleteCount() > 0) {
      addChild(new DeleteNode());
    }

    if (responseData.getCurrentInsertCount() > 0) {
      addChild(new InsertNode());
    }

    addChild(new DoneNode());

    return super.syncSelf();
  }

  /**
   * Hook that runs after deletes and inserts; it does nothing by default.
   */
  protected void processDone() throws SyncException {
  }


  private class DeleteNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      processDeletes(responseData.getCurrentDeletes());
      return super.syncSelf();
    }
  }

  private class InsertNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      // Each InsertItemNode calls nextInsert once, so the node count must match the items in the
      // group. A shortfall shows up as "Missing insert item".
      for (int i = 0; i < responseData.getCurrentInsertCount(); i++) {
        addChild(new InsertItemNode());
      }
      return super.syncSelf();
    }
  }

  private class InsertItemNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      InputStream itemStream = null;
      try {
        if (!responseData.nextInsert()) {
          throw new SyncException("Missing insert item");
        }
        itemStream = responseData.getCurrentItemStream();
        processInsert(responseData.getCurrentItemId(), itemStream);
      } catch (IOException e) {
        throw new SyncException("Error reading insert item", e);
      } finally {
        // The stream is closed even when processInsert throws. closeQuietly also accepts the null
        // left behind when nextInsert fails.
        Closeables.closeQuietly(itemStream);
      }
      return super.syncSelf();
    }
  }

  private class DoneNode extends BaseSyncNode {
    @Override
    protected SyncNode syncSelf() throws SyncException {
      processDone();
      return super.syncSelf();
    }
  }
}
