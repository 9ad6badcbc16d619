/*
 * Fetches live news and recommendations for each DotsCategory from the sync server and reshapes
 * them into the section, application design, application summary and post summary objects that the
 * News code uses. getPostSummaryAdapter chooses between reusing the last stored list, fetching now
 * through fillPostSummaries, or waiting for connectivity. fillPostSummaries parses each
 * LiveContent, refreshes sections through updateSections and getSection, converts articles, then
 * stores the list and hands it to the adapter. Synthetic ids are built by adding prefixes to
 * category names, and getCategoryFromAppId and getCategoryFromAppFamilyId strip them off.
 * Per-category state lives in HashMaps; post lists are also put in a cache whose entries expire
 * five minutes after writing.
 */
package com.google.apps.dots.android.dotslib.util;

import static com.google.apps.dots.android.dotslib.constants.DotsCategory.RECOMMENDED;
import static com.google.apps.dots.android.dotslib.sync.SyncNodes.makeRequestHeader;
import static com.google.protos.dots.DotsSync.SyncRequestHeader.LiveContentRequest.Type.NEWS;
import static com.google.protos.dots.DotsSync.SyncRequestHeader.LiveContentRequest.Type.RECOMMENDATION;

import android.content.Context;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.edition.PostSummaryList;
import com.google.apps.dots.android.dotslib.edition.PostSummaryListAdapter;
import com.google.apps.dots.android.dotslib.http.SyncResponseData;
import com.google.apps.dots.android.dotslib.http.SyncResponseHandlerExecutor;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager.EventHandler;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.ApplicationSummary.Type;
import com.google.protos.dots.DotsShared.DisplayTemplate;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.LiveContent;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.PostSummary.Author;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.DisplayStyle;
import com.google.protos.dots.DotsShared.Section.SectionType;
import com.google.protos.dots.DotsSync.SyncRequestHeader.LiveContentRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Module for converting new live content to various formats used by News components.
 */
public class LiveContentUtil {

  private static final Logd LOGD = Logd.get(LiveContentUtil.class);

  private final static String FAMILY_PREFIX = "AppFamilyId_";
  /**
   * Combined with "AppId_", "SectionId_" or FAMILY_PREFIX it forms every synthetic id; for example
   * getAppId(RECOMMENDED) is "BreakingStory_AppId_RECOMMENDED".
   */
  private final static String BREAKING_STORY_ID_PREFIX = "BreakingStory_";
  /**
   * Used as the section id when a response lists no sections, which makes getSectionId return
   * "BreakingStory_SectionId_".
   */
  private final static String DEFAULT_NEWS_SECTION_ID = "";

  // TODO: Find a way to avoid hardcoding this into the app.
  private static final String LIVE_CONTENT_LINK_ID = "LiveContentLink";

  private final Context appContext;
  /**
   * Built lazily, once per category, and never replaced afterwards.
   */
  private final Map<DotsCategory, ApplicationSummary> categoryAppSummaryMap;
  /**
   * Removed by updateSections whenever a category's section list changes, and rebuilt on the next
   * getApplicationDesign.
   */
  private final Map<DotsCategory, ApplicationDesign> categoryAppDesignMap;
  /**
   * The latest section list for each category; getSections inserts an empty list when none exists
   * yet.
   */
  private final Map<DotsCategory, List<Section>> categorySectionsMap;
  /**
   * Keyed by sectionKey (category plus section id), not by section name.
   */
  private final Map<String, Section> nameToSectionMap;
  /**
   * Last list for each app id, kept with no expiry; getPostSummaryAdapter serves it when the
   * caller does not ask for fresh data or when offline.
   */
  private final Map<String, PostSummaryList> appIdPostSummaryMap;

  /**
   * Checked before every request, so a category that was fetched in the last five minutes costs no
   * network call.
   */
  private final Cache<String, PostSummaryList> postSummaryCache;

  private final DotsConnectivityManager connectivityManager;

