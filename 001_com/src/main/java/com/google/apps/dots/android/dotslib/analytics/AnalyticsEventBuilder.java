/*
 * Builds AnalyticsEvent protobuf builders for views, audio, video and preference changes. The
 * specific factories look up the post summary and application design in caches and resolve the
 * section name. They then pass everything to newEvent, which stamps a random id and a creation
 * time and copies in whichever of category, action, label, app, section, post and page are
 * present. Callers get a builder back, so they can add more fields before building.
 */
package com.google.apps.dots.android.dotslib.analytics;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.AnalyticsEvent.Builder;
import com.google.protos.dots.DotsShared.AnalyticsEvent.NameValuePair;
import com.google.protos.dots.DotsShared.AppFamilySummary;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

import java.util.UUID;

import javax.annotation.Nullable;

public class AnalyticsEventBuilder {
  public static final String UI_CATEGORY = "ui";
  public static final String VIEW_CATEGORY = "view";
  public static final String GENERAL_CATEGORY = "general";
  public static final String NAV_CATEGORY = "navigation";

  public static final String VIEW_ACTION = "view";
  public static final String UNKNOWN_ACTION = "unknown";
  public static final String ENTER_OUTLINE_MODE_ACTION = "enteroutlinemode";
  public static final String EXIT_OUTLINE_MODE_ACTION = "exitoutlinemode";
  public static final String PREFERENCE_ACTION = "setPreference";
  public static final String NAV_GOTO_MENU_ACTION = "navgotomenu";
  public static final String NAV_THUMBNAIL_SCRUBBER_ACTION = "navthumbnailscrubber";
  public static final String DOWNLOAD_ACTION = "download";
  public static final String SHOW_GOTO_MENU_ACTION = "showgotomenu";
  public static final String VIDEO_ACTION = "video";
  public static final String AUDIO_ACTION = "audio";
  public static final String SWITCH_TO_REPLICA_ACTION = "switchtoreplica";
  public static final String SWITCH_TO_TEXT_ACTION = "switchtotext";
  public static final String TRANSLATE_ACTION = "translate";

  public static final String DOWNLOAD_STARTED_LABEL = "downloadstarted";
  public static final String DOWNLOAD_COMPLETED_LABEL = "downloadcompleted";

  public static final String FAILURE_LABEL = "failure";
  public static final String PAGE_SWIPE_LABEL = "pageSwipe";

  // The name associated with an external url (e.g. the url associated with a linked post)
  public static final String EXTERNAL_URL_NAME  = "url";

  public static final String  TOC_SECTION_ID = "TOC";

  public static final String MEDIA_URL_NAME = "mediaUrl";

  public static final String LINKED_SECTION_NAME = "linkedSection";

  public interface AnalyticsEventProvider extends Provider<AnalyticsEvent> {
  }

  /**
   * Holds only static factories, so it is never instantiated.
   */
  private AnalyticsEventBuilder() {
    
  }

  /**
   * The app is found through the post summary's app id, not item.appId. If the post or design is
   * missing from cache, the event has no app and no section name but still keeps item.sectionId.
   * The page is recorded as 0, so the event carries a page field, unlike basic events.
   */
  private static AnalyticsEvent.Builder getAudioEvent(AudioItem item, String category,
      String label) {
    Preconditions.checkState(!DotsDepend.util().isMainThread());
    PostSummary postSummary = DotsDepend.postSummaryCache().get(item.postId, item.appId);
    ApplicationDesign applicationDesign = (postSummary == null)
        ? null
        : DotsDepend.appDesignCache().get(postSummary.getAppId());
    Application application = null;
    String sectionName = null;
    if (applicationDesign != null) {
      application = applicationDesign.getApplication();
      Section section = ApplicationDesignUtil.getSection(applicationDesign, item.sectionId);
      if (section != null) {
        sectionName = section.getName();
      }
    }

    return newEvent(category, AUDIO_ACTION, label, application, item.sectionId, sectionName,
        postSummary, 0);
  }

  public static Builder getAudioViewEvent(AudioItem item) {
    return getAudioEvent(item, VIEW_CATEGORY, null);
  }

  /**
   * A null summary yields an event with no app, section or post; otherwise the summary's own app
   * and section ids are used.
   */
  public static Builder getBasicAnalyticsEvent(@Nullable PostSummary postSummary) {
    if (postSummary == null) {
      return getBasicAnalyticsEvent(null, null, null);
    }
    return getBasicAnalyticsEvent(postSummary.getAppId(), postSummary.getSectionId(), postSummary);
  }

  public static Builder getBasicAnalyticsEvent(String appId,
      @Nullable String sectionId, PostSummary postSummary) {
    Preconditions.checkState(!DotsDepend.util().isMainThread());
    ApplicationDesign applicationDesign = null;
    // With no appId nothing is looked up; a design missing from cache also leaves the application
    // and section name null.
    if (appId != null) {
      applicationDesign = DotsDepend.appDesignCache().get(appId);
    }
    Application application = null;
    String sectionName = null;
    if (applicationDesign != null) {
      application = applicationDesign.getApplication();
      Section section = ApplicationDesignUtil.getSection(applicationDesign, sectionId);
      if (section != null) {
        sectionName = section.getName();
      }
    }

    // Category, action, label and page are left unset, for the caller to fill in on the returned
    // builder.
    return newEvent(null, null, null, application, sectionId, sectionName, postSummary, /*page=*/ null);
  }


