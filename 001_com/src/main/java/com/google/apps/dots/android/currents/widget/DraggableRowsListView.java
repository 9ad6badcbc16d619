/*
 * Lays out rows vertically and lets the user reorder the draggable ones by touching a row's drag
 * handle and moving the finger. On touch down, the row whose handle contains the raw screen point
 * is picked, and its drawing cache is copied into a bitmap shown in a separate floating window
 * added through WindowManager. Each move shifts that window, scrolls the enclosing ScrollView near
 * the top or bottom screen edge, and moves the real row, hidden, into the slot under the finger.
 * On release or cancel the floating window is removed and the row's onDrop runs. Drops and
 * removals set a modified flag that callers read and clear; getData reports row data in the
 * current draggable order.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.widget.DotsImageView;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A dynamic list of rows. Can drag rows within the list; modified state is kept. Rows can be
 * removed entirely. Defaults are to order, but delete functionality is up to the subclass.
 */
public class DraggableRowsListView<T> extends LinearLayout {

  /**
   * Each row in the container is an instance of this.
   */
  public static abstract class DraggableRow<T> extends RelativeLayout {
    /**
     * Back-reference set by addDraggableRow and addFixedRow and cleared by removeDraggableRow;
     * while null, onDrop and removeFromContainer leave the list untouched.
     */
    private DraggableRowsListView<T> container;

    public DraggableRow(Context context) {
      super(context);
      // Needed because startDragging copies this cache into the floating bitmap.
      setDrawingCacheEnabled(true);
    }

    public DraggableRow(Context context, AttributeSet attrs) {
      super(context, attrs);
      setDrawingCacheEnabled(true);
    }

    private void setContainer(DraggableRowsListView<T> view) {
      this.container = view;
    }

    public abstract View getDragHandle();

    public abstract T getData();

    /**
     * Called through drop at the end of every drag, so the list is marked modified even when the
     * row ends where it started; the row is made visible again because setNewPos hides it while it
     * moves.
     */
    public void onDrop() {
      if (container != null) {
        container.setModified(true);
      }
      setBackgroundResource(R.drawable.manage_library_normal_light);
      setVisibility(View.VISIBLE);
    }

    /**
     * Override in subclass for additional functionality when dragged.
     */
    public void onDrag() {

    }

    /**
     * This row shouldn't allow dragging.
     */
    public void disableDragging() {
    }

    /**
     * The modified flag is set first because removeDraggableRow nulls the container field, so
     * calling it in the other order would dereference null.
     */
    protected void removeFromContainer() {
      if (container != null) {
        container.setModified(true);
        container.removeDraggableRow(this);
      }
    }
  }

  private final WindowManager windowManager;
  private final ScrollView scrollView;
  /**
   * Holds only draggable rows, in display order; fixed rows are children but not listed here, so
   * they are never hit-tested, moved or returned by getData.
   */
  private List<DraggableRow<T>> rows = Lists.newArrayList();
  private ImageView draggingView;
  private WindowManager.LayoutParams windowParams;
  /**
   * Taken from the first dragged row and never reset, so later drags reuse that height for the
   * scroll thresholds.
   */
  private int dragRowHeight;
  /**
   * Half the floating bitmap's height, set in startDragging and subtracted from the touch y so the
   * bitmap's centre follows the finger.
   */
  private int halfCurrentRowSize;
  private DraggableRow<T> currentDraggedRow;
  private int dragHandleTouchablePaddingExcessX;
  private int dragHandleTouchablePaddingExcessY;
  private boolean modified = false;

  public DraggableRowsListView(Context context, AttributeSet attrs, ScrollView scrollView) {
    super(context, attrs);
    setOrientation(LinearLayout.VERTICAL);
    // The "window" key is the system window service, used to add, move and remove the floating
    // drag image.
    windowManager = (WindowManager) context.getSystemService("window");
    this.scrollView = scrollView;
  }

  public DraggableRowsListView(Context context, ScrollView scrollView) {
    this(context, null, scrollView);
  }

  /**
   * Extra touchable padding around the drag handle.
   * If y is -1, the touchable area spans the whole row height.
   */
  public void setDragHandleTouchablePadding(int x, int y) {
    this.dragHandleTouchablePaddingExcessX = x;
    this.dragHandleTouchablePaddingExcessY = y;
  }

