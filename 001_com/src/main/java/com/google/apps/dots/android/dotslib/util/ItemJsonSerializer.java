/*
 * Turns post content protobufs into Jackson JSON trees and strings. The public per-type encoders
 * (image, audio, video and the rest) are combined by encode(Item). encodePostData runs
 * encode(Item) on every item of a post and adds form field names as titles, related links and the
 * summary image. getEncodedPostData serializes that tree to a string and keeps it in a ten-entry
 * LRU cache keyed by post and form versions. warmUpPostData fills that cache in the background by
 * fetching post results and encoding each one. Relative date strings come from the injected
 * RelDate, so a cached string keeps the relative times computed when it was first encoded.
 */
package com.google.apps.dots.android.dotslib.util;

import android.support.v4.util.LruCache;

import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.PostResultCache;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Utility class to encode Text, Thumbnails, and Items into a JSON format.
 */
public class ItemJsonSerializer {

  private static final Logd LOGD = Logd.get(ItemJsonSerializer.class);

  private final RelDate relDate;
  /**
   * Only read by warmUpPostData, to fetch post results by id before encoding them.
   */
  private final PostResultCache postResultCache;

  // Small LRU cache of encoded post data, keyed by post and form.
  private final LruCache<String, String> postDataCache = new LruCache<String, String>(10);

  /**
   * Both collaborators are stored as given: relDate is called while encoding date-time values and
   * related-link creation times, and postResultCache only during warm-up.
   */
  public ItemJsonSerializer(RelDate relDate, PostResultCache postResultCache) {
    this.relDate = relDate;
    this.postResultCache = postResultCache;
  }

  /**
   * Encodes each item in iteration order and, when a label map is given, adds a "title" property
   * holding the form's field name. Items whose field id has no entry get no title, and neither
   * does any item when the map is null.
   */
  private ArrayNode encodeItems(Iterable<Item> items, Map<String, String> fieldIdToLabel) {
    ArrayNode itemsJson = JsonNodeFactory.instance.arrayNode();
    for (Item item : items) {
      ObjectNode itemJson = encode(item);
      if (fieldIdToLabel != null) {
        String fieldId = item.getFieldId();
        // fieldIdToLabel may not contain the fieldId.
        String label = fieldIdToLabel.get(fieldId);
        if (label != null) {
          itemJson.put("title", label);
        }
      }
      itemsJson.add(itemJson);
    }
    return itemsJson;
  }

  /**
   * Builds the full JSON tree for a post: postId, the encoded items, every related link, and the
   * summary's primary image when a summary is set. A null form is accepted here and only drops
   * item titles; getEncodedPostData never passes one.
   */
  private ObjectNode encodePostData(Post post, Form form) {
    ObjectNode result = JsonNodeFactory.instance.objectNode();

    result.put("postId", post.getPostId());
    Map<String, String> fieldIdToLabel = null;
    if (form != null) {
      // Maps field id to display name; if two form fields share an id, the later one's name wins
      // because put overwrites.
      fieldIdToLabel = Maps.newHashMap();
      for (Form.Field field : form.getFieldList()) {
        fieldIdToLabel.put(field.getFieldId(), field.getName());
      }
    }
    result.put("items", encodeItems(post.getItemList(), fieldIdToLabel));

    ArrayNode relatedPosts = JsonNodeFactory.instance.arrayNode();
    for (int i = 0; i < post.getRelatedLinksCount(); i++) {
      Post.RelatedLink relatedPost = post.getRelatedLinks(i);

      ObjectNode relatedPostObj = JsonNodeFactory.instance.objectNode();
      relatedPostObj.put("title", relatedPost.getTitle());
      relatedPostObj.put("url", relatedPost.getUrl());
      relatedPostObj.put("postId", relatedPost.getPostId());
      relatedPostObj.put("editionName", relatedPost.getEditionName());
      relatedPostObj.put("iconAttachmentId", relatedPost.getIconAttachmentId());
      // postCreated is optional, so the key is left out entirely when the link has no creation
      // time.
      if (relatedPost.hasPostCreated()) {
        relatedPostObj.put("postCreated", relDate.relativePastTimeString(relatedPost.getPostCreated()));
      }

      relatedPosts.add(relatedPostObj);
    }

    result.put("relatedPosts", relatedPosts);

    // Only the summary's primary image is encoded; no other summary field is copied into this
    // tree.
    if (post.hasSummary()) {
      ObjectNode summaryJson = JsonNodeFactory.instance.objectNode();
      summaryJson.put("primaryImage", encodeImage(post.getSummary().getPrimaryImage()));
      result.put("summary", summaryJson);
    }

    return result;
  }

