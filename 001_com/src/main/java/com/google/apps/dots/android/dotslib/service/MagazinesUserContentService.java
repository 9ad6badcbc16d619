package com.google.apps.dots.android.dotslib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.google.android.play.IUserContentService;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.uri.DotsUris;
import com.google.apps.dots.android.dotslib.util.SecurityUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * {@link MagazinesUserContentService} is a {@link Service} that exposes some Magazines user data
 * to other applications (e.g. Play Store)
 */
public class MagazinesUserContentService extends Service {
  /**
   * Created once in onCreate, so every client that binds gets this same binder.
   */
  private MagazinesUserContentBinder mBinder;

  /**
   * Broadcasts an intent to the Play application.
   */
  public static void notifyContentChanged(Context context) {
    Intent intent = new Intent("com.google.android.play.CONTENT_UPDATE");
    // WHATS_NEXT corresponds to the type of data that the user content provides
    intent.putExtra("Play.DataType", 0);
    // MAGAZINES corresponds to the data provided by this application (Magazines)
    intent.putExtra("Play.BackendId", 6);
    context.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mBinder = new MagazinesUserContentBinder(this);
  }

  /**
   * {@link MagazinesUserContentBinder} is the other half of the {@link IUserContentService}
   * connection.
   */
  private static class MagazinesUserContentBinder extends IUserContentService.Stub {
    private static final String TAG = MagazinesUserContentBinder.class.getSimpleName();
    /**
     * Combined with an edition's app id in getFinskyDocId, e.g. app id "abc" gives
     * "magazine-issue-abc".
     */
    private static final String FINSKY_DOC_ID_PREFIX = "magazine-issue-";

    private final Context mContext;

    public MagazinesUserContentBinder(Context context) {
      mContext = context;
    }

    /**
     * Selects every edition whose archive mode is not ARCHIVED. The mode is compared by ordinal,
     * so reordering the ArchiveMode constants changes which rows match. No order is requested
     * because getWhatsNext sorts the rows itself.
     */
    private ContentQuery createQuery() {
      Uri uri = DatabaseConstants.Editions.contentUri();
      String[] projection =
          new String[] {
              Columns.APP_ID_COLUMN.name,
              Columns.APP_ICON_ID_COLUMN.name,
              Columns.LAST_USER_VISITED_TIME_COLUMN.name,
              Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name
          };

      SelectionBuilder selection = new SelectionBuilder();
      selection.where(Columns.ARCHIVE_MODE_COLUMN + " <> ?",
          DatabaseConstants.ArchiveMode.ARCHIVED.ordinal());
      return new ContentQuery(uri, projection, selection.getSelection(),
          selection.getSelectionArgs(), null);
    }

    /**
     * These getters look columns up by name, so each column must stay in the projection built in
     * createQuery. getColumnIndex returns -1 for a column that is absent.
     */
    private String getAppId(Cursor cursor) {
      int columnIdx = cursor.getColumnIndex(Columns.APP_ID_COLUMN.name);
      return cursor.getString(columnIdx);
    }

    private long getLastUserVisitedTime(Cursor cursor) {
      int columnIdx = cursor.getColumnIndex(Columns.LAST_USER_VISITED_TIME_COLUMN.name);
      return cursor.getLong(columnIdx);
    }

    private long getFirstAvailableTime(Cursor cursor) {
      int columnIdx = cursor.getColumnIndex(Columns.FIRST_AVAILABLE_CLIENT_TIME_COLUMN.name);
      return cursor.getLong(columnIdx);
    }

    private Uri getImageUri(Cursor cursor) {
      int columnIdx = cursor.getColumnIndex(Columns.APP_ICON_ID_COLUMN.name);
      return DotsContentUris.getAttachmentUri(cursor.getString(columnIdx));
    }

    private String getFinskyDocId(String appId) {
      return FINSKY_DOC_ID_PREFIX + appId;
    }

