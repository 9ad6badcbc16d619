/*
 * Consumes an item group of any type and discards its contents, since inserts and deletes do
 * nothing.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

import java.io.InputStream;
import java.util.List;

/**
 * A sync response node that skips an item group of an arbitrary type.
 */
public class SkipItemGroupNode extends ItemGroupNode {
  private static final Logd LOGD = Logd.get(SkipItemGroupNode.class);

  public SkipItemGroupNode(Context context, SyncResponseData responseData) {
    super(context, responseData);
  }

  @Override
  protected DotsSync.SyncResponseHeader.ItemGroup.Type getGroupType() {
    // The type comes from the response data's current group rather than a fixed value, so one
    // class can stand for any unsupported type.
    return responseData.getCurrentGroupType();
  }

  @Override
  protected void processInsert(String itemId, InputStream stream) {}

  @Override
  protected void processDeletes(List<String> itemIds) {}

  @Override
  protected Logd logd() {
    return LOGD;
  }
}
