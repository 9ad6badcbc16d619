/*
 * Builds the protobuf request messages that make up a sync, plus the shared request header, from
 * local state in the content provider, preferences and in-memory caches reached through
 * DotsDepend. Each public make* method is static and independent, so callers pick which requests
 * to put into a sync. The library request carries subscription uploads only when some subscription
 * row has a non-zero sync state. makeRequestHeader computes device capabilities once into a static
 * field and reuses them in later headers. Several builders finish with buildPartial, which skips
 * the protobuf check for unset required fields.
 */
package com.google.apps.dots.android.dotslib.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;

import com.google.android.c2dm.C2DMessaging;
import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.FileSynchronizer;
import com.google.apps.dots.android.dotslib.provider.ContentUtil;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.BreakingStorySubscriptions;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.ContentState;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.Editions;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants.Subscriptions;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ClientSavedPostsState;
import com.google.protos.dots.DotsShared.ClientTime;
import com.google.protos.dots.DotsShared.EditionApproval;
import com.google.protos.dots.DotsShared.Library;
import com.google.protos.dots.DotsShared.Library.Subscription;
import com.google.protos.dots.DotsShared.Library.SubscriptionData;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.PostReadState;
import com.google.protos.dots.DotsShared.ReadingPosition;
import com.google.protos.dots.DotsSync.SyncRequestHeader;
import com.google.protos.dots.DotsSync.SyncRequestHeader.AnalyticsRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.AttachmentRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.BlacklistRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.DeviceCapabilities;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSearchRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSnapshotRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.HandshakeRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.LibraryRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.PostReadStateRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.PreferredSectionRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.ReadingPositionRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.SavedPostsRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Builders for the individual requests and the request header of a sync.
 */
public class SyncNodes {
  private static final Logd LOGD = Logd.get(SyncNodes.class);

  /**
   * Filled on the first makeRequestHeader call and reused unchanged by every later header.
   */
  private static DeviceCapabilities deviceCapabilities;

  /**
   * @return a {@code ClientTime} builder whose elapsed time is the time in ms since the given
   *         time point.
   */
  public static ClientTime.Builder convertToClientTime(long startTime) {
    // The elapsed time is a difference, not a timestamp; for example, startTime 1000 with a
    // current time of 4500 gives 3500 ms.
    return ClientTime.newBuilder().setElapsedTime(System.currentTimeMillis() - startTime);
  }

  /**
   * Always returns a new builder. Subscription data is attached only when
   * generateSubscriptionDataIfNeeded finds something to upload, while the stored library update
   * time is set in every case.
   */
  private static Library.Builder generateLibrary(Context context) {
    Library.Builder librarySyncData = Library.newBuilder();
    SubscriptionData.Builder subscriptionData = generateSubscriptionDataIfNeeded(context);
    if (subscriptionData != null) {
      librarySyncData.setSubscriptionData(subscriptionData);
    }
    long libraryUpdateTime = ContentUtil.queryLong(context, null,
        DotsContentUris.contentState(), Columns.LIBRARY_UPDATE_TIME_COLUMN.name);
    librarySyncData.setUpdateTime(libraryUpdateTime);
    return librarySyncData;
  }

