/*
 * Small view helpers: tag checks for reusing list convert views, setters that skip unchanged
 * values, paint resetting, and a visibility test that walks up the view tree.
 */
package com.google.apps.dots.android.dotslib.util;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.google.common.base.Objects;

public class WidgetUtil {
  private static Paint clearedPaint = new Paint();

  public static <T extends View> T checkConvertViewTag(View view, Object tag) {
    // Returns the view cast to the caller's type when its tag equals the expected one, else null;
    // a null view yields a null tag.
    return Objects.equal(getTag(view), tag) ? (T) view : null;
  }

  public static <T extends View> T checkConvertViewTagClass(View view,
      Class<?> clazz) {
    return Objects.equal(getTagClass(view), clazz) ? (T) view : null;
  }

  public static void clearPaint(Paint paint) {
    // clearedPaint is a default Paint that is only read here, so copying it restores default
    // settings.
    paint.set(clearedPaint);
  }

  @SuppressLint("NewApi")
  public static void fastSetBackgroundColor(View view, int color) {
    // Before Honeycomb, ColorDrawable.getColor is never called, so the color is always set.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
        || !(view.getBackground() instanceof ColorDrawable)
        || ((ColorDrawable) view.getBackground()).getColor() != color) {
      view.setBackgroundColor(color);
    }
  }

  public static void fastSetText(TextView view, String label) {
    if (!view.getText().equals(label)) {
      view.setText(label);
    }
  }

  public static Object getTag(View convertView) {
    return convertView == null ? null : convertView.getTag();
  }

  public static Class<?> getTagClass(View view) {
    Object object = getTag(view);
    return object == null ? null : object.getClass();
  }

  public static boolean isVisible(View view) {
    if (view.getWindowVisibility() != View.VISIBLE) {
      return false;
    }
    View currentView = view;
    // Climbs parents while they are Views and stops at the first non-View parent, so a view counts
    // as visible only if it and every View ancestor are VISIBLE.
    do {
      if (currentView.getVisibility() != View.VISIBLE) {
        return false;
      }
      ViewParent viewParent = currentView.getParent();
      if (viewParent instanceof View) {
        currentView = (View) viewParent;
      } else {
        break;
      }
    } while (true);
    return true;
  }

}
