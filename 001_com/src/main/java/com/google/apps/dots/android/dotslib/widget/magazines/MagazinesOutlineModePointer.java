/*
 * Draws a pointer that scales to the canvas. A translucent dark wedge hangs from the top centre.
 * Four black strokes on top, each one pixel lower and fainter than the one before, trace a
 * horizontal rule across the full width with a V notch dipping at the centre.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable for the pointer shown during OutlineMode in Magazines. It looks
 * something like this: <code>
 * +---+---O---+---+
*    `,`,|.`,`,
*        *
 * </code>
 */
public class MagazinesOutlineModePointer extends Drawable {

  private static final int OUTLINE_MODE_TEXT_BACKGROUND =
      Color.argb(0xC0, 0x0, 0x0, 0x0);

  // Draws connected line segments, each relative to the end of the previous one.
  public static class LineTurtle {
    /**
     * Pen position, starting at (0, 0). Each lineTo moves it to the end of the segment it drew.
     */
    int currentX = 0;
    int currentY = 0;

    private final Canvas canvas;
    private final Paint paint;

    public LineTurtle(Canvas canvas, Paint paint) {
      this.canvas = canvas;
      this.paint = paint;
    }

    /**
     * Returns this so that calls chain, each segment starting where the last one ended.
     */
    public LineTurtle lineTo(int dx, int dy) {
      int newX = currentX + dx;
      int newY = currentY + dy;
      canvas.drawLine(currentX, currentY, newX, newY, paint);
      currentX = newX;
      currentY = newY;
      return this;
    }

    public LineTurtle origin(int x, int y) {
      currentX = x;
      currentY = y;
      return this;
    }
  }

  private static final int[] ALPHAS = {
      0xFF,
      0xBD,
      0x7E,
      0x3F };

  private final Paint paint = new Paint();

  @Override
  public void draw(Canvas canvas) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    int center = width / 2;
    // For width 500 this gives center 250, widthInner 5 and xa 245, so the rule runs 245 + 5 + 5 +
    // 245 = 500 pixels.
    int widthInner = (int) (width * .01);
    // The four strokes start one pixel apart (y 0 to 3). The notch tip of the lowest one lands at
    // height - 1, inside the canvas.
    int lineHeight = height - 4;
    int xa = center - widthInner;
    // Draw a background behind the line.
    Paint p2 = new Paint();
    p2.setColor(OUTLINE_MODE_TEXT_BACKGROUND);
    p2.setStyle(Paint.Style.FILL);
    p2.setAntiAlias(true);
    Path p = new Path();
    p.setFillType(Path.FillType.EVEN_ODD);
    // Wedge from (xa, 0) down to (center, height) and back up to (center + widthInner, 0).
    p.moveTo(xa, 0);
    p.rLineTo(widthInner, height);
    p.rLineTo(widthInner, -height);
    p.rLineTo(widthInner, 0);
    p.close();
    canvas.drawPath(p, p2);

    paint.setAntiAlias(true);
    int initialY = 0;
    // Alphas fall from 0xFF to 0x3F, giving a fading edge four pixels thick.
    for (int i = 0; i < 4; i++) {
      paint.setColor(Color.argb(ALPHAS[i], 0, 0, 0));
      new LineTurtle(canvas, paint).
          origin(0, initialY + i).
          lineTo(xa, initialY).
          lineTo(widthInner, lineHeight).
          lineTo(widthInner, -lineHeight).
          lineTo(xa, initialY);
    }
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }
}
