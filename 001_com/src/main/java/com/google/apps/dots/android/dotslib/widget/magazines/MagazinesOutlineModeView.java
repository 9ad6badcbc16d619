/*
 * Hosts the outline-mode layout. After inflation it puts a fresh text metadata view into the
 * metadata container. Later, addThumbnailsView builds a horizontal thumbnail list with header and
 * footer spacers and an adapter over the section's posts. It also builds a scroll controller that
 * links the list, seekbar, spacers and metadata view. The controller receives textMetadataView, so
 * it must be created after onFinishInflate; before that the field is null. Detaching from the
 * window removes the list and destroys the controller.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.widget.DotsSpace;
import com.google.apps.dots.android.dotslib.widget.HorizontalListView;
import com.google.protos.dots.DotsShared;

/**
 * MagazinesOutlineModeView is the main layout for Outline Mode.
 */
public class MagazinesOutlineModeView extends FrameLayout {

  private HorizontalListView thumbnailsView;
  private MagazinesOutlineModeScrollController controller;
  private final DotsActivity dotsActivity;
  private MagazinesOutlineModeTextMetadataView textMetadataView;

  public MagazinesOutlineModeView(Context context) {
    this(context, null);
  }

  public MagazinesOutlineModeView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesOutlineModeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The context must be a DotsActivity; any other Context makes this cast throw
    // ClassCastException.
    dotsActivity = (DotsActivity) context;
  }

  private ViewGroup findViewGroupById(int id) {
    return (ViewGroup) findViewById(id);
  }

  /**
   * Either piece may already be absent, and both fields are nulled, so a repeated call does
   * nothing.
   */
  private void removeThumbnailsView() {
    if (thumbnailsView != null) {
      findViewGroupById(R.id.outline_mode_thumbnails).removeView(thumbnailsView);
      thumbnailsView = null;
    }
    if (controller != null) {
      controller.destroy();
      controller = null;
    }
  }

  /**
   * Clears the container first so it only ever holds the one given view; with null params, addView
   * applies the container's default layout params.
   */
  private void setView(int id, View view, LayoutParams params) {
    findViewGroupById(id).removeAllViews();
    if (params == null) {
      findViewGroupById(id).addView(view);
    } else {
      findViewGroupById(id).addView(view, params);
    }
  }

  /**
   * Adds the main thumbnail view.
   */
  public void addThumbnailsView(String appId, final DotsShared.Section section, int currentIndex) {
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    thumbnailsView = new HorizontalListView(getContext());
    // A zero divider height makes adjacent thumbnail strips touch with no gap drawn by the list
    // itself.
    thumbnailsView.getWrappedListView().setDividerHeight(0);
    setView(R.id.outline_mode_thumbnails, thumbnailsView, params);

    MagazinesOutlineModePostArrayAdapter adapter = new MagazinesOutlineModePostArrayAdapter(appId,
        section, dotsActivity);
    DotsSpace headerSpacer = new DotsSpace(getContext());
    DotsSpace footerSpacer = new DotsSpace(getContext());
    // The same spacer instances are handed to the controller below, so it can resize the list's
    // leading and trailing space.
    thumbnailsView.getWrappedListView().addHeaderView(headerSpacer);
    thumbnailsView.getWrappedListView().addFooterView(footerSpacer);
    thumbnailsView.setAdapter(adapter);

    SeekBar seekBar = (SeekBar) findViewById(R.id.outline_mode_seekbar);
    // The controller starts at currentIndex and is not usable until init() has been called on it.
    controller = new MagazinesOutlineModeScrollController(getContext(), textMetadataView,
        thumbnailsView, seekBar, headerSpacer, footerSpacer, adapter, currentIndex);
    controller.init();
  }

  /**
   * Gets the index of the page in the middle of the thumbnail strip, or -1 if there is no
   * thumbnail strip.
   */
  public int getMiddleIndex() {
    // Stays -1 until addThumbnailsView runs, and again after a detach has cleared the controller.
    return (controller != null) ? controller.getMiddleIndex() : -1;
  }

  @Override
  public void onDetachedFromWindow() {
    // Tears down the list and controller before the superclass finishes detaching.
    removeThumbnailsView();
    super.onDetachedFromWindow();
  }

  @Override
  public void onFinishInflate() {
    // Created here rather than in the constructor because the metadata container only exists once
    // the layout's children have been inflated.
    textMetadataView = new MagazinesOutlineModeTextMetadataView(getContext());
    setView(R.id.outline_mode_text_metadata, textMetadataView, null);
  }
}