  public LiveContentUtil(Context context, DotsConnectivityManager connectivityManager) {
    // The application context is kept and used for string resource lookups.
    appContext = context.getApplicationContext();
    this.connectivityManager = connectivityManager;
    categoryAppSummaryMap = Maps.newHashMap();
    categoryAppDesignMap = Maps.newHashMap();
    categorySectionsMap = Maps.newHashMap();
    nameToSectionMap = Maps.newHashMap();
    appIdPostSummaryMap = Maps.newHashMap();
    postSummaryCache = CacheBuilder.newBuilder().concurrencyLevel(2).expireAfterWrite(5, TimeUnit
        .MINUTES).build();
  }

  private void fillPostSummaries(final DotsCategory category,
      final PostSummaryListAdapter adapter) {
    final String appId = getAppId(category);
    PostSummaryList cachePostSummaryList = postSummaryCache.getIfPresent(appId);
    // On a cache hit the adapter gets the cached list right away and no request is sent.
    if (cachePostSummaryList != null) {
      adapter.setPostSummaryList(cachePostSummaryList);
      return;
    }
    LiveContentRequest.Builder request = LiveContentRequest.newBuilder();
    // Recommendations send category 0 with type RECOMMENDATION; every other category sends its
    // proto category number with type NEWS.
    if (category == RECOMMENDED) {
      request.setCategory(0).setType(RECOMMENDATION);
    } else {
      request.setCategory(category.protoCategory.getNumber()).setType(NEWS);
    }
    SyncResponseHandlerExecutor executor = new SyncResponseHandlerExecutor(makeRequestHeader());
    executor.addLiveContentRequest(request.build(), new DotsCallback<SyncResponseData>() {
      @Override
      public void onException(Throwable e) {
        LOGD.e(e, "Error getting news for category %s", category.toString());
      }

      @Override
      public void onSuccess(SyncResponseData syncResponseData) {
        try {
          // Created once per response, outside both loops, so a list stored for a later insert
          // also holds the articles of earlier inserts in the same response.
          List<ExtendedContentValues> intermediatePostSummaries = Lists.newArrayList();
          while (syncResponseData.nextGroup()) {
            while (syncResponseData.nextInsert()) {
              LiveContent liveContent = LiveContent.parseFrom(syncResponseData.getCurrentItemStream());
              // Sections are updated before the design is read so that a changed section set first
              // drops the stale design and getApplicationDesign then rebuilds it with the new
              // sections.
              updateSections(category, liveContent.getSectionsList());
              ApplicationDesign appDesign = getApplicationDesign(category);
              for (LiveContent.Article article : liveContent.getArticlesList()) {
                PostSummary postSummary = null;
                String sectionName = article.getNewsSectionId();
                switch (article.getType()) {
                  case LINK:
                    LiveContent.Article.Link link = article.getLink();
                    // A link becomes a synthetic post summary whose id is LIVE_CONTENT_LINK_ID
                    // followed by the URL, which isLiveContentLink later matches; the created time
                    // is copied from the external time.
                    postSummary = PostSummary.newBuilder()
                        .setPostId(LIVE_CONTENT_LINK_ID + link.getUrl())
                        .setSectionId(getSectionId(sectionName)).setAppId(appId)
                        .setSectionType(SectionType.NEWS).setTitle(link.getTitle())
                        .setAbstract(link.getAbstract())
                        .setExternalCreated(link.getExternalCreated())
                        .setCreated(link.getExternalCreated()).setShareUrl(link.getUrl())
                        .setFavicon(link.getThumbnail()).setPrimaryImage(link.getPrimaryImage())
                        .setAuthor(Author.newBuilder().setName(link.getPublisher()))
                        .build();
                    break;
                  case POST:
                    // Post articles already carry a full PostSummary and are used as they are.
                    postSummary = article.getPost().getPost().getSummary();
                    break;
                  default:
                    LOGD.e("Unknown live content type");
                    break;
                }
                if (postSummary != null) {
                  // nameToSectionMap is keyed by category and news section id and returns null for
                  // an id never seen.
                  intermediatePostSummaries
                      .add(PostSummaryList.convertPostSummary(postSummary, appDesign,
                          nameToSectionMap.get(sectionKey(category, sectionName))));
                }
              }
              // Inserts without articles leave the stored lists and the adapter unchanged;
              // otherwise the new list replaces the old one in both stores.
              if (liveContent.getArticlesCount() > 0) {
                PostSummaryList postSummaryList = new PostSummaryList(intermediatePostSummaries);
                appIdPostSummaryMap.put(appId, postSummaryList);
                postSummaryCache.put(appId, postSummaryList);
                adapter.setPostSummaryList(postSummaryList);
              }
            }
          }
        } catch (Exception e) {
          LOGD.e(e, "Error getting news for category %s", category.toString());
        }
      }
    });
    // The callback is registered first, then execute is called to send the request.
    executor.execute();
  }

