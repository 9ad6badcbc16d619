/*
 * A frame part view that dispatches scroll enter-screen and exit-screen events tagged with its
 * part id. If the id is null or empty, no helper is created and each override only calls its
 * superclass. Otherwise, the layout, transform, visibility and window-visibility callbacks are
 * forwarded to an ActivatorHelper, which tracks on-screen changes and calls the enter and exit
 * methods overridden here.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;

/**
 * A FramePartView extension that triggers events as it comes on and off screen.
 */
public class ActivatorPartView extends FramePartView {

  private ActivatorHelper activatorHelper;

  public ActivatorPartView(Context context,
                           final NativeBodyContext nbContext,
                           final String partId,
                           DotsNativeBody.ActivatorDetails params) {
    // Takes both respect flags from the activator details message.
    this(context, nbContext, partId, params.getRespectBoundaries(), params.getRespectVisibility());
  }

  public ActivatorPartView(Context context, final NativeBodyContext nbContext,
      final String partId, boolean respectBoundaries, boolean respectVisibility) {
    super(context, nbContext);
    // Events are addressed by part id, so without one the view behaves like a plain frame.
    if (!Strings.isNullOrEmpty(partId)) {
      activatorHelper = new ActivatorHelper(this, nativeWidgetHelper, respectBoundaries,
          respectVisibility) {
        @Override
        protected void onEnterScreen() {
          // The event code is bound to this part through forPart, so listeners can tell which part
          // came on screen.
          nbContext.getEventDispatcher().dispatch(EventCode.SCROLL_ON_ENTER_SCREEN.forPart(partId));
        }

        @Override
        protected void onExitScreen() {
          nbContext.getEventDispatcher().dispatch(EventCode.SCROLL_ON_EXIT_SCREEN.forPart(partId));
        }
      };
    }
  }

  @SuppressLint("WrongCall")
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // The superclass lays out first, so the helper's delayed check sees the finished layout.
    super.onLayout(changed, left, top, right, bottom);
    if (activatorHelper != null) {
      activatorHelper.onLayout();
    }
  }

  @Override
  public void onTransformChanged() {
    super.onTransformChanged();
    if (activatorHelper != null) {
      activatorHelper.onTransformChanged();
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (activatorHelper != null) {
      activatorHelper.onVisibilityChanged();
    }
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (activatorHelper != null) {
      activatorHelper.onWindowVisibilityChanged();
    }
  }

}
