/*
 * Static helpers for reading protobuf post items. They offer typed accessors for an item's first
 * (or indexed) value, which return null when the item, index or field is missing, and lookups of
 * items by field id. They also extract alt formats and collect the attachment ids a post refers
 * to. The effective item type comes from getItemType, which prefers the safe type over the plain
 * type. Attachment collection relies on private helpers that each decide when an id is usable.
 */
package com.google.apps.dots.android.dotslib.util;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.AltFormat;
import com.google.protos.dots.DotsShared.ItemOrBuilder;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostOrBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper functions for dealing with Items.
 */
public class ItemUtil {
  /**
   * Returns alt formats only for items whose effective type is ALT_FORMAT, otherwise an empty
   * list, also for a null item. Values lacking a type or format are skipped, and only POST and
   * SECTION targets are kept. Duplicates are dropped by object id keeping the first, so values
   * with object ids A, B, A yield [A, B] in that order.
   */
  public static List<AltFormat> getAltFormats(Item item) {
    List<AltFormat> altFormats = Lists.newArrayList();
    if (item != null && getItemType(item) == Item.Type.ALT_FORMAT) {
      // Avoid adding duplicate items.
      Set<Object> uniqueAltFormatIds = Sets.newHashSet();
      for (Value value : item.getValueList()) {
        AltFormat altFormatValue = value.getAltFormat();
        if (!altFormatValue.hasType() || !altFormatValue.hasFormat()) {
          continue;
        }
        if ((altFormatValue.getType() == ObjectIdProto.Type.POST ||
             altFormatValue.getType() == ObjectIdProto.Type.SECTION) &&
             !uniqueAltFormatIds.contains(altFormatValue.getObjectId())) {
          uniqueAltFormatIds.add(altFormatValue.getObjectId());
          altFormats.add(altFormatValue);
        }
      }
    }
    return altFormats;
  }

  /**
   * Like the other single-value getters, reads only the first value and returns null when there is
   * none or it lacks the requested field.
   */
  public static Value.Audio getAudio(Item item) {
    Value value = getItemValue(item);
    return (value != null && (value.hasAudio())) ? value.getAudio() : null;
  }

  public static Value.Image getImage(Item item, int valueIdx) {
    Value value = getItemValue(item, valueIdx);
    return (value != null && (value.hasImage())) ? value.getImage() : null;
  }

  public static Value.InlineFrame getInlineFrame(Item item) {
    Value value = getItemValue(item);
    return (value != null && (value.hasInlineFrame())) ? value.getInlineFrame() : null;
  }

  /**
   * Linear scan returning the first item whose field id matches exactly, or null; the post must be
   * non-null.
   */
  public static Item getItem(Post post, String fieldId) {
    List<Item> items = post.getItemList();
    for (Item item : items) {
      if (item.getFieldId().equals(fieldId)) {
        return item;
      }
    }
    return null;
  }

  /**
   * A set safe type overrides the declared type; the type checks in this class go through here.
   */
  public static Item.Type getItemType(ItemOrBuilder item) {
    return item.hasSafeType() ? item.getSafeType() : item.getType();
  }

  public static Value getItemValue(Item item) {
    return getItemValue(item, 0);
  }

  /**
   * Bounds-checked access: a null item, a negative index, or one at or past the value count yields
   * null instead of an exception.
   */
  public static Value getItemValue(Item item, int valueIdx) {
    return (item != null && valueIdx >= 0 && valueIdx < item.getValueCount()) ?
        item.getValue(valueIdx) : null;
  }

  public static Value.NativeBodies getNativeBodies(Item item) {
    Value value = getItemValue(item);
    return (value != null && (value.hasNativeBodies())) ? value.getNativeBodies() : null;
  }

  public static Value.Pdf getPdf(Item item) {
    Value value = getItemValue(item);
    return (value != null && (value.hasPdf())) ? value.getPdf() : null;
  }