  /**
   * One Section is built per category and section id and reused afterwards, so a later name for
   * the same id is ignored. The map key is the category and section id, despite the map's name.
   */
  private Section getSection(DotsCategory category, String sectionId, String name) {
    Section section = nameToSectionMap.get(sectionKey(category, sectionId));
    boolean new_section = (section == null);
    if (new_section) {
      Section.Builder builder = Section.newBuilder().setAppId(getAppId(category))
          .setSectionId(getSectionId(sectionId)).setDisplayOptions(
              DisplayOptions.newBuilder().setDisplayStyle(DisplayStyle.TABLOID)
                  .setPhoneDisplayStyle(DisplayStyle.TABLOID)).setName(name);
      if (category == RECOMMENDED) {
        // Recommended sections get a header template of type NONE.
        builder.setDisplayOptions(builder.getDisplayOptions().toBuilder()
            .setHeaderTemplate(DisplayTemplate.newBuilder().setMainTemplate(Template.newBuilder()
                .setTemplateType(DisplayTemplate.TemplateType.NONE))));
      }
      // buildPartial skips the protobuf check for required fields, so a partly filled Section does
      // not throw.
      section = builder.buildPartial();
      nameToSectionMap.put(sectionKey(category, sectionId), section);
    }
    return section;
  }

  /**
   * Example: sectionKey(RECOMMENDED, "top") is "RECOMMENDED:top", so the same section id under two
   * categories gives two separate entries.
   */
  private static String sectionKey(DotsCategory category, String sectionId) {
    return category.name() + ":" + sectionId;
  }

  public static boolean isBreakingStory(String appId) {
    // Matches any id built by getAppId; null gives false.
    return appId != null && appId.startsWith(BREAKING_STORY_ID_PREFIX + "AppId_");
  }

  public static boolean isBreakingStoryFamily(String appFamilyId) {
    return appFamilyId != null && appFamilyId.startsWith(BREAKING_STORY_ID_PREFIX + FAMILY_PREFIX);
  }

  public static boolean isLiveContentLink(PostSummary postSummary) {
    // Recognizes the synthetic link ids that fillPostSummaries builds from LIVE_CONTENT_LINK_ID.
    return postSummary != null && postSummary.getPostId().startsWith(LIVE_CONTENT_LINK_ID);
  }

  /**
   * Update the sections stored for a given category.
   *
   * The cached application design is dropped only when the set of sections has changed.
   */
  private void updateSections(DotsCategory category, List<LiveContent.NewsSection> sectionList) {
    List<Section> sections = Lists.newArrayList();
    for (LiveContent.NewsSection protoSection : sectionList) {
      sections.add(getSection(category, protoSection));
    }

    // An empty list from the server becomes one default section, named with the breaking_stories
    // string.
    if (sections.isEmpty()) {
      sections.add(getSection(category, DEFAULT_NEWS_SECTION_ID,
          appContext.getString(R.string.breaking_stories)));
    }

    // getSection returns the stored instance for a known id, so an unchanged section set in the
    // same order compares equal and keeps the cached design. On the first call the map has no
    // entry, get returns null, and the list is always stored.
    if (!sections.equals(categorySectionsMap.get(category))) {
      categorySectionsMap.put(category, sections);
      categoryAppDesignMap.remove(category);
    }
  }

  public String getAppFamilyId(DotsCategory category) {
    return BREAKING_STORY_ID_PREFIX + FAMILY_PREFIX + category.name();
  }

  public String getAppId(DotsCategory category) {
    return BREAKING_STORY_ID_PREFIX + "AppId_" + category.name();
  }