  /**
   * Checks to see if we need to make a data upload change based on subscription content. If we do
   * return the object needed to do that otherwise, don't
   * return one at all.
   */
  private static SubscriptionData.Builder generateSubscriptionDataIfNeeded(Context context) {
    // Each row must carry sync-state and position values, because the getAsLong(...).longValue()
    // and compareTo calls below unbox them and would throw NullPointerException on a missing
    // value.
    List<ContentValues> appSubs = SubscriptionUtil.getAllSubscriptions(context);
    // Check all app subscriptions to see if any has a non-zero sync state.
    boolean foundDirtySubscription = false;
    for (ContentValues subscription : appSubs) {
      if (subscription.getAsLong(Columns.SYNC_STATE_COLUMN.name).longValue() != 0L) {
        foundDirtySubscription = true;
        break;
      }
    }
    // Stays null when an app subscription is already dirty, so breaking-story rows are read here
    // only when they are needed for the decision; otherwise they are loaded further down.
    List<ContentValues> breakingStorySubscriptions = null;
    // Only if there are no dirty app sub.
    if (!foundDirtySubscription) {
      breakingStorySubscriptions = SubscriptionUtil.getBreakingStorySubscriptions(context, true);
      for (ContentValues subscription : breakingStorySubscriptions) {
        if (subscription.getAsLong(Columns.SYNC_STATE_COLUMN.name).longValue() != 0L) {
          foundDirtySubscription = true;
          break;
        }
      }
    }

    // If we have found a dirty subscription, write it down into a list so we can sync it.
    // Otherwise just return null altogether.
    SubscriptionData.Builder subscriptionData = null;
    // One dirty row in either list causes both full lists to be sent, not just the dirty rows,
    // leaving out only rows whose sync state is 2. For example, editions with states 0, 1 and 2
    // send the first two in position order.
    if (foundDirtySubscription) {
      subscriptionData = SubscriptionData.newBuilder();
      // Edition subscriptions are sent ordered by position; breaking news ones are not sorted.
      Collections.sort(appSubs, new Comparator<ContentValues>() {

        @Override
        public int compare(ContentValues lhs, ContentValues rhs) {
          // Long.compareTo gives an ascending sort by position, so the edition with position 0 is
          // added before the one with position 3.
          return lhs.getAsLong(Columns.POSITION_COLUMN.name).compareTo(
              rhs.getAsLong(Columns.POSITION_COLUMN.name));
        }
      });
      // Iterables.filter is a lazy view over the sorted list, so the sort order is kept when rows
      // with sync state 2 are skipped.
      for (ContentValues appSub : Iterables.filter(appSubs, new Predicate<ContentValues>() {

        @Override
        public boolean apply(ContentValues appSub) {
          return appSub.getAsLong(Columns.SYNC_STATE_COLUMN.name).longValue() != 2L;
        }
      })) {
        subscriptionData.addOrderedEditionSubscriptions(Subscriptions.fromContentValues(appSub));
      }
      if (breakingStorySubscriptions == null) {
        // Not loaded yet when an app subscription was already found dirty.
        breakingStorySubscriptions = SubscriptionUtil.getBreakingStorySubscriptions(context, true);
      }
      for (ContentValues breakingStorySub : breakingStorySubscriptions) {
        // Applies the same state-2 exclusion to breaking-story rows, which keep the order in which
        // SubscriptionUtil returned them.
        if (breakingStorySub.getAsLong(Columns.SYNC_STATE_COLUMN.name).longValue() != 2L) {
          subscriptionData.addBreakingStorySubscriptions(BreakingStorySubscriptions
              .fromContentValues(breakingStorySub));
        }
      }
    }
    return subscriptionData;
  }

  /**
   * Returns a {@code List<ReadingPosition>} of any ReadingPositions that are currently marked
   * dirty.
   */
  private static List<ReadingPosition> getDirtyReadingPositions(Context context) {
    SelectionBuilder selection = new SelectionBuilder();
    // Matches only edition rows whose reading-position dirty flag equals "1".
    selection.whereEquals(Columns.APP_READING_POSITION_DIRTY_COLUMN, "1");

    Cursor editionCursor = context.getContentResolver().query(Editions.contentUri(),
          new String[] { Columns.APP_READING_POSITION_COLUMN.name },
          selection.getSelection(), selection.getSelectionArgs(), null);
    // The row count only presizes the list; the result can be shorter, because rows with no blob
    // or an unparsable one are skipped.
    List<ReadingPosition> dirtyPositions =
        Lists.newArrayListWithCapacity(editionCursor.getCount());
    try {
      while (editionCursor.moveToNext()) {
        byte[] readingPositionBytes = editionCursor.getBlob(editionCursor
            .getColumnIndex(Columns.APP_READING_POSITION_COLUMN.name));
        // A dirty flag with no stored position is logged and skipped rather than sent as an empty
        // position.
        if (readingPositionBytes == null) {
          LOGD.w("No reading position found for app with marked dirty reading position.");
          continue;
        }
        try {
          ReadingPosition readingPosition = ReadingPosition.parseFrom(readingPositionBytes);
          dirtyPositions.add(readingPosition);
        } catch (InvalidProtocolBufferException e) {
          LOGD.w("Unable to parse ReadingPosition.");
        }
      }
    } finally {
      editionCursor.close();
    }
    return dirtyPositions;
  }