    private Intent getViewIntent(String appId) {
      Intent intent = DotsDepend.navigator().startActivityIntent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(DotsUris.getMagazinesIssueUri(appId)));
      return intent;
    }

    /**
     * Returns a list of Bundles, each describing a "document" along with its last update time.
     * A document is specified by 3 attributes:
     * <ul>
     * <li>Finsky document ID -- A string that uniquely identifies the document from other documents
     * <li>viewIntent -- an intent that when fired launches an activity to view the document
     * <li>imageUri -- the Uri pointing to the image associated with the document
     * </ul>
     */
    private List<Bundle> getWhatsNext(int maxResults) {
      // The query runs under this app's identity rather than the binder caller's, and the caller's
      // identity is put back right after. Nothing between the two calls may depend on who the
      // caller is.
      long originalCallingIdentity = clearCallingIdentity();
      Cursor cursor = createQuery().query(mContext.getContentResolver());
      restoreCallingIdentity(originalCallingIdentity);

      List<Pair<Long, Bundle>> documents = Lists.newArrayList();
      while (cursor.moveToNext()) {
        Bundle document = new Bundle();
        String appId = getAppId(cursor);

        document.putString("Play.FinskyDocId", getFinskyDocId(appId));
        document.putParcelable("Play.ViewIntent", getViewIntent(appId));
        document.putParcelable("Play.ImageUri", getImageUri(cursor));

        // We fall back on the first available time in case last visited time was not set
        long lastUserVisitedTime = getLastUserVisitedTime(cursor);
        // Zero means the edition was never visited.
        if (lastUserVisitedTime == 0L) {
          lastUserVisitedTime = getFirstAvailableTime(cursor);
        }
        document.putLong("Play.LastUpdateTimeMillis", lastUserVisitedTime);

        // The time is kept beside the bundle as the sort key.
        documents.add(new Pair<Long, Bundle>(lastUserVisitedTime, document));
      }
      cursor.close();

      // Sort descending based on last user visited time
      Collections.sort(documents, new Comparator<Pair<Long, Bundle>>() {
        @Override
        public int compare(Pair<Long, Bundle> o1, Pair<Long, Bundle> o2) {
          // Longs are compared directly rather than subtracted, so a large difference cannot
          // overflow an int result. Collections.sort is stable, so equal times keep the cursor
          // order.
          return o1.first > o2.first ? -1
              : (o1.first.longValue() == o2.first.longValue() ? 0 : 1);
        }
      });

      List<Bundle> returnedDocuments = new ArrayList<Bundle>();
      // A maxResults of zero or less returns an empty list. Fewer rows than maxResults returns
      // them all.
      for (int i = 0; i < documents.size() && returnedDocuments.size() < maxResults; ++i) {
        returnedDocuments.add(documents.get(i).second);
      }

      return returnedDocuments;
    }

    @Override
    public List<Bundle> getDocuments(int dataTypeToFetch, int maxResults) {
      // Checked before any account selection or sync is started on the caller's behalf.
      SecurityUtils.checkCallerSignature(mContext.getPackageManager(), Binder.getCallingUid());

      DotsDepend.authHelper().maybeSelectSingleAccountSynchronous();
      LocalPreferences prefs = DotsDepend.prefs();
      // No account gives an empty list, not null.
      if (prefs.getAccount() == null) {
        Log.w(TAG, "No account selected for Magazines, therefore no documents to return");
        return Lists.newArrayList();
      }

      // While a sync is pending, this starts one and returns null, as for an unknown data type.
      // This differs from the empty list of the no-account case.
      if (prefs.getNeedsSync()) {
        DotsDepend.syncUtil().startBasicInitialSync();
        return null;
      }

      switch (dataTypeToFetch) {
        // Matches the Play.DataType value sent by notifyContentChanged.
        case 0:
          return getWhatsNext(maxResults);
        default:
          Log.e(TAG, "Unknown dataTypeToFetch: " + dataTypeToFetch);
          return null;
      }
    }
  }
}
