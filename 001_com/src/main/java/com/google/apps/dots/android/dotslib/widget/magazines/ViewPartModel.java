package com.google.apps.dots.android.dotslib.widget.magazines;

import android.net.Uri;
import android.view.View;

import com.google.apps.dots.shared.EventCode;
import com.google.protos.dots.DotsNativeBody;

/**
 * The model of a part that is shown as a view. It owns the part's visibility, so the visibility
 * set by events survives the view being destroyed and built again, as flipper pages are.
 */
public class ViewPartModel extends PartModel {
  private boolean visible;
  private View view;

  public ViewPartModel(DotsNativeBody.NativeBodyPart part) {
    // A part without a visible flag starts visible.
    DotsNativeBody.Appearance appearance = part.getAppearance();
    visible = !appearance.hasVisible() || appearance.getVisible();
  }

  private void setVisible(boolean visible) {
    this.visible = visible;
    if (view != null) {
      // INVISIBLE keeps the part's space in the layout, unlike GONE.
      view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  @Override
  public void bindTo(NativeBodyBuilder.PartContext partContext) {
    view = partContext.view;
    setVisible(visible);
  }

  @Override
  protected void onConfigureEvents(NativeBodyContext nbContext, EventDispatcher.EventScope scope,
      DotsNativeBody.NativeBodyPart part) {
    String partId = part.getPartId();
    EventDispatcher eventDispatcher = nbContext.getEventDispatcher();
    eventDispatcher.addCallback(EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(partId), scope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri eventUri) {
            setVisible(true);
          }
        });
    eventDispatcher.addCallback(EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(partId), scope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri eventUri) {
            setVisible(false);
          }
        });
    eventDispatcher.addCallback(EventCode.APPEARANCE_VISIBILITY_DO_TOGGLE.forPart(partId), scope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri eventUri) {
            setVisible(!visible);
          }
        });
  }

  /**
   * Only the view bound last is let go, so a page built again before the old one is destroyed
   * keeps its binding.
   */
  @Override
  public void unbindFrom(NativeBodyBuilder.PartContext partContext) {
    if (view == partContext.view) {
      view = null;
    }
  }
}
