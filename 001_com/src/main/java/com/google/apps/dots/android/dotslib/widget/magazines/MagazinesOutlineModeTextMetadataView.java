package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.Logd;

/**
 * MagazineOutlineModeTextMetadataView is responsible for filling in the metadata for text posts.
 */
public class MagazinesOutlineModeTextMetadataView extends FrameLayout {

  private static final Logd LOGD = Logd.get(MagazinesOutlineModeTextMetadataView.class);

  /**
   * Stays -1 until setMetadata is called, so getCurrentPosition returns -1 for a view that has
   * never been filled.
   */
  private int position = -1;
  /**
   * Starts as VISIBLE, so a first fade(View.VISIBLE, ...) does nothing; only a change of mode
   * animates.
   */
  private int currentFadeMode = View.VISIBLE;

  public MagazinesOutlineModeTextMetadataView(Context context) {
    this(context, null);
  }

  public MagazinesOutlineModeTextMetadataView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesOutlineModeTextMetadataView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater.from(context).inflate(R.layout.magazines_outline_mode_text_metadata_view, this,
        true);
    findViewById(R.id.outline_mode_pointer).setBackgroundDrawable(new MagazinesOutlineModePointer());
  }

  private void setText(int id, String text) {
    ((TextView) findViewById(id)).setText(text);
  }

  private void setVisibility(int id, boolean visible) {
    // GONE rather than INVISIBLE, so hidden media icons take no layout space.
    findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Updates the current fade mode value if not the same, and fade metadata in or out.
   */
  public void fade(int fadeMode, int duration) {
    // A repeated call with the same mode is ignored, so a running fade is not restarted.
    if (currentFadeMode != fadeMode) {
      currentFadeMode = fadeMode;
      AnimationUtil.fade(findViewById(R.id.outline_mode_metadata_contents), duration,
          fadeMode, null);
    }
  }

  /**
   * Gets the position of the post this metadata represents.
   */
  public int getCurrentPosition() {
    return position;
  }

  /**
   * Sets the post metadata and position for the post this metadata represents.
   */
  public void setMetadata(PostTextMetadata metadata, int position) {
    // A null metadata falls back to an empty PostTextMetadata, so the fields below are still
    // cleared and the icons still set.
    if (metadata == null) {
      LOGD.ii("metadata is null");
      metadata = new PostTextMetadata();
    }
    // The position is stored even when the metadata was null.
    this.position = position;

    // First clear old fields to ensure there's no artifacting.
    setText(R.id.outline_mode_kicker, "");
    setText(R.id.outline_mode_title, "");
    setText(R.id.outline_mode_author, "");
    setText(R.id.outline_mode_description, "");
    setText(R.id.outline_mode_tags, "");

    // Then set with the new fields
    setText(R.id.outline_mode_kicker, metadata.kicker);
    setText(R.id.outline_mode_title, metadata.title);
    setText(R.id.outline_mode_author, metadata.author);
    setText(R.id.outline_mode_description, metadata.description);
    setText(R.id.outline_mode_tags, metadata.tags);

    // Media type icons
    setVisibility(R.id.outline_mode_video_icon, metadata.hasVideo);
    setVisibility(R.id.outline_mode_slideshow_icon, metadata.hasSlideshow);
    setVisibility(R.id.outline_mode_audio_icon, metadata.hasAudio);
  }
}