  /**
   * Returns 0 when the query returns no cursor or the content-state table has no row, so the
   * server sees a saved-post sync time of zero.
   */
  private static long getLastSavedPostSyncTime(Context context) {
    long lastSyncTime = 0;
    Cursor contentSyncCursor = context.getContentResolver().query(
        ContentState.contentUri(), new String[] { Columns.SAVED_POST_UPDATE_TIME_COLUMN.name },
        null, null, null);
    if (contentSyncCursor != null) {
      try {
        if (contentSyncCursor.moveToFirst()) {
          // Column 0 is the saved-post update time because it is the only column in the
          // projection.
          lastSyncTime = contentSyncCursor.getLong(0);
        } 
      } finally {
        contentSyncCursor.close();
      }
    }
    return lastSyncTime;
  }

  /**
   * Returns the stored time of the last reading position sync, or 0 if there is none.
   */
  private static long getTimeSinceLastReadingPositionSync(Context context) {
    // The value read is the stored timestamp itself; makeReadingPositionRequest subtracts it from
    // the current time.
    String[] columns = {Columns.APP_READING_POSITION_SYNC_TIME.name};
    Cursor contentSyncCursor = context.getContentResolver().query(
        ContentState.contentUri(), columns, null, null, null);
    long lastSyncTime = 0;
    try {
      if (contentSyncCursor.moveToFirst()) {
        lastSyncTime = contentSyncCursor.getLong(contentSyncCursor.getColumnIndex(columns[0]));
      }
    } finally {
      contentSyncCursor.close();
    }
    return lastSyncTime;
  }

  public static AnalyticsRequest makeAnalyticsRequest(List<AnalyticsEvent> events) {
    return AnalyticsRequest.newBuilder().addAllEvent(events).build();
  }

  /**
   * For example, appId "a", attachmentId "b" and transform "t" give the context "a/b/t".
   * buildPartial lets the request be built even if some required field is unset.
   */
  public static AttachmentRequest makeAttachmentRequest(AttachmentInfo attachmentInfo) {
    // The request context is "appId/attachmentId/transform".
    String context = attachmentInfo.appId
        + "/" + attachmentInfo.attachmentId
        + "/" + attachmentInfo.transformString;
    return AttachmentRequest.newBuilder()
        .setContext(context)
        .setAttachmentId(attachmentInfo.attachmentId)
        .setTransform(attachmentInfo.transformString)
        .buildPartial();
  }

  public static BlacklistRequest makeBlacklistRequest(List<String> channelIds) {
    // The context is List.toString, so ["x", "y"] becomes "[x, y]".
    return BlacklistRequest.newBuilder()
        .setContext(channelIds.toString())
        .addAllAppFamilyId(channelIds)
        .build();
  }
  
  /**
   * Query and approval are set only when present, while the count and the subscription filter are
   * always set.
   */
  public static EditionSearchRequest makeEditionSearchRequest(
      final String query, String category, EditionApproval approval, 
      int count, boolean filterOutSubscribedEditions) {
    EditionSearchRequest.Builder requestBuilder = EditionSearchRequest.newBuilder();

    if (!Strings.isNullOrEmpty(query)) {
        requestBuilder.setQuery(query);
    }
    if (!Strings.isNullOrEmpty(category)) {
      // The recommended and featured categories become boolean search flags instead of a category
      // value.
      if (DotsCategory.RECOMMENDED.toString().equals(category)) {
        requestBuilder.setSearchRecommended(true);
      } else if (DotsCategory.FEATURED.toString().equals(category)) {
        requestBuilder.setSearchFeatured(true);
      } else {
        // Uppercasing with Locale.US keeps the name stable under locales with special case rules.
        // Category.valueOf throws IllegalArgumentException for a name that is not an enum
        // constant.
        requestBuilder.setCategory(DotsShared.Category.valueOf(category.toUpperCase(Locale.US)));
      }
    }
    if (approval != null) {
      requestBuilder.setApproval(approval);
    }
    requestBuilder.setFilterOutSubscriptions(filterOutSubscribedEditions);
    requestBuilder.setCount(count);
    return requestBuilder.build();
  }

  public static EditionSnapshotRequest makeEditionSnapshotRequest(
      final Context context, final String appId) {
    // Throws IllegalStateException for a null or fake app id before reading the edition's stored
    // snapshot state.
    Preconditions.checkState(!ObjectId.isNullOrFakeAppId(appId));
    return makeEditionSnapshotRequest(context, appId,
        ContentUtil.queryString(context, appId, DotsContentUris.editions(),
            Columns.SNAPSHOT_STATE_COLUMN.name));
  }

