/*
 * Renders PDF pages through a class loaded by reflection from a jar, with the jar and class names
 * read from string resources. The first constructor call loads that class and looks up each method
 * in the enum, storing both in static fields that all instances share. Each instance then holds
 * its own object of that class and routes every public call through call(). A caller opens a
 * document, reads page sizes, draws into a bitmap and closes the document, and reflective failures
 * surface as exceptions from these methods.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A wrapper for calling into the PDFLib library via reflection.
 */
public class PDFLibWrapper {
  private static final Logd LOGD = Logd.get(PDFLibWrapper.class);
  /**
   * Set only when every enum entry resolved; it stays null if any lookup failed.
   */
  private static ImmutableMap<PDFLibMethod, Method> methods;
  /**
   * Set before loading is tried, so a failed load is not retried and later constructors fail the
   * state check instead.
   */
  private static boolean loaded;
  private static Class PDFLib;
  private final Object pdfLib;

  /**
   * The names and calling conventions of the methods that we access via reflection.
   */
  private static enum PDFLibMethod {
    /**
     * Each contract must match the target method's parameter types exactly; the two openDocument
     * overloads are told apart only by their contracts.
     */
    CLOSE_DOCUMENT("closeDocument", new Class[0]),
    DRAW("draw", new Class[]{
        int.class,
        Rect.class,
        Rect.class,
        Bitmap.class,
    }),
    GET_PAGE_HEIGHT("getPageHeight", new Class[]{int.class}),
    GET_PAGE_WIDTH("getPageWidth", new Class[]{int.class}),
    OPEN_DOCUMENT2("openDocument", new Class[]{
        Uri.class,
        String.class,
    }),
    OPEN_DOCUMENT4("openDocument", new Class[]{
        RandomAccessFile.class,
        String.class,
        int.class,
        int.class,
    }),
    ;
    public final String name;
    public final Class[] contract;

    private PDFLibMethod(String name, Class[] contract) {
      this.name = name;
      this.contract = contract;
    }
  }

  public PDFLibWrapper() throws InstantiationException, IllegalAccessException,
      NullPointerException {
    maybeInitLibrary();
    // Either being null means the class or one of its methods could not be resolved during the
    // first load.
    boolean libraryLoaded = PDFLib != null && methods != null;
    Preconditions.checkState(libraryLoaded,
        "Cannot create an instance of PDFLib because the class failed to load");
    pdfLib = PDFLib.newInstance();
  }

  private Object call(PDFLibMethod method, Object... params) throws IllegalArgumentException,
      IllegalAccessException, InvocationTargetException {
    // Once loading succeeded, the map holds a Method for each enum constant, so get finds one
    // here; the varargs array is passed straight through as the invocation arguments.
    return methods.get(method).invoke(pdfLib, (Object[]) params);
  }

  private static Class loadClass(ClassLoader classLoader, String className) {
    Class clazz = null;
    Preconditions.checkNotNull(classLoader);
    Preconditions.checkNotNull(className);
    try {
      clazz = classLoader.loadClass(className);
    } catch (Exception e) {
      LOGD.e(e, "Failed to load PDF rendering class. PDFs will not render.");
    }
    return clazz;
  }

  private static ImmutableMap<PDFLibMethod, Method> loadMethods(Class clazz) {
    // When loadClass returned null, this throws NullPointerException out of maybeInitLibrary,
    // which the constructor declares.
    Preconditions.checkNotNull(clazz);
    ImmutableMap<PDFLibMethod, Method> methods = null;
    try {
      ImmutableMap.Builder<PDFLibMethod, Method> builder = ImmutableMap.builder();
      for (PDFLibMethod method : PDFLibMethod.values()) {
        builder.put(method, clazz.getMethod(method.name, method.contract));
      }
      methods = builder.build();
    } catch (NoSuchMethodException e) {
      LOGD.e(e, "Failed to load a method within the PDF rendering class. PDFs will not render.");
    }
    return methods;
  }

  private static void maybeInitLibrary() {
    if (!loaded) {
      loaded = true;
      PDFLib = loadClass(
          DotsDepend.getClassLoaderForJar(DotsDepend.getResources().getString(R.string.pdflibjar)),
          DotsDepend.getResources().getString(R.string.pdflibclass));
      methods = loadMethods(PDFLib);
    }
  }

  public void closeDocument() throws Exception {
    call(PDFLibMethod.CLOSE_DOCUMENT);
  }

  public void draw(int pageNum, Rect fileBox, Rect bitmapBox, Bitmap bitmap) throws Exception {
    try {
      // Scale the file rect down to the bitmap box, preserving aspect ratio.
      float widthScaleFactor = (float) bitmapBox.width() / (float) fileBox.width();
      float heightScaleFactor = (float) bitmapBox.height() / (float) fileBox.height();
      // Example: a 600x800 file box and a 300x300 bitmap box give factors 0.5 and 0.375; the
      // smaller, 0.375, sets right to 225 and bottom to 300, so the page fits without distortion.
      float lowerScaleFactor = Math.min(widthScaleFactor, heightScaleFactor);
      // bitmapBox is changed in place, so the caller's Rect holds the fitted size afterwards.
      bitmapBox.right = (int) (lowerScaleFactor * fileBox.right);
      bitmapBox.bottom = (int) (lowerScaleFactor * fileBox.bottom);
      // Only InvocationTargetException, which wraps an exception thrown inside the library, is
      // converted; reflective access errors propagate unchanged.
      call(PDFLibMethod.DRAW, pageNum, fileBox, bitmapBox, bitmap);
    } catch (InvocationTargetException e) {
      // A failed draw call is treated as running out of memory.
      throw new OutOfMemoryError("Failed call to PDFLib.getBitmap. Assuming OOM.");
    }
  }

  public int getPageHeight(int pageNum) throws Exception {
    // The reflective result comes back as an Object and is cast, then unboxed to int.
    return (Integer) call(PDFLibMethod.GET_PAGE_HEIGHT, pageNum);
  }

  public int getPageWidth(int pageNum) throws Exception {
    return (Integer) call(PDFLibMethod.GET_PAGE_WIDTH, pageNum);
  }

  @SuppressWarnings("unused")
  public void openDocument(Uri uri) throws Exception {
    call(PDFLibMethod.OPEN_DOCUMENT2, uri, null);
  }

  public void openDocument(RandomAccessFile randomAccessFile, int offset, int length)
      throws Exception {
    // The null fills the library method's String parameter; offset and length are forwarded as
    // given.
    call(PDFLibMethod.OPEN_DOCUMENT4, randomAccessFile, null, offset, length);
  }
}
