/*
 * Decodes an image file into a Bitmap fitted to a Transform, keeping the expected decoded size
 * under a budget derived from the app's per-application memory class. getBitmap first decodes
 * bounds only, then builds a source rectangle and a destination rectangle (generateRects and
 * cropRect), then picks a bitmap config and a power-of-two sample size (getDecodeOptions), and
 * finally runs the decode inside a RetryWithGC. The decode either stitches 256-pixel
 * region-decoded tiles into the destination bitmap or decodes the whole sampled image and draws
 * its source rectangle into a new bitmap, and the tile path falls back to the whole-image path
 * when a tile fails. The instance fields mimeType, originalWidth, originalHeight, fileKbSize and
 * hasAlpha are filled in during getBitmap and read by the later helpers, so those helpers depend
 * on that call order. Static helpers also read PNG and WebP headers to decide whether an image can
 * carry alpha.
 */
package com.google.apps.dots.android.dotslib.store;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.BitmapPool;
import com.google.apps.dots.android.dotslib.util.BytePool;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.MemoizingAutoReleaseSupplier;
import com.google.apps.dots.android.dotslib.util.RectUtil;
import com.google.apps.dots.android.dotslib.util.RetryWithGC;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.io.Closeables;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/** Decodes an image file in the store according to a {@link Transform}. */
public class TransformAttachment {
  private static final Logd LOGD = Logd.get(TransformAttachment.class);
  private static final Logd DALVIK_LOGD = new Logd(TransformAttachment.class.getSimpleName()
      + "-dalvikvm");
  /**
   * Process-wide counters shared by all instances; they are only updated or logged when
   * ENABLE_STATISTICS is true, and with it false every statistics method below does nothing.
   */
  private static final AtomicInteger allocationCount = new AtomicInteger();
  private static final AtomicInteger reuseCount = new AtomicInteger();
  private static final AtomicInteger fastTransformCount = new AtomicInteger();
  private static final AtomicInteger tileTransformFailCount = new AtomicInteger();
  private static final AtomicInteger slowTransformCount = new AtomicInteger();
  /**
   * Shared by all instances and created lazily on the first call to setupStatsTimerIfNeeded, then
   * reused.
   */
  private static Timer logTimer;
  private final IFile file;
  private final Transform target;
  private final int memoryClass;
  /**
   * Set by getBitmap from the bounds decode, or from the WebP header check in getBoundsOptions,
   * and read by the tile-versus-normal path choice and by the returned TransformedBitmap.
   */
  private String mimeType;
  /**
   * Original pixel size from the bounds decode; cropRect, generateRects and
   * normalDecodeAndTransform read these, so they hold real values only after getBitmap has passed
   * its size check.
   */
  private int originalHeight;
  private int originalWidth;
  /**
   * Budget that getDecodeOptions keeps getExpectedKBCount under, by switching to RGB_565 or
   * doubling the sample size.
   */
  private final int decodedSizeLimitKb;
  /**
   * Number of bytes requested from the shared byte pool as BitmapFactory temp storage for each
   * decode attempt.
   */
  private final int inTempStorageSize;
  private long fileKbSize;
  /**
   * Set as a side effect of getDecodeOptions, and false until getBitmap has reached that step;
   * procureBitmap and hasAlpha() read it.
   */
  private boolean hasAlpha;

  private static final boolean ENABLE_STATISTICS = false;

  /**
   * While this is false, getBitmap replaces any pool passed in with null, so the pool branches
   * below only ever see a null pool.
   */
  private static final boolean ENABLE_BITMAP_REUSE = false;

  private static final boolean ENABLE_PURGEABLE = false;

  /**
   * procureBitmap refuses widths or heights above this and returns null, which makes the tile path
   * and transform() return null.
   */
  private static final int MAX_BITMAP_DIMENSION = 20000;

  // Set to true to enable tile-based decoding for large bitmaps.
  private static final boolean ENABLE_TILE_DECODE = true;

  /**
   * Side of the square per-thread tile bitmap, and also the minimum sampled source size in each
   * direction before tiling is attempted.
   */
  private static final int DECODE_TILE_SIZE = 256;

  /**
   * Synthetic mime types that getBoundsOptions writes when BitmapFactory reports none but the
   * header is WebP; hasAlphaChannel maps them to alpha true or false, and isRegionDecodable
   * accepts both through the "image/webp" prefix.
   */
  public static final String MIMETYPE_WEBP_ALPHA = "image/webp-alpha";
  public static final String MIMETYPE_WEBP_NOALPHA = "image/webp-noalpha";

  /**
   * One tile per thread, so concurrent decodes on different threads never share the same inBitmap
   * target.
   */
  private static final ThreadLocal<MemoizingAutoReleaseSupplier<Bitmap>> tileBitmap =
      new ThreadLocal<MemoizingAutoReleaseSupplier<Bitmap>>() {
        @Override
        protected MemoizingAutoReleaseSupplier<Bitmap> initialValue() {
          return new MemoizingAutoReleaseSupplier<>(
              new Supplier<Bitmap>() {
                @Override
                public Bitmap get() {
                  // A single tile that region decodes are written into.
                  return Bitmap.createBitmap(DECODE_TILE_SIZE, DECODE_TILE_SIZE,
                      Bitmap.Config.ARGB_8888);
                }
              }, 10 * 1000);
        }
      };

  /**
   * The budget is 1024 KB times memoryClass/8, clamped to 1..8; a memory class of 64 gives 8 *
   * 1024 = 8192 KB, 24 gives 3072 KB, and anything below 16 gives the floor of 1024 KB.
   */
  public TransformAttachment(AndroidUtil androidUtil, IFile file, Transform target) {
    this.file = file;
    this.target = target;
    memoryClass = androidUtil.getPerApplicationMemoryClass();

    // Total of decoded images allowed in memory at any one moment.
    int allowedDecodedImagesKb = 1024 * DotsMathUtil.clamp(memoryClass / 8, 1, 8);
    decodedSizeLimitKb = allowedDecodedImagesKb;
    // We scale temp storage by memory class too.
    inTempStorageSize = androidUtil.scaleForMemoryClass(32, 4);
  }