  public void addDraggableRow(DraggableRow<T> row) {
    rows.add(row);
    addView(row);
    row.setContainer(this);
  }

  /**
   * Added as a child only, so its position among the other children depends on call order; by the
   * arithmetic in setNewPos, fixed rows must be added before the draggable ones.
   */
  public void addFixedRow(DraggableRow<T> row) {
    addView(row);
    row.setContainer(this);
    row.disableDragging();
  }

  public void removeDraggableRow(DraggableRow<T> row) {
    rows.remove(row);
    removeView(row);
    row.setContainer(null);
    // Clearing the dragged row makes later move and up events for this gesture fall through
    // instead of touching a detached row.
    if (row == currentDraggedRow) {
      currentDraggedRow = null;
    }
  }

  public List<T> getData() {
    ArrayList<T> data = new ArrayList<T>(rows.size());
    for (DraggableRow<T> row : rows) {
      data.add(row.getData());
    }
    return data;
  }

  public boolean isModified() {
    return modified;
  }

  protected void setModified(boolean modified) {
    this.modified = modified;
  }

  public void clearModified() {
    setModified(false);
  }

  /**
   * Compares screen-absolute rects against raw touch coordinates, returning the first draggable
   * row in list order whose enlarged handle rect contains the point; a row with no handle ends the
   * search with null.
   */
  private DraggableRow<T> getRowAt(int x, int y) {
    Iterator<DraggableRow<T>> rowIterator = rows.iterator();
    while (rowIterator.hasNext()) {
      DraggableRow<T> row = rowIterator.next();
      if (row.getDragHandle() == null) {
        return null;
      }
      Rect hitRect = new Rect();
      // False when the handle is entirely clipped, for example scrolled out of the ScrollView.
      if (!row.getDragHandle().getGlobalVisibleRect(hitRect)) {
        // Continue searching other rows that may have the correct rect.
        continue;
      }
      hitRect.inset(-dragHandleTouchablePaddingExcessX, -dragHandleTouchablePaddingExcessY);
      // Only exactly -1 selects full-row height; the handle rect was already inset by +1
      // vertically, and both edges are then replaced by the row's own top and bottom.
      if (dragHandleTouchablePaddingExcessY == -1) {
        Rect rowRect = new Rect();
        row.getGlobalVisibleRect(rowRect);
        hitRect.top = rowRect.top;
        hitRect.bottom = rowRect.bottom;
      }
      if (hitRect.contains(x, y)) {
        return row;
      }
    }
    return null;
  }

  private void removeDraggingView() {
    if (draggingView != null) {
      windowManager.removeView(draggingView);
      draggingView = null;
    }
  }