  /**
   * Each make*Item helper wraps a single value in a synthetic Item so it passes through
   * encode(Item) and comes out in the same shape as real post items. buildPartial builds the
   * message without the protobuf check for required fields.
   */
  private ObjectNode makeDateTimeItem(String fieldId, long timestampInMs) {
    Item item = Item.newBuilder()
        .setFieldId(fieldId)
        .setType(Item.Type.DATETIME)
        .addValue(Item.Value.newBuilder()
            .setDateTime(Item.Value.DateTime.newBuilder()
                .setValue(timestampInMs)))
        .buildPartial();
    return encode(item);
  }

  private ObjectNode makeImageItem(String fieldId, Item.Value.Image image) {
    Item item = Item.newBuilder()
        .setFieldId(fieldId)
        .setType(Item.Type.IMAGE)
        .addValue(Item.Value.newBuilder().setImage(image))
        .buildPartial();
    return encode(item);
  }

  /**
   * Concatenates post id, post update time, translation code, form id and form update time.
   * Editing the post or form, or switching translation, therefore produces a new key, and the
   * older cached string is no longer looked up. Both arguments must be non-null, or checkNotNull
   * throws NullPointerException.
   */
  private static String makePostDataKey(Post post, Form form) {
    Preconditions.checkNotNull(post);
    Preconditions.checkNotNull(form);
    return post.getPostId() + post.getUpdated().getWhen()
        + post.getTranslationCode() + form.getFormId() + form.getUpdated().getWhen();
  }

  private ObjectNode makeTextItem(String fieldId, String s) {
    Item item = Item.newBuilder()
        .setFieldId(fieldId)
        .setType(Item.Type.TEXT)
        .addValue(Item.Value.newBuilder()
            .setText(Item.Value.Text.newBuilder()
                .setValue(s)))
        .buildPartial();
    return encode(item);
  }

  /**
   * Emits fieldId, origin (by enum name, only when set), the effective type from
   * ItemUtil.getItemType (the safe type when present) and one object per value.
   */
  public ObjectNode encode(Item item) {
    ObjectNode encoded = JsonNodeFactory.instance.objectNode();
    encoded.put("fieldId", item.getFieldId());
    if (item.hasOrigin()) {
      encoded.put("origin", item.getOrigin().name());
    }

    encoded.put("type", ItemUtil.getItemType(item).name());
    ArrayNode encodedValues = JsonNodeFactory.instance.arrayNode();
    for (Value value : item.getValueList()) {
      // Each set field of a value gets its own key, so a value carrying several fields produces
      // several keys. A value with none of the listed fields becomes an empty object that still
      // holds its place in the array.
      ObjectNode encodedValue = JsonNodeFactory.instance.objectNode();
      if (value.hasAudio()) {
        encodedValue.put("audio", encodeAudio(value.getAudio()));
      }
      if (value.hasDateTime()) {
        encodedValue.put("dateTime", encodeDateTime(value.getDateTime()));
      }
      if (value.hasHtml()) {
        encodedValue.put("html", encodeHtml(value.getHtml()));
      }
      if (value.hasImage()) {
        encodedValue.put("image", encodeImage(value.getImage()));
      }
      if (value.hasLocation()) {
        encodedValue.put("location", encodeLocation(value.getLocation()));
      }
      if (value.hasNumber()) {
        encodedValue.put("number", encodeNumber(value.getNumber()));
      }
      if (value.hasText()) {
        encodedValue.put("text", encodeText(value.getText()));
      }
      if (value.hasUrl()) {
        encodedValue.put("url", encodeUrl(value.getUrl()));
      }
      if (value.hasVideo()) {
        encodedValue.put("video", encodeVideo(value.getVideo()));
      }
      if (value.hasStreamingVideo()) {
        encodedValue.put("streamingVideo", encodeStreamingVideo(value.getStreamingVideo()));
      }
      if (value.hasProduct()) {
        encodedValue.put("product", encodeProduct(value.getProduct()));
      }
      encodedValues.add(encodedValue);
    }
    encoded.put("values", encodedValues);
    return encoded;
  }