  /** Call this upon successful decode with re-used bitmap. */
  private void logReuse(Operation operation, Bitmap bitmap) {
    if (ENABLE_STATISTICS) {
      int reuseCountLocal = reuseCount.incrementAndGet();
      int allocationCountLocal = allocationCount.get();
      LOGD.d("%s: done using bitmap after %d reuse, %d allocs. size: %sx%s (%dkb)",
          operation, reuseCountLocal, allocationCountLocal, bitmap.getWidth(), bitmap.getHeight(),
          getBitmapSizeKb(bitmap));
    }
  }

  /** Call this upon allocating a bitmap for decoding. */
  private void logAlloc(Operation operation, Bitmap bitmap) {
    if (ENABLE_STATISTICS) {
      int reuseCountLocal = reuseCount.get();
      int allocationCountLocal = allocationCount.incrementAndGet();
      LOGD.d("%s: ALLOC bitmap! After %d reuse, %d allocs. size: %sx%s (%dkb)",
          operation, reuseCountLocal, allocationCountLocal, bitmap.getWidth(), bitmap.getHeight(),
          getBitmapSizeKb(bitmap));
    }
  }

  /** Call this upon finishing a decode operation that produced a bitmap. */
  private void logOperation(Operation operation, Bitmap bitmap) {
    if (ENABLE_STATISTICS) {
      int fastCount = 0;
      int slowCount = 0;
      switch (operation) {
        case DECODE_ONLY:
        case TILE_DECODE_AND_TRANSFORM:
          fastCount = fastTransformCount.incrementAndGet();
          slowCount = slowTransformCount.get();
          break;
        case NORMAL_DECODE_AND_TRANSFORM:
          fastCount = fastTransformCount.get();
          slowCount = slowTransformCount.incrementAndGet();
          break;
      }

      // The statistics are dumped each time the combined fast and slow count reaches a multiple of
      // 100.
      if ((fastCount + slowCount) % 100 == 0) {
        logStatistics();
      }
    }
  }

  private void logFailedTileTransform() {
    if (ENABLE_STATISTICS) {
      int failCount = tileTransformFailCount.incrementAndGet();
      LOGD.d("%s: failed a tile transform, so far %d occurences", Operation.TILE_DECODE_AND_TRANSFORM,
          failCount);
    }
  }

  public static void logStatistics() {
    if (ENABLE_STATISTICS) {
      LOGD.d("Statistics fastTransformCount: %d, slowTransformCount: %d, tileTransformFailCount: %d",
            fastTransformCount.get(), slowTransformCount.get(), tileTransformFailCount.get());
    }
  }

