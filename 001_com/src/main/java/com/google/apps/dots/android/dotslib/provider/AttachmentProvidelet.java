/*
 * Serves attachment files to a content provider by attachment id, optionally with a transform
 * taken from the URI. A locally stored attachment is returned at once; otherwise the download runs
 * behind a pipe so opening need not block, and a failed download yields a placeholder PNG that is
 * written into the cache directory when missing. An invalid id, a failed lookup or any exception
 * ends as FileNotFoundException.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.store.DotsStoreException;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AttachmentUtil;
import com.google.apps.dots.android.dotslib.util.FileUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.UriUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * A {@link Providelet} that retrieves the appropriate blobfile by 'attachments' id if present on
 * disk, otherwise fetching from the API.
 */
public class AttachmentProvidelet extends AbstractProvidelet {
  private static final Logd LOGD = Logd.get(AttachmentProvidelet.class);

  private static final String NOT_FOUND_FILENAME = "attachment_not_found.png";

  private final Context context;

  public AttachmentProvidelet(Context context) {
    // Keeps the application context, so the providelet does not hold on to a shorter-lived context
    // passed in.
    this.context = context.getApplicationContext();
  }

  public String getContentType(Uri uri) {
    // The same MIME type is returned for every URI.
    return "application/octet-stream";
  }

  /**
   * Returns null when the placeholder cannot be written or opened; the read-only descriptor is
   * given an unknown length.
   */
  public AssetFileDescriptor getNotFoundImageAssetDescriptor() {
    String path = getNotFoundImagePath();
    if (path == null) {
      return null;
    }
    try {
      ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path),
          ParcelFileDescriptor.MODE_READ_ONLY);
      return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  // Writes the not-found placeholder into the cache dir on first use.
  public String getNotFoundImagePath() {
    File imageFile = new File(context.getCacheDir(), NOT_FOUND_FILENAME);
    // The bitmap is decoded and written only when the file is absent, so a cleared cache is
    // refilled on the next call.
    if (!imageFile.exists()) {
      Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_not_found);
      try {
        FileUtil.writeBitmap(LOGD.getTag(), "bitmap", imageFile, bitmap, Bitmap.CompressFormat.PNG, 75);
      } catch (IOException e) {
        LOGD.w(e, "Error writing not found bitmap");
        return null;
      }
    }
    return imageFile.getAbsolutePath();
  }



  @Override
  public AssetFileDescriptor openAssetFile(int uriCode, final Uri uri, String mode, ContentProvider provider) throws
          FileNotFoundException {
    String attachmentId = null;
    Transform transform = null;
    AssetFileDescriptor afd = null;
    switch (uriCode) {
      case DotsContract.ATTACHMENT:
        // For ATTACHMENT the id is the final path segment.
        attachmentId = uri.getLastPathSegment();
        break;
      case DotsContract.ATTACHMENT_TRANSFORM:
        //format is always (attachmentId, transformString)
        List<String> segments = uri.getPathSegments();
        // Path segments [..., "X", "Y"] give attachment id X and transform string Y.
        attachmentId = segments.get(segments.size() - 2);
        String transformString = segments.get(segments.size() - 1);
        try {
          // A parse failure only logs, leaving transform null, which AttachmentStore.getAttachment
          // replaces with its default transform.
          transform = Transform.parse(transformString);
        } catch (DotsStoreException e) {
          LOGD.w("Failed to parse transform: " + transformString);
        }
        break;
      default:
        // Other codes leave attachmentId null and pass it to the validity check below.
        break;
    }

    // if the attachmentId is missing or invalid there's no point in attempting to fetch it
    if  (!AttachmentUtil.isValidAttachmentIdOrUrl(attachmentId)){
      LOGD.w("Detected invalid attachmentId: %s", attachmentId);
    } else {
      final AttachmentStore attachmentStore = DotsDepend.attachmentStore();
      try {
        // Local lookup only, with download disabled, so this call does no network work.
        TransformAttachment ta = attachmentStore.getAttachment(null, attachmentId, transform, false /* download */);
        if (ta != null) {
          afd = ta.makeAssetFileDescriptor();
        } else {
          // Final copies are needed so the anonymous provider below can capture them.
          final String finalAttachmentId = attachmentId;
          final Transform finalTransform = transform;
          // The provider runs when the pipe is filled, on a background thread from API 11; on
          // older platforms the helper calls it directly, so the download then blocks this call.
          afd = AssetFileDescriptorHelper.getNonBlockingAssetFileDescriptor(uri, provider, new
                  AssetFileDescriptorHelper.AssetFileDescriptorProvider() {
            @Override
            public AssetFileDescriptor get() throws FileNotFoundException {
              AssetFileDescriptor freshAfd = null;
              // We want to wait for downloading to finish when falling back to placeholders.
              TransformAttachment tAttachment = attachmentStore.getAttachment(null, finalAttachmentId,
                      finalTransform, true /* download */);
              // If the download succeeded then use the result, otherwise use the placeholder image
              // unless the uri asks for none.
              if (tAttachment != null) {
                freshAfd = tAttachment.makeAssetFileDescriptor();
              } else if (!UriUtil.getQueryParameterNames(uri).contains("noplaceholder")) {
                freshAfd = getNotFoundImageAssetDescriptor();
              }
              return freshAfd;
            }
          });
        }
      } catch (Throwable e) {
        // Any error, including runtime ones, is logged and leaves afd null.
        LOGD.w(e, "Unexpected exception while trying to retrieve attachment %s", attachmentId);
      }
    }
    if (afd == null) {
      // Both an invalid id and a failed lookup end here.
      throw new FileNotFoundException(uri.toString());
    }
    return afd;
  }

}