  public static EditionSnapshotRequest makeEditionSnapshotRequest(
      final Context context, final String appId, String snapshotState) {
    // A null snapshot state is replaced by an empty string because generated protobuf setters
    // reject null. The app id also serves as the request context.
    EditionSnapshotRequest.Builder editionRequest = EditionSnapshotRequest.newBuilder()
        .setAppId(appId)
        .setSnapshotState(snapshotState == null ? "" : snapshotState)
        .setContext(appId);
    // Translation fields are filled only when the enable_translate resource is true. The requested
    // language comes from the subscription and the current one from the cached app design, and
    // each is set only when it is non-empty.
    if (context.getResources().getBoolean(R.bool.enable_translate)) {
      String translationLanguage = querySubscriptionLanguage(context, appId);
      if (!Strings.isNullOrEmpty(translationLanguage)) {
        editionRequest.setRequestedTranslationLanguage(translationLanguage);
      }
      String currentTranslationLanguage = queryAppTranslationLanguage(context, appId);
      if (!Strings.isNullOrEmpty(currentTranslationLanguage)) {
        editionRequest.setCurrentTranslationLanguage(currentTranslationLanguage);
      }
    }

    // Popular and recommended posts are requested for every build except magazines.
    if (!DotsDepend.isMagazines()) {
      editionRequest.setIncludePopularPosts(true);
      editionRequest.setIncludeRecommendedPosts(true);
    }

    return editionRequest.buildPartial();
  }

  public static HandshakeRequest makeHandshakeRequest(Context context) {
    FileSynchronizer fileSynchronizer = DotsDepend.fileSynchronizer();
    // If lastUsedTime was never stored, the default of 0 makes the computed gap the number of
    // minutes since the epoch.
    long lastUsedTime = DotsDepend.prefs().getLong("lastUsedTime", 0l);
    // Minutes since the app was last used; 0 while it is visible or for magazines.
    int timeElapsedSinceActiveMinutes = (DotsApplication.isVisible() || DotsDepend.isMagazines()) ? 0
        : Math.max(0, (int) ((System.currentTimeMillis() - lastUsedTime) / 1000 / 60));
    SyncRequestHeader.HandshakeRequest.Builder builder = HandshakeRequest.newBuilder()
        .setHandshake(fileSynchronizer.getSyncHandshake().toBuilder()
          .setTimeElapsedSinceActiveMinutes(timeElapsedSinceActiveMinutes));
    // The C2DM push registration id is sent only once one exists.
    String registrationId = C2DMessaging.getRegistrationId(context);
    if (!Strings.isNullOrEmpty(registrationId)) {
      builder.setC2DmRegistrationId(registrationId);
    }
    return builder.buildPartial();
  }

  /**
   * Sends the synchronizer's handshake without the elapsed-minutes field that makeHandshakeRequest
   * adds, and asks for app summaries.
   */
  public static LibraryRequest makeLibraryRequest(Context context) {
    FileSynchronizer fileSynchronizer = DotsDepend.fileSynchronizer();
    LibraryRequest.Builder builder = LibraryRequest.newBuilder()
        .setHandshake(fileSynchronizer.getSyncHandshake())
        .setIncludeAppSummaries(true);

    Library.Builder librarySyncData = generateLibrary(context);
    if (librarySyncData != null) {
      builder.setLibrary(librarySyncData);
    }

    return builder.buildPartial();
  }

  /**
   * Uploads no local read states; it only asks the server to return the read posts for this one
   * app.
   */
  public static PostReadStateRequest makePostReadStateRequestForApp(String appId) {
    return PostReadStateRequest.newBuilder()
        .setContext(appId)
        .setAppId(appId)
        .setReturnReadPosts(true)
        .setClientTimeOfSync(System.currentTimeMillis())
        .build();
  }

  public static PostReadStateRequest makePostReadStateRequestForUpsert() {
    // The sync time is taken before the dirty read states are collected, so it is not later than
    // the moment they were gathered.
    long clientTimeOfSync = System.currentTimeMillis();
    List<PostReadState> postsReadState = DotsDepend.postReadStateSyncableContent().
        getPostsReadStateToSync();
    // Uses the opposite mode to makePostReadStateRequestForApp: it uploads every dirty state under
    // a fixed context and asks for no read posts back.
    return PostReadStateRequest.newBuilder()
        .setContext("upsertAllDirtyPostReadStates")
        .addAllPostReadState(postsReadState)
        .setReturnReadPosts(false)
        .setClientTimeOfSync(clientTimeOfSync)
        .build();
  }

