package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.BlobStore.BlobType;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.store.TransformAttachment.TransformedBitmap;
import com.google.apps.dots.android.dotslib.sync.AttachmentInfo;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.ApplicationSummary;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.SyncImageTransform;
import com.google.protos.dots.DotsShared.Section.SyncStrategy;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility class for attachments
 */
public class AttachmentUtil {

  /**
   * Maps attachment ids to object ids, display transforms and sync work.
   */
  private static final Logd LOGD = Logd.get(AttachmentUtil.class);
  public static final float ZOOM_TRANSFORM_SCALE = 1.5f;
  private static Transform defaultTransform;
  private static Transform zoomTransform;
  /**
   * Characters allowed in an attachment id: letters, digits, dash, underscore, colon and dot.
   */
  private static final Pattern ATTACHMENT_ID_PATTERN = Pattern.compile("[A-Za-z0-9\\-\\_:.]+");

  /*
   * Conditionally adds an attachmentId to our remoteAttachments set
   * if there isn't an existing attachment with that Id in the AttachmentStore.
   * The given transform hint will be used for the attachmentId, if we're going
   * to add an AttachmentInfo.
   */
  private static boolean addAttachmentIfNeeded(String appId, Set<String> remoteAttachments,
      List<AttachmentInfo> attachmentInfos, String attachmentId, SyncImageTransform transformHint) {
    // If we're already planning to download or already have the attachment,
    // there's no need to add it to remoteAttachments.
    if (!remoteAttachments.contains(attachmentId) &&
        !DotsDepend.attachmentStore().hasAttachment(appId, attachmentId)) {
      // The id is recorded even when attachmentInfos is null, so each id is counted once per scan.
      // The first hint seen for an id decides its transform, because later occurrences are
      // skipped.
      remoteAttachments.add(attachmentId);
      if (attachmentInfos != null) {
        AttachmentInfo attachmentInfo =
            new AttachmentInfo(appId, attachmentId,
                getPreferredTransform(attachmentId, transformHint).toString());
        attachmentInfos.add(attachmentInfo);
      }
      return true;
    } else {
      return false;
    }
  }

  public static String getAttachmentObjectId(String attachmentId, final Type objectIdType) {
    ObjectIdProto objectIdProto = getObjectIdProto(attachmentId);
    return objectIdProto == null ? null : ObjectId.findIdOfType(objectIdProto, objectIdType);
  }

  /**
   * Returns the icon for the given attachmentId.
   */
  public static Bitmap getIcon(String appId, String attachmentId) {
    if (Strings.isNullOrEmpty(appId) || Strings.isNullOrEmpty(attachmentId)) {
      return null;
    }
    // The icon is requested as a square 40 dips on a side, converted to pixels.
    int size = (int) DotsDepend.util().getPixelsFromDips(40);
    TransformAttachment attachment = DotsDepend.attachmentStore().getAttachment(appId,
        attachmentId, new Transform.Builder().dimensions(size, size).build(), true);
    if (attachment != null) {
      TransformedBitmap transformedBitmap = attachment.getBitmap();
      if (transformedBitmap != null) {
        return transformedBitmap.bitmap;
      }
    }
    return null;
  }

  public static ObjectIdProto getObjectIdProto(String attachmentId) {
    String objectId = attachmentId;
    // If the whole id can't be parsed, cut it at the last dash or colon and try again.
    ObjectIdProto objectIdProto = ObjectId.tryParseObjectId(objectId);
    // The id is cut back at its last '-' or ':' until it parses. For example "a-b:c" tries
    // "a-b:c", then "a-b", then "a". If nothing parses and no separator is left, the result is
    // null.
    while (objectIdProto == null) {
      int lastDashPos = objectId.lastIndexOf('-');
      int lastColonPos = objectId.lastIndexOf(':');
      // If no more occurrences of dash/colons are found it is the end of the line here. Just bail.
      if (lastDashPos == -1 && lastColonPos == -1) {
        break;
      }
      int truncatePos = Math.max(lastDashPos, lastColonPos);
      objectId = objectId.substring(0, truncatePos);
      objectIdProto = ObjectId.tryParseObjectId(objectId);
    }
    if (objectIdProto == null) {
      LOGD.w("Unable to extract object id from attachmentId: %s", attachmentId);
    }
    return objectIdProto;
  }

