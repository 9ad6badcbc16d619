package com.google.apps.dots.android.dotslib.util;

import android.graphics.Matrix;

/**
 * Does matrix operations for converting between android.graphics.Matrix, which is a context for
 * 2D drawing, and android.opengl.Matrix, which is a context for 3D layout.
 */
public class MatrixUtil {

  /** Scratch space for GL (4x4) and Skia (3x3) matrix math respectively. */
  static float[] glScratchValues = new float[16];
  /**
   * These arrays are shared by every method here, so the methods must be called from one thread at
   * a time.
   */
  static float[] scratchValues = new float[9];

  /** Copies the 16 values of a GL matrix from src into dst. */
  public static void copy(float[] dst, float[] src) {
    System.arraycopy(src, 0, dst, 0, 16);
  }

  public static float getMatrixScale(Matrix matrix) {
    matrix.getValues(scratchValues);
    // Determinant of the upper-left 2x2 part. Its root is the mean scale, e.g. x scale 2 and y
    // scale 8 give 16, so the result is 4. Rotation leaves it unchanged, and abs ignores a flip.
    float determinant = scratchValues[0] * scratchValues[4] - scratchValues[1] * scratchValues[3];
    return (float) Math.sqrt(Math.abs(determinant));
  }

  public static void getMatrixTranslation(Matrix matrix, float[] xy) {
    // Mapping the origin yields just the translation.
    xy[0] = 0f;
    xy[1] = 0f;
    matrix.mapPoints(xy);
  }

  public static void leftMul(float[] in_out, float[] multiplicand) {
    // in_out is copied first because multiplyMM's result must not overlap its inputs.
    copy(glScratchValues, in_out);
    // in_out = multiplicand * in_out
    android.opengl.Matrix.multiplyMM(in_out, 0, multiplicand, 0, glScratchValues, 0);
  }

  /**
   * Computes {@code in_out = in_out * multiplier}.
   */
  public static void rightMul(float[] in_out, float[] multiplier) {
    copy(glScratchValues, in_out); // copy the left operand to the scratch matrix
    // in_out = in_out * multiplier
    android.opengl.Matrix.multiplyMM(in_out, 0, glScratchValues, 0, multiplier, 0);
  }

  /**
   * Populates a Skia matrix with the values from a column-major GL matrix.
   */
  public static void toSkiaMatrix(Matrix result, float[] glMatrix) {
    // GL index is col * 4 + row. Rows and columns 0, 1 and 3 are kept and z is dropped. For
    // example, GL translation at 12 and 13 lands in Skia 2 and 5.
    scratchValues[0] = glMatrix[0];
    scratchValues[1] = glMatrix[4];
    scratchValues[2] = glMatrix[12];

    scratchValues[3] = glMatrix[1];
    scratchValues[4] = glMatrix[5];
    scratchValues[5] = glMatrix[13];

    scratchValues[6] = glMatrix[3];
    scratchValues[7] = glMatrix[7];
    scratchValues[8] = glMatrix[15];

    result.setValues(scratchValues);
  }

  public static String toString(Matrix matrix) {
    matrix.getValues(scratchValues);
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        builder.append(scratchValues[j + i * 3]);
        builder.append("\t");
      }
      builder.append("\n");
    }
    builder.append("\n");
    return builder.toString();
  }

  public static String toString(float[] m) {
    StringBuilder builder = new StringBuilder();
    for (int j = 0; j < 4; j++) {
      for (int i = 0; i < 4; i++) {
        // j is the row, so a column-major matrix prints row by row.
        builder.append(m[j + i * 4]);
        builder.append("\t");
      }
      builder.append("\n");
    }
    builder.append("\n");
    return builder.toString();
  }

  public static String vecToString(float[] vec) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      builder.append(vec[i]);
      builder.append("\t");
    }
    builder.append("\n");
    return builder.toString();
  }
}
