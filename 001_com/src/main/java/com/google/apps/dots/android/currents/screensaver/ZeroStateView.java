/*
 * A text view that places itself at random inside its parent and keeps jumping to new random
 * spots. A Handler drives it with START and MOVE messages. reset queues START, which places the
 * view without animation. Each MOVE moves it, animated unless disabled, and schedules the next
 * MOVE after the delay while the view is visible. onMeasure gives the first position and sets
 * isFirst, so the next message only schedules a move without changing the position.
 */
package com.google.apps.dots.android.currents.screensaver;

import static android.os.Build.VERSION_CODES.JELLY_BEAN;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Control for displaying the zero state of the app: usually a logo that moves to random positions
 * within its parent over time.
 */
@TargetApi(JELLY_BEAN)
public class ZeroStateView extends TextView {

  public static final int MOVE = 2;
  public static final int START = 1;

  /**
   * Defaults are 10 s between moves and a 2 s animation; setAnimationParams replaces them.
   */
  private int delay = 10000;
  private int animTime = 2000;
  private boolean animate = true;
  private boolean isFirst;

  private Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      boolean skipAnimation = !animate;
      switch (msg.what) {
        case START:
          // START has no break, so it runs the MOVE code with animation turned off.
          skipAnimation = true;
        case MOVE:
          int w = getMeasuredWidth();
          PointF p = getNewPosition();
          if (isFirst) {
            isFirst = false;
            if (getVisibility() == VISIBLE) {
              sendEmptyMessageDelayed(MOVE, delay);
            }
          } else if (w > 0 & p != null) {
            if (skipAnimation) {
              setX(p.x);
              setY(p.y);
            } else {
              animate().x(p.x).y(p.y).setDuration(animTime).start();
            }
            // Clearing pending MOVEs before sending the next one keeps no more than one in the
            // queue.
            removeMessages(MOVE);
            if (getVisibility() == VISIBLE) {
              sendEmptyMessageDelayed(MOVE, delay);
            }
          } else if (getVisibility() == VISIBLE) {
              removeMessages(MOVE);
              sendEmptyMessageDelayed(MOVE, delay);
          }
          break;
      }

    }

  };

  public ZeroStateView(Context context) {
    super(context);
  }

  public ZeroStateView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ZeroStateView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Gets a new position for the icon.
   */
  private PointF getNewPosition() {
    View parent = (View) getParent();
    if (parent == null) {
      return null;
    }
    float width = parent.getMeasuredWidth();
    float height = parent.getMeasuredHeight();
    float iconWidth = getMeasuredWidth();
    float iconHeight = getMeasuredHeight();
    // Each coordinate falls in [0, parent size − own size), which keeps the view inside its
    // parent. Example: a parent 1000 wide and a view 200 wide give x in [0, 800).
    return new PointF((float) (Math.random() * (width - iconWidth)),
        (float) (Math.random() * (height - iconHeight)));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The origin check makes this placement happen only while the view is still at (0,0), so later
    // measures do not move it again.
    if (getMeasuredWidth() > 0 && getX() == 0 && getY() == 0) {
      PointF p = getNewPosition();
      setX(p.x);
      setY(p.y);
      isFirst = true;
    }
  }

  /**
   * Clearing both message types first makes reset restart the cycle rather than add a second one.
   */
  public void reset() {
    mHandler.removeMessages(START);
    mHandler.removeMessages(MOVE);
    mHandler.sendEmptyMessage(START);
  }
  
  public void setAnimationParams(boolean animate, int delay, int animationTime) {
    this.animate = animate;
    this.delay = delay;
    animTime = animationTime;
  }

}
