/*
 * Clears acknowledged analytics events from the local events table according to a sync response.
 * When the response carries no analytics payload every keyed row is deleted at once. Otherwise the
 * response's item groups are read in turn: ANALYTICS_EVENT groups delete the event keys they list,
 * and any other group type is logged and handed to a child node.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentResolver;
import android.content.Context;

import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandler;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.database.AnalyticsEventsTable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsSync;

import java.io.IOException;

/**
 * Receives a sync response containing analytics events, deleting the corresponding events from the analytics events
 * table.
 */
public class AnalyticsSyncResponseNode extends SyncResponseNode {
  private static final Logd LOGD = Logd.get(AnalyticsSyncResponseNode.class);
  private final Context context;

  public AnalyticsSyncResponseNode(Context context, SyncResponseHandler syncResponseHandler,
      String requestContext) {
    super(syncResponseHandler, requestContext);
    this.context = context;
  }

  @Override
  public void processResponse(SyncResponseData responseData) throws IOException {
    ContentResolver cr = context.getContentResolver();
    if (responseData.getAnalyticsResponse() == null) {
      // The server responded with an empty response. Just delete everything in our events table.
      LOGD.d("Empty analytics response; deleting all");
      // Matching on "primary key IS NOT NULL" selects every row that has a key, so the table is
      // emptied in a single call without listing ids.
      cr.delete(DotsContentUris.analyticsLogEvents(), AnalyticsEventsTable.PRIMARY_KEY + " IS NOT NULL", null);
    } else {
      LOGD.d("processing response");
      while (responseData.nextGroup()) {
        final DotsSync.SyncResponseHeader.ItemGroup.Type groupType = responseData.getCurrentGroupType();
        switch (groupType) {
          case ANALYTICS_EVENT:
            LOGD.d("removing %d events", responseData.getCurrentDeleteCount());
            // The group's delete ids become one IN clause over the primary key, so all listed
            // events go in a single delete; for example, deletes [7, 9] remove just the rows keyed
            // 7 and 9.
            String inClause = ContentUtil
                .buildInClause(responseData.getCurrentDeletes(), AnalyticsEventsTable.PRIMARY_KEY);
            cr.delete(DotsContentUris.analyticsLogEvents(), inClause, null);
            break;
          default:
            LOGD.w("Unexpected group type in sync response: " + groupType);
            // The unexpected group is not parsed here; a SkipItemGroupNode child built on the same
            // response data is added to deal with it.
            addChild(new SkipItemGroupNode(context, responseData));
        }
      }
    }
  }
}
