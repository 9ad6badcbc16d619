/*
 * Walks one sync response: a decoded header, plus the item bytes that follow it on a stream it
 * shares with the handler. The constructor picks the header's item-group list for its response
 * type. Callers step through groups with nextGroup and, within a group, through inserts with
 * nextInsert, reading each item at most once through getCurrentItemStream. Moving on closes the
 * previous item's stream, and consume opens and closes each remaining item in order.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.util.LimitedInputStream;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsSync.SyncResponseHeader;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSnapshotResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.Item;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ItemGroup;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ItemGroup.Type;
import com.google.protos.dots.DotsSync.SyncResponseHeader.LibraryResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.PostReadStateResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.PreferredSectionResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ReadingPositionResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ResponseType;
import com.google.protos.dots.DotsSync.SyncResponseHeader.Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class SyncResponseData {

  private static final Logd LOGD = Logd.get(SyncResponseData.class);
  private final SyncResponseHeader header;
  private final InputStream is;
  private final List<ItemGroup> itemGroups;
  /**
   * Both cursors start at -1, before the first group and the first insert; nextGroup moves to
   * group 0.
   */
  private int groupIndex = -1;
  private int insertIndex = -1;
  /**
   * Allows one getCurrentItemStream call per item; nextInsert clears it.
   */
  private boolean itemWasRead = false;
  /**
   * Stream opened for the current item, kept so it can be closed when the cursor moves on; null
   * when nothing is open.
   */
  private InputStream itemStream;

  public SyncResponseData(SyncResponseHeader header, InputStream is) {
    this.header = header;
    this.is = is;
    List<ItemGroup> itemGroups = null;
    switch (header.getResponseType()) {
      case HANDSHAKE:
        itemGroups = header.getHandshakeResponse().getItemGroupList();
        break;
      case LIBRARY:
        itemGroups = header.getLibraryResponse().getItemGroupList();
        break;
      case EDITION_SNAPSHOT:
        itemGroups = header.getEditionSnapshotResponse().getItemGroupList();
        break;
      case ATTACHMENT:
        itemGroups = header.getAttachmentResponse().getItemGroupList();
        break;
      case READING_POSITION:
        itemGroups = header.getReadingPositionResponse().getItemGroupList();
        break;
      case ANALYTICS:
        itemGroups = header.getAnalyticsResponse().getItemGroupList();
        break;
      case SAVED_POSTS:
        itemGroups = header.getSavedPostsResponse().getItemGroupList();
        break;
      case LIVE_CONTENT:
        itemGroups = header.getLiveContentResponse().getItemGroupList();
        break;
      // Response types not listed above, such as edition search, get no groups here, so only their
      // header fields carry data.
      default:
        itemGroups = Lists.newArrayList();
        break;
    }
    this.itemGroups = itemGroups;
    if (LOGD.isEnabled()) {
      for (ItemGroup g : itemGroups) {
        LOGD.i("  Item group type: %s, %d inserts, %d deletes", g.getType(), g.getInsertCount(),
            g.getDeleteCount());
      }
    }
  }

  /**
   * The first call drains any group already entered. Each nextGroup call then drains the group it
   * leaves, and the call after it drains the group it enters.
   */
  public void consume() throws IOException {
    consumeCurrentGroupData();
    while (nextGroup()) {
      consumeCurrentGroupData();
    }
  }

  public SyncResponseHeader.AnalyticsResponse getAnalyticsResponse() {
    return header.hasAnalyticsResponse() ? header.getAnalyticsResponse() : null;
  }

  public int getCurrentDeleteCount() {
    ItemGroup group = getCurrentGroup();
    return group == null ? 0 : group.getDeleteList().size();
  }

  public List<String> getCurrentDeletes() {
    ItemGroup group = getCurrentGroup();
    return group == null ? null : group.getDeleteList();
  }

  public Type getCurrentGroupType() {
    ItemGroup group = getCurrentGroup();
    return group == null ? null : group.getType();
  }

  public int getCurrentInsertCount() {
    ItemGroup group = getCurrentGroup();
    return group == null ? 0 : group.getInsertCount();
  }

  public String getCurrentItemId() {
    return getCurrentItem().getId();
  }

  /**
   * Opens a stream limited to the item's declared length, gunzipped when the item is marked
   * compressed, and a second call for the same item throws. A zero-length item yields null. So
   * does a position with no current item, which also leaves the one-read flag unset.
   */
  public InputStream getCurrentItemStream() throws IOException {
    if (itemWasRead) {
      throw new IllegalStateException("Item data was already read");
    }
    InputStream returnStream;
    Item item = getCurrentItem();
    if (item == null) {
      returnStream = null;
    } else {
      if (item.getLength() > 0) {
        LimitedInputStream lis = new LimitedInputStream(is, item.getLength());
        if (item.getCompressed()) {
          itemStream = new GZIPInputStream(lis);
        } else {
          itemStream = lis;
        }
      }
      itemWasRead = true;
      returnStream = itemStream;
    }
    return returnStream;
  }

  public EditionSearchResponse getEditionSearchResponse() {
    // Unlike the getters that check has..., this returns the field as is; for an unset message
    // field protobuf returns the default instance.
    return header.getEditionSearchResponse();
  }

  public EditionSnapshotResponse getEditionSnapshotResponse() {
    return header.getEditionSnapshotResponse();
  }

  public int getGroupCount() {
    return itemGroups.size();
  }

  public Type getGroupType(int index) {
    return itemGroups.get(index).getType();
  }

  public LibraryResponse getLibraryResponse() {
    return header.getLibraryResponse();
  }

  public PostReadStateResponse getPostReadStateResponse() {
    return header.hasPostReadStateResponse() ? header.getPostReadStateResponse() : null;
  }

  public PreferredSectionResponse getPreferredSectionResponse() {
    return header.hasPreferredSectionResponse() ? header.getPreferredSectionResponse() : null;
  }

  public ReadingPositionResponse getReadingPositionResponse() {
    return header.hasReadingPositionResponse() ? header.getReadingPositionResponse() : null;
  }

  public String getRequestContext() {
    return header.getRequestContext();
  }

  public ResponseType getResponseType() {
    return header.getResponseType();
  }

  public Result getResult() {
    return header.getResult();
  }

  public long getServerTime() {
    return header.getServerTime();
  }

  public int getVersion() {
    return header.getVersion();
  }

  /**
   * Closes the current group's items before advancing and resets the insert cursor to -1, so
   * nextInsert must be called before the group's first item is available. Returns false once the
   * index passes the last group.
   */
  public boolean nextGroup() throws IOException {
    consumeCurrentGroupData();
    insertIndex = -1;
    groupIndex++;
    return groupIndex < itemGroups.size();
  }

  /**
   * Advances only while the cursor is below the insert count, and closes the current item first.
   * With 2 inserts, calls move -1 to 0 (true), 0 to 1 (true), then 1 to 2 (false); later calls
   * stay at 2 and keep returning false.
   */
  public boolean nextInsert() throws IOException {
    if (insertIndex < getCurrentInsertCount()) {
      consumeCurrentItemData();
      insertIndex++;
      itemWasRead = false;
    }
    return insertIndex < getCurrentInsertCount();
  }

  /**
   * With no current group, either before the first nextGroup or after the last, this does nothing.
   */
  private void consumeCurrentGroupData() throws IOException {
    if (getCurrentGroup() != null) {
      while (nextInsert()) {
        consumeCurrentItemData();
      }
    }
  }

  private void consumeCurrentItemData() throws IOException {
    // An item the caller never opened is opened here only so that it can be closed.
    if (!itemWasRead) {
      getCurrentItemStream();
    }
    if (itemStream != null) {
      itemStream.close();
      itemStream = null;
    }
  }

  private ItemGroup getCurrentGroup() {
    // Null outside the valid range, which the count and type accessors turn into 0 or null.
    return groupIndex < 0 || groupIndex >= itemGroups.size() ? null : itemGroups.get(groupIndex);
  }

  private Item getCurrentItem() {
    ItemGroup group = getCurrentGroup();
    return group != null && insertIndex >= 0 && insertIndex < group.getInsertCount() ? group
        .getInsert(insertIndex) : null;
  }
}