  /** Logs the statistics every five seconds once started. */
  private void setupStatsTimerIfNeeded() {
    if (logTimer == null) {
      logTimer = new Timer("TransformAttachment");
      logTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          logStatistics();
        }
      }, 5000L, 5000L);
    }
  }

  /**
   * Packs the format and its arguments into a LogRecord, so the same text can be logged at debug
   * level now and logged again as a warning by warnIfPresent if the decode runs out of memory.
   */
  private LogRecord makeLogRecord(String formatter, Object... args) {
    LogRecord lr = new LogRecord(Level.INFO, formatter);
    lr.setParameters(args);
    return lr;
  }

  private void markBitmap(Bitmap bitmap, int color) {
    if (bitmap.isMutable()) {
      Canvas canvas = new Canvas(bitmap);
      Paint paint = new Paint();
      paint.setTextSize(8);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(color);
      canvas.drawRect(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2 + 10,
          bitmap.getHeight() / 2 + 10, paint);
    }
  }

  /** Kinds of decode work, used for logging. */
  private enum Operation {
    DECODE_ONLY,
    NORMAL_DECODE_AND_TRANSFORM,
    TILE_DECODE_AND_TRANSFORM
  }

  /** Does this mimetype support region decode? */
  private static boolean isRegionDecodable(String mimeType) {
    // A null or empty mime type counts as decodable, so an image whose type BitmapFactory could
    // not name is still tried through the region decoder.
    return Strings.isNullOrEmpty(mimeType)
        || mimeType.startsWith("image/webp")
        || mimeType.equals("image/png")
        || mimeType.equals("image/jpeg")
        || mimeType.equals("image/jpg");
  }

  /**
   * @return null if the image can not be decoded for some reason.
   */
  public TransformedBitmap getBitmap() {
    // Equivalent to passing no bitmap pool, so every bitmap is freshly allocated and intermediate
    // bitmaps are recycled.
    return getBitmap(null);
  }

  /** Whether an image of the given mimetype may carry an alpha channel. */
  public static boolean hasAlphaChannel(IFile file, String mimeType) {
    // Any mime type not matched below, including null, is assumed to carry alpha, which keeps
    // ARGB_8888 and stops getDecodeOptions from dropping to RGB_565.
    boolean alpha = true;
    if ("image/jpeg".equals(mimeType)) {
      alpha = false;
    } else if (MIMETYPE_WEBP_ALPHA.equals(mimeType)) {
      alpha = true;
    } else if (MIMETYPE_WEBP_NOALPHA.equals(mimeType)) {
      alpha = false;
    } else if ("image/png".equals(mimeType)) {
      alpha = true;
      // Read the PNG header to determine if there is an alpha channel.
      byte[] headerBytes = readHeader(file, 26);
      if (headerBytes != null) {
        // In a PNG these bytes follow the 8-byte signature, the 8-byte IHDR chunk length and type,
        // and the 4-byte width and height; color type 6 (RGBA) has bit 4 set and gives alpha,
        // while color type 2 (RGB) does not.
        byte bitDepth = headerBytes[24];
        byte colorType = headerBytes[25]; // bitmask. 0=GrayScale, 2=Color, 4=Alpha.
        LOGD.d("PNG bitDepth[%s] colorType[%s]", (int) bitDepth, (int) colorType);
        alpha = (colorType & 4) == 4;
      }
    }
    return alpha;
  }

  /** Reads the header bytes of the file, or returns null if fewer are available. */
  private static byte[] readHeader(IFile file, int numBytes) {
    // The header comes from a single read call, so a stream that returns fewer bytes on its first
    // read also yields null, just as a short file or an IOException does.
    byte[] headerBytes = new byte[numBytes];
    try {
      InputStream inputStream = file.makeInputStream();
      int readBytes = inputStream.read(headerBytes);
      inputStream.close();
      if (readBytes < numBytes) {
        headerBytes = null;
      }
    } catch (IOException e) {
      LOGD.w(e, "Unable to read header for file: %s", file.toString());
      headerBytes = null;
    }
    return headerBytes;
  }

  /**
   * @return null if the image can not be decoded for some reason.
   */
  public TransformedBitmap getBitmap(final BitmapPool optBitmapPool) {
    // The pool is kept only when reuse is enabled; otherwise finalOptBitmapPool is null and
    // disposeBitmap recycles bitmaps instead of returning them.
    final BitmapPool finalOptBitmapPool = ENABLE_BITMAP_REUSE ? optBitmapPool : null;
    LOGD.memInfo();

    // A null transform is exempt from the size check; any other transform with a non-positive
    // width or height is rejected before the file is touched.
    if (!target.isNullTransform() && (target.getWidth() <= 0 || target.getHeight() <= 0)) {
      LOGD.w("Request TransformedBitmap with invalid transform: %s", target.toString());
      return null;
    }

    LOGD.d("getBitmap: %s", file);

    if (!file.exists()) {
      LOGD.w("Image file does not exist: %s", file);
      return null;
    }

    // Build option with no bitmap bits first.
    BitmapFactory.Options boundsOptions = getBoundsOptions(file);
    // These fields must be set before generateRects and getDecodeOptions run, because both read
    // them from the instance.
    mimeType = boundsOptions.outMimeType;
    originalWidth = boundsOptions.outWidth;
    originalHeight = boundsOptions.outHeight;
    // A failed bounds decode leaves no usable size, so unreadable or non-image files stop here.
    if (originalWidth <= 0 || originalHeight <= 0) {
      LOGD.w("Unable to read size of image: %s", file);
      return null;
    }
    final Dimensions fileDimensions = tryComputeFileDimensions(boundsOptions);
    // Rounds up to whole kilobytes: a 1500-byte file gives (1500 + 1023) / 1024 = 2 KB.
    fileKbSize = (file.length() + 1023) / 1024;
    final Rect finalSrcRect = new Rect();
    final Rect finalDstRect = new Rect();
    // False means either rectangle would have a zero width or height, for example a scale so small
    // that rounding gives 0.
    if (!generateRects(finalSrcRect, finalDstRect)) {
      LOGD.d("Skipped attachment decoding because it would have resulted in an zero-sized "
          + "bitmap"
          + "path[%s] transform[%s]", file, target);
      return null;
    }

    final BitmapFactory.Options decodeOptions = getDecodeOptions(boundsOptions, finalSrcRect,
        finalDstRect);
    if (decodeOptions == null) {
      LOGD.w(String.format("Unable to turn bounds into options: %s", boundsOptions));
      return null;
    }

    // Built once, outside the retry, so onOom can repeat what was attempted even when the decode
    // failed before producing afterInfo.
    final LogRecord beforeInfo = makeLogRecord(
        "Before: fileDim%s target[%s] config[%s] sampleSize[%s] fileKb[%,d]"
            + " expectedDecodedKb[%,d] memoryClass[%s] decodedSizeLimitKb[%,d]", fileDimensions,
        target, decodeOptions.inPreferredConfig, decodeOptions.inSampleSize, fileKbSize,
        getExpectedKBCount(finalDstRect, decodeOptions), memoryClass, decodedSizeLimitKb);
    LOGD.d(beforeInfo);
    // Retries the decode after a GC when it runs out of memory.
    return new RetryWithGC<TransformedBitmap>() {
      // Stays null until a decode succeeds, so an out-of-memory warning before that carries only
      // the before record.
      LogRecord afterInfo;

      @Override
      protected TransformedBitmap work() {
        Bitmap bitmap = null;
        BytePool tempPool = DotsDepend.bytePool();
        // The buffer is acquired for each attempt and released in the finally block, so a retry
        // after an OutOfMemoryError does not keep holding the previous buffer.
        decodeOptions.inTempStorage = tempPool.acquire(inTempStorageSize);
        try {
          // The tile path needs a non-purgeable target, API level 16 or higher and a mime type the
          // region decoder accepts; every other case decodes the whole image.
          if (!target.getPurgeable() &&
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
              ENABLE_TILE_DECODE && isRegionDecodable(mimeType)) {
            bitmap = tileDecodeAndTransform(decodeOptions, finalSrcRect,
                finalDstRect, finalOptBitmapPool);
          } else {
            bitmap = normalDecodeAndTransform(decodeOptions, finalSrcRect,
                finalDstRect, finalOptBitmapPool);
          }
        } finally {
          tempPool.release(decodeOptions.inTempStorage);
        }
        // Cleared so that the options no longer refer to a buffer that now belongs to the pool
        // again.
        decodeOptions.inTempStorage = null;
        TransformedBitmap retBitmap = null;
        if (bitmap == null) {
          LOGD.w(String.format(
              "Unable to decode %skb file as a bitmap with destRect(%s), path: %s", fileKbSize,
              finalDstRect.toString(), file));
        } else {
          afterInfo = makeLogRecord(
              "After bitmap[%sx%s] kb[%,d] mimeType[%s]", bitmap.getWidth(), bitmap.getHeight(),
              getBitmapSizeKb(bitmap), mimeType);
          LOGD.d(afterInfo);
          retBitmap = new TransformedBitmap(bitmap, mimeType);
        }
        return retBitmap;
      }

      @Override
      protected void onOom(OutOfMemoryError oom, boolean postGC) {
        // Re-logs the before record, and the after record when present, as warnings so the failing
        // sizes show at warning level.
        warnIfPresent(beforeInfo, afterInfo);
        LOGD.w("OutOfMemoryError (postGC: %b) file: %s", postGC, file);
      }
    }.run();
  }

  public IFile getFile() {
    return file;
  }

  public Transform getTransform() {
    return target;
  }

  /**
   * Meaningful only after getBitmap has run far enough to build its decode options.
   */
  public boolean hasAlpha() {
    return hasAlpha;
  }

  /**
   * Value object to hold a decoded, optionally transformed bitmap along with
   * its source mimetype.
   */
  public static class TransformedBitmap {
    public final Bitmap bitmap;
    public final String mimeType;

    public TransformedBitmap(Bitmap bitmap, String mimeType) {
      this.bitmap = bitmap;
      this.mimeType = mimeType;
    }
  }

  /**
   * SOURCE places the crop window inside the original image; DESTINATION only works out the crop
   * size, and generateRects then overwrites its right and bottom edges with the target size.
   */
  private enum CropMode {
    SOURCE, DESTINATION
  }

  /** Crop to fill. */
  private void cropRect(Rect rect, CropMode cropMode) {
    // Compute desired dimensions.
    int dstW = target.getWidth();
    int dstH = target.getHeight();

    // Compute crop rect.
    rect.set(0, 0, originalWidth, originalHeight);
    // Integer check for matching aspect ratios: 1000x500 against a 200x100 target gives 100 * 1000
    // / 200 = 500, which equals the height, so the whole source is used.
    if (cropMode == CropMode.SOURCE && dstH * originalWidth / dstW == originalHeight) {
      // Equal.
    } else if (cropMode == CropMode.DESTINATION && originalWidth == dstW
        && originalHeight == dstH) {
      // Equal.
    } else {
      // Scale source to fill and crop.
      float scaleX = (float) originalWidth / dstW;
      float scaleY = (float) originalHeight / dstH;
      // Whichever axis has the smaller scale keeps its full length and the other is cropped:
      // 1000x500 into 100x100 gives scaleX 10 and scaleY 5, so the width is cut to round(5 * 1000
      // / 10) = 500.
      if (scaleX < scaleY) {
        // Fill in Y.
        int renderSourceH = Math.round(scaleX * originalHeight / scaleY);
        rect.set(0, 0, originalWidth, renderSourceH);
        if (cropMode == CropMode.SOURCE) {
          int marginY = originalHeight - renderSourceH;
          // Vertical crops keep a quarter of the spare height above the window: a 500x1000 source
          // into a square gives a 500x500 window with marginY 500, offset by 125 to span rows 125
          // to 625.
          rect.offset(0, marginY / 4);
        }
      } else {
        // Fill in X.
        int renderSourceW = Math.round(scaleY * originalWidth / scaleX);
        rect.set(0, 0, renderSourceW, originalHeight);
        if (cropMode == CropMode.SOURCE) {
          int marginX = originalWidth - renderSourceW;
          // Horizontal crops are centred: the 1000x500 example gets a 500-pixel window offset by
          // 250, spanning columns 250 to 750.
          rect.offset(marginX / 2, 0);
        }
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private Bitmap decode(BitmapFactory.Options decodeOptions) {
    // Collect garbage before decoding into a pooled bitmap.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        && decodeOptions.inBitmap != null) {
      gc(Operation.DECODE_ONLY);
    }

    startOp(Operation.DECODE_ONLY);
    Bitmap bitmap = null;
    InputStream inputStream = null;
    try {
      inputStream = file.makeInputStream();
      if (decodeOptions.inPurgeable) {
      }
      // BitmapFactory returns null rather than throwing when the data cannot be decoded, and an
      // IOException also leaves bitmap null.
      bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
    } catch (IOException ex) {
      // Falls through and returns null.
    } finally {
      Closeables.closeQuietly(inputStream);
    }
    // On failure the pooled target bitmap is recycled and detached, so it is not handed to a later
    // decode.
    if (bitmap == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        && decodeOptions.inBitmap != null) {
      decodeOptions.inBitmap.recycle();
      decodeOptions.inBitmap = null;
    }
    finishOp(Operation.DECODE_ONLY);
    return bitmap;
  }

  /** Decode full bitmap and transform to dest rect. */
  private Bitmap normalDecodeAndTransform(final BitmapFactory.Options decodeOptions, Rect srcRect,
      Rect dstRect, BitmapPool optBitmapPool) {
    // Decode src rect.
    bitmapPoolSetup(decodeOptions, originalWidth, originalHeight, optBitmapPool);
    // decodeOptions.inSampleSize applies here, so the result can be smaller than the original by
    // that factor.
    Bitmap bitmap = decode(decodeOptions);
    // Must run right after decode, to detach inBitmap and to log whether the pooled bitmap was
    // reused or a new one was allocated.
    bitmapPoolCleanup(decodeOptions, bitmap);
    if (bitmap == null) {
      return null;
    }
    // The original-to-decoded width ratio, for example 2000 / 500 = 4 at sample size 4, goes to
    // RectUtil.divide so that srcRect addresses pixels of the decoded bitmap that transform()
    // draws from.
    RectUtil.divide(srcRect, Math.round(originalWidth / (float) bitmap.getWidth()));

    // Transform dest rect.
    Bitmap toRet = bitmap;
    // The decoded bitmap is returned as is when no resize is needed, or when the target asks for
    // performance, no crop and purgeable memory all at once.
    if (!srcRect.equals(dstRect) && !(target.getPerformance() && target.isNoCrop() &&
        target.getPurgeable())) {
      // Render.
      Bitmap transformedBitmap = transform(bitmap, srcRect, dstRect,
          decodeOptions.inPreferredConfig, optBitmapPool);
      // transform() returns a new bitmap or null, and in both cases the intermediate decode is no
      // longer needed, so a null from procureBitmap makes this method return null after disposing
      // it.
      if (transformedBitmap != bitmap) {
        disposeBitmap(bitmap, optBitmapPool);
      }
      toRet = transformedBitmap;
    }
    // Returning the decoded bitmap untouched counts as a DECODE_ONLY operation for statistics, and
    // a redraw counts as NORMAL_DECODE_AND_TRANSFORM.
    if (toRet != null) {
      if (toRet == bitmap) {
        logOperation(Operation.DECODE_ONLY, toRet);
      } else {
        logOperation(Operation.NORMAL_DECODE_AND_TRANSFORM, toRet);
      }
    }
    return toRet;
  }

  /** Compute size that we expect to allocate. */
  private static int getExpectedKBCount(Rect renderDstRect, BitmapFactory.Options decodeOptions) {
    int dstW = renderDstRect.width();
    int dstH = renderDstRect.height();
    // Note: The following calculation can numerically overflow for a large dstW x dstH
    // combo.
    int decodePixSize = bytesPerPixel(decodeOptions.inPreferredConfig);
    // A sample size of 0 is treated as 1.
    int sampleSize = decodeOptions.inSampleSize == 0 ? 1 : decodeOptions.inSampleSize;
    // For a 1000x800 destination in ARGB_8888: 1000 * 800 * 4 / 1024 = 3125 KB, and at sample size
    // 2 that is divided by 4, giving 781.
    return (dstW * dstH * decodePixSize / 1024) / (sampleSize * sampleSize);
  }

  public static int bytesPerPixel(final Bitmap.Config config) {
    int decodePixSize;
    // Configs not listed, ARGB_8888 among them, are counted at 4 bytes per pixel.
    switch (config) {
      case ALPHA_8:
        decodePixSize = 1;
        break;
      case ARGB_4444:
      case RGB_565:
        decodePixSize = 2;
        break;
      case ARGB_8888:
      default:
        decodePixSize = 4;
        break;
    }
    return decodePixSize;
  }

  private void disposeBitmap(Bitmap bitmap, BitmapPool optBitmapPool) {
    // Without a pool the bitmap is recycled at once; with a pool it goes back to the pool for
    // later getPoolBitmap calls.
    if (optBitmapPool == null) {
      bitmap.recycle();
    } else {
      optBitmapPool.releaseBitmap(bitmap);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void bitmapPoolSetup(BitmapFactory.Options decodeOptions, int w, int h,
      BitmapPool optBitmapPool) {
    // The inBitmap field is only used from Honeycomb on, so earlier versions always decode into a
    // new bitmap.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      return;
    }

    // A pooled bitmap is fetched only for mutable decodes, and the sample size is forced to 1 so
    // the decode fills it at the original size it was requested for.
    if (decodeOptions.inMutable && optBitmapPool != null) {
      decodeOptions.inBitmap = optBitmapPool.getPoolBitmap(w, h, decodeOptions.inPreferredConfig);
      if (decodeOptions.inBitmap != null) {
        // Decode at full size into the pooled bitmap.
        decodeOptions.inSampleSize = 1;
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void bitmapPoolCleanup(BitmapFactory.Options decodeOptions, Bitmap bitmap) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && decodeOptions.inBitmap != null)
    {
      // Reuse succeeded only when the decoder returned the very bitmap it was given; otherwise the
      // pooled bitmap is recycled and any new result is kept.
      if (bitmap == decodeOptions.inBitmap) {
        logReuse(Operation.DECODE_ONLY, bitmap);
      } else {
        if (bitmap != null) {
          LOGD.w("Failed to re-use bitmap from bitmap pool, %d kb", getBitmapSizeKb(bitmap));
        }
        decodeOptions.inBitmap.recycle();
      }
      decodeOptions.inBitmap = null;
    } else {
      if (bitmap != null) {
        // No pooled target was used, so a non-null result is a fresh allocation.
        logAlloc(Operation.DECODE_ONLY, bitmap);
      }
    }
  }

  private void startOp(Operation op) {
    // Operation boundaries go to a separate logger named with a "-dalvikvm" suffix.
    DALVIK_LOGD.i("starting op %s", op);
  }

  private void finishOp(Operation op) {
    DALVIK_LOGD.i("finished op %s", op);
  }

  private void gc(Operation op) {
  }

  /** Slight variation on decode + transform. */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private Bitmap tileDecodeAndTransform(final BitmapFactory.Options decodeOptions, Rect srcRect,
      Rect dstRect, BitmapPool optBitmapPool) {
    int sampleSize = decodeOptions.inSampleSize == 0 ? 1 : decodeOptions.inSampleSize;
    // Equal rectangles need no resampling, so that case goes straight to the whole-image path
    // below, which then also skips the redraw.
    boolean needsDecode = !srcRect.equals(dstRect);

    // Tile decoding is only used when the sampled source covers at least one full tile
    // in each direction.
    boolean canDoTileDecodeTransform = needsDecode &&
        srcRect.width() / sampleSize >= DECODE_TILE_SIZE &&
        srcRect.height() / sampleSize >= DECODE_TILE_SIZE;

    // Discover tile decoder and bitmap.
    BitmapRegionDecoder tileDecoder = null;
    Bitmap tileBitmap = null;
    // The tile size check ensures that a tile aligned to the bottom or right edge never starts
    // before srcRect's top or left, because srcRect spans at least one scaled tile.
    if (canDoTileDecodeTransform) {
      // Getting the tile bitmap or the region decoder can fail, and either failure turns the tile
      // path off rather than failing the decode.
      tileBitmap = getTileBitmap();
      if (tileBitmap == null) {
        canDoTileDecodeTransform = false;
      } else {
        tileDecoder = getRegionDecoder();
        if (tileDecoder == null) {
          canDoTileDecodeTransform = false;
        }
      }
    }

    // Tile decode and transform.
    Bitmap bitmap = null;
    if (canDoTileDecodeTransform) {
      Bitmap.Config originalConfig = decodeOptions.inPreferredConfig;
      // The destination is sized by dstRect's right and bottom edges, which generateRects always
      // starts at 0, so this equals its width and height.
      bitmap = procureBitmap(dstRect.right, dstRect.bottom,
          decodeOptions.inPreferredConfig, optBitmapPool,
          Operation.TILE_DECODE_AND_TRANSFORM);
      // The decoder was opened above and must be released on this early return.
      if (bitmap == null) {
        tileDecoder.recycle();
        return null;
      }

      Canvas dstCanvas = new Canvas(bitmap);
      Paint paint = new Paint();
      paint.setFilterBitmap(true);
      boolean failed = false;
      Rect tmpSrcRect = new Rect();
      Rect tmpTileRect = new Rect(0, 0, DECODE_TILE_SIZE, DECODE_TILE_SIZE);
      Rect tmpDstRect = new Rect();
      // Every region decode writes into the per-thread tile, so the config is forced to ARGB_8888
      // to match it, and both settings are undone if a tile fails.
      decodeOptions.inBitmap = tileBitmap;
      decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

      // Decode region and stretch into dest. Note: Slightly inaccurate for ragged tiles on
      // right and bottom edges when downscaling.
      int scaledTileSize = DECODE_TILE_SIZE * sampleSize;
      // With srcRect 2000x1500 at sample size 4, one tile covers 1024 source pixels, so tilesX = 1
      // + 1999 / 1024 = 2 and tilesY = 1 + 1499 / 1024 = 2.
      int tilesY = 1 + (srcRect.height() - 1) / scaledTileSize;
      int tilesX = 1 + (srcRect.width() - 1) / scaledTileSize;
      // Destination pixels per tile: with a 500x375 destination, xStep = 1024 * 500 / 2000 = 256
      // and yStep = 1024 * 375 / 1500 = 256.
      float xStep = (float) scaledTileSize * dstRect.width() / srcRect.width();
      float yStep = (float) scaledTileSize * dstRect.height() / srcRect.height();
      for (int tileY = 0; tileY < tilesY && !failed; ++tileY) {
        tmpSrcRect.bottom = Math.min(srcRect.bottom,
            srcRect.top + scaledTileSize * (tileY + 1));
        // The last row of tiles is aligned to srcRect's bottom edge: in the example the second row
        // spans source rows 476 to 1500 and overlaps the first.
        tmpSrcRect.top = tmpSrcRect.bottom - scaledTileSize;
        float yMaxFloat = Math.min(dstRect.bottom, yStep * (tileY + 1));
        tmpDstRect.bottom = Math.round(yMaxFloat);
        // The destination row is aligned the same way: the second row's yMax is min(375, 512) =
        // 375, so it is drawn from row 119 to 375, over part of the first row.
        tmpDstRect.top = Math.round(yMaxFloat - yStep);
        for (int tileX = 0; tileX < tilesX; ++tileX) {
          tmpSrcRect.right = Math.min(srcRect.right, srcRect.left
              + scaledTileSize * (tileX + 1));
          tmpSrcRect.left = tmpSrcRect.right - scaledTileSize;
          float xMaxFloat = Math.min(dstRect.right, xStep * (tileX + 1));
          tmpDstRect.right = Math.round(xMaxFloat);
          tmpDstRect.left = Math.round(xMaxFloat - xStep);
          // inSampleSize also applies to region decodes, so a 1024-pixel source region fits the
          // 256-pixel tile.
          Bitmap tileDecoderDecodeRegion = tileDecoder.decodeRegion(tmpSrcRect,
              decodeOptions);
          // Any result other than the tile bitmap itself means the decoder could not reuse the
          // tile, and the whole tile path is given up.
          if (tileDecoderDecodeRegion != decodeOptions.inBitmap) {
            LOGD.w("Failed to decode into tile bitmap!");
            failed = true;
            if (tileDecoderDecodeRegion != null) {
              tileDecoderDecodeRegion.recycle();
            }
            break;
          }
          // The whole tile is stretched into the destination cell with filtering, and overlapping
          // edge cells are simply drawn over.
          dstCanvas.drawBitmap(tileDecoderDecodeRegion, tmpTileRect, tmpDstRect, paint);
        }
      }

      // Handle failure.
      if (failed) {
        // The destination is handed back to the pool when there is one before falling back to the
        // whole-image decode.
        if (optBitmapPool != null) {
          optBitmapPool.releaseBitmap(bitmap);
        }
        canDoTileDecodeTransform = false;
        // Restores the caller's config and detaches the tile, so the fallback decode allocates its
        // own bitmap in the intended config.
        decodeOptions.inPreferredConfig = originalConfig;
        decodeOptions.inBitmap = null;
        logFailedTileTransform();
      } else {
        logOperation(Operation.TILE_DECODE_AND_TRANSFORM, bitmap);
      }

      // Released on both success and failure once the tiles are done.
      tileDecoder.recycle();
    }

    // Normal decode and transform if tile decode didn't work out above.
    if (!canDoTileDecodeTransform) {
      bitmap = normalDecodeAndTransform(decodeOptions, srcRect, dstRect, optBitmapPool);
    }
    return bitmap;
  }

  private Bitmap getTileBitmap() {
    // The memoizing supplier creates the tile on first use in this thread and returns the same
    // bitmap until it releases it.
    return tileBitmap.get().get();
  }

  /** Get and acquire a bitmap. */
  @SuppressWarnings("unused")
  private Bitmap procureBitmap(int w, int h, Bitmap.Config config,
      BitmapPool optBitmapPool, Operation op) {
    // Refuses oversized bitmaps before any pool lookup or allocation.
    if (w > MAX_BITMAP_DIMENSION || h > MAX_BITMAP_DIMENSION) {
      // Refuse to allocate oversized bitmaps.
      return null;
    }

    Bitmap bitmap = null;
    if (optBitmapPool != null) {
      // The pool is asked first; a miss, or having no pool, falls through to a fresh allocation.
      bitmap = optBitmapPool.getPoolBitmap(w, h, config);
    }
    if (bitmap == null) {
      gc(op);
      startOp(op);
      bitmap = Bitmap.createBitmap(w, h, config);
      finishOp(op);
      logAlloc(op, bitmap);
    } else {
      if (hasAlpha) {
        // clear alpha
        Canvas procuredCanvas = new Canvas(bitmap);
        procuredCanvas.drawColor(Color.TRANSPARENT);
      }
      logReuse(op, bitmap);
    }

    return bitmap;
  }

  /** Simple dst <- transform(src). */
  private Bitmap transform(Bitmap src, Rect srcRect, Rect dstRect,
      Bitmap.Config bitmapConfig, BitmapPool optBitmapPool) {
    // Prepare dst. Nullcheck in case procureBitmap fails to give us a bitmap.
    Bitmap dst = procureBitmap(dstRect.width(), dstRect.height(), bitmapConfig,
        optBitmapPool, Operation.NORMAL_DECODE_AND_TRANSFORM);
    // The null check lets a refused allocation pass through, and the caller treats null as a
    // failed decode.
    if (dst != null) {
      // Render.
      Canvas dstCanvas = new Canvas(dst);
      Paint paint = new Paint();
      paint.setFilterBitmap(true);
      // Draws the srcRect part of the decoded bitmap scaled into dstRect, with filtering to smooth
      // the resampling.
      dstCanvas.drawBitmap(src, srcRect, dstRect, paint);
    }
    return dst;
  }

  private Dimensions tryComputeFileDimensions(BitmapFactory.Options boundsOptions) {
    // Used only for the before-decode log record.
    return Dimensions.tryParse(boundsOptions.outWidth, boundsOptions.outHeight);
  }

  public static BitmapFactory.Options getBoundsOptions(IFile file) {
    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
    // Only the out fields (size and mime type) are filled; no pixels are allocated.
    boundsOptions.inJustDecodeBounds = true;
    InputStream boundsStream = null;
    try {
      boundsStream = file.makeInputStream();
      BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
    } catch (IOException ex) {
      // An unopenable stream returns at once and skips the WebP header check.
      return boundsOptions;
    } finally {
      Closeables.closeQuietly(boundsStream);
    }

    // When BitmapFactory reports no mime type, check for a WebP header.
    if (boundsOptions.outMimeType == null) {
      // WebP header:
      // Offset 8: (4 bytes) = "WEBP".
      // Offset 15: last letter of the first chunk, "VP8X", "VP8L" or "VP8 ".
      // VP8X: alpha flag in bit 0x10 of offset 20. VP8L: in bit 0x10 of offset 24. "VP8 ": none.
      byte[] headerBytes = readHeader(file, 25);
      // Twenty-five bytes are read so that the VP8L flag at offset 24 is readable; a short file
      // skips detection and leaves the mime type null.
      if (headerBytes != null
          && headerBytes[8] == 'W' && headerBytes[9] == 'E'
          && headerBytes[10] == 'B' && headerBytes[11] == 'P') {
        // A chunk letter other than 'X' or 'L' is treated as having no alpha.
        boolean alphaFlag = headerBytes[15] == 'X' ? (headerBytes[20] & 0x10) != 0
            : headerBytes[15] == 'L' && (headerBytes[24] & 0x10) != 0;
        boundsOptions.outMimeType = alphaFlag ? TransformAttachment.MIMETYPE_WEBP_ALPHA
            : TransformAttachment.MIMETYPE_WEBP_NOALPHA;
      }
    }

    return boundsOptions;
  }

  @SuppressLint("NewApi")
  private BitmapFactory.Options getDecodeOptions(BitmapFactory.Options boundsOptions,
      Rect renderSrcRect, Rect renderDstRect) {
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    // Turns off density scaling, so only inSampleSize changes the decoded size.
    decodeOptions.inScaled = false;

    // Purgeable targets get purgeable pixel memory; the others are decoded immutable from
    // Honeycomb on.
    if (target.getPurgeable()) {
      decodeOptions.inPurgeable = true;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      decodeOptions.inMutable = false;
    }

    // Init options related to alpha.
    hasAlpha = hasAlphaChannel(file, boundsOptions.outMimeType);
    // RGB_565 with dithering is chosen up front only for opaque images when the target asks for
    // performance.
    if (!hasAlpha && target.getPerformance()) {
      decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      decodeOptions.inDither = true;
    } else {
      decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
      decodeOptions.inPreferQualityOverSpeed = true;
    }

    // Init sample size.
    if (target.getPerformance()) {
      // Chooses the largest power of two not above the floored shrink ratio: a 2000-wide source
      // into 300 gives 6.67, floored to 6, then 6 to 3 to 1 while the size doubles to 4, so the
      // decode stays at least as large as the destination.
      float sampleSize = Math.max(renderSrcRect.width() / (float) renderDstRect.width(),
          renderSrcRect.height() / (float) renderDstRect.height());
      // Prevent super-sampling.
      sampleSize = (float) Math.floor(sampleSize);
      decodeOptions.inSampleSize = 1;
      while (sampleSize > 1) {
        sampleSize = (float) Math.floor(sampleSize / 2);
        decodeOptions.inSampleSize *= 2;
      }
    }

    // Make sure we don't allocate too much mem.
    while (getExpectedKBCount(renderDstRect, decodeOptions) > decodedSizeLimitKb) {
      // Opaque ARGB_8888 decodes first drop to RGB_565, halving the estimate; after that the
      // sample size doubles until the budget holds. With an 8192 KB budget, 2000x2000 opaque goes
      // from 15625 KB to 7812 KB and stops, while with alpha sample size 2 gives 3906 KB.
      if (decodeOptions.inPreferredConfig == Bitmap.Config.ARGB_8888 && !hasAlpha) {
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inDither = true;
      } else {
        decodeOptions.inSampleSize = decodeOptions.inSampleSize == 0 ? 2 :
            2 * decodeOptions.inSampleSize;
      }
    }
    return decodeOptions;
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
  private BitmapRegionDecoder getRegionDecoder() {
    BitmapRegionDecoder tileDecoder = null;
    InputStream tileInputStream = null;
    try {
      tileInputStream = file.makeInputStream();
      // The stream is closed in the finally block right after the decoder is created, whether or
      // not creation succeeded.
      tileDecoder = BitmapRegionDecoder.newInstance(tileInputStream, true);
    } catch (IOException e) {
      // Falls through and returns null.
    } finally {
      Closeables.closeQuietly(tileInputStream);
    }

    return tileDecoder;
  }

  /** Stores the source and destination rects based on the transform values. */
  private boolean generateRects(Rect renderSrcRect, Rect renderDstRect) {
    // Figure out scale.
    renderSrcRect.set(0, 0, originalWidth, originalHeight);

    // Only a resize that allows cropping narrows the source to the target's aspect ratio.
    if (target.isResizeTransform() && !target.isNoCrop()) {
      cropRect(renderSrcRect, CropMode.SOURCE);
    }
    if (renderSrcRect.width() <= 0 || renderSrcRect.height() <= 0) {
      // Bail since that would have generated a zero-sized bitmap.
      return false;
    }
    // The destination starts at the full original size, which holds unchanged when the transform
    // is neither a scale nor a resize.
    renderDstRect.set(0, 0, originalWidth, originalHeight);
    if (target.isScaleTransform()) {
      // Scale. <= 1.0 to not scale upwards.
      float scale = Math.min(1, target.getScale());
      // The scale is capped at 1 so images never grow: 0.5 on 800x600 gives 400x300, while 2
      // leaves 800x600.
      renderDstRect.right = Math.round(scale * renderDstRect.right);
      renderDstRect.bottom = Math.round(scale * renderDstRect.bottom);
    } else if (target.isResizeTransform()) {
      if (!target.isNoCrop()) {
        // Resize.
        cropRect(renderDstRect, CropMode.DESTINATION);
        // With cropping the destination is exactly the target size, since the source has already
        // been cut to the same aspect ratio.
        renderDstRect.bottom = target.getHeight();
        renderDstRect.right = target.getWidth();
      } else {
        // Just make sure images are not scaled higher than maximum.
        if (renderDstRect.width() > target.getWidth()) {
          // bottom is updated before right because width() reads right: 1600x900 into an 800x800
          // box gives bottom 900 * 800 / 1600 = 450, then right 800.
          renderDstRect.bottom = renderDstRect.bottom * target.getWidth() / renderDstRect.width();
          renderDstRect.right = renderDstRect.right * target.getWidth() / renderDstRect.width();
        }
        if (renderDstRect.height() > target.getHeight()) {
          // Here right goes first because height() reads bottom, keeping the aspect ratio when the
          // height is the limiting side.
          renderDstRect.right = renderDstRect.right * target.getHeight() / renderDstRect.height();
          renderDstRect.bottom = renderDstRect.bottom * target.getHeight() / renderDstRect.height();
        }
      }
    }
    // Integer rounding can shrink a side to 0, which would make a zero-sized bitmap.
    if (renderDstRect.width() <= 0 || renderDstRect.height() <= 0) {
      return false;
    }
    return true;
  }

  private void warnIfPresent(LogRecord... records) {
    // Records whose formatted message is null or empty are skipped, so only real text is logged as
    // a warning.
    for (LogRecord record : records) {
      final String message = Logd.format(record);
      if (!Strings.isNullOrEmpty(message)) {
        LOGD.w(message);
      }
    }
  }

  public static int getBitmapSizeKb(Bitmap bitmap) {
    // Uses row bytes, so row padding is counted: a 256x256 ARGB_8888 tile has 1024-byte rows and
    // comes to 256 KB.
    return bitmap.getHeight() * bitmap.getRowBytes() / 1024;
  }

  public AssetFileDescriptor makeAssetFileDescriptor() throws FileNotFoundException {
    // Opened from the underlying file directly, without any transform applied.
    return file.makeAssetFileDescriptor();
  }

  @Override
  public String toString() {

    String filePath = file.filePath;
    // Shows only the last path segment, so "/a/b/c.jpg" prints as "c.jpg"; a path ending in a
    // slash is printed whole.
    int posLastSlash = filePath.lastIndexOf('/');
    if (posLastSlash > -1 && !filePath.endsWith("/")) {
      filePath = filePath.substring(posLastSlash + 1);
    }
    return String.format("TransformAttachment[%s,target[%s]]", filePath, target);
  }

}