  /**
   * Collects attachment ids in order: author thumbnail, favicon, then values of media-bearing
   * items. Only items of the seven listed types are scanned, and for each value only the first
   * matching field in the if-chain counts. An audio value adds its thumbnail and its own id, video
   * and location add only their thumbnails, and streaming video and inline frames add their own
   * ids. Duplicates are not removed.
   */
  public static List<String> getPostAttachmentIds(PostOrBuilder post) {
    List<String> imageAttachmentIds = Lists.newArrayList();
    if (post.getSummary().hasAuthor() && post.getSummary().getAuthor().hasThumbnail()) {
      addImageIfUsableHelper(imageAttachmentIds, post.getSummary().getAuthor().getThumbnail());
    }
    if (post.getSummary().hasFavicon()) {
      addImageIfUsableHelper(imageAttachmentIds, post.getSummary().getFavicon());
    }
    for (Item item : post.getItemList()) {
      Item.Type itemType = getItemType(item);
      if (itemType == Item.Type.IMAGE ||
          itemType == Item.Type.VIDEO ||
          itemType == Item.Type.AUDIO ||
          itemType == Item.Type.LOCATION ||
          itemType == Item.Type.PDF ||
          itemType == Item.Type.STREAMING_VIDEO ||
          itemType == Item.Type.INLINE_FRAME) {
        for (Value value : item.getValueList()) {
          Value.Image image = null;
          Value.Pdf pdf = null;
          Value.Audio audio = null;
          Value.StreamingVideo streamingVideo = null;
          Value.InlineFrame inlineFrame = null;
          if (value.hasImage()) {
            image = value.getImage();
          } else if (value.hasVideo()) {
            // A missing thumbnail yields the default image, whose zero width and height make
            // addImageIfUsableHelper skip it.
            image = value.getVideo().getThumbnail();
          } else if (value.hasAudio()) {
            audio = value.getAudio();
            image = audio.getThumbnail();
          } else if (value.hasLocation()) {
            image = value.getLocation().getThumbnail();
          } else if (value.hasPdf()) {
            pdf = value.getPdf();
          } else if (value.hasStreamingVideo()) {
            streamingVideo =  value.getStreamingVideo();
          } else if (value.hasInlineFrame()) {
            inlineFrame = value.getInlineFrame();
          }
          // Each helper does nothing for null, so all five are called and only the ones set in
          // this value's branch add ids; audio can add two, its thumbnail and its own id.
          addImageIfUsableHelper(imageAttachmentIds, image);
          addPdfIfUsableHelper(imageAttachmentIds, pdf);
          addAudioIfUsableHelper(imageAttachmentIds, audio);
          addStreamingVideoIfUsableHelper(imageAttachmentIds, streamingVideo);
          addInlineFrameIfUsableHelper(imageAttachmentIds, inlineFrame);
        }
      }
    }
    return imageAttachmentIds;
  }

  public static Value.StreamingVideo getStreamingVideo(Item item) {
    Value value = getItemValue(item);
    return (value != null && (value.hasStreamingVideo())) ? value.getStreamingVideo() : null;
  }

  public static String getUrlHref(Item item) {
    Value value = getItemValue(item);
    return (value != null && value.hasUrl()) ? value.getUrl().getHref() : null;
  }

  /**
   * Maps field id to item; if two items share a field id the later one wins, unlike getItem, which
   * returns the first. The map is sized from the item count.
   */
  public static Map<String, Item> indexPostByField(Post post) {
    Map<String, Item> itemsByFieldId = Maps.newHashMapWithExpectedSize(post.getItemCount());
    List<Item> items = post.getItemList();
    for (Item item : items) {
      itemsByFieldId.put(item.getFieldId(), item);
    }
    return itemsByFieldId;
  }

  private static void addAudioIfUsableHelper(List<String> imageAttachmentIds, Value.Audio audio) {
    if (audio != null) {
      String attachmentId = audio.getAttachmentId();
      if (!Strings.isNullOrEmpty(attachmentId)) {
        imageAttachmentIds.add(attachmentId);
      }
    }
  }

  /**
   * An image counts only with a non-empty attachment id and positive width and height.
   */
  private static void addImageIfUsableHelper(List<String> imageAttachmentIds, Value.Image image) {
    if (image != null) {
      String attachmentId = image.getAttachmentId();
      int height = image.getHeight();
      int width = image.getWidth();
      if (!Strings.isNullOrEmpty(attachmentId) && height > 0 && width > 0) {
        imageAttachmentIds.add(attachmentId);
      }
    }
  }

  private static void addInlineFrameIfUsableHelper(List<String> imageAttachmentIds,
      Value.InlineFrame inlineFrame) {
    // Every resource id is added without an emptiness check, unlike the other helpers.
    if (inlineFrame != null) {
      for (Value.InlineFrame.Resource resource : inlineFrame.getResourceList()) {
        imageAttachmentIds.add(resource.getAttachmentId());
      }
    }
  }

  private static void addPdfIfUsableHelper(List<String> imageAttachmentIds, Value.Pdf pdf) {
    if (pdf != null) {
      String attachmentId = pdf.getAttachmentId();
      int height = pdf.getHeight();
      int width = pdf.getWidth();
      if (!Strings.isNullOrEmpty(attachmentId) && height > 0 && width > 0) {
        imageAttachmentIds.add(attachmentId);
      }
    }
  }

  private static void addStreamingVideoIfUsableHelper(List<String> imageAttachmentIds,
      Value.StreamingVideo streamingVideo) {
    // A streaming video needs only a non-empty attachment id; its thumbnail is not collected.
    if (streamingVideo != null) {
      String attachmentId = streamingVideo.getAttachmentId();
      if (!Strings.isNullOrEmpty(attachmentId)) {
        imageAttachmentIds.add(attachmentId);
      }
    }
  }
}
