/*
 * Keeps attachment blobs in a BlobStore under three blob types and wraps found or stored files as
 * TransformAttachment views. Plain ids are filed under their application id in ATTACHMENT or
 * APPLICATION_ATTACHMENTS; URLs are filed under URL_APP_ID in URL_ATTACHMENT, keyed by a hash of
 * the URL. getAttachment checks the store first and, only when asked and online, downloads through
 * DotsClient and saves the stream via storeAttachment. A null transform means the default captured
 * from AndroidUtil at construction.
 */
package com.google.apps.dots.android.dotslib.provider;

import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.http.DotsClient;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.DotsConnectivityManager;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;
import com.google.protos.dots.DotsShared;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stores Dots Attachments on disk, fetching them from the API if not present locally. Returns
 * transformed copies of the raw Attachments.
 */
public class AttachmentStore {
  private static final Logd LOGD = Logd.get(AttachmentStore.class);
  private final AndroidUtil androidUtil;
  private final BlobStore blobStore;
  /**
   * Fixed application id under which every URL attachment is stored.
   */
  public static final String URL_APP_ID = "urlattachment";
  private final Transform defaultTransform;
  private final DotsClient dotsClient;
  private final DotsConnectivityManager connectivityManager;

  public AttachmentStore(
      AndroidUtil androidUtil, BlobStore blobStore, DotsClient dotsClient,
      DotsConnectivityManager connectivityManager) {
    this.androidUtil = androidUtil;
    // Captured once at construction and used whenever a caller passes a null transform.
    defaultTransform = androidUtil.getDefaultTransform();
    this.blobStore = blobStore;
    this.dotsClient = dotsClient;
    this.connectivityManager = connectivityManager;
  }

  private static String getStoreAttachmentId(String attachmentIdOrUrl) {
    // URL keys are the decimal String.hashCode of the URL, e.g. "a" gives "97"; hash codes can be
    // negative, giving a leading minus sign.
    return Integer.toString(attachmentIdOrUrl.hashCode());
  }

  /**
   * A non-null appId wins; otherwise the APPLICATION id is taken from the proto, and a null result
   * is logged and returned.
   */
  private static String makeAppIdIfNeeded(String appId, DotsShared.ObjectIdProto objectIdProto) {
    if (appId != null) {
      return appId;
    }
    appId = ObjectId.findIdOfType(objectIdProto, DotsShared.ObjectIdProto.Type.APPLICATION);
    if (appId == null) {
      LOGD.e("Failed to get appId");
    }
    return appId;
  }
  /**
   * Same rule, but the application id is derived from the attachment id or URL string.
   */
  public static String makeAppIdIfNeeded(String appId, String attachmentIdOrUrl) {
    if (appId != null) {
      return appId;
    }
    appId = AttachmentUtil.getAttachmentObjectId(attachmentIdOrUrl, DotsShared.ObjectIdProto.Type.APPLICATION);
    if (appId == null) {
      LOGD.e("Failed to get appId for attachmentId: %s", attachmentIdOrUrl);
    }
    return appId;
  }

  public boolean deleteAttachment(String appId, String attachmentIdOrUrl) {
    boolean deletedLocal = false;
    boolean isUrl = DotsStore.isUrl(attachmentIdOrUrl);
    if (!isUrl) {
      // Plain ids try ATTACHMENT first and fall back to APPLICATION_ATTACHMENTS only if nothing
      // was deleted; appId is used as given, with no derivation.
      deletedLocal = blobStore.delete(appId, attachmentIdOrUrl, BlobStore.BlobType.ATTACHMENT);
    }
    if (!isUrl && !deletedLocal) {
      deletedLocal = blobStore.delete(appId, attachmentIdOrUrl, BlobStore.BlobType.APPLICATION_ATTACHMENTS);
    }
    if (isUrl) {
      // URLs are deleted only from URL_ATTACHMENT under the hashed key; the result is true when
      // one of the deletes succeeded.
      deletedLocal = blobStore.delete(URL_APP_ID, getStoreAttachmentId(attachmentIdOrUrl),
          BlobStore.BlobType.URL_ATTACHMENT);
    }
    return deletedLocal;
  }