  public ObjectNode encodeAudio(Item.Value.Audio audio) {
    ObjectNode encodedAudio = JsonNodeFactory.instance.objectNode();
    encodedAudio.put("attachmentId", audio.getAttachmentId());
    encodedAudio.put("originalUri", audio.getOriginalUri());
    encodedAudio.put("duration", audio.getDuration());
    // The thumbnail key appears only when the audio has one; the other fields are written
    // unconditionally, as protobuf defaults when unset.
    if (audio.hasThumbnail()) {
      encodedAudio.put("thumbnail", encodeImage(audio.getThumbnail()));
    }
    encodedAudio.put("caption", audio.getCaption());
    return encodedAudio;
  }

  public ObjectNode encodeDateTime(Item.Value.DateTime dateTime) {
    ObjectNode encodedDateTime = JsonNodeFactory.instance.objectNode();
    // The millisecond timestamp is written as a decimal string, next to a relative-time string
    // that RelDate computes at encoding time.
    encodedDateTime.put("value", String.valueOf(dateTime.getValue()));
    encodedDateTime.put("relDate", relDate.relativePastTimeString(dateTime.getValue()));
    return encodedDateTime;
  }

  public ObjectNode encodeHtml(Item.Value.Html html) {
    ObjectNode encodedHtml = JsonNodeFactory.instance.objectNode();
    encodedHtml.put("value", html.getValue());
    return encodedHtml;
  }

  public ObjectNode encodeImage(Item.Value.Image image) {
    ObjectNode encodedImage = JsonNodeFactory.instance.objectNode();
    encodedImage.put("attachmentId", image.getAttachmentId());
    encodedImage.put("originalUri", image.getOriginalUri());
    encodedImage.put("width", image.getWidth());
    encodedImage.put("height", image.getHeight());
    encodedImage.put("caption", image.getCaption());
    return encodedImage;
  }

  public ObjectNode encodeLocation(Item.Value.Location location) {
    ObjectNode encodedLocation = JsonNodeFactory.instance.objectNode();
    encodedLocation.put("latitude", location.getLatitude());
    encodedLocation.put("longitude", location.getLongitude());
    encodedLocation.put("address", location.getAddress());
    encodedLocation.put("radius", location.getRadius());
    // The unit enum is written through toString, and the thumbnail only when present.
    encodedLocation.put("unit", location.getUnit().toString());
    if (location.hasThumbnail()) {
      encodedLocation.put("thumbnail", encodeImage(location.getThumbnail()));
    }
    return encodedLocation;
  }

  public ObjectNode encodeNumber(Item.Value.Number number) {
    ObjectNode encodedNumber = JsonNodeFactory.instance.objectNode();
    encodedNumber.put("value", number.getValue());
    return encodedNumber;
  }

  /**
   * Builds the same postId-plus-items shape as the Post overload, but from a summary. It holds
   * eight synthetic items in fixed order: title, subtitle, shortShareUrl, body, image, created,
   * author name and author thumbnail. There are no titles, no related links and no summary key.
   * Unset summary fields come out as protobuf default values rather than being omitted.
   */
  public ObjectNode encodePostData(PostSummary postSummary) {
    ObjectNode result = JsonNodeFactory.instance.objectNode();
    result.put("postId", postSummary.getPostId());
    ArrayNode fields = JsonNodeFactory.instance.arrayNode();
    fields.add(makeTextItem("title", postSummary.getTitle()));
    fields.add(makeTextItem("subtitle", postSummary.getSubtitle()));
    fields.add(makeTextItem("shortShareUrl", postSummary.getShareUrl()));
    fields.add(makeTextItem("body", postSummary.getAbstract()));
    fields.add(makeImageItem("image", postSummary.getPrimaryImage()));
    fields.add(makeDateTimeItem("created", postSummary.getExternalCreated()));

    // getAuthor returns the default author message when none is set, so these two items are
    // emitted even for a summary without an author.
    fields.add(makeTextItem("external_authorName", postSummary.getAuthor().getName()));
    fields.add(makeImageItem("external_authorThumbnailUrl", postSummary.getAuthor().getThumbnail()));
    result.put("items", fields);
    return result;
  }

  /**
   * Thumbnail and url are nested objects added only when set; name, description and query are
   * always written.
   */
  public ObjectNode encodeProduct(Item.Value.Product product) {
    ObjectNode encodedProduct = JsonNodeFactory.instance.objectNode();
    if (product.hasThumbnail()) {
      encodedProduct.put("thumbnail", encodeImage(product.getThumbnail()));
    }
    if (product.hasUrl()) {
      encodedProduct.put("url", encodeUrl(product.getUrl()));
    }
    encodedProduct.put("name", product.getName());
    encodedProduct.put("description", product.getDescription());
    encodedProduct.put("query", product.getQuery());
    return encodedProduct;
  }