  /**
   * Same lookups as the audio path, but the section id comes from the argument. A section id not
   * found in the design leaves the name null while the id is still recorded.
   */
  public static Builder getVideoEvent(String postId, @Nullable String sectionId, String appId) {
    Preconditions.checkState(!DotsDepend.util().isMainThread());
    PostSummary postSummary = DotsDepend.postSummaryCache().get(postId, appId);
    ApplicationDesign applicationDesign = (postSummary == null)
        ? null
        : DotsDepend.appDesignCache().get(postSummary.getAppId());
    Application application = null;
    String sectionName = null;
    if (applicationDesign != null) {
      application = applicationDesign.getApplication();
      Section section = ApplicationDesignUtil.getSection(applicationDesign, sectionId);
      if (section != null) {
        sectionName = section.getName();
      }
    }

    return newEvent(VIEW_CATEGORY, VIDEO_ACTION, null, application, sectionId, sectionName,
        postSummary, 0);
  }

  public static Builder newEvent(@Nullable String category,
      @Nullable String action, @Nullable String label,
      @Nullable Application application,
      @Nullable String sectionId, @Nullable String sectionName,
      @Nullable PostSummary postSummary,
      @Nullable Integer page) {
    // buildPartial skips the required-field check, so an application missing some of these fields
    // still yields a summary.
    ApplicationSummary appSummary = (application == null) ? null :
        ApplicationSummary.newBuilder()
        .setAppId(application.getAppId())
        .setAppFamilyId(application.getAppFamilyId())
        .setTitle(application.getName()).buildPartial();
    return newEvent(category, action, label, appSummary, sectionId, sectionName, postSummary, page);
  }

  public static Builder newEvent(@Nullable String category,
      @Nullable String action, @Nullable String label,
      @Nullable ApplicationSummary appSummary,
      @Nullable String sectionId, @Nullable String sectionName,
      @Nullable PostSummary postSummary,
      @Nullable Integer page) {
    // Throws IllegalStateException on the main thread. The factories above make the same check
    // before their own cache lookups.
    Preconditions.checkState(!DotsDepend.util().isMainThread());

    AnalyticsEvent.Builder builder = AnalyticsEvent.newBuilder();
    // Each call gets a fresh random UUID and the current wall-clock time in milliseconds, so two
    // otherwise equal events stay distinct.
    builder.setAnalyticsEventId(UUID.randomUUID().toString());
    builder.setCreated(System.currentTimeMillis());

    // A null or empty category, action or label is left unset rather than stored as an empty
    // string.
    if (!Strings.isNullOrEmpty(category)) {
      builder.setCategory(category);
    }
    if (!Strings.isNullOrEmpty(action)) {
      builder.setAction(action);
    }
    if (!Strings.isNullOrEmpty(label)) {
      builder.setLabel(label);
    }
    if (appSummary != null) {
      builder.setAppId(appSummary.getAppId());
      builder.setAppName(appSummary.getTitle());
      // The family name is added only when the cached family summary has a non-empty name that
      // differs from the app title. Family "Daily News" with title "Daily News" is omitted; with
      // title "Daily News Sports" it is kept.
      String appFamilyId = appSummary.getAppFamilyId();
      if (appFamilyId != null) {
        builder.setAppFamilyId(appFamilyId);
        AppFamilySummary appFamily = DotsDepend.appFamilySummaryCache().get(appFamilyId);
        if (appFamily != null) {
          String appFamilyName = appFamily.getName();
          if (!Strings.isNullOrEmpty(appFamilyName) && !appFamilyName.equals(appSummary.getTitle())) {
            builder.setAppFamilyName(appFamilyName);
          }
        }
      }
    }
    // Only null is skipped here, so an empty section id or name is still stored.
    if (sectionId != null) {
      builder.setSectionId(sectionId);
    }
    if (sectionName != null) {
      builder.setSectionName(sectionName);
    }
    // The post's share URL is attached as an additional name-value pair named url.
    if (postSummary != null) {
      builder.setPostId(postSummary.getPostId());
      builder.setPostTitle(postSummary.getTitle());
      builder.addAdditionalData(NameValuePair.newBuilder()
          .setName(EXTERNAL_URL_NAME)
          .setValue(postSummary.getShareUrl()));
    }
    // A null page leaves the field unset, while 0 is stored as page 0.
    if (page != null) {
      builder.setPage(page);
    }
    return builder;
  }

  /**
   * Report UI preference selections
   * @param name name of preference selection.
   * @param state state of preference selection.
   */
  public static AnalyticsEvent.Builder preferenceAnalyticsEvent(String name, String state) {
    // The Application cast selects the Application overload for the null argument. For name
    // "fontSize" and state "large", the label is "fontSize = large".
    AnalyticsEvent.Builder builder = newEvent(UI_CATEGORY,
        PREFERENCE_ACTION, String.format("%s = %s", name, state), (Application) null, null, null, null, null);
    // When these prefix strings are present, InternalProtoTracker builds its URL path from them
    // instead of from app, section and post names.
    builder.addCustomPrefixStrings("currents");
    builder.addCustomPrefixStrings(UI_CATEGORY);
    builder.addCustomPrefixStrings("settings");
    // The raw pair is also kept as additional data, keyed by the preference name itself.
    builder.addAdditionalData(NameValuePair.newBuilder().setName(name).setValue(state));
    return builder;
  }

  // Convenience toward creating a view event
  public static Builder newViewEvent(Application app, @Nullable String sectionId,
      @Nullable String sectionName, @Nullable PostSummary postSummary, @Nullable Integer page) {
    // Produces category "view", action "view" and no label.
    return newEvent(VIEW_CATEGORY, VIEW_ACTION, null, app, sectionId, sectionName, postSummary, page);
  }

  public static Builder newViewEvent(@Nullable ApplicationSummary appSummary,
      @Nullable String sectionId, @Nullable String sectionName,
      @Nullable PostSummary postSummary, @Nullable Integer page) {
    return newEvent(VIEW_CATEGORY, VIEW_ACTION, null, appSummary, sectionId, sectionName, postSummary, page);
  }
}
