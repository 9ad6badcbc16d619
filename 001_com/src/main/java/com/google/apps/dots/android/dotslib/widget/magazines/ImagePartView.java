package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.BytePool;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.RetryWithGC;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.InputStream;

/**
 * {@code ImagePartView} loads bitmap data from an {@code IFile}, tiles it
 * and caches the tiles, and draws the tiles to a {@code Canvas}.
 *
 * This view always loads the bitmap data at original size, and can immediately
 * re-layout itself before the bitmap data has been fully decoded as long as
 * the original width and height are known.
 */
public class ImagePartView extends LazyImageView {


  private static final Logd LOGD = Logd.get(ImagePartView.class);

  private String attachmentId;
  private IFile file;
  private BitmapFactory.Options boundsOptions;
  private boolean hasAlpha;

  public ImagePartView(Context nbContext, NativeBodyContext context) {
    super(nbContext, context);
  }

  /**
   * Bounds are read on the disk queue without decoding pixels, so layout can proceed before the
   * image is decoded. A failed fetch, a null result or a missing file publishes null info, which
   * clears the tiles.
   */
  private void downloadAndInitBounds() {
    DotsDepend.dotsStore().getAttachment(attachmentId, Transform.ORIGINAL, asyncHelper,
          new DotsCallback<TransformAttachment>() {
            @Override
            public void onException(Throwable exception) {
              LOGD.w(exception, "Couldn't retrieve attachment.");
              setBitmapInfo(null);
            }

            @Override
            public void onSuccess(final TransformAttachment result) {
              new QueueTask(DotsAsyncTask.Queue.DISK) {
                @Override
                public void doInBackground() {
                  if (result != null && result.getFile() != null) {
                    file = result.getFile();
                    boundsOptions = TransformAttachment.getBoundsOptions(file);
                    hasAlpha = TransformAttachment.hasAlphaChannel(file, boundsOptions.outMimeType);
                    // This config is copied into every decode done by loadBitmap.
                    boundsOptions.inPreferredConfig = getPreferredBitmapConfig(hasAlpha);
                    setBitmapInfo(new BitmapInfo(boundsOptions.outWidth, boundsOptions.outHeight,
                        hasAlpha));
                  } else {
                    setBitmapInfo(null);
                  }
                }
              }.execute(asyncHelper);
            }
          });
  }

  /**
   * Each sample size is cached separately. For example, id "a" at sample size 4 gives "a/4".
   */
  private String getCacheKey(int sampleSize) {
    return attachmentId + "/" + sampleSize;
  }

  private static Bitmap.Config getPreferredBitmapConfig(boolean hasAlpha) {
    // 16 bpp provides a noticeable performance improvement on low powered
    // devices and is generally still high quality for source images without
    // an alpha channel.
    int memoryClass = DotsDepend.util().getPerApplicationMemoryClass();
    // RGB_565 is used only when the image has no alpha and the memory class is at most 64.
    return (!hasAlpha
        && memoryClass <= USE_16_BIT_IMAGES_MEMORY_CLASS_THRESHOLD) ? Bitmap.Config.RGB_565
        : Bitmap.Config.ARGB_8888;
  }

  /**
   * True only after a successful bounds read. getBitmap and releaseBitmap throw
   * IllegalStateException until then.
   */
  private boolean hasBitmap() {
    return file != null && boundsOptions != null;
  }

  /**
   * Reads the whole file into a pooled byte buffer and decodes the bitmap from it.
   */
  @SuppressLint("NewApi")
  private static Bitmap loadBitmap(IFile file, BitmapFactory.Options srcOptions, int sampleSize) {
    final BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inPreferredConfig = srcOptions.inPreferredConfig;
    opts.inDither = false;
    opts.inSampleSize = sampleSize;

    int width = srcOptions.outWidth;
    int height = srcOptions.outHeight;
    DotsDepend.bitmapPool();

    Bitmap result = new RetryWithGC<Bitmap>() {
      @Override
      protected Bitmap work() {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        BytePool bytePool = null;
        byte[] rawDataArray = null;
        try {
          opts.inPurgeable = true;
          opts.inInputShareable = false;
          bytePool = DotsDepend.bytePool();
          // Reading and decoding are bounded by file.length() rather than by the array's length.
          rawDataArray = bytePool.acquire(file.length());
          inputStream = file.makeInputStream();
          ByteStreams.readFully(inputStream, rawDataArray, 0, file.length());
          bitmap = BitmapFactory.decodeByteArray(rawDataArray, 0, file.length(), opts);
          bytePool.release(rawDataArray);
          rawDataArray = null;
          bitmap.prepareToDraw();
        } catch (Exception e) {
          LOGD.w(e, "Exception thrown decoding bitmap.");
        } finally {
          Closeables.closeQuietly(inputStream);
          if (rawDataArray != null) {
            bytePool.release(rawDataArray);
          }
        }
        return bitmap;
      }
    }.run();

    return result;
  }

  /**
   * Returns (and consumes) a cached, scaled bitmap for the file
   * with the given sample size, if one exists, or creates a new bitmap
   * otherwise.
   */
  @SuppressLint("NewApi")
  @Override
  public Bitmap getBitmap(int sampleSize) {
    Preconditions.checkState(hasBitmap());
    Bitmap result = bitmapPool.getCachedBitmap(getCacheKey(sampleSize));
    if (result == null) {
      result = loadBitmap(file, boundsOptions, sampleSize);
    } else {
      result.prepareToDraw();
    }
    // setHasAlpha is only called from API 12 up.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      if (result != null) {
        // Keep the bitmap's alpha flag in line with the source image.
        result.setHasAlpha(hasAlpha);
      }
    }
    return result;
  }

  @Override
  public void releaseBitmap(Bitmap bitmap, int sampleSize) {
    Preconditions.checkState(hasBitmap());
    bitmapPool.releaseBitmap(getCacheKey(sampleSize), bitmap);
  }

  public void setAttachmentId(String attachmentId) {
    // The id can be set only once. A second call throws, and no second download starts.
    Preconditions.checkState(this.attachmentId == null);
    this.attachmentId = attachmentId;
    downloadAndInitBounds();
  }
}
