/*
 * Runs a screensaver that slowly pans a grid of tile views to the left, adds new tile columns at
 * the right as old ones scroll away, and zooms a tile into a full-screen detail view on tap or,
 * after 30 seconds without touch, at random. A private State value gates each step: runnables on
 * the UI Handler, the Choreographer pan callback and the gesture listener check it before acting.
 * Adapter calls that build content run on one background thread and post their results back
 * through the Handler. restart() begins everything: it hides all layers, asks the adapter whether
 * it is empty, then shows either the zero-state label or a fresh grid through initGrid().
 */
package com.google.apps.dots.android.currents.screensaver;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.google.android.apps.currentsdev.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class TileDreamView extends FrameLayout implements Constants {
  private static final ScreensaverLog LOG = ScreensaverLog.get(TileDreamView.class);
  /**
   * Single thread, so adapter work (restart, new columns, detail views) runs one task at a time in
   * the order it was submitted.
   */
  private final Executor background = Executors.newSingleThreadExecutor();

  /**
   * ViewFlipper that wraps each tile; when the superclass detach throws IllegalArgumentException,
   * it logs the case and stops flipping instead of letting the exception escape.
   */
  private static class WorkaroundViewFlipper extends ViewFlipper {
    public WorkaroundViewFlipper(Context context) {
      super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
      try {
        super.onDetachedFromWindow();
      } catch (IllegalArgumentException e) {
        LOG.w("ViewFlipper.onDetachedFromWindow called before onAttachedToWindow");
        stopFlipping();
      }
    }
  }

  private final FrameLayout gridView;
  private final FrameLayout detailView;
  private final TileAdapter adapter;
  /**
   * Columns in arrival order: the head is the leftmost, oldest column, which makeRoomIfNecessary
   * removes first, and new columns join at the tail.
   */
  private final Queue<TileColumn> tileColumns = new LinkedList<TileColumn>();
  /**
   * Bound to the looper of the thread that builds this view; background results and timed steps
   * all come back through it.
   */
  private final Handler handler = new Handler();
  private final Runnable onExit;
  private final Choreographer choreographer;
  /**
   * Tile under the last touch-down in grid state, or null; transitionToDetail consumes it and sets
   * it back to null.
   */
  private Tile pressedTile;
  /**
   * Handed to the adapter, which may call it from the background thread; posting onExit makes the
   * exit run on the Handler's thread, and a null onExit is ignored.
   */
  private final Runnable onExitRunnable = new Runnable() {
    @Override
    public void run() {
      if (onExit != null) {
        handler.post(onExit);
      }
    }
  };

  private final Context context;

  /**
   * System.nanoTime of the latest grid shift, or of a planned one; 0 means no shift yet, which
   * makes introduceTileColumn set a first value and makeRoomIfNecessary skip its pan correction.
   */
  private long lastShift;
  /**
   * Picks a column uniformly, walks the queue's iterator to reach it, then picks one of its tiles
   * uniformly; tiles without detail are skipped, and nothing happens outside SHOWING_GRID.
   */
  private final Runnable randomlyShowDetailRunnable = new Runnable() {
    @Override
    public void run() {
      if (state == State.SHOWING_GRID && !tileColumns.isEmpty()) {
        int randomCol = random.nextInt(tileColumns.size());
        Iterator<TileColumn> i = tileColumns.iterator();
        TileColumn tileCol = i.next();
        while (randomCol-- > 0) {
          tileCol = i.next();
        }
        if (tileCol.tiles.length != 0) {
          Tile tile = tileCol.tiles[random.nextInt(tileCol.tiles.length)];
          if (tile != null && tile.hasDetail) {
            pressedTile = tile;
            transitionToDetail();
          }
        }
      }
    }
  };

  /**
   * During a detail view or a transition this only re-posts itself after delayIntroduction, so the
   * chain of introductions resumes once the grid is back.
   */
  private final Runnable introduceRunnable = new Runnable() {
    @Override
    public void run() {
      if (state == State.SHOWING_GRID || state == State.UPDATING_GRID) {
        setState(State.UPDATING_GRID);
        int numExistingCols = getExistingCols();
        // Free width in column units; when the grid is already full (0) the adapter is offered the
        // whole width, since makeRoomIfNecessary will push old columns out for it.
        int maxNumCols = numCols - numExistingCols;
        final int maxCols = maxNumCols == 0 ? numCols : maxNumCols;
        background.execute(new Runnable() {
          @Override
          public void run() {
            final TileColumn tc =
                adapter
                    .newTileColumn(context, numRows, aspectRatio, maxCols, onExitRunnable);
            // The result returns to the Handler's thread; a null column means the adapter had
            // nothing, so the whole view restarts.
            handler.post(new Runnable() {
              @Override
              public void run() {
                if (tc == null) {
                  restart();
                } else {
                  introduceTileColumn(tc);
                }
              }
            });
          }
        });
      } else {
        handler.postDelayed(this, delayIntroduction);
      }
    }
  };

  /**
   * Milliseconds between introductions once the grid is full; initGrid sets it to the time the pan
   * needs to move one column width.
   */
  private int delayIntroduction;

  /**
   * Extra pixels the detail view extends past the right screen edge, giving room for its slow
   * leftward pan.
   */
  private int detailOverflow;
  private View detailLabelView;
  private int detailLabelViewGravity;
  /**
   * nanoTime when the detail view appeared; the pan callback measures both the detail pan and its
   * 9.6 second timeout from it.
   */
  private long detailViewPanEpoch;

  /**
   * Base time of the grid pan; makeRoomIfNecessary advances it by the shifted time so the pan
   * continues from the shifted position.
   */
  private long gridViewPanEpoch;

  /**
   * Set by pendRestart; the next layout change clears it and restarts, so initGrid measures the
   * new size.
   */
  private boolean hasPendingRestart;

  private boolean isLandscape;
  private final Runnable showingGridRunnable = new Runnable() {
    @Override
    public void run() {
      setState(State.SHOWING_GRID);
    }
  };
  private final Runnable restartRunnable = new Runnable() {
    @Override
    public void run() {
      restart();
    }
  };
  /**
   * nanoTime of the last touch or grid start; more than 30 seconds past it, a full grid may open a
   * random detail.
   */
  private long interactionEpoch;

  private final Random random;
  private final ZeroStateView zeroStateView;

  private final GestureDetector gestureDetector;
  private int numRows;
  private int colWidth;
  private int rowHeight;
  private int numCols;
  /**
   * View size in pixels captured by initGrid, used to size the detail view and its label.
   */
  private Point viewBounds = new Point();


  private float aspectRatio;

  /**
   * Adapter id of the tile whose detail view is shown; handed back to the adapter when showGrid
   * recycles that view.
   */
  private String detailTileId;

  private State state = State.SHOWING_NOTHING;

  public TileDreamView(Context context, TileAdapter adapter, Runnable onExit) {
    super(context);
    this.context = context;
    gestureDetector = new GestureDetector(context, new TileGestureDetector());

    this.adapter = adapter;
    random = new Random();
    this.onExit = onExit;
    choreographer = Choreographer.getInstance();
    setBackgroundColor(Color.BLACK);


    zeroStateView = new ZeroStateView(context);
    zeroStateView.setVisibility(View.GONE);
    zeroStateView.setText(adapter.getZeroStateLabelText());
    zeroStateView.setTextColor(Color.WHITE);
    zeroStateView.setTextSize(20);
    zeroStateView
        .setCompoundDrawablesWithIntrinsicBounds(adapter.getZeroStateLabelIcon(), 0, 0, 0);
    zeroStateView.setCompoundDrawablePadding(8);
    zeroStateView.setAlpha(0.5f);
    zeroStateView.setGravity(Gravity.CENTER_VERTICAL);

    LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    addView(zeroStateView, lp);

    gridView = new FrameLayout(context);
    // A fixed 20000 px width keeps tiles placed past the screen's right edge inside the grid's own
    // bounds so they are drawn while sliding in; the grid moves by translation, not by layout.
    gridView.setLayoutParams(new LayoutParams(20000, LayoutParams.MATCH_PARENT));
    gridView.setBackgroundColor(Color.BLACK);
    gridView.setVisibility(View.GONE);
    addView(gridView);

    // Added last, so it draws above the grid; transitionToDetail also brings it to the front.
    detailView = new FrameLayout(context);
    detailView.setVisibility(View.GONE);
    detailView.setBackgroundColor(Color.BLACK);
    addView(detailView);

    // A restart from here runs after the new layout, so initGrid's getWidth and getHeight read the
    // new size rather than the old one.
    addOnLayoutChangeListener(new OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or,
          int ob) {
        if (hasPendingRestart) {
          LOG
              .d(
                  false,
                  "onLayoutChange after a pending restart. new(%s,%s,%s,%s) old(%s,%s,%s,%s)",
                  l, t, r, b, ol, ot, or, ob);
          hasPendingRestart = false;
          restart();
        }
      }
    });
  }

  /**
   * Sums gridWidth, so the result is in column units, not a count of columns: two columns of
   * widths 1 and 2 give 3.
   */
  private int getExistingCols() {
    int numExistingCols = 0;
    for (TileColumn tc : tileColumns) {
      numExistingCols += tc.gridWidth;
    }
    return numExistingCols;
  }

  /**
   * Must run after layout, since it reads this view's size. Example: 1920 x 1080 in landscape
   * gives 3 visible columns of 640 px, rows of 360 px and aspectRatio 640/360 ≈ 1.78; numCols then
   * becomes 4.
   */
  private void initGrid() {
    gridView.setVisibility(View.VISIBLE);
    // showGrid also recycles any detail view left from before.
    showGrid();
    gridView.removeAllViews();
    // Tiles of the previous grid go back to the adapter before the queue is cleared.
    for (TileColumn tc : tileColumns) {
      for (Tile tile : tc.tiles) {
        adapter.recycleTile(tile.v, tile.id);
      }
    }
    tileColumns.clear();
    viewBounds = new Point(getWidth(), getHeight());
    int orientation = context.getResources().getConfiguration().orientation;
    isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
    numRows = 3;
    numCols = isLandscape ? 3 : 2;
    colWidth = viewBounds.x / numCols;
    rowHeight = viewBounds.y / numRows;
    aspectRatio = colWidth / (float) rowHeight;
    /* numRows = number of tiles in a column = 3 for both portrait and landscape */
    /* numCols = 3 for landscape, 2 for portrait */
    ++numCols; // one extra column beyond the visible ones
    // The pan moves 1 px every 100 ms, so one column width takes 100 * colWidth ms: 640 px gives
    // 64000 ms.
    delayIntroduction = 100 * colWidth;
    LOG.d(false, "delayIntroduction=" + delayIntroduction);
    detailOverflow = 100;
    detailView.setLayoutParams(new LayoutParams(viewBounds.x + detailOverflow,
        LayoutParams.MATCH_PARENT));

    // Clearing pending callbacks first keeps one introduction chain and one pan callback; posting
    // the frame callback twice would run the pan twice per frame, each copy re-posting itself.
    handler.removeCallbacks(showingGridRunnable);
    handler.removeCallbacks(introduceRunnable);
    handler.post(introduceRunnable);
    gridViewPanEpoch = System.nanoTime();
    lastShift = 0;
    interactionEpoch = System.nanoTime();
    choreographer.removeFrameCallback(panFrameCallback);
    choreographer.postFrameCallback(panFrameCallback);
  }

  private void introduceTileColumn(TileColumn tc) {
    LOG.d(false, "introduceTileColumn()");
    // Old columns are pushed out first; shiftDelay is 700 ms when that happened, else 0, and
    // delays the new tiles' slide-in.
    int shiftDelay = makeRoomIfNecessary(tc.gridWidth);

    int numExistingCols = getExistingCols();
    tileColumns.add(tc);
    for (Tile tile : tc.tiles) {
      int w = tile.gridWidth * colWidth;
      int h = tile.gridHeight * rowHeight;
      // The flipper's second child is a black view; transitionToDetail flips to it so the tile's
      // spot shows black while it zooms.
      ViewFlipper vf = new WorkaroundViewFlipper(context);
      vf.addView(tile.v);
      View eraseView = new View(context);
      eraseView.setBackgroundColor(Color.BLACK);
      vf.addView(eraseView);

      // From here on tile.v is the flipper rather than the adapter's view, for hit tests,
      // recycling and detail transitions.
      tile.v = vf;
      tile.v.setLayoutParams(new FrameLayout.LayoutParams(w, h));
      // Starts two columns beyond the grid's right end and slides left by numCols + 1 columns,
      // ending at (1 + numExistingCols + gridX) columns. With numCols 4, no existing columns,
      // gridX 0 and colWidth 640, the tile goes from 3840 to 640 px, which the grid's -colWidth
      // offset puts at screen x 0.
      int startX = (1 + numExistingCols + numCols + 1 + tile.gridX) * colWidth;
      tile.v.setTranslationX(startX);
      tile.v.setTranslationY(tile.gridY * rowHeight);
      gridView.addView(tile.v);
      int duration = 500 + random.nextInt(500);
      tile.v.animate().setStartDelay(shiftDelay)
          .translationXBy(-(1 + numCols) * colWidth)
          .setInterpolator(new DecelerateInterpolator(2)).setListener(null)
          .setDuration(duration).start();
    }
    numExistingCols = getExistingCols();
    boolean moreNewColumnsRemaining = numExistingCols < numCols;
    if (lastShift == 0) {
      // Only for the first column: the first shift is planned shiftDelay plus one second ahead,
      // converted to nanoseconds.
      lastShift = System.nanoTime() + 1000000 * (shiftDelay + 1000);
    }
    // Once the grid holds numCols units it counts as showing after the slide; only then may a
    // random detail open, and only after 30 seconds without touch.
    if (!moreNewColumnsRemaining) {
      handler.postDelayed(showingGridRunnable, shiftDelay);
      boolean inactive = (System.nanoTime() - interactionEpoch) / 1000000 > 30000;
      boolean random1Chance = random.nextInt(1) == 0;
      if (inactive && random1Chance) {
        handler.postDelayed(randomlyShowDetailRunnable, 1000 + (shiftDelay + delayIntroduction / 4));
      }
    }
    // While the grid fills, the next column is requested about a second later; once full, the wait
    // adds delayIntroduction, one column width of pan.
    handler.postDelayed(introduceRunnable, 1000
        + ((moreNewColumnsRemaining ? 0 : delayIntroduction) + shiftDelay));
  }

  /**
   * Moves the touch into grid coordinates, then tests each tile's translated box; edges are
   * exclusive, so a touch exactly on a border matches nothing. Returns the first match in queue
   * order, or null.
   */
  private Tile locateTile(MotionEvent e) {
    Tile result = null;
    float ex = e.getX();
    float ey = e.getY();
    ex -= gridView.getTranslationX();
    ey -= gridView.getTranslationY();
    for (TileColumn tc : tileColumns) {
      for (Tile t : tc.tiles) {
        float x = t.v.getTranslationX();
        float y = t.v.getTranslationY();
        float x2 = x + t.v.getWidth();
        float y2 = y + t.v.getHeight();
        boolean onX = ex > x && ex < x2;
        boolean onY = ey > y && ey < y2;
        LOG.d(false,
            String.format("down ex=%s ey=%s x=%s y=%s x2=%s y2=%s", ex, ey, x, y, x2, y2));
        if (onX && onY) {
          return t;
        }
      }
    }

    return result;
  }

  /**
   * Always sets UPDATING_GRID, even when nothing is removed; the state stays there until
   * showingGridRunnable runs. Returns the delay in ms callers wait for the removals.
   */
  private int makeRoomIfNecessary(int width) {
    setState(State.UPDATING_GRID);
    int numExisting = getExistingCols();
    int neededWidth = width + numExisting;
    // Example: numCols 4, 4 units on screen and a new column of width 1 give extraWidth 1, so the
    // head column goes; with 2 units on screen, extraWidth is -1 and nothing moves.
    int extraWidth = neededWidth - numCols;
    int shiftDelay = extraWidth <= 0 ? 0 : 700;
    if (extraWidth > 0) {
      int remaining = extraWidth;
      int totalRemovedPx = 0;
      // Removes whole columns from the head until the excess is covered, so a head column of width
      // 2 can free more than needed.
      while (remaining > 0) {
        TileColumn tc = tileColumns.remove();
        remaining -= tc.gridWidth;
        // Each removed tile slides to a translationX of minus its column's width, and is removed
        // from its parent and recycled once the slide ends.
        int px = -tc.gridWidth * colWidth;
        for (Tile tile : tc.tiles) {
          int duration = 500 + random.nextInt(500);
          tile.v.animate().setStartDelay(0).translationX(px)
              .setInterpolator(new DecelerateInterpolator(1)).setDuration(duration)
              .setListener(removeAfterAnimation(tile.v, tile.id)).start();
        }
        totalRemovedPx -= tc.gridWidth * colWidth;
      }

      // The remaining tiles slide left by the removed width after 200 ms, closing the gap.
      for (TileColumn tc : tileColumns) {
        for (Tile tile : tc.tiles) {
          tile.v
              .animate()
              .setStartDelay(200).translationXBy(totalRemovedPx)
              .setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500)
              .setListener(null)
              .start();
        }
      }

      // The shift is dated 700 ms ahead, matching the returned shiftDelay.
      long timeToShift = 700000000 + System.nanoTime();
      if (lastShift > 0) {
        // tx is how far the pan moved since the last shift, at 1 px per 100 ms: a dt of 64000 ms
        // gives 640 px. The grid moves right by tx, and advancing gridViewPanEpoch by dt makes
        // positionGrid keep that offset once the frame callback resumes.
        final long dt = timeToShift - lastShift;
        float tx = (float) (dt / 1000000 / 100);
        LOG.d(false, "shift dt " + dt + " tx " + tx);
        gridView.animate().translationXBy(tx).setStartDelay(200)
            .setListener(new AnimatorAdapter() {
              @Override
              public void onAnimationStart(Animator animation) {
                // The frame callback is removed while the shift animates, so positionGrid cannot
                // overwrite the animated translation.
                choreographer.removeFrameCallback(panFrameCallback);
              }

              @Override
              public void onAnimationEnd(Animator animation) {
                gridViewPanEpoch += dt;
                choreographer.postFrameCallback(panFrameCallback);
              }
            }).setDuration(500)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .start();
        gridView.setTranslationX(gridView.getTranslationX() + tx);
      }
      lastShift = timeToShift;
    }
    return shiftDelay;
  }

  /**
   * Position comes from elapsed time rather than per-frame steps, so dropped frames do not change
   * the speed. Integer division moves it in whole pixels: 2550 ms gives -25 - colWidth; the extra
   * -colWidth puts grid x colWidth at screen x 0.
   */
  private void positionGrid(long frameTimeNanos) {
    long dt = frameTimeNanos - gridViewPanEpoch;
    dt /= 1000000;
    float alpha = dt / 100;
    gridView.setTranslationX((int) -alpha - colWidth);
  }

  /**
   * Returns a listener that, once the animation ends, removes the view from its parent and passes
   * it back to the adapter.
   */
  private Animator.AnimatorListener removeAfterAnimation(final View v, final String id) {
    return new AnimatorAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // A view already detached still goes back to the adapter.
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) {
          parent.removeView(v);
        }
        adapter.recycleTile(v, id);
      }
    };
  }

  private void setState(State newState) {
    LOG.d(false, "setState(%s)", newState);
    this.state = newState;
  }

  /**
   * Leaves gridView's visibility untouched. Only the first detail child is recycled, with its tile
   * id, before the layer is emptied.
   */
  private void showGrid() {
    setState(State.SHOWING_GRID);
    zeroStateView.setVisibility(View.GONE);
    detailView.setVisibility(View.GONE);
    if (detailView.getChildCount() > 0) {
      View existingDetailView = detailView.getChildAt(0);
      adapter.recycleDetailView(existingDetailView, detailTileId);
      detailTileId = null;
    }
    detailView.removeAllViews();
  }

  private void showNothing() {
    setState(State.SHOWING_NOTHING);
    zeroStateView.setVisibility(View.GONE);
    gridView.setVisibility(View.GONE);
    detailView.setVisibility(View.GONE);
  }

  /**
   * restart's showNothing has already hidden the other layers, so only the label shows.
   */
  private void showZeroState() {
    setState(State.SHOWING_ZERO_STATE);
    zeroStateView.reset();
    zeroStateView.setVisibility(View.VISIBLE);
  }

  /**
   * Does nothing unless pressedTile is set and has detail. The tile's flipper zooms to fill this
   * view in 200 ms, then the detail layer appears and the adapter's detail view is fetched in the
   * background.
   */
  private void transitionToDetail() {
    LOG.d(false, "transitionToDetail()");
    if (pressedTile == null) {
      LOG.d(false, "Pressed is null");
    } else if (!pressedTile.hasDetail) {
      LOG.d(false, "Pressed has no detail");
    } else {
      setState(State.TRANSITIONING_TO_DETAIL);
      // The cast holds because introduceTileColumn wrapped every tile view in a ViewFlipper.
      final ViewFlipper vf = (ViewFlipper) pressedTile.v;
      vf.setAlpha(0f);
      detailTileId = pressedTile.id;
      pressedTile = null;
      int width = vf.getWidth();
      int height = vf.getHeight();
      final float initX = vf.getTranslationX();
      final float initY = vf.getTranslationY();
      int newWidth = getWidth();
      int newHeight = getHeight();
      LOG.d(false, "newWidth " + newWidth + " windowx " + viewBounds.x);
      // Scaling is about the view's center, so the offsets center it: a 640 x 360 tile in a 1920 x
      // 1080 view gets scale 3 and offsets 640 and 360. Subtracting the grid's translation cancels
      // its pan, giving a screen position.
      float scaleX = (float) newWidth / (float) width;
      float scaleY = (float) newHeight / (float) height;
      int offsetX = (newWidth - width) / 2;
      int offsetY = (newHeight - height) / 2;
      vf.animate()
      .setInterpolator(new AccelerateDecelerateInterpolator())
      .setStartDelay(0)
      .scaleX(scaleX)
      .alpha(1)
      .translationX(-gridView.getTranslationX() + offsetX)
      .scaleY(scaleY)
      .translationY(offsetY)
      .setDuration(200)
      .setListener(
          new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              // The detail pan starts now; the alpha reset is needed because transitionToGrid
              // fades this layer to 0.
              detailViewPanEpoch = System.nanoTime();
              setState(State.SHOWING_DETAIL);
              gridView.setVisibility(View.GONE);
              detailView.setAlpha(1);
              detailView
              .setTranslationX(detailOverflow);
              detailView.bringToFront();
              detailView.setVisibility(View.VISIBLE);
              background.execute(new Runnable() {
                @Override
                public void run() {
                  // Runs on the background executor as the adapter contract requires; a null view
                  // sends the screen back to the grid.
                  final View v = adapter.getDetailView(context, detailTileId,
                      onExitRunnable);
                  if (v == null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        transitionToGrid();
                      }
                    });
                  } else {
                    v.setAlpha(0);
                    // Looked up before the view is attached; attaching happens on the Handler's
                    // thread.
                    detailLabelView = v.findViewById(R.id.screensaver_detail_label);
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        detailView.addView(v);
                        v.animate().alpha(1).setDuration(500).start();
                        if (detailLabelView != null) {
                          LayoutParams lp = (LayoutParams) detailLabelView
                              .getLayoutParams();
                          // In landscape the label keeps its own gravity; in portrait it is forced
                          // to BOTTOM and spans the screen width, otherwise it spans the screen
                          // height. The cast needs the label's params to be
                          // FrameLayout.LayoutParams.
                          detailLabelViewGravity = isLandscape ? lp.gravity
                              : Gravity.BOTTOM;
                          lp.gravity = detailLabelViewGravity;
                          if (detailLabelViewGravity == Gravity.BOTTOM) {
                            detailLabelView.getLayoutParams().width = viewBounds.x;
                          } else {
                            detailLabelView.getLayoutParams().height = viewBounds.y;
                          }
                          detailLabelView.setAlpha(0);
                          detailLabelView.animate().alpha(1)
                          .setDuration(500).setStartDelay(1000)
                          .start();
                        }
                      }
                    });
                  }
                }
              });
              // The zoomed flipper returns to its grid place and size; this showNext wraps from
              // the black child back to the tile, ready for when the grid returns.
              vf.setScaleX(1);
              vf.setScaleY(1);
              vf.setTranslationX(initX);
              vf.setTranslationY(initY);
              vf.setInAnimation(null);
              vf.setOutAnimation(null);
              vf.showNext();
            }
          }).start();
      // Shows the black child during the zoom.
      vf.showNext();
      vf.bringToFront();
    }
  }

  /**
   * Fades the detail layer out over 400 ms above the now visible grid, then recycles it and
   * reschedules the next introduction so the wait since the last shift still totals
   * delayIntroduction: with 64000 ms and 50000 ms elapsed, the next comes in 14000 ms, never below
   * 0.
   */
  private void transitionToGrid() {
    setState(State.TRANSITIONING_TO_GRID);
    LOG.d(false, "transitionToGrid()");
    gridView.setVisibility(View.VISIBLE);
    detailView.animate().setDuration(400).alpha(0).setListener(new AnimatorAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        handler.removeCallbacks(introduceRunnable);
        showGrid();
        long elapsed = (System.nanoTime() - lastShift) / 1000000;
        LOG.d(false, "dt = " + elapsed);
        handler.postDelayed(introduceRunnable, Math.max(delayIntroduction - elapsed, 0));
      }
    }).start();
  }

  /**
   * Consumes every event. In zero state any touch, including the first down, reports a label click
   * and exits. Otherwise an up or cancel clears the pressed highlight before the gesture detector
   * sees the event.
   */
  @Override
  public boolean onTouchEvent(MotionEvent e) {
    interactionEpoch = System.nanoTime();
    if (state == State.SHOWING_ZERO_STATE) {
      adapter.onClickZeroStateLabel();
      onExit.run();
    } else {
      if (state == State.SHOWING_GRID
          && (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP)
          && pressedTile != null) {
        pressedTile.v.setPressed(false);
      }
      gestureDetector.onTouchEvent(e);
    }
    return true;
  }

  /**
   * The restart itself waits for the next layout change.
   */
  public void pendRestart() {
    LOG.d(false, "pendRestart()");
    hasPendingRestart = true;
  }

  /**
   * Only zeroes numRows; the next initGrid sets it back to 3.
   */
  public void reset() {
    LOG.d(false, "reset()");
    numRows = 0;
  }

  public void restart() {
    LOG.d(false, "restart()");
    showNothing();
    background.execute(new Runnable() {
      @Override
      public void run() {
        adapter.restart();
        final boolean thenEmpty = adapter.isEmpty();
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (thenEmpty) {
              showZeroState();
            } else {
              initGrid();
            }
          }
        });
      }
    });
  }

  /**
   * Stops panning, introductions and random detail; other posted runnables such as
   * showingGridRunnable or restartRunnable stay queued.
   */
  public void stop() {
    LOG.d(false, "stop()");
    choreographer.removeFrameCallback(panFrameCallback);
    handler.removeCallbacks(introduceRunnable);
    handler.removeCallbacks(randomlyShowDetailRunnable);
    numRows = 0;
  }

  private enum State {
    SHOWING_NOTHING,
    SHOWING_ZERO_STATE,
    SHOWING_GRID,
    UPDATING_GRID,
    TRANSITIONING_TO_DETAIL,
    SHOWING_DETAIL,
    TRANSITIONING_TO_GRID;

    /**
     * The pan callback moves the detail layer in these states, including the fade back to the
     * grid.
     */
    public boolean isDetailVisible() {
      return this == SHOWING_DETAIL || this == TRANSITIONING_TO_GRID;
    }

    /**
     * The grid pans in these states, including while the detail layer fades away above it.
     */
    public boolean isGridVisible() {
      return this == SHOWING_GRID || this == TRANSITIONING_TO_GRID || this == UPDATING_GRID;
    }
  }

  /**
   * getDetailView and newTileColumn run on the background executor, as do restart and isEmpty, one
   * after the other; the recycle calls come on the Handler's thread.
   */
  public interface TileAdapter {
    /**
     * Called inside a background thread.
     */
    View getDetailView(final Context context, String id, Runnable onExitRunnable);

    /**
     * Returns a localized string resource id for the label to display beneath an icon when there
     * are no tiles.
     */
    int getZeroStateLabelText();

    /**
     * Returns a drawable resource id for the icon to display when there are no tiles.
     */
    int getZeroStateLabelIcon();

    /**
     * Clears state used to compute {@link #isEmpty()} such that when next called {@link #isEmpty()}
     * will either return true or compute new information to return false.
     */
    void restart();

    /**
     * Called when user clicks the label with the icon when there are no tiles.
     */
    void onClickZeroStateLabel();

    /**
     * True iff there is no content to show to user. This method should not perform any content
     * updating. Only check to see the existing state is empty.
     */
    boolean isEmpty();

    /**
     * Called inside a background thread, generate a new {@link TileColumn} to add to the end of
     * the grid.
     *
     * @param context The context to use when creating new views.
     * @param numRows The number of tile units that must fit vertically.
     * @param aspectRatio the aspectratio of each tile unit.
     * @param maxNumColumns The max amount of screen space available, in tile units.
     * @param onExitRunnable Runnable that exits the screensaver.
     * @return A column of tiles, packed together to fit into numRows tile units, or null.
     */
    TileColumn newTileColumn(Context context, int numRows, float aspectRatio, int maxNumColumns,
        Runnable onExitRunnable);

    /**
     * Called on UI thread, return a view for a tile in order to recycle the memory used by it.
     */
    void recycleTile(View v, String id);

    /**
     * Called on UI thread, return a view for a detail view for {@code detailViewTileId} in order
     * to recycle the memory used by it.
     */
    void recycleDetailView(View existingDetailView, String detailViewTileId);
  }

  /**
   * gridWidth, in column units, adds to the width getExistingCols reports; its tiles are placed
   * relative to the column's left edge.
   */
  public static class TileColumn {
    final int gridWidth;
    final Tile[] tiles;

    public TileColumn(int gridWidth, Tile... tiles) {
      this.gridWidth = gridWidth;
      this.tiles = tiles;
    }
  }

  /**
   * Placement in grid units: gridX offsets from its column's left edge, gridY from the top row,
   * and gridWidth by gridHeight times colWidth by rowHeight gives the pixel size. v is replaced by
   * a flipper once introduced.
   */
  public static class Tile {
    final String id;
    final int gridWidth;
    final int gridHeight;
    final int gridX;
    final int gridY;
    View v;

    /**
     * Whether this tile should respond to pressing to show a detail view.
     */
    boolean hasDetail = true;

    public Tile(String id, View v, int gridWidth, int gridHeight, int gridX, int gridY) {
      this.id = id;
      this.v = v;
      this.gridWidth = gridWidth;
      this.gridHeight = gridHeight;
      this.gridX = gridX;
      this.gridY = gridY;
    }
  }

  private class TileGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      if (state == State.SHOWING_GRID) {
        Tile tile = locateTile(e);
        // A touch between tiles clears the last press, so its tap opens nothing.
        pressedTile = tile;
        if (tile != null) {
          pressedTile.v.setPressed(true);
        }
      }
      return true;
    }

    /**
     * In the grid a tap opens the tile found by onDown, or nothing if the touch landed between
     * tiles; in the detail view a tap returns to the grid.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      if (state == State.SHOWING_GRID) {
        transitionToDetail();
      } else if (state == State.SHOWING_DETAIL) {
        transitionToGrid();
      }
      return true;
    }

    /**
     * A leftward fling faster than 500 px/s outside UPDATING_GRID pushes out every column, since
     * asking room for numCols units makes the excess equal all existing units. The restart waits
     * 700 ms for the slide-out, or runs at once if the grid was empty.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
        float velocityY) {
      LOG.d(false, "Fling vx " + velocityX);
      if (velocityX < -500 && state != State.UPDATING_GRID) {
        int waitForRemovals = makeRoomIfNecessary(numCols);
        handler.postDelayed(restartRunnable, waitForRemovals);
      } else {
        return super.onFling(e1, e2, velocityX, velocityY);
      }
      return true;
    }
  }

  /**
   * Re-posts itself each frame, so it runs until removed by stop, initGrid or a grid shift. The
   * detail layer pans 1 px per 100 ms to the left.
   */
  private Choreographer.FrameCallback panFrameCallback = new Choreographer.FrameCallback() {
    @Override
    public void doFrame(long frameTimeNanos) {
      if (state.isGridVisible()) {
        positionGrid(frameTimeNanos);
      }
      if (state.isDetailVisible()) {
        long dt = frameTimeNanos - detailViewPanEpoch;
        dt /= 1000000;
        float alpha = dt / 100;
        detailView.setTranslationX((int) -alpha);
        if (detailLabelView != null) {
          // The label moves by the opposite amount, so it stays fixed on screen; with RIGHT
          // gravity it sits in the 100 px overflow, and shifting back by detailOverflow puts its
          // right edge at the screen's right edge.
          if (detailLabelViewGravity == Gravity.RIGHT) {
            alpha -= detailOverflow;
          }
          detailLabelView.setTranslationX((int) alpha);
        }
        // After 9600 ms the pan has moved 96 px, under the 100 px overflow, so the layer's right
        // edge never comes into view; the grid is positioned for this frame before fading back.
        if (state == State.SHOWING_DETAIL
            && dt >= 9600) {
          positionGrid(frameTimeNanos);
          transitionToGrid();
        }
      }
      choreographer.postFrameCallback(panFrameCallback);
    }
  };

}
