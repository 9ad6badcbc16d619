package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Matrix;

/**
 * This class will interpolate the values of 2 matrices into an interpolation matrix.
 */
class MatrixInterpolator {
  private final float[] startValues = new float[9];
  private final float[] finishValues = new float[9];
  private final float[] tempValues = new float[9];

  /**
   * Easy Constructor that takes in a starting matrix and a finishing matrix.
   */
  public MatrixInterpolator(Matrix start, Matrix end) {
    // The values are copied now, so later changes to start or end do not affect the interpolation.
    start.getValues(startValues);
    end.getValues(finishValues);
  }

  /**
   * Sets the given matrix to the values interpolated at the given time.
   */
  public void getInterpolation(float interpolatedTime, Matrix matrix) {
    for (int i = 0; i < 9; i++) {
      // Each element is interpolated linearly: 0 gives start and 1 gives end. A scale going from 1
      // to 3 at 0.5 gives 2. Times outside [0, 1] extrapolate.
      tempValues[i] = startValues[i] + (interpolatedTime * (finishValues[i] - startValues[i]));
    }
    matrix.setValues(tempValues);
  }
}