  /**
   * The given row should become the newPos-th row.
   */
  private void setNewPos(DraggableRow<T> row, int newPos) {
    // newPos counts positions in the list that still contains the row, so removing the row first
    // shifts later slots down by one; e.g. in [A,B,C,D], moving A to 2 gives [B,A,C,D], and newPos
    // 4 for A appends it.
    int curPos = rows.indexOf(row);
    if ((newPos != curPos) && curPos != -1) {
      // Make space for the iterative removal.
      int newPosIterative = newPos > curPos ? newPos - 1 : newPos;
      // Fixed rows added before the draggable ones come first among the child views.
      int fixedRowsBefore = indexOfChild(row) - curPos;
      rows.remove(curPos);
      rows.add(newPosIterative, row);
      removeView(row);

      // Add a placeholder indicating where the row should go.
      row.setVisibility(View.INVISIBLE);
      addView(row, newPosIterative + fixedRowsBefore);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Raw screen coordinates match the global rects from getRowAt and the floating window's
    // position.
    int x = (int) ev.getRawX();
    int y = (int) ev.getRawY();

    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        currentDraggedRow = getRowAt(x, y);
        if (currentDraggedRow != null) {
          currentDraggedRow.setBackgroundResource(R.drawable.manage_library_activated_light);
          // Keeps the parent from taking over the gesture as a scroll while a row is being
          // dragged.
          getParent().requestDisallowInterceptTouchEvent(true);
          startDragging(y - halfCurrentRowSize);
          return true;
        }
        break;

      case MotionEvent.ACTION_MOVE:
        if (currentDraggedRow != null) {
          updateDragging(y - halfCurrentRowSize);
          return true;
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_OUTSIDE:
        if (currentDraggedRow != null) {
          drop(y);
          currentDraggedRow = null;
          // Hands touch interception back to the parent once the drag ends.
          getParent().requestDisallowInterceptTouchEvent(false);
          return true;
        }
        break;
    }

    return false;
  }

  private void startDragging(final int y) {
    // Runs before the snapshot, after the activated background was set, so both show in the
    // floating bitmap.
    currentDraggedRow.onDrag();

    // Copied so the floating image does not depend on the row's cache, which is rebuilt as the row
    // changes.
    Bitmap bitmap = Bitmap.createBitmap(currentDraggedRow.getDrawingCache());
    halfCurrentRowSize = bitmap.getHeight() / 2;

    windowParams = new WindowManager.LayoutParams();
    // With gravity top-right and x = 0 the image hugs the right screen edge, and y is measured
    // from the screen top.
    windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
    windowParams.x = 0;
    windowParams.y = y;
    windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    // Not focusable and not touchable, so touch events keep reaching this list; the layout flags
    // let y use full-screen coordinates.
    windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    windowParams.format = PixelFormat.TRANSLUCENT;
    windowParams.windowAnimations = 0;

    Context context = getContext();
    // Drops any floating view left from an earlier drag so only one window is ever attached.
    removeDraggingView();
    draggingView = new DotsImageView(context);
    int backgroundColor = getContext().getResources().getColor(R.color.dragged_row_background);
    draggingView.setBackgroundColor(backgroundColor);
    draggingView.setImageBitmap(bitmap);

    // Adds padding to account for the drag shadow.
    draggingView.setPadding(draggingView.getPaddingLeft(), draggingView.getPaddingTop(),
        draggingView.getPaddingRight() + 14, draggingView.getPaddingBottom());

    windowManager.addView(draggingView, windowParams);
  }

  /**
   * Scrolls by a fifth of the row height per move event near the edges; e.g. with a 100-pixel row,
   * 20 pixels per event while y < 100 or y > screen height − 100.
   */
  private void updateDragging(final int y) {
    if (currentDraggedRow != null) {
      if (dragRowHeight == 0) {
        dragRowHeight = currentDraggedRow.getHeight();
      }
      if (y < dragRowHeight) {
        // Scroll the list up.
        scrollView.scrollBy(0, -(dragRowHeight / 5));
      }
      if (y > (DotsDepend.util().getMetrics().heightPixels - dragRowHeight)) {
        // Scroll the list down.
        scrollView.scrollBy(0, (dragRowHeight / 5));
      }
    }
    // Update the position of the window
    windowParams.y = y;
    windowManager.updateViewLayout(draggingView, windowParams);

    // Check for drag row switch positions
    boolean didReposition = false;
    // Moves the dragged row before the first other row whose on-screen top is at or below the
    // floating image's top; the index passed is the pre-removal one that setNewPos expects.
    for (int itemIndex = 0; itemIndex < rows.size(); itemIndex++) {
      DraggableRow<T> row = rows.get(itemIndex);
      if (row != currentDraggedRow) {
        int rowLocation[] = new int[2];
        row.getLocationOnScreen(rowLocation);
        if (y <= rowLocation[1]) {
          setNewPos(currentDraggedRow, itemIndex);
          didReposition = true;
          break;
        }
      }
    }
    if (!didReposition) {
      // Must be last in the list.
      setNewPos(currentDraggedRow, rows.size());
    }
  }

  /**
   * Expects a drag in progress; callers outside onTouchEvent must ensure currentDraggedRow is set.
   */
  public void drop(final int y) {
    removeDraggingView();
    currentDraggedRow.onDrop();
  }

  @Override
  public void removeAllViews() {
    // Clears the row list and drag state along with the children so they never drift apart, and no
    // floating window outlives the rows.
    rows.clear();
    currentDraggedRow = null;
    removeDraggingView();
    super.removeAllViews();
  }

  @Override
  public void onDetachedFromWindow() {
    // The floating image belongs to the window manager, not this view tree, so it must be removed
    // explicitly when the view leaves the window.
    removeDraggingView();
    super.onDetachedFromWindow();
  }
}