  /**
   * Returns the preferred {@link Transform} for the given attachmentId, taking the given
   * sync transform hint into account.
   */
  private static Transform getPreferredTransform(String attachmentId, SyncImageTransform transformHint) {
    // Zoom is checked before original, so it wins when both apply. An id that does not parse gets
    // the default transform.
    initTransformsIfNeeded();
    Transform transform = defaultTransform;
    ObjectIdProto objectIdProto = getObjectIdProto(attachmentId);
    if (objectIdProto == null) {
      return transform;
    }
    // An attachment with no POST id counts as an application attachment. It gets ORIGINAL unless
    // zoom is preferred.
    if (AttachmentUtil.preferZoomTransform(objectIdProto, transformHint)) {
      transform = zoomTransform;
    } else if (preferOriginalTransform(objectIdProto, transformHint)) {
      transform = Transform.ORIGINAL;
    }
    return transform;
  }

  /**
   * Returns the preferred {@link Transform} to be displayed for a given attachment ID. If
   * useSyncTransform is true, the sync transform hint of the attachment's section is also
   * taken into account.
   */
  public static Transform getPreferredTransform(String attachmentId, boolean useSyncTransform) {
    // With useSyncTransform false, the hint stays null and only the object id's own preferences
    // count.
    SyncImageTransform transformHint = null;
    if (useSyncTransform) {
      transformHint = getSyncImageTransform(attachmentId);
    }
    return getPreferredTransform(attachmentId, transformHint);
  }

  private static SyncImageTransform getSyncImageTransform(Section section, ApplicationDesign design) {
    SyncImageTransform hint = section.getSyncImageTransform();
    // The display template's zoomable flag only upgrades UNSPECIFIED. An explicit hint on the
    // section is kept as is.
    if (hint == SyncImageTransform.UNSPECIFIED && isSectionZoomableFromDisplayTemplate(section, design)) {
      hint = SyncImageTransform.ZOOMABLE;
    }
    return hint;
  }

  /**
   * Fetches the sync transform hint for an attachment ID. Tries using the cache. Returns
   * UNSPECIFIED if the ID is not present in the cached values.
   */
  private static SyncImageTransform getSyncImageTransform(String attachmentId) {
    // Returns UNSPECIFIED when any link is missing: an unparseable id, no application or section
    // id, a design that is not cached, or an unknown section.
    ObjectIdProto objectIdProto = getObjectIdProto(attachmentId);
    if (objectIdProto != null) {
      String appId = ObjectId.findIdOfType(objectIdProto, Type.APPLICATION);
      if (appId != null) {
        String sectionId = ObjectId.findIdOfType(objectIdProto, Type.SECTION);
        if (sectionId != null) {
          ApplicationDesign design = DotsDepend.appDesignCache().get(appId);
          if (design != null) {
            Section section = ApplicationDesignUtil.getSection(design, sectionId);
            if (section != null) {
              return getSyncImageTransform(section, design);
            }
          }
        }
      }
    }
    return SyncImageTransform.UNSPECIFIED;
  }

  private static void initTransformsIfNeeded() {
    // defaultTransform serves as the init flag, so zoomTransform is assumed set whenever it is.
    // zoomTransform is the default transform scaled by ZOOM_TRANSFORM_SCALE (1.5).
    if (defaultTransform == null) {
      AndroidUtil util = DotsDepend.util();
      defaultTransform = util.getDefaultTransform();
      zoomTransform = util.getScaledDefaultTransform(ZOOM_TRANSFORM_SCALE);
    }
  }

  /**
   * Returns true if the attachment is at the application level, i.e. not tied to a post.
   */
  public static boolean isApplicationAttachment(ObjectIdProto objectIdProto) {
    return ObjectId.findIdOfType(objectIdProto, Type.POST) == null;
  }

  /**
   * Returns true if the Section's displayTemplate is zoomable.
   */
  private static boolean isSectionZoomableFromDisplayTemplate(Section section, ApplicationDesign design) {
    Form form = ApplicationDesignUtil.getFormForSection(design, section.getSectionId());
    if (form == null || !form.hasPostTemplate()) {
      return false;
    }
    Template template = DotsDepend.util().getCorrectTemplate(form.getPostTemplate());
    return template != null && template.getZoomable();
  }

