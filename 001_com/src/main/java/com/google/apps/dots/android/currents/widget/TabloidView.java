/*
 * Places TileViewBase children on a grid of cellCountX by cellCountY cells taken from the tabloid
 * definition for the given orientation, where child i uses tile definition i. onMeasure derives
 * the pixel size of a cell from the available size, the padding and an optional action-bar strip,
 * then measures each child exactly to its cell span. When the height is unspecified, it also
 * reserves space under tiles for their action areas. onLayout reuses the cell sizes and offsets
 * that onMeasure stored, so it relies on a measure pass having run first. Touches the frame does
 * not consume go to a paged-list touch listener.
 */
package com.google.apps.dots.android.currents.widget;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.widget.DotsWidget;
import com.google.apps.dots.android.dotslib.widget.DotsWidgetStatusListener;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetListTouchListener;
import com.google.apps.dots.shared.Orientation;
import com.google.apps.dots.shared.TabloidLayoutDefinition;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * A view that lays out tiles in the tabloid layout.
 */
public class TabloidView extends FrameLayout implements DotsWidget {
  private final TabloidLayoutDefinition layoutDefinition;
  private final TabloidLayoutDefinition.TabloidDefinition tabloidDefinition;
  private final AndroidUtil util = DotsDepend.util();
  /**
   * Pixel size of one cell, computed in onMeasure and read again in onLayout.
   */
  private float cellPixelWidth;
  private float cellPixelHeight;
  /**
   * Stands in for the width when it is measured unspecified; zero until setMaxWidth is called.
   */
  private int maxWidth;
  private int maxHeight;
  private PagedWidgetListTouchListener touchListener;
  private boolean addActionBarPadding = true;
  // Per-row tile action heights and their cumulative offsets; stay at zero unless the height is
  // measured unspecified
  private final int[] yCellActionHeights;
  /**
   * Entry i is the sum of heights 1..i; indices are row boundaries 0..cellCountY, which is why the
   * arrays have one more slot than there are rows.
   */
  private final int[] yCellActionOffsets;
  /**
   * Shift applied to every child to drop empty leading columns or rows; only assigned in onMeasure
   * when that dimension is unspecified and not fully spanned.
   */
  private int offsetX;
  private int offsetY;

  public TabloidView(DotsActivity context, TabloidLayoutDefinition layoutDefinition,
      boolean isPortrait) {
    super(context);
    this.layoutDefinition = layoutDefinition;
    tabloidDefinition = layoutDefinition.getTabloidDefinition(isPortrait ? Orientation.PORTRAIT :
        Orientation.LANDSCAPE);
    // Fails when the layout has no tabloid for the requested orientation.
    Preconditions.checkState(tabloidDefinition != null);
    yCellActionHeights = new int[1 + tabloidDefinition.cellCountY];
    yCellActionOffsets = new int[1 + tabloidDefinition.cellCountY];

    if (DotsDepend.isMagazines()) {
      setBackgroundColor(getResources().getColor(R.color.tabloid_background));
    }

    touchListener = new PagedWidgetListTouchListener(context);
  }

  private void clearActionArrays() {
    Arrays.fill(yCellActionHeights, 0);
    Arrays.fill(yCellActionOffsets, 0);
  }

  /**
   * Returns the index into the action height and offset arrays for a given tile.
   */
  private int getActionArrayBottomIndex(int tileViewIndex) {
    TabloidLayoutDefinition.TileDefinition tileDef = tabloidDefinition.tiles.get(tileViewIndex);
    // Row boundary just below the tile; e.g. cellY 1 with cellHeight 2 gives 3.
    return tileDef.cellY + tileDef.cellHeight;
  }

  /**
   * Returns the index into the action height and offset arrays for a given tile.
   */
  private int getActionArrayTopIndex(int tileViewIndex) {
    TabloidLayoutDefinition.TileDefinition tileDef = tabloidDefinition.tiles.get(tileViewIndex);
    return tileDef.cellY;
  }

  /**
   * Adds a tile to the end of this tabloid
   */
  public void addTile(TileViewBase tileView) {
    // Appending at getChildCount ties each child to the next tile definition in order; adding more
    // children than there are definitions fails the check in the overload.
    addTile(tileView, getChildCount());
  }

