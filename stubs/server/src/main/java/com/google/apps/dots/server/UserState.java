// Stands in for the app's content server: the signed-in user's state that requests change, and the
// reply stream of POST /api/v2/sync, computed from that state and the content.
package com.google.apps.dots.server;

import com.google.protobuf.CodedOutputStream;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.Category;
import com.google.protos.dots.DotsShared.EditionApproval;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Library;
import com.google.protos.dots.DotsShared.Library.Subscription;
import com.google.protos.dots.DotsShared.LiveContent;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostReadState;
import com.google.protos.dots.DotsShared.ReadingPosition;
import com.google.protos.dots.DotsShared.SavedPost;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.SectionBlacklist;
import com.google.protos.dots.DotsShared.SyncFile;
import com.google.protos.dots.DotsShared.SyncHandshake;
import com.google.protos.dots.DotsSync.SyncRequestHeader;
import com.google.protos.dots.DotsSync.SyncRequestHeader.ApiRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSearchRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.EditionSnapshotRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.LibraryRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.LiveContentRequest;
import com.google.protos.dots.DotsSync.SyncRequestHeader.PostReadStateRequest;
import com.google.protos.dots.DotsSync.SyncResponseHeader;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResult;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSnapshotResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ItemGroup;
import com.google.protos.dots.DotsSync.SyncResponseHeader.ResponseType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/** Methods run one at a time: the server calls them under this object's lock. */
public final class UserState {
  public final List<Subscription> subscriptions = new ArrayList<>();
  public final List<Subscription> breakingStorySubscriptions = new ArrayList<>();
  public long libraryUpdateTime = System.currentTimeMillis();
  /** App families the user never wants suggested. */
  public final Set<String> blacklist = new LinkedHashSet<>();
  /** By app id. */
  public final Map<String, SectionBlacklist> sectionBlacklists = new LinkedHashMap<>();
  public final Set<String> readPostIds = new LinkedHashSet<>();
  /** Post ids with the time they were saved, or unsaved. */
  public final Map<String, Long> savedPosts = new LinkedHashMap<>();
  public final Map<String, Long> unsavedPosts = new LinkedHashMap<>();
  /** By app id, with the time they were received. */
  public final Map<String, ReadingPosition> readingPositions = new LinkedHashMap<>();
  public final Map<String, Long> readingPositionTimes = new LinkedHashMap<>();
  public final List<AnalyticsEvent> analyticsEvents = new ArrayList<>();
  public String c2dmRegistrationId;

  private final Content content;

  UserState(Content content) {
    this.content = content;
    for (String appFamilyId : content.settings.getAppFamilyIdList()) {
      subscriptions.add(Subscription.newBuilder().setType(Subscription.Type.EDITION)
          .setSubscriptionId(appFamilyId).build());
    }
    for (Category category : content.settings.getBreakingStorySubscriptionList()) {
      breakingStorySubscriptions.add(Subscription.newBuilder()
          .setType(Subscription.Type.TRENDING).setSubscriptionId(category.name()).build());
    }
  }

