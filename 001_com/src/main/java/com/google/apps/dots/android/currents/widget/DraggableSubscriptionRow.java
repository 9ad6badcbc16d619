/*
 * A draggable row inflated from a layout holding a thumbnail, title, drag handle, pin button,
 * delete button and checkbox; its data is the app family id given to setData. setData fills the
 * title and icon and wires two buttons: delete removes the row from its container and then calls
 * an optional handler, while pin toggles the app's image sync mode in preferences, updates the
 * icon and shows a toast. setCategory must be called before setData for the category to reach the
 * icon. Each row draws a one-pixel divider along its bottom edge.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.IconId;

/**
 * A subscription/thumbnail/pinnedIcon/trashcan row that can be dragged and dropped via its
 * drag handle.
 */
public class DraggableSubscriptionRow extends DraggableRowsListView.DraggableRow<String> {
  private CacheableAttachmentView thumbnail;
  private TextView title;
  private ImageView dragHandle;
  private ImageButton pinnedImage;
  private ImageButton delete;
  private CheckBox checkbox;
  private String appFamilyId;
  private DotsCategory category;

  public DraggableSubscriptionRow(Context context) {
    this(context, null);
  }

  public DraggableSubscriptionRow(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.manage_edition_row, this, true);
    thumbnail = (CacheableAttachmentView) findViewById(R.id.thumbnail);
    title = (TextView) findViewById(R.id.title);
    dragHandle = (ImageView) findViewById(R.id.dragHandle);
    setBackgroundResource(R.drawable.manage_library_normal_light);
    pinnedImage = (ImageButton) findViewById(R.id.pinned_image);
    delete = (ImageButton) findViewById(R.id.delete);
    checkbox = (CheckBox) findViewById(R.id.checkbox);
    // The divider paint is static, created by the first constructed row with that row's resources
    // and shared by all later rows.
    if (dividerColor == null) {
      dividerColor = new Paint();
      dividerColor.setColor(getResources().getColor(R.color.divider));
    }
    // Layouts skip onDraw by default; this turns it on so the divider is drawn.
    setWillNotDraw(false);
  }

  private void updatePinImage(LocalPreferences.ImageSyncMode syncMode) {
    pinnedImage.setImageResource(syncMode == LocalPreferences.ImageSyncMode.SYNC_REQUIRED_IMAGES
        ? R.drawable.btn_download_stream
        : R.drawable.btn_download_pinned);
    // The tag records the shown mode so the pin click handler can read the current state back.
    pinnedImage.setTag(syncMode);
  }

  @Override
  public void disableDragging() {
    // getDragHandle returns null from then on, and the transparent color replaces the normal row
    // background.
    dragHandle = null;
    setBackgroundColor(getResources().getColor(android.R.color.transparent));
  }

  @Override
  public String getData() {
    return appFamilyId;
  }

  @Override
  public View getDragHandle() {
    return dragHandle;
  }

  @Override
  public void onDrag() {
    // Runs from startDragging before the row is snapshotted.
    title.requestFocus();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Drawn at height − 1 so the line falls inside the view's own bounds.
    canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, dividerColor);
  }

  @Override
  public void onDrop() {
    super.onDrop();

    // Restore the row's padding after the drop.
    Resources res = getResources();
    // Reapplied after super.onDrop because setting a background drawable can replace padding with
    // the drawable's own.
    int pad = res.getDimensionPixelSize(R.dimen.add_more_edition_padding);
    setPadding(pad, pad, pad, pad);

  }

  public void setCategory(DotsCategory category) {
    // Read only when setData builds the icon id, so later calls do not change an icon already
    // shown.
    this.category = category;
  }

  /**
   * Set the row in checkbox mode.
   */
  public void setCheckboxMode(boolean checked, CompoundButton.OnCheckedChangeListener listener) {

    // Delete is made invisible rather than gone, so the checkbox takes its place without shifting
    // the layout; the listener replaces any set earlier.
    checkbox.setVisibility(View.VISIBLE);
    delete.setVisibility(View.INVISIBLE);

    checkbox.setChecked(checked);
    checkbox.setOnCheckedChangeListener(listener);
  }


  public void setData(String appFamilyId, String appId, String appName, String iconName) {
    // Without a handler, pressing delete still removes the row from its container.
    setData(appFamilyId, appId, appName, iconName, null);
  }

  public void setData(final String appFamilyId, final String appId, final String appName,
      String iconName, final OnClickListener deleteHandler) {
    this.appFamilyId = appFamilyId;
    title.setText(appName);

    Resources resources = getContext().getResources();
    int iconSize = resources.getDimensionPixelSize(R.dimen.app_grid_icon_size);

    IconId.getAppIconId(appId, category, iconName).apply(thumbnail, iconSize);
    delete.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Removal runs before the handler, so the handler sees the row already out of the list and
        // the list already marked modified.
        removeFromContainer();
        if (deleteHandler != null) {
          deleteHandler.onClick(v);
        }
      }
    });

    updatePinImage(DotsDepend.prefs().getImageSyncMode(appId));
    pinnedImage.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Any tag other than SYNC_ALL_IMAGES counts as unpinned; e.g. a row showing
        // SYNC_REQUIRED_IMAGES switches to SYNC_ALL_IMAGES and shows the pinned message.
        boolean contains = pinnedImage.getTag() == LocalPreferences.ImageSyncMode.SYNC_ALL_IMAGES;
        int msgResId = contains ? R.string.edition_has_been_unpinned
            : R.string.edition_has_been_pinned;
        LocalPreferences.ImageSyncMode newSyncMode = contains
            ? LocalPreferences.ImageSyncMode.SYNC_REQUIRED_IMAGES
            : LocalPreferences.ImageSyncMode.SYNC_ALL_IMAGES;
        DotsDepend.prefs().setImageSyncMode(appId, newSyncMode);
        updatePinImage(newSyncMode);
        // The app name fills the message's format argument.
        String pinningString = getContext().getResources().getString(msgResId, appName);
        Toast.makeText(getContext(), pinningString, Toast.LENGTH_LONG).show();
      }
    });

    // Full width and content height, so the row spans the vertical list.
    setLayoutParams(new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT));
  }

  public void showPin(boolean show) {
    // Invisible rather than gone, so hiding the pin leaves the other views in place.
    pinnedImage.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }

  protected static Paint dividerColor;
}