  public ApplicationDesign getApplicationDesign(DotsCategory category) {
    ApplicationDesign design = categoryAppDesignMap.get(category);
    if (design == null) {
      // Uses the current list from getSections. A design built before any fetch has no sections;
      // the first updateSections adds at least one section, so the lists differ and the design is
      // dropped.
      design =
          ApplicationDesign.newBuilder()
              .setApplication(Application.newBuilder().setAppId(getAppId(category))
                  .setAppFamilyId(getAppFamilyId(category))
                  .setName(appContext.getString(R.string.breaking_stories))
                  .build())
              .addAllSection(getSections(category))
              .build();
      categoryAppDesignMap.put(category, design);
    }
    return design;
  }

  public ApplicationSummary getApplicationSummary(DotsCategory category) {
    ApplicationSummary summary = categoryAppSummaryMap.get(category);
    if (summary == null) {
      summary =
          ApplicationSummary.newBuilder().setAppFamilyId(getAppFamilyId(category))
              .setAppId(getAppId(category)).setType(Type.TRENDING)
              .setTitle(appContext.getString(R.string.breaking_stories))
              .build();
      categoryAppSummaryMap.put(category, summary);
    }
    return summary;
  }

  public DotsCategory getCategoryFromAppFamilyId(String appFamilyId) {
    // Only ids built by getAppFamilyId map back. Example: "BreakingStory_AppFamilyId_RECOMMENDED"
    // gives RECOMMENDED. Any other suffix makes valueOf throw IllegalArgumentException.
    return DotsCategory.valueOf(appFamilyId.substring((BREAKING_STORY_ID_PREFIX + FAMILY_PREFIX).length()));
  }

  public DotsCategory getCategoryFromAppId(String appId) {
    return DotsCategory.valueOf(appId.substring((BREAKING_STORY_ID_PREFIX + "AppId_").length()));
  }

  public BasePostSummaryAdapter getPostSummaryAdapter(String appId, boolean fresh) {
    final DotsCategory category = getCategoryFromAppId(appId);
    // While offline the adapter reports that it has queried once, even before any list arrives.
    final PostSummaryListAdapter adapter = new PostSummaryListAdapter(appContext) {

      @Override
      public boolean hasQueriedOnce() {
        return super.hasQueriedOnce() || !connectivityManager.isConnected();
      }

    };
    // The stored list is reused when fresh is false, or when fresh is true but the device is
    // offline. Online with fresh data wanted, or with nothing stored, the fetch still tries the
    // five-minute cache first. Offline with nothing stored, the fetch waits until connectivity
    // returns.
    if (appIdPostSummaryMap.containsKey(appId) && (!fresh || !connectivityManager.isConnected())) {
      adapter.setPostSummaryList(appIdPostSummaryMap.get(appId));
    } else if (connectivityManager.isConnected()) {
      fillPostSummaries(category, adapter);
    } else {
      connectivityManager.registerEventHandler(new EventHandler() {
        @Override
        public boolean connectivityIsBack() {
          fillPostSummaries(category, adapter);
          return true;
        }

        @Override
        public boolean lostConnectivity() {
          return false;
        }
      });
    }
    List<String> postIds = Lists.newArrayList();
    for (int i = 0; i < adapter.getCount(); i++) {
      postIds.add(adapter.getPostSummary(i).getPostId());
    }
    return adapter;
  }

  public Section getSection(DotsCategory category, LiveContent.NewsSection protoSection) {
    return getSection(category, protoSection.getId(), protoSection.getName());
  }

  /**
   * Called with news section ids from the server rather than display names; for example "top"
   * gives "BreakingStory_SectionId_top".
   */
  public String getSectionId(String sectionName) {
    return BREAKING_STORY_ID_PREFIX + "SectionId_" + sectionName;
  }

  public List<Section> getSections(DotsCategory category) {
    List<Section> list = categorySectionsMap.get(category);
    // The new empty list is stored, so later callers and updateSections compare against this same
    // instance.
    if (list == null) {
      list = Lists.newArrayList();
      categorySectionsMap.put(category, list);
    }
    return list;
  }
}