  /**
   * One response per API request, in order, then DONE. Each response is a varint length, that many
   * bytes of gzipped SyncResponseHeader, then the gzipped data of its inserts in item group order.
   */
  byte[] sync(SyncRequestHeader request) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    long now = System.currentTimeMillis();
    for (ApiRequest api : request.getApiRequestList()) {
      SyncResponseHeader.Builder header = SyncResponseHeader.newBuilder().setVersion(1)
          .setResult(SyncResponseHeader.Result.OK).setServerTime(now);
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      if (api.hasHandshakeRequest()) {
        if (api.getHandshakeRequest().hasC2DmRegistrationId()) {
          c2dmRegistrationId = api.getHandshakeRequest().getC2DmRegistrationId();
        }
        header.setResponseType(ResponseType.HANDSHAKE)
            .setRequestContext(api.getHandshakeRequest().getContext())
            .getHandshakeResponseBuilder().addItemGroup(group(ItemGroup.Type.HANDSHAKE,
                Map.of("handshake", handshake(api.getHandshakeRequest().getHandshake())),
                List.of(), data));
      } else if (api.hasLibraryRequest()) {
        library(api.getLibraryRequest(), header, data, now);
      } else if (api.hasEditionSnapshotRequest()) {
        editionSnapshot(api.getEditionSnapshotRequest(), header, data);
      } else if (api.hasAttachmentRequest()) {
        String attachmentId = api.getAttachmentRequest().getAttachmentId();
        File file = content.attachmentFile(attachmentId);
        header.setResponseType(ResponseType.ATTACHMENT)
            .setRequestContext(api.getAttachmentRequest().getContext())
            .getAttachmentResponseBuilder().addItemGroup(group(
                ItemGroup.Type.MEDIA_LIBRARY_ATTACHMENT, file == null ? Map.of()
                    : Map.of(attachmentId, Files.readAllBytes(file.toPath())), List.of(), data));
      } else if (api.hasReadingPositionRequest()) {
        Set<String> sentAppIds = new LinkedHashSet<>();
        for (ReadingPosition position :
            api.getReadingPositionRequest().getUpdatedReadingPositionList()) {
          readingPositions.put(position.getAppId(), position);
          readingPositionTimes.put(position.getAppId(), now);
          sentAppIds.add(position.getAppId());
        }
        // Positions that reached the server from elsewhere since this client last synced.
        long since = now - api.getReadingPositionRequest().getTimeSinceLastSyncMillis();
        Map<String, byte[]> changed = new LinkedHashMap<>();
        for (ReadingPosition position : readingPositions.values()) {
          if (!sentAppIds.contains(position.getAppId())
              && readingPositionTimes.get(position.getAppId()) > since) {
            changed.put(position.getAppId(), position.toByteArray());
          }
        }
        header.setResponseType(ResponseType.READING_POSITION)
            .setRequestContext(api.getReadingPositionRequest().getContext())
            .getReadingPositionResponseBuilder()
            .addItemGroup(group(ItemGroup.Type.READING_POSITION, changed, List.of(), data));
      } else if (api.hasAnalyticsRequest()) {
        List<String> received = new ArrayList<>();
        for (AnalyticsEvent event : api.getAnalyticsRequest().getEventList()) {
          analyticsEvents.add(event);
          received.add(event.getAnalyticsEventId());
        }
        header.setResponseType(ResponseType.ANALYTICS)
            .setRequestContext(api.getAnalyticsRequest().getContext())
            .getAnalyticsResponseBuilder()
            .addItemGroup(group(ItemGroup.Type.ANALYTICS_EVENT, Map.of(), received, data));
      } else if (api.hasSavedPostsRequest()) {
        for (SavedPost saved :
            api.getSavedPostsRequest().getClientSavedPostsState().getSavedPostsList()) {
          (saved.getSaved() ? savedPosts : unsavedPosts).put(saved.getPostId(), now);
          (saved.getSaved() ? unsavedPosts : savedPosts).remove(saved.getPostId());
        }
        // Changes since the server time of the client's last saved posts sync.
        long since = api.getSavedPostsRequest().getClientSavedPostsState().getLastSyncTime();
        Map<String, byte[]> saved = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : savedPosts.entrySet()) {
          Post post = content.posts.get(entry.getKey());
          if (entry.getValue() > since && post != null) {
            saved.put(entry.getKey(), content.postResult(post, true).toByteArray());
          }
        }
        List<String> unsaved = new ArrayList<>();
        unsavedPosts.forEach((postId, time) -> {
          if (time > since) {
            unsaved.add(postId);
          }
        });
        header.setResponseType(ResponseType.SAVED_POSTS)
            .setRequestContext(api.getSavedPostsRequest().getContext())
            .getSavedPostsResponseBuilder()
            .addItemGroup(group(ItemGroup.Type.POST, saved, unsaved, data));
      } else if (api.hasPreferredSectionRequest()) {
        for (SectionBlacklist blacklist :
            api.getPreferredSectionRequest().getDirtySectionBlacklistList()) {
          sectionBlacklists.put(blacklist.getAppId(), blacklist);
        }
        header.setResponseType(ResponseType.PREFERRED_SECTION)
            .setRequestContext(api.getPreferredSectionRequest().getContext())
            .getPreferredSectionResponseBuilder()
            .addAllSectionBlacklists(sectionBlacklists.values());
      } else if (api.hasPostReadStateRequest()) {
        postReadState(api.getPostReadStateRequest(), header);
      } else if (api.hasBlacklistRequest()) {
        blacklist.addAll(api.getBlacklistRequest().getAppFamilyIdList());
        header.setResponseType(ResponseType.BLACKLIST)
            .setRequestContext(api.getBlacklistRequest().getContext());
      } else if (api.hasEditionSearchRequest()) {
        editionSearch(api.getEditionSearchRequest(), header);
      } else if (api.hasLiveContentRequest()) {
        LiveContentRequest live = api.getLiveContentRequest();
        LiveContent liveContent = live.getType() == LiveContentRequest.Type.RECOMMENDATION
            ? recommendations()
            : content.breakingStories.get(Category.forNumber(live.getCategory()));
        header.setResponseType(ResponseType.LIVE_CONTENT).getLiveContentResponseBuilder()
            .addItemGroup(group(ItemGroup.Type.POST, liveContent == null ? Map.of()
                : Map.of("liveContent", liveContent.toByteArray()), List.of(), data));
      }
      write(out, header.build(), data);
    }
    write(out, SyncResponseHeader.newBuilder().setVersion(1).setResponseType(ResponseType.DONE)
        .setResult(SyncResponseHeader.Result.OK).setServerTime(now).build(),
        new ByteArrayOutputStream());
    return out.toByteArray();
  }

  /** Sends the synced files whose name or hash the client's handshake lacks. */
  private byte[] handshake(SyncHandshake client) {
    SyncHandshake.Builder handshake = SyncHandshake.newBuilder()
        .addAllCategory(content.breakingStories.keySet());
    if (content.settings.hasSyncIntervalMinutes()) {
      handshake.setDefaultSyncIntervalMinutes(content.settings.getSyncIntervalMinutes());
    }
    content.syncedFiles.forEach((name, bytes) -> {
      CRC32 crc = new CRC32();
      crc.update(bytes);
      if (client.getFileList().stream().noneMatch(
          file -> file.getFilename().equals(name) && file.getHash() == crc.getValue())) {
        handshake.addFile(SyncFile.newBuilder().setFilename(name).setHash(crc.getValue())
            .setContent(com.google.protobuf.ByteString.copyFrom(bytes)));
      }
    });
    return handshake.build().toByteArray();
  }

  /**
   * A library with subscription data replaces the user's. The reply holds the library and the
   * summaries of its editions and of the picks of the week that the user has not blocked.
   */
  private void library(LibraryRequest request, SyncResponseHeader.Builder header,
      ByteArrayOutputStream data, long now) throws IOException {
    if (request.getLibrary().hasSubscriptionData()) {
      Library.SubscriptionData sent = request.getLibrary().getSubscriptionData();
      subscriptions.clear();
      for (Subscription subscription : sent.getOrderedEditionSubscriptionsList()) {
        if (content.edition(subscription.getSubscriptionId()) != null
            && !isSubscribed(subscription.getSubscriptionId())) {
          subscriptions.add(subscription);
        }
      }
      breakingStorySubscriptions.clear();
      breakingStorySubscriptions.addAll(sent.getBreakingStorySubscriptionsList());
      libraryUpdateTime = now;
    }
    Library library = Library.newBuilder().setUpdateTime(libraryUpdateTime)
        .setSubscriptionData(Library.SubscriptionData.newBuilder()
            .addAllOrderedEditionSubscriptions(subscriptions)
            .addAllBreakingStorySubscriptions(breakingStorySubscriptions)).build();
    SyncResponseHeader.LibraryResponse.Builder response = header
        .setResponseType(ResponseType.LIBRARY).setRequestContext(request.getContext())
        .getLibraryResponseBuilder().addItemGroup(group(ItemGroup.Type.LIBRARY,
            Map.of("library", library.toByteArray()), List.of(), data));
    if (request.getIncludeAppSummaries()) {
      Map<String, byte[]> families = new LinkedHashMap<>();
      Map<String, byte[]> summaries = new LinkedHashMap<>();
      List<ContentData.Edition> editions = new ArrayList<>();
      for (Subscription subscription : subscriptions) {
        ContentData.Edition edition = content.edition(subscription.getSubscriptionId());
        if (edition != null) {
          editions.add(edition);
        }
      }
      for (ContentData.Edition edition : content.editions.values()) {
        if (edition.getFamily().getIsPickOfWeek()
            && !blacklist.contains(edition.getFamily().getAppFamilyId())) {
          editions.add(edition);
        }
      }
      for (ContentData.Edition edition : editions) {
        families.put(edition.getFamily().getAppFamilyId(), edition.getFamily().toByteArray());
        summaries.put(edition.getApplication().getAppId(),
            Content.appSummary(edition).toByteArray());
      }
      response.addItemGroup(group(ItemGroup.Type.APP_FAMILY_SUMMARY, families, List.of(), data))
          .addItemGroup(group(ItemGroup.Type.APPLICATION_SUMMARY, summaries, List.of(), data));
    }
  }

  /**
   * The snapshot state names the content version. A client that holds it gets no items; any other
   * gets the whole design and all posts. A request for another language gets the edition in that
   * language: the posts the data translates, the others as they are.
   */
  private void editionSnapshot(EditionSnapshotRequest request, SyncResponseHeader.Builder header,
      ByteArrayOutputStream data) throws IOException {
    EditionSnapshotResponse.Builder response = header.setResponseType(
        ResponseType.EDITION_SNAPSHOT).setRequestContext(request.getContext())
        .getEditionSnapshotResponseBuilder();
    ContentData.Edition edition = content.editions.get(request.getAppId());
    if (edition == null) {
      return;
    }
    String language = request.getRequestedTranslationLanguage();
    if (!language.isEmpty() && !language.equals(edition.getApplication().getLanguageCode())) {
      edition = content.translate(edition, language);
    }
    String state = Integer.toHexString(Arrays.hashCode(edition.toByteArray()));
    response.setSnapshotState(state);
    if (state.equals(request.getSnapshotState())) {
      return;
    }
    Map<String, byte[]> forms = new LinkedHashMap<>();
    for (Form form : edition.getFormList()) {
      forms.put(form.getFormId(), form.toByteArray());
    }
    Map<String, byte[]> sections = new LinkedHashMap<>();
    for (Section section : edition.getSectionList()) {
      sections.put(section.getSectionId(), section.toByteArray());
    }
    Map<String, byte[]> attachments = new LinkedHashMap<>();
    for (String attachmentId : List.of(edition.getApplication().getIconAttachmentId(),
        edition.getApplication().getSplashAttachmentId())) {
      if (!attachmentId.isEmpty()) {
        attachments.put(attachmentId, null);
      }
    }
    Map<String, byte[]> posts = new LinkedHashMap<>();
    for (Post post : edition.getPostList()) {
      posts.put(post.getPostId(), content.postResult(post, false).toByteArray());
    }
    response.addItemGroup(group(ItemGroup.Type.APPLICATION, Map.of(request.getAppId(),
            edition.getApplication().toByteArray()), List.of(), data))
        .addItemGroup(group(ItemGroup.Type.FORM, forms, List.of(), data))
        .addItemGroup(group(ItemGroup.Type.SECTION, sections, List.of(), data))
        .addItemGroup(group(ItemGroup.Type.MEDIA_LIBRARY_ATTACHMENT, attachments, List.of(), data))
        .addItemGroup(group(ItemGroup.Type.POST, posts, List.of(), data));
    if (request.getIncludePopularPosts()) {
      response.addItemGroup(group(ItemGroup.Type.POPULAR_POST,
          idsOnly(edition.getPopularPostIdList()), List.of(), data));
    }
    if (request.getIncludeRecommendedPosts()) {
      response.addItemGroup(group(ItemGroup.Type.RECOMMENDED_POST,
          idsOnly(edition.getRecommendedPostIdList()), List.of(), data));
    }
  }

  /** With an app id, answers with all read posts of that app; otherwise with the posts sent. */
  private void postReadState(PostReadStateRequest request, SyncResponseHeader.Builder header) {
    for (PostReadState state : request.getPostReadStateList()) {
      if (state.getState() == PostReadState.State.READ) {
        readPostIds.add(state.getPostId());
      } else {
        readPostIds.remove(state.getPostId());
      }
    }
    SyncResponseHeader.PostReadStateResponse.Builder response = header
        .setResponseType(ResponseType.POST_READ_STATE).setRequestContext(request.getContext())
        .getPostReadStateResponseBuilder().setClientTimeOfSync(request.getClientTimeOfSync());
    if (request.hasAppId() && request.getReturnReadPosts()) {
      response.setAppId(request.getAppId());
      for (String postId : readPostIds) {
        Post post = content.posts.get(postId);
        if (post != null && post.getAppId().equals(request.getAppId())) {
          response.addPostReadState(PostReadState.newBuilder().setPostId(postId)
              .setState(PostReadState.State.READ));
        }
      }
    } else {
      for (PostReadState state : request.getPostReadStateList()) {
        response.addPostReadState(PostReadState.newBuilder().setPostId(state.getPostId())
            .setState(readPostIds.contains(state.getPostId()) ? PostReadState.State.READ
                : PostReadState.State.UNREAD));
      }
    }
  }

  private void editionSearch(EditionSearchRequest request, SyncResponseHeader.Builder header) {
    SyncResponseHeader.EditionSearchResponse.Builder response = header
        .setResponseType(ResponseType.EDITION_SEARCH).getEditionSearchResponseBuilder();
    for (ContentData.Edition edition : content.editions.values()) {
      String appFamilyId = edition.getFamily().getAppFamilyId();
      boolean subscribed = isSubscribed(appFamilyId);
      if (response.getResultCount() >= request.getCount()
          || request.hasQuery() && !Content.matches(request.getQuery(),
              edition.getFamily().getName(), edition.getFamily().getDescription())
          || request.hasCategory() && edition.getFamily().getCategory() != request.getCategory()
          || request.getSearchFeatured() && !edition.getFeatured()
          || request.getSearchRecommended()
              && (!edition.getRecommended() || blacklist.contains(appFamilyId))
          || request.hasApproval() && edition.getApproved()
              != (request.getApproval() == EditionApproval.APPROVED_CURRENTS)
          || request.getFilterOutSubscriptions() && subscribed) {
        continue;
      }
      response.addResult(EditionSearchResult.newBuilder().setAppFamilyId(appFamilyId)
          .setAppId(edition.getApplication().getAppId()).setName(edition.getFamily().getName())
          .setDescription(edition.getFamily().getDescription())
          .setCategory(edition.getFamily().getCategory())
          .setIconAttachmentId(edition.getFamily().getIconAttachmentId())
          .setSubscribers(edition.getSubscribers() + (subscribed ? 1 : 0)));
    }
  }

  /** The posts of recommended editions that the user has neither subscribed to nor blocked. */
  private LiveContent recommendations() {
    LiveContent.Builder live = LiveContent.newBuilder();
    for (ContentData.Edition edition : content.editions.values()) {
      String appFamilyId = edition.getFamily().getAppFamilyId();
      if (edition.getRecommended() && !isSubscribed(appFamilyId)
          && !blacklist.contains(appFamilyId)) {
        live.addSectionsBuilder().setId(appFamilyId).setName(edition.getFamily().getName());
        for (Post post : edition.getPostList()) {
          live.addArticlesBuilder().setType(LiveContent.Article.Type.POST)
              .setNewsSectionId(appFamilyId).setPost(content.postResult(post, true));
        }
      }
    }
    return live.build();
  }

  private boolean isSubscribed(String appFamilyId) {
    return subscriptions.stream().anyMatch(s -> s.getSubscriptionId().equals(appFamilyId));
  }

  private static Map<String, byte[]> idsOnly(Collection<String> ids) {
    Map<String, byte[]> inserts = new LinkedHashMap<>();
    ids.forEach(id -> inserts.put(id, null));
    return inserts;
  }

  /** An item group whose inserts' data, when not null, is appended gzipped to data. */
  private static ItemGroup group(ItemGroup.Type type, Map<String, byte[]> inserts,
      Collection<String> deletes, ByteArrayOutputStream data) throws IOException {
    ItemGroup.Builder group = ItemGroup.newBuilder().setType(type).addAllDelete(deletes);
    for (Map.Entry<String, byte[]> insert : inserts.entrySet()) {
      SyncResponseHeader.Item.Builder item = group.addInsertBuilder().setId(insert.getKey());
      if (insert.getValue() != null) {
        byte[] gzipped = gzip(insert.getValue());
        item.setLength(gzipped.length).setCompressed(true);
        data.write(gzipped);
      }
    }
    return group.build();
  }

  private static void write(ByteArrayOutputStream out, SyncResponseHeader header,
      ByteArrayOutputStream data) throws IOException {
    byte[] gzipped = gzip(header.toByteArray());
    CodedOutputStream length = CodedOutputStream.newInstance(out);
    length.writeUInt32NoTag(gzipped.length);
    length.flush();
    out.write(gzipped);
    data.writeTo(out);
  }

  private static byte[] gzip(byte[] bytes) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(bytes);
    }
    return out.toByteArray();
  }
}
