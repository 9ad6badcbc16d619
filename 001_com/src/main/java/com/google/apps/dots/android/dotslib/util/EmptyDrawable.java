/*
 * Drawable that draws nothing and ignores alpha and color filters, for use where a non-null
 * Drawable is needed.
 */
package com.google.apps.dots.android.dotslib.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class EmptyDrawable extends Drawable {
    @Override
    public void draw(Canvas canvas) {
    }
    @Override
    public void setAlpha(int alpha) {
    }
    @Override
    public void setColorFilter(ColorFilter cf) {
    }
    @Override
    public int getOpacity() {
        // Reports UNKNOWN opacity because it never paints any pixels.
        return PixelFormat.UNKNOWN;
    }
}
