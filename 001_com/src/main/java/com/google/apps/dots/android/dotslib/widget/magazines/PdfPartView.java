package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.content.FileRegion;
import com.google.apps.dots.android.dotslib.content.IFile;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * An image part view that renders a page of a PDF attachment via the PDFLib library.
 */
public class PdfPartView extends LazyImageView implements NativeWidget {
  private static final Logd LOGD = Logd.get(PdfPartView.class);

  /** The attachment holding the PDF; also part of the cache key. */
  private final String attachmentId;

  /** Which PDF page to render. */
  private final int page;

  /** The region of the attachment file that holds the PDF. **/
  private FileRegion fileRegion;

  /** PDFLib is the API for rendering PDFs. */
  private final PDFLibWrapper pdfLib;

  /** The background color filled in before rendering. */
  private final int backgroundColor;

  /** Current width of the view, the size used to compute the rendered bitmap. */
  private int width;

  /** Current height of the view, the size used to compute the rendered bitmap. */
  private int height;

  /** Whether loading the attachment has been started. */
  private boolean attachmentLoaded;

  /**
   * Throws when PDFLib cannot be loaded, because the wrapper is created here.
   */
  public PdfPartView(Context context, NativeBodyContext nbContext, String attachmentId, int page,
      int backgroundColor) throws Exception {
    super(context, nbContext);
    this.attachmentId = attachmentId;
    this.page = page;
    this.backgroundColor = backgroundColor;
    this.pdfLib = new PDFLibWrapper();
  }

  private String getCacheKey(int scale) {
    return attachmentId + "#" + page + "/" + scale;
  }

  /**
   * A bitmap can be drawn only once the attachment's file region is known.
   */
  private boolean hasBitmap() {
    return fileRegion != null;
  }

  private void loadAttachment() {
    DotsDepend.dotsStore().getAttachment(attachmentId, Transform.ORIGINAL, asyncHelper, dotsCallback);
  }

  /** Asynchronous reports on the success/error loading the image. */
  private final DotsCallback<TransformAttachment> dotsCallback = new DotsCallback<TransformAttachment>() {
    @Override
    public void onException(Throwable e) {
      LOGD.w(e, "Couldn't retrieve attachment.");
      setBitmapInfo(null);
    }

    @Override
    public void onSuccess(TransformAttachment attachment) {
      // A failed store gives a null attachment.
      if (attachment == null) {
        onException(null);
        return;
      }
      IFile file = attachment.getFile();
      try {
        fileRegion = file.makeFileRegion();
        // Uses the size from the most recent layout.
        setBitmapInfo(new BitmapInfo(width, height, true));
      } catch (FileNotFoundException e) {
        onException(e);
      }
    }
  };

  @Override
  protected Bitmap getBitmap(int scale) {
    // Callers must not ask for a bitmap before the attachment has loaded.
    Preconditions.checkState(hasBitmap());

    // The key joins attachment, page and scale, so each scale of a page is cached separately.
    Bitmap cachedBitmap = bitmapPool.getCachedBitmap(getCacheKey(scale));
    if (cachedBitmap != null) {
      return cachedBitmap;
    }

    // scale divides the view size. An 800x600 view at scale 2 needs a 400x300 bitmap.
    Bitmap scaledBitmap = bitmapPool.getPoolBitmap(width / scale, height / scale,
        Bitmap.Config.ARGB_8888, true);
    if (scaledBitmap == null) {
      return null;
    }
    RandomAccessFile pdfFile = null;
    try {
      pdfFile = new RandomAccessFile(fileRegion.path, "r");
      pdfLib.openDocument(pdfFile, (int) fileRegion.offset, (int) fileRegion.length);
      Rect pageRect = new Rect(
          0/* left */,
          0/* top */,
          pdfLib.getPageWidth(page)/* right */,
          pdfLib.getPageHeight(page)/* bottom */);
      Rect bitmapRect = new Rect(
          0/* left */,
          0/* top */,
          scaledBitmap.getWidth()/* right */,
          scaledBitmap.getHeight()/* bottom */);
      // Fill first, because draw shrinks the target box to the page's aspect ratio. The area
      // outside it keeps this color.
      scaledBitmap.eraseColor(backgroundColor);
      try {
        pdfLib.draw(page, pageRect, bitmapRect, scaledBitmap);
      } catch (OutOfMemoryError e) {
        // Purge caches and retry the draw once.
        LOGD.d("PDFLib out of memory: purging cache and trying again.");
        // Only one retry is made. A second OutOfMemoryError reaches the Throwable catch below, and
        // the bitmap is returned with only the background.
        DotsDepend.clearCaches();
        System.gc();
        pdfLib.draw(page, pageRect, bitmapRect, scaledBitmap);
      }
    } catch(Throwable e) {
      // Failures are logged, not thrown. The bitmap is still returned, possibly blank.
      LOGD.w(e, "Failed to open PDF document: " + fileRegion);
    } finally {
      try {
        // Called even when opening failed.
        pdfLib.closeDocument();
        if (pdfFile != null && pdfFile.getChannel().isOpen()) {
          pdfFile.getChannel().close();
        }
      } catch (Throwable e) {
        // Squash any exceptions thrown on close so they don't interfere with normal processing.
      }
    }
    return scaledBitmap;
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    width = getWidth();
    height = getHeight();
    // The attachment is requested only on the first layout. Later layouts only update the size
    // that getBitmap uses next.
    if (!attachmentLoaded) {
      attachmentLoaded = true;
      loadAttachment();
    }
  }

  @Override
  protected void releaseBitmap(Bitmap bitmap, int scale) {
    // Uses the same key format as getBitmap.
    bitmapPool.releaseBitmap(getCacheKey(scale), bitmap);
  }
}