  /**
   * Determine if an attachment Id is valid.
   */
  public static boolean isValidAttachmentId(String attachmentId) {
    // The id must be non-empty, use only the allowed characters and yield an object id. The cheap
    // checks run before the parse.
    return !Strings.isNullOrEmpty(attachmentId) && ATTACHMENT_ID_PATTERN.matcher(attachmentId).matches() &&
        getObjectIdProto(attachmentId) != null;
  }

  /**
   * Returns true if given string is a valid attachmentId or URL to an attachment.
   */
  public static boolean isValidAttachmentIdOrUrl(String attachmentIdOrUrl) {
    return isValidAttachmentId(attachmentIdOrUrl) || DotsStore.isUrl(attachmentIdOrUrl);
  }

  /**
   * Conditionally populates the given list of AttachmentInfos.
   * Iterates through the application identified by the given appId and checks if each
   * attachment has already been downloaded and if not, adds to the list.
   *
   * If given a null list, this returns true as soon as it finds a single attachment
   * that hasn't already been downloaded. Otherwise it returns whether the list is non-empty.
   */
  public static boolean populateAttachmentsNeedingSyncing(Context context,
                            final String appId, boolean includeAllSections, List<AttachmentInfo> attachmentList) {
    // Track set of remote attachments to ensure we don't put duplicates in attachmentList.
    Set<String> remoteAttachments = Sets.newHashSet();
    // Scans design attachments, then the app icon, then section posts. With a null list, the scan
    // stops at the first attachment missing from the store.
    ApplicationDesign design = DotsDepend.appDesignCache().get(appId);
    if (design != null) {
      for (String attachmentId : design.getAttachmentIdsList()) {
        boolean added = addAttachmentIfNeeded(appId, remoteAttachments, attachmentList, attachmentId, null);
        if (added && attachmentList == null) {
          return true;
        }
      }
    }
    // Then the app icon.
    ApplicationSummary appSummary = DotsDepend.appSummaryCache().get(appId);
    if (appSummary != null && !Strings.isNullOrEmpty(appSummary.getIconAttachmentId())) {
      boolean added = addAttachmentIfNeeded(appId, remoteAttachments, attachmentList, appSummary.getIconAttachmentId(), null);
      if (added && attachmentList == null) {
        return true;
      }
    }

    // Now our sections.
    List<Section> sections = ApplicationDesignUtil.getOrderedSections(design);
    // A single builder is reused for every post read below.
    PostResult.Builder postResult = PostResult.newBuilder();
    for (Section section : sections) {
      boolean isImagesRequiredSection = section.getSyncStrategy() == SyncStrategy.IMAGES_REQUIRED;
      // Only IMAGES_REQUIRED sections are scanned unless includeAllSections is set.
      if (isImagesRequiredSection || includeAllSections) {
        // The hint is worked out once per section and applied to every attachment in that
        // section's posts.
        SyncImageTransform transformHint = getSyncImageTransform(section, design);
        for (String postId : PostUtil.getOrderedPostsInSection(context, section)) {
          if (DotsDepend.blobStore().readBuilder(appId, postId, BlobType.POST_RESULT, postResult)) {
            for (String attachmentId : ItemUtil.getPostAttachmentIds(postResult.getPost())) {
              boolean added = addAttachmentIfNeeded(appId, remoteAttachments, attachmentList, attachmentId, transformHint);
              if (added && attachmentList == null) {
                return true;
              }
            }
          }
        }
      }
    }
    // Reaching here with a null list means nothing was missing, so the result is false.
    return attachmentList != null && !attachmentList.isEmpty();
  }

  /**
   * Returns true if the original image should be used: the hint asks for it, the object id
   * prefers it, or the attachment belongs to the application itself.
   */
  public static boolean preferOriginalTransform(ObjectIdProto objectIdProto, SyncImageTransform transformHint) {
    return transformHint == SyncImageTransform.ORIGINAL
        || objectIdProto.getPreferOriginalTransformationHint()
        || isApplicationAttachment(objectIdProto);
  }

  /**
   * Returns true if the zoom transform should be used: the hint is zoomable or the object id
   * prefers it.
   */
  public static boolean preferZoomTransform(ObjectIdProto objectIdProto, SyncImageTransform transformHint) {
    return transformHint == SyncImageTransform.ZOOMABLE
        || objectIdProto.getPreferZoomTransformationHint();
  }
}
