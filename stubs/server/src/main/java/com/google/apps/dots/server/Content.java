// Stands in for the app's content server: the editions, posts, attachments and synced files that
// it serves, loaded once from the data folder described in DATA.md.
package com.google.apps.dots.server;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.Category;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.LiveContent;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostPreviewContext;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Content {
  /**
   * Base unit for filled-in times: a post gets whole hours before load time and a breaking-story
   * link gets quarter hours, so entries earlier in their lists come out newer.
   */
  private static final long HOUR_MILLIS = 60 * 60 * 1000;
  /** String fields that hold object ids, besides *post_id and *attachment_id(s). */
  private static final Set<String> ID_FIELDS = Set.of("app_family_id", "app_id", "child_id",
      "section_id", "ordered_section_id", "corresponding_image_section_id",
      "corresponding_text_section_id", "attachment_ids");

  /**
   * Built from server.textproto with its ids encoded the same way as the editions, so ids in
   * settings match the keys of editions and posts.
   */
  final ContentData.Settings settings;
  /** By encoded application id, in file name order. */
  final Map<String, ContentData.Edition> editions = new LinkedHashMap<>();
  /** By encoded post id. */
  final Map<String, Post> posts = new LinkedHashMap<>();
  /** Breaking stories by category, their POST articles filled in. */
  final Map<Category, LiveContent> breakingStories = new LinkedHashMap<>();
  /** Files for the app's file synchronizer, by name. */
  final Map<String, byte[]> syncedFiles = new TreeMap<>();
  /**
   * attachmentFile only hands out plain files lying directly in this folder.
   */
  private final File attachmentDir;
  private final String baseUrl;
  /**
   * The clock is read once per load, and every filled-in or translated time derives from it, so
   * repeated requests see the same times.
   */
  private final long loadTime = System.currentTimeMillis();

  /**
   * The order of steps matters: derived fields are filled from short paths before encodeIds
   * replaces them, media URLs are built after encoding so they carry encoded attachment ids, and
   * settings are read last because breaking stories look up posts already in the map.
   */
  Content(File dataDir, String baseUrl) throws IOException {
    this.baseUrl = baseUrl;
    attachmentDir = new File(dataDir, "attachments");
    // A missing editions folder makes listFiles return null and the sort throw, so that folder is
    // required; the synced folder below may be absent.
    File[] files =
        new File(dataDir, "editions").listFiles((dir, name) -> name.endsWith(".textproto"));
    // Sorting fixes file name order, which the LinkedHashMap keeps and edition(id) searches in.
    Arrays.sort(files);
    for (File file : files) {
      ContentData.Edition.Builder edition = ContentData.Edition.newBuilder();
      TextFormat.merge(Files.readString(file.toPath()), edition);
      fillDerivedFields(edition);
      encodeIds(edition);
      for (Post.Builder post : edition.getPostBuilderList()) {
        fillMediaUris(post);
        posts.put(post.getPostId(), post.build());
      }
      editions.put(edition.getApplication().getAppId(), edition.build());
    }
    ContentData.Settings.Builder settings = ContentData.Settings.newBuilder();
    TextFormat.merge(Files.readString(new File(dataDir, "server.textproto").toPath()), settings);
    encodeIds(settings);
    this.settings = settings.build();
    for (ContentData.BreakingStory story : this.settings.getBreakingStoryList()) {
      LiveContent.Builder content = story.getContent().toBuilder();
      for (int i = 0; i < content.getArticlesCount(); i++) {
        LiveContent.Article.Builder article = content.getArticlesBuilder(i);
        if (article.getType() == LiveContent.Article.Type.POST) {
          // The post id here was encoded by encodeIds(settings), so it matches the encoded keys of
          // posts.
          article.setPost(postResult(posts.get(article.getPost().getPost().getPostId()), true));
        } else if (!article.getLink().hasExternalCreated()) {
          // Example: the third article (i = 2) without a time gets loadTime - 3 * 3,600,000 / 4,
          // which is 45 minutes before load.
          article.getLinkBuilder().setExternalCreated(loadTime - (i + 1) * HOUR_MILLIS / 4);
        }
      }
      breakingStories.put(story.getCategory(), content.build());
    }
    File[] synced = new File(dataDir, "synced").listFiles();
    // No synced folder gives no synced files rather than an error.
    for (File file : synced == null ? new File[0] : synced) {
      syncedFiles.put(file.getName(), Files.readAllBytes(file.toPath()));
    }
  }

  /** Fills the ids and times that follow from where things stand in the edition file. */
  private void fillDerivedFields(ContentData.Edition.Builder edition) {
    // Still a short path such as "world" here; the family id doubles as the application id.
    String name = edition.getFamily().getAppFamilyId();
    // A family with no children gets its own id as its only child, matching the application id set
    // below.
    if (edition.getFamily().getChildIdCount() == 0) {
      edition.getFamilyBuilder().addChildId(name);
    }
    Application.Builder app = edition.getApplicationBuilder().setAppId(name).setAppFamilyId(name);
    if (!app.hasName()) {
      app.setName(edition.getFamily().getName());
    }
    if (!app.hasDescription()) {
      app.setDescription(edition.getFamily().getDescription());
    }
    if (!app.hasIconAttachmentId() && edition.getFamily().hasIconAttachmentId()) {
      app.setIconAttachmentId(edition.getFamily().getIconAttachmentId());
    }
    if (!app.hasUpdated()) {
      app.getUpdatedBuilder().setWhen(loadTime);
    }
    Map<String, Section.SectionType> sectionTypes = new HashMap<>();
    // Sections are ordered by their place in the file only when the file gives no order itself.
    boolean orderSections = app.getOrderedSectionIdCount() == 0;
    for (Section.Builder section : edition.getSectionBuilderList()) {
      section.setAppId(name);
      sectionTypes.put(section.getSectionId(), section.getType());
      if (orderSections) {
        app.addOrderedSectionId(section.getSectionId());
      }
    }
    for (int i = 0; i < edition.getPostCount(); i++) {
      Post.Builder post = edition.getPostBuilder(i);
      // The section is the post path up to its last '/', e.g. "world/top/p1" gives "world/top"; a
      // post id without '/' makes substring throw.
      String sectionId = post.getPostId().substring(0, post.getPostId().lastIndexOf('/'));
      post.setAppId(name).setSectionId(sectionId);
      PostSummary.Builder summary = post.getSummaryBuilder().setPostId(post.getPostId())
          .setAppId(name).setSectionId(sectionId).setSectionType(sectionTypes.get(sectionId));
      if (!summary.hasExternalCreated()) {
        // Example: the second post (i = 1) gets two hours before load; created, updated and sort
        // key then default to that same time, so posts earlier in the file sort as newer.
        summary.setExternalCreated(loadTime - (i + 1) * HOUR_MILLIS);
      }
      if (!summary.hasCreated()) {
        summary.setCreated(summary.getExternalCreated());
      }
      if (!summary.hasUpdated()) {
        summary.setUpdated(summary.getExternalCreated());
      }
      if (!summary.hasSortKey()) {
        summary.setSortKey(summary.getExternalCreated());
      }
      // Keeps the post's own update time in step with its summary unless the file sets it.
      if (!post.hasUpdated()) {
        post.getUpdatedBuilder().setWhen(summary.getUpdated());
      }
    }
  }

  /** Audio and streaming video given as an attachment stream from this server's attachment URL. */
  private void fillMediaUris(Post.Builder post) {
    for (Item.Builder item : post.getItemBuilderList()) {
      for (Item.Value.Builder value : item.getValueBuilderList()) {
        // Only fills a URI the file left out; the attachment id is already encoded at this point.
        if (value.hasAudio() && !value.getAudio().hasOriginalUri()) {
          value.getAudioBuilder().setOriginalUri(attachmentUrl(value.getAudio().getAttachmentId()));
        }
        if (value.hasStreamingVideo() && !value.getStreamingVideo().hasOriginalUri()) {
          value.getStreamingVideoBuilder().setOriginalUri(
              attachmentUrl(value.getStreamingVideo().getAttachmentId()));
        }
      }
    }
  }

  private String attachmentUrl(String attachmentId) {
    return baseUrl + "/producer/attachment/" + attachmentId + "/original";
  }

  /** Replaces every short path in an id field, at any depth, by the encoded object id. */
  private static void encodeIds(Message.Builder message) {
    // Walks every field of the descriptor; singular message fields are entered only when set, so
    // no empty sub-messages are created.
    for (FieldDescriptor field : message.getDescriptorForType().getFields()) {
      if (field.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
        if (field.isRepeated()) {
          for (int i = 0; i < message.getRepeatedFieldCount(field); i++) {
            encodeIds(message.getRepeatedFieldBuilder(field, i));
          }
        } else if (message.hasField(field)) {
          encodeIds(message.getFieldBuilder(field));
        }
      } else if (ID_FIELDS.contains(field.getName()) || field.getName().endsWith("post_id")
          || field.getName().endsWith("attachment_id")) {
        if (field.isRepeated()) {
          for (int i = 0; i < message.getRepeatedFieldCount(field); i++) {
            message.setRepeatedField(field, i,
                encodeId(field.getName(), (String) message.getRepeatedField(field, i)));
          }
        } else if (message.hasField(field)) {
          message.setField(field, encodeId(field.getName(), (String) message.getField(field)));
        }
      }
    }
  }

  /**
   * "world" is an app family or its application, "world/top" a section, "world/top/p1" a post.
   * An attachment id is its owner's id, a colon and a file name in attachments/.
   */
  private static String encodeId(String field, String path) {
    // For "world/top/p1:photo.jpg" the owner path is encoded with an empty field name, so it
    // always gets the full parent chain, never a bare family.
    int colon = path.indexOf(':');
    if (colon >= 0) {
      String name = path.substring(colon + 1);
      // The check leaves the colon before the name as the id's last '-' or ':', which the app cuts
      // at.
      if (name.contains("-") || name.contains(":")) {
        throw new IllegalArgumentException("No '-' or ':' in attachment file names: " + path);
      }
      // The app cuts an attachment id at its last '-' or ':' until the rest decodes to an object
      // id. Its Base64 decoder skips '.' and ':' and fails on 1 mod 4 remaining characters, so
      // trailing underscores make sure that the whole id does not decode.
      StringBuilder id = new StringBuilder(encodeId("", path.substring(0, colon))).append(':')
          .append(name);
      // Example: if the id without '.' and ':' has 10 characters, 10 mod 4 is 2, so three
      // underscores bring it to 13, which is 1 mod 4.
      while (id.toString().replaceAll("[.:]", "").length() % 4 != 1) {
        id.append('_');
      }
      return id.toString();
    }
    // Segments wrap outward: "world/top/p1" gives POST p1 inside SECTION top inside APPLICATION
    // world inside APP_FAMILY world; more than three segments would run past the types array.
    String[] segments = path.split("/");
    ObjectIdProto.Builder id = ObjectIdProto.newBuilder().setType(ObjectIdProto.Type.APP_FAMILY)
        .setValue(segments[0]);
    // An app_family_id stays a bare family; any other id of "world" becomes an APPLICATION over
    // its family.
    if (!field.equals("app_family_id")) {
      ObjectIdProto.Type[] types = {ObjectIdProto.Type.APPLICATION, ObjectIdProto.Type.SECTION,
          ObjectIdProto.Type.POST};
      for (int i = 0; i < segments.length; i++) {
        id = ObjectIdProto.newBuilder().setType(types[i]).setValue(segments[i])
            .setParentId(id);
      }
    }
    // URL-safe Base64 without padding of the serialized id message.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(id.build().toByteArray());
  }

  /** The edition of an app family or application id, or null. */
  ContentData.Edition edition(String id) {
    // Linear search comparing encoded ids; the first edition in file name order wins.
    for (ContentData.Edition edition : editions.values()) {
      if (edition.getFamily().getAppFamilyId().equals(id) || edition.getApplication().getAppId()
          .equals(id)) {
        return edition;
      }
    }
    return null;
  }

  /**
   * The edition in a language: its application names it, and translated posts replace theirs as
   * versions updated at load time.
   */
  ContentData.Edition translate(ContentData.Edition edition, String language) {
    // Works on a builder copy, so the stored edition is left unchanged for other languages.
    ContentData.Edition.Builder translated = edition.toBuilder();
    translated.getApplicationBuilder().setTranslationCode(language);
    for (ContentData.Translation translation : edition.getTranslationList()) {
      if (translation.getLanguageCode().equals(language)) {
        for (Post.Builder post : translated.getPostBuilderList()) {
          for (Post text : translation.getPostList()) {
            // Both ids are encoded, as encodeIds also walked the edition's translations.
            if (text.getPostId().equals(post.getPostId())) {
              // mergeFrom overlays only the summary fields the translation sets; items, unlike the
              // summary, are replaced as a whole.
              post.getSummaryBuilder().mergeFrom(text.getSummary()).setUpdated(loadTime);
              post.clearItem().addAllItem(text.getItemList()).getUpdatedBuilder().setWhen(loadTime);
            }
          }
        }
      }
    }
    return translated.build();
  }

  static ApplicationSummary appSummary(ContentData.Edition edition) {
    Application app = edition.getApplication();
    return ApplicationSummary.newBuilder().setAppId(app.getAppId())
        .setAppFamilyId(app.getAppFamilyId()).setType(ApplicationSummary.Type.SUBSCRIPTION)
        .setTitle(app.getName()).setDescription(app.getDescription())
        .setIconAttachmentId(app.getIconAttachmentId())
        .setPublicationDate(app.getUpdated().getWhen()).build();
  }

  /** A post; the preview context gives its edition and section to readers outside an edition. */
  PostResult postResult(Post post, boolean withPreviewContext) {
    PostResult.Builder result = PostResult.newBuilder().setPost(post);
    if (withPreviewContext) {
      // The post's app id was encoded as app_id, matching the editions map key.
      ContentData.Edition edition = editions.get(post.getAppId());
      PostPreviewContext.Builder context = result.getPreviewContextBuilder()
          .setAppFamilyId(edition.getFamily().getAppFamilyId())
          .setAppName(edition.getApplication().getName())
          .setApplication(edition.getApplication());
      for (Section section : edition.getSectionList()) {
        if (section.getSectionId().equals(post.getSectionId())) {
          // Among forms sharing the section's form id, the last one listed ends up in the context.
          context.setSectionName(section.getName()).setSection(section).setSectionHeaderTemplate(
              section.getDisplayOptions().getHeaderTemplate().getMainTemplate().getTemplate());
          for (Form form : edition.getFormList()) {
            if (form.getFormId().equals(section.getFormId())) {
              context.setSectionForm(form);
            }
          }
        }
      }
    }
    return result.build();
  }

  /** The file of an attachment id, or null. */
  File attachmentFile(String attachmentId) {
    // Drops the owner part and the padding underscores encodeId added, e.g. "…:photo.jpg___" gives
    // "photo.jpg".
    String name = attachmentId.substring(attachmentId.lastIndexOf(':') + 1).replaceAll("_+$", "");
    File file = new File(attachmentDir, name);
    // Only names of letters, digits, '_', '.' and '-' not starting with '.' are looked up, so a
    // name can hold no path separator or leading dot.
    return name.matches("[A-Za-z0-9_.-]+") && !name.startsWith(".") && file.isFile() ? file : null;
  }

  /** True if any of the texts contains the query, ignoring case. */
  static boolean matches(String query, String... texts) {
    // An empty query matches any text, but with no texts at all the result is false.
    String lowerQuery = query.toLowerCase();
    for (String text : texts) {
      if (text.toLowerCase().contains(lowerQuery)) {
        return true;
      }
    }
    return false;
  }

  static String text(Post post) {
    StringBuilder text = new StringBuilder(post.getSummary().getTitle()).append('\n')
        .append(post.getSummary().getAbstract());
    for (Item item : post.getItemList()) {
      for (Item.Value value : item.getValueList()) {
        // Text and HTML values that are unset read as empty strings, so each value still adds only
        // its line break.
        text.append('\n').append(value.getText().getValue()).append(value.getHtml().getValue());
      }
    }
    return text.toString();
  }
}
