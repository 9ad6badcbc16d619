/*
 * Supplies the rows of the post list widget. It queries recent posts that are not saved for later,
 * filters and orders them, and renders each one as RemoteViews with a title, an image or colored
 * placeholder, the publisher and a relative time. The host calls onCreate, then onDataSetChanged,
 * which runs the query synchronously through refresh, and then getViewAt for each position.
 * onBeforeQuery resets the filter state that keepResult builds up across rows, and filterResults
 * orders the returned rows newest first. A data-set observer broadcasts EMPTY to every widget when
 * the result is empty, and a sync listener asks the widgets to reload when syncing stops.
 */
package com.google.apps.dots.android.app.appwidget;

import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.POST_EXTERNAL_CREATED_TIME;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.POST_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.POST_TITLE_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.SAVED_FOR_LATER_TIME_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.SECTION_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.SECTION_TYPE_COLUMN;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

@TargetApi(11)
class PostListRemoteViewsFactory extends BaseContentQueryAdapter implements RemoteViewsFactory,
        SyncManager.GlobalUpdateListener {
  private static final Logd LOGD = Logd.get(PostListRemoteViewsFactory.class);

  /**
   * These sizes are in dips and are passed to getBitmap. The small size is for the publisher
   * favicon and the large size is for the post thumbnail.
   */
  private static final int SMALL_THUMBNAIL_HEIGHT = 17;
  private static final int SMALL_THUMBNAIL_WIDTH = 17;
  private static final int LARGE_THUMBNAIL_HEIGHT = 350;
  private static final int LARGE_THUMBNAIL_WIDTH = 350;

  private final AndroidUtil util = DotsDepend.util();
  /**
   * Filled from subscription settings in onBeforeQuery. keepResult rejects any row whose section
   * id is in this set.
   */
  private final Set<String> blacklistedSectionIds = Sets.newHashSet();

  /**
   * Titles already kept for the app in appFilterAppId. Its size caps the posts per edition, and
   * its contents reject duplicate titles.
   */
  private final Set<String> appFilterTitleSet = Sets.newHashSet();
  private String pickOfWeekAppFamilyId;

  /**
   * The app id of the previous row keepResult saw. The query sorts by app id, so each app's rows
   * arrive together and the title set resets once per app.
   */
  private String appFilterAppId;
  /**
   * The last sync phase seen, so globalStateUpdated reacts only to a change into NOT_SYNCING.
   */
  private SyncManager.SyncPhase currentPhase;

  private DataSetObserver postObserver;

  /**
   * Holds up to 20 post thumbnails keyed by post id. Evicted or replaced bitmaps are recycled, so
   * a bitmap must not be used after it leaves the cache.
   */
  private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(20) {
    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
      oldValue.recycle();
    }
  };

  public PostListRemoteViewsFactory(Context packageContext, Intent intent) {
    super(packageContext);
  }

  private ContentQuery createQuery() {
    long timeMillis = new Date().getTime();
    // Newer condition. We look at the last three days of posts.
    long queryPostTime = timeMillis - 3 * 24 * 60 * 60 * 1000L;
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ").append(POST_ID_COLUMN).append(", ");
    sb.append(SECTION_ID_COLUMN).append(", ");
    sb.append(SECTION_TYPE_COLUMN).append(", ");
    sb.append(APP_ID_COLUMN).append(", ");
    sb.append(POST_TITLE_COLUMN).append(", ");
    sb.append(POST_EXTERNAL_CREATED_TIME);
    sb.append(" FROM ").append("posts");
    // Excludes posts saved for later, which have a non-zero time in this column.
    sb.append(" WHERE ").append(SAVED_FOR_LATER_TIME_COLUMN).append(" = 0 ");
    sb.append(" AND ").append(POST_EXTERNAL_CREATED_TIME).append(" > ").append(queryPostTime);
    // DESC applies only to the created time, so apps come out ascending and each app's posts come
    // out newest first, which gives keepResult its per-app grouping.
    sb.append(" ORDER BY ").append(APP_ID_COLUMN).append(", ").append(POST_EXTERNAL_CREATED_TIME);
    sb.append(" DESC");
    // The selection args are null because the cutoff is written directly into the SQL text.
    return new ContentQuery(sb.toString(), null, DotsContentUris.posts());
  }

  private DotsShared.ApplicationDesign getAppDesign(String appId) {
    return DotsDepend.appDesignCache().get(appId);
  }

  /**
   * Converts the dip limits to pixels and asks the attachment store for a copy scaled to fit them.
   * Returns null when the attachment or its bitmap is absent, and the caller then shows the
   * no-image layout.
   */
  private Bitmap getBitmap(String appId, String attachmentId, int maxWidthDips, int maxHeightDips) {
    int maxWidthPixels = (int) util.getPixelsFromDips(maxWidthDips);
    int maxHeightPixels = (int) util.getPixelsFromDips(maxHeightDips);

    Bitmap bitmap = null;

    // Intentionally not setting a fallback attachment, because not finding the image will fall back
    // to a no image layout.
    Transform attachmentTransform = new Transform.Builder()
            .dimensions(maxWidthPixels, maxHeightPixels).build();
    TransformAttachment transformedAttachment = DotsDepend.attachmentStore().getAttachment(appId,
            attachmentId, attachmentTransform, true);
    if (transformedAttachment != null) {
      TransformAttachment.TransformedBitmap transformedBitmap = transformedAttachment.getBitmap();
      if (transformedBitmap != null) {
        bitmap = transformedBitmap.bitmap;
      }
    }

    return bitmap;
  }

  /**
   * Builds the per-item intent that the widget merges into the template pending intent set by the
   * provider. It opens EditionActivity on this post's section at page fraction 0, without a
   * stale-data sync.
   */
  private Intent getFillInIntent(DotsShared.PostSummary postSummary) {
    Bundle extras = new Bundle();
    extras.putString("appId", postSummary.getAppId());
    extras.putString("entryType", EntryAdapter.EntryType.SECTION_ENTRY.toString());
    extras.putString("sectionId", postSummary.getSectionId());
    extras.putString("postId", postSummary.getPostId());
    extras.putString("pageLocation", PageLocation.fromFraction(0f).toString());
    extras.putBoolean("syncIfStale", false);
    extras.putBoolean("backFillBackStack", true);
    Intent fillInIntent = new Intent();
    fillInIntent.setClass(appContext, EditionActivity.class);
    fillInIntent.putExtras(extras);
    // NEW_TASK together with CLEAR_TASK starts the edition in a fresh task and replaces any
    // existing one.
    fillInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return fillInIntent;
  }


  /**
   * Looks up the row's post id and app id in the post summary cache. Returns null for an invalid
   * position, a missing post id or a cache miss, and getViewAt renders that as the error layout.
   */
  private DotsShared.PostSummary getPostSummary(int position) {
    DotsShared.PostSummary postSummary = null;

    if (isPositionValid(position)) {
      ExtendedContentValues postValues = getContentValues(position);
      String postId = postValues.getAsString(POST_ID_COLUMN.name);
      String appId = postValues.getAsString(APP_ID_COLUMN.name);
      if (postId != null) {
        postSummary = DotsDepend.postSummaryCache().get(postId, appId);
      }
    }

    return postSummary;
  }

  private void refresh() {
    // The query must be set before queryOnceSynchronously, which runs it on this thread with a
    // limit of 5000. The elapsed time is logged.
    setQuery(createQuery(), POST_ID_COLUMN);
    // Runs the query synchronously on the calling thread and logs how long it took.
    long beforeSyncRefreshTime = System.currentTimeMillis();
    queryOnceSynchronously(5000);
    long afterSyncRefreshTime = System.currentTimeMillis();
    LOGD.i("Synchronous refresh took %d ms", afterSyncRefreshTime - beforeSyncRefreshTime);
  }

  @Override
  protected List<ExtendedContentValues> filterResults(List<ExtendedContentValues> results) {
    blacklistedSectionIds.clear();

    // Sort by time.
    Collections.sort(results, new Comparator<ExtendedContentValues>() {
      @Override
      public int compare(ExtendedContentValues lhs, ExtendedContentValues rhs) {
        long lhsTime = lhs.getAsLong(POST_EXTERNAL_CREATED_TIME.name);
        long rhsTime = rhs.getAsLong(POST_EXTERNAL_CREATED_TIME.name);
        return lhsTime == rhsTime ? 0 : (lhsTime < rhsTime ? 1 : -1);
      }
    });

    return results;
  }

  /**
   * This view is displayed while onCreate and onDataSetChanged are running.
   */
  @Override
  public RemoteViews getLoadingView() {
    return new RemoteViews(appContext.getPackageName(), R.layout.postlist_loading);
  }

  @Override
  public RemoteViews getViewAt(int position) {
    RemoteViews view;

    DotsShared.PostSummary postSummary = getPostSummary(position);
    if (postSummary == null) {
      view = new RemoteViews(appContext.getPackageName(), R.layout.postlist_error);
    } else {
      view = new RemoteViews(appContext.getPackageName(), R.layout.postlist_image_item);
      DotsShared.ApplicationDesign appDesign = getAppDesign(postSummary.getAppId());

      view.setTextViewText(R.id.title, postSummary.getTitle());

      Bitmap bitmap = null;
      // Thumbnails are cached by post id, so repeated getViewAt calls for a row skip the
      // attachment store. A failed load is not cached and is retried on the next call.
      if (postSummary.hasPrimaryImage()) {
        bitmap = bitmapCache.get(postSummary.getPostId());
        if (bitmap == null) {
          bitmap = getBitmap(postSummary.getAppId(), postSummary.getPrimaryImage().getAttachmentId(),
                  LARGE_THUMBNAIL_WIDTH, LARGE_THUMBNAIL_HEIGHT);
          if (bitmap != null) {
            bitmapCache.put(postSummary.getPostId(), bitmap);
          }
        }
      }

      if (bitmap != null) {
        view.setImageViewBitmap(R.id.thumbnail, bitmap);
      } else {
        // Without an image, a background color picked from the post id hash stands in for the
        // thumbnail, with the abstract on top. The same post always gets the same color.
        view.setImageViewResource(R.id.thumbnail,
                ColorHelper.getBackgroundColorResId(postSummary.getPostId().hashCode()));
        view.setViewVisibility(R.id.thumbnail_text, View.VISIBLE);
        view.setTextViewText(R.id.thumbnail_text, postSummary.getAbstract());
      }

      // If the app design is not cached, the publisher name and favicon are left as the layout has
      // them. The favicon is reloaded on each call and is not cached.
      if (appDesign != null) {
        view.setTextViewText(R.id.publisher, appDesign.getApplication().getName());

        Bitmap publisherBitmap = null;
        String iconAttachmentID = appDesign.getApplication().getIconAttachmentId();
        if (iconAttachmentID != null) {
          publisherBitmap = getBitmap(postSummary.getAppId(), iconAttachmentID, SMALL_THUMBNAIL_WIDTH,
                  SMALL_THUMBNAIL_HEIGHT);
        }
        if (publisherBitmap != null) {
          view.setImageViewBitmap(R.id.favicon, publisherBitmap);
          view.setViewVisibility(R.id.favicon, View.VISIBLE);
        } else {
          view.setViewVisibility(R.id.favicon, View.GONE);
        }
      }

      String relTime = DotsDepend.relDate().relativePastTimeString(postSummary.getExternalCreated());
      view.setTextViewText(R.id.time, " - " + relTime);
      // Load the Post when user clicks on it.
      Intent fillInIntent = getFillInIntent(postSummary);
      // Clicking an item fills the provider's pending intent template with this post's extras.
      view.setOnClickFillInIntent(R.id.postlist_item, fillInIntent);
    }

    // Return the remote view
    return view;
  }

  @Override
  public int getViewTypeCount() {
    // Valid layouts are the normal view and error view.
    return 2;
  }

  @Override
  public void globalStateUpdated(SyncManager.GlobalSyncState state) {
    // Fires once for each change into NOT_SYNCING and tells every post list widget that its data
    // changed. The host then calls onDataSetChanged again.
    if (currentPhase != state.phase && state.phase == SyncManager.SyncPhase.NOT_SYNCING) {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
      int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(appContext,
              PostListAppWidgetProvider.class));
      for (int appWidgetId : appWidgetIds) {
        PostListAppWidgetProvider.notifyWidgetDataChanged(appContext, appWidgetId);
      }
    }
    // Recorded on every call, so a repeated NOT_SYNCING state does not trigger another reload.
    currentPhase = state.phase;
  }

  @Override
  protected boolean keepResult(ExtendedContentValues item) {
    boolean keepResult = false;

    String appId = item.getAsString(APP_ID_COLUMN.name);
    // Reaching a new app id resets the title set, so the cap and the duplicate check apply to each
    // app separately.
    if (!Objects.equal(appFilterAppId, appId)) {
      appFilterAppId = appId;
      // The total number of posts we're showing doesn't really justify an LRU cache. Just keep a
      // simple set, and clear it when we advance to a new app id.
      appFilterTitleSet.clear();
    }

    String itemAppFamilyId = ObjectId.findIdOfType(appId,
            DotsShared.ObjectIdProto.Type.APP_FAMILY);
    // Rows from the pick-of-the-week family are always rejected. If both ids are null they compare
    // equal, so rows with no app family id are rejected as well.
    boolean isPickOfWeek = Objects.equal(itemAppFamilyId, pickOfWeekAppFamilyId);

    // Only keep up to a maximum number of posts from the same Edition.
    int MAX_REPEAT = 3;
    // For one app, titles A, B, A, C, D keep A, B and C. The second A is a duplicate, and D
    // arrives after three titles are already held. Rows in blacklisted or video sections are
    // rejected without counting toward the three.
    if (!isPickOfWeek && appFilterTitleSet.size() < MAX_REPEAT) {
      String sectionId = item.getAsString(SECTION_ID_COLUMN.name);
      if (!blacklistedSectionIds.contains(sectionId)) {
        int sectionType = item.getAsInteger(SECTION_TYPE_COLUMN.name);
        if (sectionType != DotsShared.Section.SectionType.VIDEOS.getNumber()) {
          String postTitle = item.getAsString(POST_TITLE_COLUMN.name);
          if (!appFilterTitleSet.contains(postTitle)) {
            appFilterTitleSet.add(postTitle);
            keepResult = true;
          }
        }
      }
    }

    return keepResult;
  }

  @Override
  public Logd logd() {
    return LOGD;
  }

  @Override
  protected void onBeforeQuery() {
    // Reloads the blacklist and the pick-of-the-week family before every query, so subscription
    // changes take effect on the next refresh.
    blacklistedSectionIds.clear();
    blacklistedSectionIds.addAll(SubscriptionUtil.getAllBlacklistedSectionIds(appContext));

    appFilterTitleSet.clear();

    pickOfWeekAppFamilyId = SubscriptionUtil.getPickOfWeekAppFamily(appContext);
  }

  /**
   * Listen to changes on the content provider.
   */
  @Override
  public void onCreate() {
    LOGD.i("onCreate");

    // When a query leaves the adapter empty, this broadcasts EMPTY to each widget. The provider
    // then shows the empty-search text, but only while an account is signed in.
    postObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        // If the adapter is empty, send an EMPTY message to PostListAppWidgetProvider.
        if (isEmpty()) {
          AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
          int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(appContext,
                  PostListAppWidgetProvider.class));
          for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent("com.google.apps.dots.android.app.appwidget.EMPTY");
            intent.setClass(appContext, PostListAppWidgetProvider.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            appContext.sendBroadcast(intent);
          }
        }
      }

      @Override
      public void onInvalidated() {}
    };
    // Both registrations are undone in onDestroy, which also closes the adapter.
    registerDataSetObserver(postObserver);
    DotsDepend.syncManager().registerGlobalUpdateListener(this);
  }

  @Override
  public void onDataSetChanged() {
    LOGD.i("onDataSetChanged");
    // Re-runs the whole query on this call, so getViewAt sees the new rows as soon as it returns.
    refresh();
  }

  @Override
  public void onDestroy() {
    // Stop listening to changes on the content provider.
    unregisterDataSetObserver(postObserver);
    DotsDepend.syncManager().unregisterGlobalUpdateListener(this);
    close();
    LOGD.i("onDestroy");
  }
}
