/*
 * Maps web data URIs to stored attachments and returns them as asset file descriptors. External
 * URIs derive the attachment id from the section id and a hash of the trailing path. Internal URIs
 * first look the path up among an inline frame's resources in the cached post, and fall back to
 * the same hashed id. Lookups that pass true as the last argument run inside a provider given to
 * AssetFileDescriptorHelper.getNonBlockingAssetFileDescriptor. Unmatched codes, or URIs with the
 * wrong segment count, end in FileNotFoundException.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.shared.AttachmentPathHasher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsShared;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Providelet for serving local web data.
 */
public class WebDataProvidelet extends AbstractProvidelet {

  private static final Logd LOGD = Logd.get(WebDataProvidelet.class);
  /**
   * The limits keep any slashes past the fixed fields inside the last piece. Because the encoded
   * path starts with /, the path /tok/external/A/S/css/x.css splits to [, tok, external, A, S,
   * css/x.css], which puts the app at index 3, the section at 4 and the path at 5.
   */
  private static final Splitter SPLIT_APP_SECTION_IDS = Splitter.on('/').limit(6);
  private static final Splitter SPLIT_APP_SECTION_POST_FIELD_IDS = Splitter.on('/').limit(8);

  /**
   * Every URI reports the same generic binary type, whatever its match.
   */
  public String getContentType(int match, Uri uri) {
    return "application/octet-stream";
  }

  @Override
  public AssetFileDescriptor openAssetFile(final int match, final Uri uri, String mode,
                                           final ContentProvider contentProvider) throws FileNotFoundException {
    final AttachmentStore attachmentStore = DotsDepend.attachmentStore();
    switch (match) {
      case DotsContract.WEBDATA_BY_APP_SECTION_IDS: {
        final ImmutableList<String> matches = ImmutableList.copyOf(SPLIT_APP_SECTION_IDS.split(uri.getEncodedPath()));
        if (matches.size() == 6) {
          final String appId = matches.get(3);
          final String sectionId = matches.get(4);
          final String path = matches.get(5);
          final String attachmentId = sectionId + "-" + AttachmentPathHasher.hashString(path);
          LOGD.i("Mapping URI %s to attachment %s", uri, attachmentId);

          // A first lookup with false as the last argument can return at once. Only when it finds
          // nothing is the lookup with true deferred to the helper.
          final TransformAttachment attachment =
              attachmentStore.getAttachment(appId, attachmentId, Transform.NULL, false);
          if (attachment != null) {
            return attachment.makeAssetFileDescriptor();
          }
          return AssetFileDescriptorHelper.getNonBlockingAssetFileDescriptor(uri, contentProvider,
              new AssetFileDescriptorHelper.AssetFileDescriptorProvider() {
            @Override
            public AssetFileDescriptor get() throws FileNotFoundException {
              TransformAttachment attachment = attachmentStore.getAttachment(appId, attachmentId, Transform.NULL, true);
              if (attachment != null) {
                return attachment.makeAssetFileDescriptor();
              }
              throw new FileNotFoundException(uri.toString());
            }
          });
        }
        break;
      }
      case DotsContract.WEBDATA_BY_APP_SECTION_POST_FIELD_IDS: {
        final ImmutableList<String> matches = ImmutableList.copyOf(SPLIT_APP_SECTION_POST_FIELD_IDS.split(uri.getEncodedPath()));
        if (matches.size() == 8) {
          final String appId = matches.get(3);
          final String sectionId = matches.get(4);
          final String postId = matches.get(5);
          // Only the field id is decoded; the path stays in encoded form when it is compared and
          // hashed.
          final String fieldId = Uri.decode(matches.get(6));
          final String path = matches.get(7);
          return AssetFileDescriptorHelper.getNonBlockingAssetFileDescriptor(uri, contentProvider,
              new AssetFileDescriptorHelper.AssetFileDescriptorProvider() {
            @Override
            public AssetFileDescriptor get() throws FileNotFoundException {
              // A cache miss skips straight to the fallback id below.
              DotsShared.PostResult postResult = DotsDepend.postResultCache().get(postId, appId);
              if (postResult != null) {
                DotsShared.Item.Value value =
                    ItemUtil.getItemValue(ItemUtil.getItem(postResult.getPost(), fieldId));
                if (value != null) {
                  List<DotsShared.Item.Value.InlineFrame.Resource> resources =
                      value.getInlineFrame().getResourceList();
                  for (DotsShared.Item.Value.InlineFrame.Resource resource : resources) {
                    // A resource whose URI equals the path decides the outcome: its attachment is
                    // served, or the request fails without trying the fallback id.
                    if (path.equals(resource.getUri())) {
                      final String attachmentId = resource.getAttachmentId();
                      LOGD.i("Mapping URI %s to attachment %s", uri, attachmentId);
                      TransformAttachment attachment =
                          attachmentStore.getAttachment(null, attachmentId, Transform.NULL, true);
                      if (attachment != null) {
                        return attachment.makeAssetFileDescriptor();
                      } else throw new FileNotFoundException(uri.toString());
                    }
                  }
                }
              }
              // Try the fallback scheme if not
              final String attachmentId = sectionId + "-" + AttachmentPathHasher.hashString(path);
              LOGD.i("Mapping URI %s to attachment %s", uri, attachmentId);
              // The fallback uses the same section-plus-hash id as external URIs, but with a null
              // app id.
              TransformAttachment attachment =
                  attachmentStore.getAttachment(null, attachmentId, Transform.NULL, true);
              if (attachment != null) {
                return attachment.makeAssetFileDescriptor();
              } else throw new FileNotFoundException(uri.toString());
            }
          });
        }
        break;
      }
    }
    // Reached for unknown match codes and for paths whose segment count is not the 6 or 8 that
    // their match needs.
    throw new FileNotFoundException();
  }
}
