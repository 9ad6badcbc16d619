// Stand-in for the PDF rendering library that the app loads at run time from a jar in its assets
// (R.string.pdflibjar / pdflibclass) and calls by reflection (dotslib PDFLibWrapper); the real
// library is not served by any registry. It reads the page sizes of plain PDF files and draws
// each page as blank paper, without its content.
package com.google.android.pdflib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One open document at a time. Pages are numbered from 1 in file order and sized in PDF points by
 * their MediaBox, or else by the one on the page tree. Compressed object streams are not read.
 * Password arguments are taken but unused, as encrypted documents are not read.
 */
public class PDFLib {
  private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj",
      Pattern.DOTALL);
  private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(s?)(?![A-Za-z])");
  private static final Pattern MEDIA_BOX = Pattern.compile(
      "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

  /** Width and height of each page of the open document. */
  private final List<int[]> pageSizes = new ArrayList<int[]>();

  public void openDocument(Uri uri, String password) throws IOException {
    RandomAccessFile file = new RandomAccessFile(uri.getPath(), "r");
    try {
      openDocument(file, password, 0, (int) file.length());
    } finally {
      file.close();
    }
  }

  /** The document is the length bytes at offset in the file. */
  public void openDocument(RandomAccessFile file, String password, int offset, int length)
      throws IOException {
    byte[] bytes = new byte[length];
    file.seek(offset);
    file.readFully(bytes);
    closeDocument();
    int[] treeSize = null;
    Matcher object = OBJECT.matcher(new String(bytes, "ISO-8859-1"));
    while (object.find()) {
      Matcher page = PAGE.matcher(object.group(1));
      if (page.find()) {
        int[] size = mediaBoxSize(object.group(1));
        if (page.group(1).isEmpty()) {
          pageSizes.add(size);
        } else if (size != null) {
          treeSize = size;
        }
      }
    }
    for (int i = 0; i < pageSizes.size(); i++) {
      if (pageSizes.get(i) == null) {
        pageSizes.set(i, treeSize);
      }
    }
  }

  private static int[] mediaBoxSize(String dictionary) {
    Matcher box = MEDIA_BOX.matcher(dictionary);
    if (!box.find()) {
      return null;
    }
    return new int[] {
        Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
        Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
  }

  public void closeDocument() {
    pageSizes.clear();
  }

  public int getPageWidth(int pageNum) {
    return pageSizes.get(pageNum - 1)[0];
  }

  public int getPageHeight(int pageNum) {
    return pageSizes.get(pageNum - 1)[1];
  }

  /**
   * Paints the page's paper into bitmapBox of the bitmap; fileBox, the part of the page shown,
   * only matters for content, which is not drawn.
   */
  public void draw(int pageNum, Rect fileBox, Rect bitmapBox, Bitmap bitmap) {
    // Fails for a page the document lacks, as the size getters do.
    pageSizes.get(pageNum - 1);
    int[] row = new int[bitmapBox.width()];
    Arrays.fill(row, Color.WHITE);
    for (int y = bitmapBox.top; y < bitmapBox.bottom; y++) {
      bitmap.setPixels(row, 0, row.length, bitmapBox.left, y, row.length, 1);
    }
  }
}