  public ObjectNode encodeStreamingVideo(Item.Value.StreamingVideo streamingVideo) {
    ObjectNode encodedStreamingVideo = JsonNodeFactory.instance.objectNode();
    encodedStreamingVideo.put("attachmentId", streamingVideo.getAttachmentId());
    encodedStreamingVideo.put("originalUri", streamingVideo.getOriginalUri());
    encodedStreamingVideo.put("width", streamingVideo.getWidth());
    encodedStreamingVideo.put("height", streamingVideo.getHeight());
    if (streamingVideo.hasThumbnail()) {
      encodedStreamingVideo.put("thumbnail", encodeImage(streamingVideo.getThumbnail()));
    }

    return encodedStreamingVideo;
  }

  public ObjectNode encodeText(Item.Value.Text text) {
    ObjectNode encodedText = JsonNodeFactory.instance.objectNode();
    encodedText.put("value", text.getValue());
    return encodedText;
  }

  public ObjectNode encodeUrl(Item.Value.Url url) {
    ObjectNode encodedUrl = JsonNodeFactory.instance.objectNode();
    encodedUrl.put("href", url.getHref());
    return encodedUrl;
  }

  public ObjectNode encodeVideo(Item.Value.Video video) {
    ObjectNode encodedVideo = JsonNodeFactory.instance.objectNode();
    // serviceType is written as the enum's toString, and the thumbnail only when present.
    encodedVideo.put("serviceType", video.getServiceType().toString());
    encodedVideo.put("serviceId", video.getServiceId());
    encodedVideo.put("width", video.getWidth());
    encodedVideo.put("height", video.getHeight());
    if (video.hasThumbnail()) {
      encodedVideo.put("thumbnail", encodeImage(video.getThumbnail()));
    }
    return encodedVideo;
  }

  /**
   * Returns the JSON string for a post rendered with a form, taken from the cache when the key
   * matches and otherwise encoded and cached. A cache hit skips encoding entirely, so its relative
   * date strings stay as they were when first cached.
   */
  public String getEncodedPostData(Post post, Form form) {
    String postDataEncoded = null;

    // Without a form there is no key to cache under, so the error is logged and null is returned;
    // callers must handle null.
    if (form == null) {
      LOGD.e("Requesting an post without a form for postId: %s", post.getPostId());
    } else {
      String postDataKey = makePostDataKey(post, form);
      postDataEncoded = postDataCache.get(postDataKey);
      if (postDataEncoded == null) {
        postDataEncoded = encodePostData(post, form).toString();
        postDataCache.put(postDataKey, postDataEncoded);
      }
    }

    return postDataEncoded;
  }

  /**
   * Fetches post results for the given ids through postResultCache using the design's app id, then
   * encodes each one on the CACHE_WARMUP queue only to fill postDataCache. Nothing is returned;
   * the results are read by later getEncodedPostData calls.
   */
  public void warmUpPostData(final List<String> postIds,
      final ApplicationDesign applicationDesign, final AsyncHelper async) {
    postResultCache.get(postIds, applicationDesign.getApplication().getAppId(), async,
        new DotsSimpleCallback<List<PostResult>> () {
      @Override
      public void onResult(final List<PostResult> postResults) {
        new QueueTask(DotsAsyncTask.Queue.CACHE_WARMUP) {
          @Override
          protected void doInBackground() {
            for (PostResult postResult : postResults) {
              // Checked before each post, so a cancelled warm-up stops at the next post instead of
              // finishing the list.
              if (isCancelled()) {
                break;
              }
              // Null entries in the result list are skipped. A result whose form cannot be
              // resolved is logged and skipped, since getEncodedPostData would return null for it
              // anyway.
              if (postResult != null) {
                Post post = postResult.getPost();
                Form form = ApplicationDesignUtil.getFormForPostResult(applicationDesign, postResult);
                if (form == null) {
                  LOGD.e("Unable to retrieve form for postId: %s, appId: %s, hasPreviewContext: %b",
                      postResult.getPost().getPostId(), applicationDesign.getApplication().getAppId(),
                      postResult.hasPreviewContext());
                  continue;
                }
                // The return value is ignored; the call is made only to store the encoded string
                // in the cache.
                getEncodedPostData(post, form);
              }
            }
          }
        }.execute(async);
      }
    });
  }
}
