/*
 * Base for a bar inflated from chrome_bar. It lays out icon buttons along the left and right edges
 * of a progress row, with ProgressDots centred between them. The constructor wires a
 * TouchDelegateList onto that row and registers a centre container through addCenterView. Each
 * addLeftIcon or addRightIcon call chains the new icon beside the previous one on that side,
 * enlarges its touch area, and recomputes the centre view's margins and anchors. Subclasses pick
 * each icon's drawable through getIconResource. Page count and number calls are forwarded to the
 * dots.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class ChromeBarBase extends FrameLayout {

  /**
   * Each icon carries its view id plus one drawable per bar variant. getButton looks icons up by
   * that id.
   */
  public static enum Icon {
    GOTO(R.id.chromeBarGotoButton,
        R.drawable.ic_menu_toc_dark,
        R.drawable.ic_menu_toc_dark_out),
    NEXT(R.id.chromeBarNextButton,
        R.drawable.btn_playback_ff_normal_holo_dark,
        R.drawable.btn_playback_ff_normal_holo_dark_out);

    public final int id, lightsOnIconResId, lightsOutIconResId;

    Icon(int id, int lightsOnIconResId, int lightsOutIconResId) {
      this.id = id;
      this.lightsOnIconResId = lightsOnIconResId;
      this.lightsOutIconResId = lightsOutIconResId;
    }

    /**
     * The default branch covers NEXT and any constant without its own case.
     */
    public int getDescriptionResId() {
      switch (this) {
        case GOTO:
          return R.string.goto_button_description;
        case NEXT:
        // fall through
        default:
          return R.string.next_button_description;
      }
    }
  }

  /**
   * Icon width and height in pixels, used for both icon layout params and the centring math.
   */
  private final int iconSize;
  /**
   * Collects enlarged hit rectangles. It is installed as the progress row's touch delegate, so
   * taps just outside an icon still reach it.
   */
  private TouchDelegateList progressBarTouchDelegates;
  protected final ProgressDots progressDots;
  protected final RelativeLayout iconBar;
  protected final RelativeLayout progressBar;
  /**
   * Ids in the order they were added. The last one anchors the next icon on that side, and the
   * count feeds evaluateCenterMargins. This relies on every added view having its own id.
   */
  private List<Integer> leftIconIds;
  private List<Integer> rightIconIds;
  private View centerView;

  private final View rootView;

  public ChromeBarBase(Context context) {
    this(context, null, 0);
  }

  public ChromeBarBase(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChromeBarBase(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Because attachToRoot is true, inflate returns this view itself, so later lookups search the
    // inflated children.
    rootView = LayoutInflater.from(context).inflate(R.layout.chrome_bar, this, true);

    leftIconIds = Lists.newArrayList();
    rightIconIds = Lists.newArrayList();
    iconSize = context.getResources().getDimensionPixelSize(R.dimen.chrome_bar_icon_size);
    iconBar = (RelativeLayout) rootView.findViewById(R.id.chrome_bar_icons);
    progressBar = (RelativeLayout) rootView.findViewById(R.id.progressbar);
    progressBarTouchDelegates = new TouchDelegateList(progressBar);
    progressBar.setTouchDelegate(progressBarTouchDelegates);
    progressDots = new ProgressDots(context, attrs);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    RelativeLayout centerContainer = new RelativeLayout(context);
    centerContainer.addView(progressDots, params);
    // Registered before any icon is added, so each later add call adjusts its margins and anchors.
    addCenterView(centerContainer, new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private View createImageButton(Icon icon, OnClickListener onClickListener) {
    ImageButton button = new ImageButton(getContext());
    button.setId(icon.id);
    button.setBackgroundResource(R.drawable.ontouch_highlight_background);
    button.setImageResource(getIconResource(icon));
    button.setOnClickListener(onClickListener);
    // Long press goes home only for GOTO, and only when not in magazines mode.
    if (icon == Icon.GOTO && !DotsDepend.isMagazines()) {
      button.setOnLongClickListener(gotoLibrary());
    }
    button.setContentDescription(getResources().getText(icon.getDescriptionResId()));
    return button;
  }

  private void evaluateCenterMargins() {
    if (centerView != null) {
      int padding = getContext().getResources().getDimensionPixelSize(
          R.dimen.chrome_bar_icon_side_padding);
      // Example with padding 8 and iconSize 48: two left icons and no right icons give leftSide
      // 120 and rightSide 8, so rightMargin becomes 8 + 112 = 120. This keeps the centre view
      // centred in the bar. When both sides are equal, both margins are zero.
      int leftSide = padding + (iconSize + padding) * leftIconIds.size();
      int rightSide = padding + (iconSize + padding) * rightIconIds.size();
      MarginLayoutParams params = (MarginLayoutParams) centerView.getLayoutParams();
      // Both margins are reset first, so a margin from an earlier call does not survive a change
      // in balance.
      params.leftMargin = 0;
      params.rightMargin = 0;
      int halfWidthMinusPadding =  Math.abs(rightSide - leftSide);
      if (rightSide > leftSide) {
        params.leftMargin = padding + halfWidthMinusPadding;
      } else if (rightSide < leftSide) {
        params.rightMargin = padding + halfWidthMinusPadding;
      }
    }
  }

  private void increaseTouchAreaOfChild(RelativeLayout parent, final View child) {
    // Posted so the hit rect is read on a later pass of the UI thread's queue, not while the child
    // is only just being added.
    parent.post(new Runnable() {
      @Override
      public void run() {
        Rect hitRect = new Rect();
        child.getHitRect(hitRect);
        int padding = getContext().getResources().getDimensionPixelSize(
            R.dimen.chrome_bar_icon_side_padding);
        // Grows the rectangle by padding on every side. For example, a 48 px icon with padding 8
        // gets a 64 px square target.
        hitRect.top -= padding;
        hitRect.left -= padding;
        hitRect.bottom += padding;
        hitRect.right += padding;
        progressBarTouchDelegates.add(hitRect, child);
      }
    });
  }

  protected void addCenterView(View view, MarginLayoutParams params) {
    centerView = view;
    progressBar.addView(view, params);
  }

  public View addLeftIcon(View view) {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
    int padding = getContext().getResources().getDimensionPixelSize(
        R.dimen.chrome_bar_icon_side_padding);
    // Half the padding goes on the inner side, toward the centre.
    params.setMargins(0, 0, padding / 2, 0);
    // The first left icon pins to the left edge. Each later one goes right of the previous, so
    // left icons run left to right in the order added.
    if (leftIconIds.size() == 0) {
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    } else {
      int leftViewId = leftIconIds.get(leftIconIds.size() - 1);
      params.addRule(RelativeLayout.RIGHT_OF, leftViewId);
    }
    leftIconIds.add(view.getId());
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    progressBar.addView(view, params);
    increaseTouchAreaOfChild(progressBar, view);
    if (centerView != null) {
      // Runs after the new id is recorded, so the margin math counts the new icon.
      evaluateCenterMargins();
      RelativeLayout.LayoutParams centerParams =
          (RelativeLayout.LayoutParams) centerView.getLayoutParams();
      // addRule replaces any earlier RIGHT_OF rule, so the centre view always sits right of the
      // newest left icon.
      centerParams.addRule(RelativeLayout.RIGHT_OF, view.getId());
    }
    return view;
  }

  public View addLeftIcon(Icon icon, OnClickListener onClickListener) {
    return addLeftIcon(createImageButton(icon, onClickListener));
  }

  public View addRightIcon(View view) {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
    int padding = getContext().getResources().getDimensionPixelSize(
        R.dimen.chrome_bar_icon_side_padding);
    params.setMargins(padding / 2, 0, 0, 0);
    // Mirrors the left side. The first icon pins to the right edge, and later ones stack leftward.
    if (rightIconIds.size() == 0) {
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    } else {
      int rightViewId = rightIconIds.get(rightIconIds.size() - 1);
      params.addRule(RelativeLayout.LEFT_OF, rightViewId);
    }
    rightIconIds.add(view.getId());
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    progressBar.addView(view, params);
    increaseTouchAreaOfChild(progressBar, view);
    if (centerView != null) {
      evaluateCenterMargins();
      RelativeLayout.LayoutParams centerParams =
          (RelativeLayout.LayoutParams) centerView.getLayoutParams();
      // Replaces any earlier LEFT_OF rule, so the centre view stays left of the newest right icon.
      centerParams.addRule(RelativeLayout.LEFT_OF, view.getId());
    }
    return view;
  }

  public View addRightIcon(Icon icon, OnClickListener onClickListener) {
    return addRightIcon(createImageButton(icon, onClickListener));
  }

  public View getButton(Icon button) {
    // Returns null if that icon was never added.
    return rootView.findViewById(button.id);
  }

  protected abstract int getIconResource(Icon dotsIcon);

  protected OnLongClickListener gotoLibrary() {
    return new OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {

        DotsDepend.navigator().showHome(ChromeBarBase.this.getContext());
        // Returning true consumes the long press, so no click follows it.
        return true;
      }
    };
  }

  public void setPageCount(int pageCount) {
    progressDots.setPageCount(pageCount);
  }

  public void setPageCountIsFinal(boolean isFinal) {
    progressDots.setPageCountIsFinal(isFinal);
  }

  public void setPageNumber(int n) {
    progressDots.setPageNumber(n);
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // Hides or shows the dots along with the bar.
    progressDots.setVisibility(visibility);
  }
}