  public static PreferredSectionRequest makePreferredSectionRequest(Context context) {
    PreferredSectionRequest.Builder preferredSectionRequestBuilder =
        PreferredSectionRequest.newBuilder();
    // Add subscription sections to blacklist
    SubscriptionUtil.populateDirtyPreferredSectionBlacklist(context,
        preferredSectionRequestBuilder);

    long lastPreferredSectionsSyncTime = ContentUtil.queryLong(context, null,
        DotsContentUris.contentState(), Columns.PREFERRED_SECTIONS_LAST_SYNC_TIME.name);
    preferredSectionRequestBuilder.setLastSyncTime(lastPreferredSectionsSyncTime);
    return preferredSectionRequestBuilder.build();
  }

  public static ReadingPositionRequest makeReadingPositionRequest(Context context) {
    List<ReadingPosition> dirtyReadingPositions = getDirtyReadingPositions(context);
    // The ids keep the same order as the positions. Joined with commas they give a context such as
    // "a1,a2", or an empty string when nothing is dirty.
    String[] appIds = new String[dirtyReadingPositions.size()];
    for (int i = 0; i < appIds.length; i++) {
      appIds[i] = dirtyReadingPositions.get(i).getAppId();
    }
    String dirtyAppIds = Joiner.on(",").join(appIds);
    // When no sync time is stored, the stored value is 0, so this becomes the current time in
    // milliseconds.
    long timeSinceLastSyncMillis = System.currentTimeMillis()
        - getTimeSinceLastReadingPositionSync(context);
    return ReadingPositionRequest.newBuilder().addAllUpdatedReadingPosition(dirtyReadingPositions)
        .setContext(dirtyAppIds)
        .setTimeSinceLastSyncMillis(timeSinceLastSyncMillis)
        .build();
  }

  /**
   * @return a {@code Builder} for a sync request header
   */
  public static SyncRequestHeader.Builder makeRequestHeader() {
    // Only the first call reads the display metrics; later calls reuse the stored capabilities.
    if (deviceCapabilities == null) {
      DisplayMetrics dm = DotsDepend.util().getMetrics();
      // Report the shorter screen side as the width and the longer one as the height, whatever
      // the current orientation.
      int width = Math.min(dm.widthPixels, dm.heightPixels);
      // For example, a 1280x720 landscape screen is reported as width 720 and height 1280.
      int height = Math.max(dm.widthPixels, dm.heightPixels);
      deviceCapabilities = DeviceCapabilities.newBuilder()
          .setWidth(width)
          .setHeight(height)
          .buildPartial();
    }

    // The version is the default value declared in the SyncRequestHeader schema. The builder is
    // returned so callers can add their requests before building.
    return SyncRequestHeader.newBuilder().setVersion(
        SyncRequestHeader.getDefaultInstance().getVersion())
        .setDeviceCapabilities(deviceCapabilities)
        .setIsBackground(!DotsApplication.isVisible());
  }

  public static SavedPostsRequest makeSavedPostsRequest(Context context) {
    // The current time is passed to the saved-post cache to choose which saved posts to sync.
    List<DotsShared.SavedPost> savedPosts = DotsDepend.savedPostCache().getSavedPostsToSync(
        System.currentTimeMillis());
    return SavedPostsRequest.newBuilder()
        .setContext(Joiner.on(",").join(savedPosts))
        .setClientSavedPostsState(ClientSavedPostsState.newBuilder()
            .addAllSavedPosts(savedPosts)
            .setLastSyncTime(getLastSavedPostSyncTime(context)))
        .build();
  }

  /**
   * Returns null when the app design is not cached, and also when its translation code is empty,
   * via emptyToNull.
   */
  private static String queryAppTranslationLanguage(Context context, String appId) {
    ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
    return appDesign == null ? null :
        Strings.emptyToNull(appDesign.getApplication().getTranslationCode());
  }

  /**
   * 
   * @return the translation language set on the subscription to the edition identified by appId, or
   *         null if no such subscription exists or does not have it's translation language set yet.
   */
  private static String querySubscriptionLanguage(Context context, String appId) {
    String language = null;
    // The subscription cache is keyed by the app-family id taken from appId; when no id of that
    // type is found, the result stays null.
    String subscriptionId = ObjectId.tryFindIdOfType(appId, ObjectIdProto.Type.APP_FAMILY);
    if (subscriptionId != null) {
      Subscription subscription = DotsDepend.subscriptionCache().get(subscriptionId);
      if (subscription != null && subscription.hasTranslationCode()) {
        language = subscription.getTranslationCode();
      }
    }
    return language;
  }
}