  /**
   * Adds a tile to this tabloid at a given index in the layout.
   */
  public void addTile(TileViewBase tileView, int index) {
    Preconditions.checkState(index >= 0);
    Preconditions.checkState(index < tabloidDefinition.tiles.size());
    // The definition is picked by insertion index, so onLayout and onMeasure, which index
    // definitions by child position, only match if tiles are inserted in order.
    tileView.setTileDefinition(tabloidDefinition.tiles.get(index));
    tileView.setCellPixelPadding(Math.round(util.getPixelsFromDips(layoutDefinition.cellPadding)));
    addView(tileView, index);
    tileView.update();
  }

  public void disableTouchListener() {
    // After this, touches the frame does not handle are reported as unhandled.
    touchListener = null;
  }

  /**
   * Whether to add padding at the top of the tabloid for the action bar
   */
  public void enableActionBarPadding(boolean should) {
    if (addActionBarPadding != should) {
      addActionBarPadding = should;
      requestLayout();
    }
  }

  @Override
  public void scrollToEdge(boolean scrollToEnd) {
    // no-op
  }

  @Override
  public void scrollToPageLocation(PageLocation pageLocation) {
    // no-op
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    float padding = util.getPixelsFromDips(layoutDefinition.cellPadding);
    for (int i = 0, count = getChildCount(); i < count; ++i) {
      TileViewBase child = (TileViewBase) getChildAt(i);
      TabloidLayoutDefinition.TileDefinition tile = tabloidDefinition.tiles.get(i);
      // E.g. 8 px padding, 100 px cells and cellX 2 give left 208, before offsetX.
      int left = Math.round(padding + tile.cellX * cellPixelWidth) + offsetX;
      // Adding the offset of the tile's top boundary pushes it below the action areas of all rows
      // above it.
      int top = Math.round(padding + tile.cellY * cellPixelHeight) + offsetY +
        yCellActionOffsets[getActionArrayTopIndex(i)];
      child.layout(left, top, left + child.getMeasuredWidth(),
          top + child.getMeasuredHeight());
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // For unspecified dimensions fall back to the configured max width and height.
    int preferredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int preferredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

    int widthSize = preferredWidth;
    int heightSize = preferredHeight;

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int childCount = getChildCount();
    if (widthMode == MeasureSpec.UNSPECIFIED) {
      widthSize = maxWidth;
    }
    if (heightMode == MeasureSpec.UNSPECIFIED) {
      heightSize = maxHeight;

      // Cleared first because the heights are accumulated as maxima and the offsets as running
      // sums.
      clearActionArrays();
      // Find all relevant different row heights and filter them into each row
      for (int i = 0; i < childCount; ++i) {
        TileViewBase child = (TileViewBase) getChildAt(i);
        // The child is asked for its action height given the whole tabloid's widthSize.
        int childActionHeight = child.getActionHeight(widthSize);
        int bottomRow = getActionArrayBottomIndex(i);
        TabloidLayoutDefinition.TileDefinition tile = tabloidDefinition.tiles.get(i);
        // A tile's action area is charged to the boundary under its bottom row, and the tallest
        // tile ending there wins.
        yCellActionHeights[bottomRow] = Math.max(childActionHeight, yCellActionHeights[bottomRow]);
      }
      // Calculate offsets for each row based on the heights of actions above the row
      for (int i = 1; i <= tabloidDefinition.cellCountY; ++i) {
        // E.g. heights [0,0,40,0,30] give offsets [0,0,40,40,70], so tiles starting at boundary 2
        // or 3 drop 40 px and those at 4 drop 70 px.
        yCellActionOffsets[i] = yCellActionOffsets[i - 1] + yCellActionHeights[i];
      }
    } else {
      // With a known height no action space is reserved, so every offset stays zero.
      clearActionArrays();
    }
    float padding = util.getPixelsFromDips(layoutDefinition.cellPadding);

    float extraTopPadding = addActionBarPadding ? getResources().getDimensionPixelSize(
        R.dimen.action_bar_default_height) : 0;

    // Padding is taken off the width once, and each tile then loses padding from its width while
    // being placed after a padding inset; e.g. width 808, padding 8 and 4 columns give 200 px
    // cells, so a two-cell tile at x 8 is 392 wide and the next starts at 408, leaving an 8 px
    // gutter.
    cellPixelWidth = (float) (widthSize - padding) / tabloidDefinition.cellCountX;
    // Only the action-bar strip, not the padding, is removed from the height before dividing it
    // into rows.
    cellPixelHeight = (float) (heightSize - extraTopPadding) / tabloidDefinition.cellCountY;

    // Bounding box in cells of all the tiles, used below to trim unused columns and rows.
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = 0;
    int maxY = 0;
    for (int i = 0; i < childCount; ++i) {
      TileViewBase child = (TileViewBase) getChildAt(i);
      TabloidLayoutDefinition.TileDefinition tile = tabloidDefinition.tiles.get(i);
      minX = Math.min(minX, tile.cellX);
      minY = Math.min(minY, tile.cellY);
      maxX = Math.max(maxX, tile.cellX + tile.cellWidth);
      maxY = Math.max(maxY, tile.cellY + tile.cellHeight);
      int width = Math.round(tile.cellWidth * cellPixelWidth - padding);
      // The tile also grows by the action offsets between its top and bottom boundaries, so the
      // action areas of the rows it spans fit inside it.
      int height = Math.round(tile.cellHeight * cellPixelHeight - padding)
          + yCellActionOffsets[getActionArrayBottomIndex(i)] -
          yCellActionOffsets[getActionArrayTopIndex(i)];
      child.setCellPixelSize(cellPixelWidth, cellPixelHeight);
      child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    int spannedCellX = maxX - minX;
    int spannedCellY = maxY - minY;

    // Prefer tightly packing content for unspecified dimensions
    if (widthMode == MeasureSpec.UNSPECIFIED && spannedCellX < tabloidDefinition.cellCountX) {
      // E.g. 4 columns with tiles covering only columns 1 and 2 give a span of 2; the width loses
      // two cells and offsetX of minus one cell moves column 1 to the left edge.
      widthSize -= Math.round((tabloidDefinition.cellCountX - spannedCellX) * cellPixelWidth);
      offsetX = -Math.round(minX * cellPixelWidth);
    }
    if (heightMode == MeasureSpec.UNSPECIFIED && spannedCellY < tabloidDefinition.cellCountY) {
      heightSize -= Math.round((tabloidDefinition.cellCountY - spannedCellY) * cellPixelHeight);
      offsetY = -Math.round(minY * cellPixelHeight);
    }

    // The total of all action heights is added on top of the grid height.
    setMeasuredDimension(widthSize, heightSize +
        yCellActionOffsets[yCellActionOffsets.length - 1]);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The frame gets the first chance; the paged listener only sees events the frame left
    // unhandled.
    boolean handled = super.onTouchEvent(event);
    if (!handled && touchListener != null) {
      handled = touchListener.onTouchEvent(event);
    }

    return handled;
  }

  /**
   * Only reaches tiles that are already added; tiles added later keep their own setting.
   */
  public void setLoadImagesEvenIfDetached(boolean loadImagesEvenIfDetached) {
    for (int i = 0; i < getChildCount(); i++) {
      ((TileViewBase) getChildAt(i)).setLoadImagesEvenIfDetached(loadImagesEvenIfDetached);
    }
  }

  /**
   * The height of the tabloid, used when the height is measured unspecified
   */
  public void setMaxHeight(int maxHeight) {
    // Relayout only on a real change; the value matters only when the height is measured
    // unspecified.
    if (this.maxHeight != maxHeight) {
      this.maxHeight = maxHeight;
      requestLayout();
    }
  }

  /**
   * The width of the tabloid, used when the width is measured unspecified
   */
  public void setMaxWidth(int maxWidth) {
    if (this.maxWidth != maxWidth) {
      this.maxWidth = maxWidth;
      requestLayout();
    }
  }

  /**
   * Status callbacks are ignored; the listener is not stored.
   */
  @Override
  public void setStatusListener(DotsWidgetStatusListener statusListener) {
  }

  /**
   * Forwards to every current tile; for image tiles this is what starts the loads.
   */
  public void showDelayedViews() {
    for (int i = 0; i < getChildCount(); i++) {
      ((TileViewBase) getChildAt(i)).showDelayedViews();
    }
  }

}
