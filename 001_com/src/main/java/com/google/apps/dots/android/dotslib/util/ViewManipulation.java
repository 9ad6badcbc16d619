/*
 * Wraps one view in a fluent builder. Plain setters apply at once and return the same wrapper.
 * Setters that need a value return a ColorManipulation or IntegerManipulation, whose toValue,
 * toResource or toDimension applies the value and hands back the wrapper. A chain such as
 * of(v).setMarginTop().toDimension(id).setPadding().toValue(4) therefore works on the same view
 * throughout. Nothing is applied until the value method is called.
 */
package com.google.apps.dots.android.dotslib.util;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;

/**
 * A chained API for View manipulation without lots of boilerplate.
 */
public class ViewManipulation {
  /**
   * The only target; every manipulation obtained from this wrapper writes to it.
   */
  private final View view;

  /**
   * Inner, not static, so subclasses can reach the wrapped view and return the enclosing wrapper
   * to continue the chain.
   */
  public abstract class ColorManipulation {
    public ViewManipulation toResource(int resource) {
      // Resolves the color resource through the shared Resources before applying it.
      return toValue(DotsDepend.getResources().getColor(resource));
    }

    public ViewManipulation toValue(int value) {
      apply(value);
      return ViewManipulation.this;
    }

    protected abstract void apply(int color);
  }

  public abstract class IntegerManipulation {
    public ViewManipulation toDimension(int resource) {
      // getDimensionPixelSize converts the dimension to whole pixels, so a resource of 1.5dp at
      // density 2 gives 3.
      return toValue(DotsDepend.getResources().getDimensionPixelSize(resource));
    }

    public ViewManipulation toValue(int value) {
      apply(value);
      return ViewManipulation.this;
    }

    protected abstract void apply(int num);
  }

  private ViewManipulation(View view) {
    this.view = view;
  }

  /**
   * Each call makes a fresh, stateless wrapper; nothing is cached per view.
   */
  public static ViewManipulation of(View view) {
    return new ViewManipulation(view);
  }

  public ViewManipulation enableDrawingCache() {
    view.setDrawingCacheEnabled(true);
    return this;
  }

  /**
   * Replaces any existing params, so earlier margins are lost; AbsListView.LayoutParams is the
   * type used for children of list views.
   */
  public ViewManipulation setAbsListViewLayoutParams(int width, int height) {
    view.setLayoutParams(new AbsListView.LayoutParams(width, height));
    return this;
  }

  /**
   * The returned manipulation calls View.setBackgroundColor, which replaces any background
   * drawable with a plain color.
   */
  public ColorManipulation setBackgroundColor() {
    return new ColorManipulation() {

      @Override
      protected void apply(int color) {
        view.setBackgroundColor(color);
      }
    };
  }

  /**
   * Installs plain ViewGroup.LayoutParams, which carry no margins, so the margin setters below
   * would fail their cast afterwards.
   */
  public ViewManipulation setLayoutParams(int width, int height) {
    view.setLayoutParams(new LayoutParams(width, height));
    return this;
  }

  public IntegerManipulation setMarginBottom() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        // Precondition for every margin setter: the view must already have MarginLayoutParams, or
        // the cast throws ClassCastException (NullPointerException if it has no params). The
        // existing params object is changed in place, and the other three margins are copied back
        // unchanged.
        LayoutParams params = view.getLayoutParams();
        MarginLayoutParams marginParams = (MarginLayoutParams) params;
        marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin,
            marginParams.rightMargin, num);
      }
    };
  }

  public IntegerManipulation setMarginHorizontal() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        LayoutParams params = view.getLayoutParams();
        MarginLayoutParams marginParams = (MarginLayoutParams) params;
        marginParams.setMargins(num, marginParams.topMargin, num,
            marginParams.bottomMargin);
      }
    };
  }

  public IntegerManipulation setMarginLeft() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        LayoutParams params = view.getLayoutParams();
        MarginLayoutParams marginParams = (MarginLayoutParams) params;
        marginParams.setMargins(num, marginParams.topMargin,
            marginParams.rightMargin, marginParams.bottomMargin);
      }
    };
  }

  public IntegerManipulation setMarginRight() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        LayoutParams params = view.getLayoutParams();
        MarginLayoutParams marginParams = (MarginLayoutParams) params;
        marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin,
            num, marginParams.bottomMargin);
      }
    };
  }

  public IntegerManipulation setMarginTop() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        LayoutParams params = view.getLayoutParams();
        MarginLayoutParams marginParams = (MarginLayoutParams) params;
        marginParams.setMargins(marginParams.leftMargin, num, marginParams.rightMargin,
            marginParams.bottomMargin);
      }
    };
  }

  public IntegerManipulation setMarginVertical() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        LayoutParams params = view.getLayoutParams();
        MarginLayoutParams marginParams = (MarginLayoutParams) params;
        marginParams.setMargins(marginParams.leftMargin, num, marginParams.rightMargin, num);
      }
    };
  }

  public IntegerManipulation setMargins() {
    return new IntegerManipulation() {

      // Applies one value to all four margins of the existing MarginLayoutParams.
      @Override
      protected void apply(int num) {
        ((MarginLayoutParams) view.getLayoutParams()).setMargins(num, num, num, num);
      }
    };
  }

  /**
   * The minimum height is in pixels; use toDimension to supply it from a dimension resource.
   */
  public IntegerManipulation setMinimumHeight() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        view.setMinimumHeight(num);
      }
    };
  }

  public IntegerManipulation setPadding() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        // All four sides get the same value, replacing any earlier per-side padding.
        view.setPadding(num, num, num, num);
      }
    };
  }

  public IntegerManipulation setPaddingBottom() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        // Each single-side padding setter reads the other three current paddings and passes them
        // back, because View.setPadding always takes all four.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), num);
      }
    };
  }

  public IntegerManipulation setPaddingHorizontal() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        view.setPadding(num, view.getPaddingTop(), num, view.getPaddingBottom());
      }
    };
  }

  public IntegerManipulation setPaddingLeft() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        view.setPadding(num, view.getPaddingTop(), view.getPaddingRight(),
            view.getPaddingBottom());
      }
    };
  }

  public IntegerManipulation setPaddingRight() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), num,
            view.getPaddingBottom());
      }
    };
  }

  public IntegerManipulation setPaddingTop() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        view.setPadding(view.getPaddingLeft(), num, view.getPaddingRight(),
            view.getPaddingBottom());
      }
    };
  }

  public IntegerManipulation setPaddingVertical() {
    return new IntegerManipulation() {

      @Override
      protected void apply(int num) {
        view.setPadding(view.getPaddingLeft(), num, view.getPaddingRight(), num);
      }
    };
  }

  /**
   * Like the other layout-param setters, this discards the previous params, but
   * RelativeLayout.LayoutParams extends MarginLayoutParams, so the margin setters still work after
   * it.
   */
  public ViewManipulation setRelativeLayoutParams(int width, int height) {
    view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    return this;
  }

}