  /**
   * Returns the transformed attachment if present in the store, or fetches and returns it otherwise.
   */
  public TransformAttachment getAttachment(String appId, final String attachmentIdOrUrl, Transform transform, boolean waitForDownload) {
    // The defaulted transform also applies to anything downloaded below.
    transform = (transform == null ? defaultTransform : transform);
    String targetAppId;
    String targetAttachmentId;
    if (DotsStore.isUrl(attachmentIdOrUrl)) {
      targetAppId = URL_APP_ID;
      targetAttachmentId = getStoreAttachmentId(attachmentIdOrUrl);
    } else {
      targetAppId = makeAppIdIfNeeded(appId, attachmentIdOrUrl);
      targetAttachmentId = attachmentIdOrUrl;
    }
    if (targetAppId == null) {
      // Could not determine applicationId and one was not provided.
      return null;
    }
    // If it exists locally, return it.
    IFile storeFile;
    // Lookup order for plain ids is ATTACHMENT, then APPLICATION_ATTACHMENTS; URLs check
    // URL_ATTACHMENT only, and the first hit is returned.
    if (!DotsStore.isUrl(attachmentIdOrUrl) &&
        (storeFile = blobStore.getFile(targetAppId, targetAttachmentId, BlobStore.BlobType.ATTACHMENT, false)) != null) {
      return new TransformAttachment(androidUtil, storeFile, transform);
    }
    // Fall back on applicationAttachments.
    if (!DotsStore.isUrl(attachmentIdOrUrl) &&
        (storeFile = blobStore.getFile(targetAppId, targetAttachmentId, BlobStore.BlobType.APPLICATION_ATTACHMENTS,
            false)) != null) {
      return new TransformAttachment(androidUtil, storeFile, transform);
    }
    if (DotsStore.isUrl(attachmentIdOrUrl)) {
      if ((storeFile = blobStore.getFile(targetAppId, targetAttachmentId, BlobStore.BlobType.URL_ATTACHMENT,
          false)) != null) {
        return new TransformAttachment(androidUtil, storeFile, transform);
      }
    }
    // If it doesn't exist locally, fetch from the API.
    if (waitForDownload) {
      // With waitForDownload false, or when offline, a local miss returns null without touching
      // the network.
      if (connectivityManager.isConnected()) {
        InputStream input = null;
        try {
          // The download may use a different preferred transform from AttachmentUtil, but the
          // returned view uses the caller's transform.
          Transform preferredTransform = AttachmentUtil.getPreferredTransform(attachmentIdOrUrl, true);
          input = dotsClient.getAttachment(attachmentIdOrUrl, preferredTransform);
          if (input != null) {
            // The stream is stored before the finally closes it; a null stream falls through to
            // return null.
            return storeAttachment(input, targetAppId, attachmentIdOrUrl, transform);
          }
        } catch (IOException e) {
          LOGD.w("Failed to download attachment: %s", e.getMessage());
        } finally {
          // Closes the stream on every path, including after a successful store or an IOException.
          Closeables.closeQuietly(input);
        }
      } else {
        LOGD.i("Did not attempt to download attachment because we're offline");
      }
    }
    return null;
  }

  public Transform getDefaultTransform() {
    return defaultTransform;
  }

  public boolean hasAttachment(String appId, String attachmentIdOrUrl) {
    // A null id fails here with NullPointerException; an undeterminable app id returns false
    // instead.
    Preconditions.checkNotNull(attachmentIdOrUrl);
    String targetAttachmentId;
    String targetAppId;
    boolean isUrl = DotsStore.isUrl(attachmentIdOrUrl);
    if (isUrl) {
      targetAttachmentId = getStoreAttachmentId(attachmentIdOrUrl);
      targetAppId = URL_APP_ID;
    } else {
      targetAttachmentId = attachmentIdOrUrl;
      targetAppId = makeAppIdIfNeeded(appId, attachmentIdOrUrl);
    }
    if (targetAppId == null) {
      return false;
    }
    // Check attachments, applicationAttachments and url attachments.
    return (!isUrl && blobStore.contains(targetAppId, targetAttachmentId, BlobStore.BlobType.ATTACHMENT)) ||
        (!isUrl && blobStore.contains(targetAppId, targetAttachmentId, BlobStore.BlobType.APPLICATION_ATTACHMENTS)) ||
        (isUrl && blobStore.contains(targetAppId, targetAttachmentId, BlobStore.BlobType.URL_ATTACHMENT));
  }

  /** Stores the input stream as a cache file and provides a transform view of it. */
  public TransformAttachment storeAttachment(InputStream inputStream, String appId,
      String attachmentIdOrUrl, Transform transform)
      throws IOException {
    String targetAppId;
    String targetAttachmentId;
    // Default blob type, changed for URLs and for ids whose object id marks an application
    // attachment.
    BlobStore.BlobType blobType = BlobStore.BlobType.ATTACHMENT;
    if (DotsStore.isUrl(attachmentIdOrUrl)) {
      targetAppId = URL_APP_ID;
      targetAttachmentId = getStoreAttachmentId(attachmentIdOrUrl);
      blobType = BlobStore.BlobType.URL_ATTACHMENT;
    } else {
      //could be object id
      targetAttachmentId = attachmentIdOrUrl;
      DotsShared.ObjectIdProto objectIdProto = AttachmentUtil.getObjectIdProto(attachmentIdOrUrl);
      // The app id comes from the parsed object id here, not from the raw string as in
      // getAttachment.
      targetAppId = makeAppIdIfNeeded(appId, objectIdProto);
      if (AttachmentUtil.isApplicationAttachment(objectIdProto)) {
        blobType = BlobStore.BlobType.APPLICATION_ATTACHMENTS;
      }
    }
    // Storing requires an app id, so an undeterminable one throws NullPointerException before
    // anything is written.
    Preconditions.checkNotNull(targetAppId);
    IFile blobFile = blobStore.storeStream(targetAppId, targetAttachmentId, blobType, inputStream);
    // The view wraps the file just stored, with the transform passed in, which is not defaulted
    // here.
    return new TransformAttachment(androidUtil, blobFile, transform);
  }
}
