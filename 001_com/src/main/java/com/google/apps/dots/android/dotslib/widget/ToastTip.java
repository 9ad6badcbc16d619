package com.google.apps.dots.android.dotslib.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.R;

/**
 * A "Toast" - class whose sole purpose it is to allow you
 * to keep a tooltip on the screen as long as you like,
 * using a common interface to avoid having to use specialized helper classes
 * or methods which make pages/views harder to compose together dynamically.
 */
public class ToastTip extends Toast {
 
  private Activity activity;
  private int messageResId;
  private boolean showing = false;
  /**
   * Counted in seconds by show(): the timer runs for duration - 2 seconds and then shows once
   * more.
   */
  private long duration;
  private CountDownTimer timer;

  /**
   * Initializes a new ToastTip
   * @param parentActivity
   * The activity owner of the window of this toast
   */
  public ToastTip(Activity parentActivity) {
    super(parentActivity);
    activity = parentActivity;
  }

  @Override
  /**
   * Dismiss the currently displayed toast, if one exists
   */
  public void cancel() {
    showing = false;
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    super.cancel();
  }
  
  /**
   * Meant to have the same interface as Toast.setDuration (ignoring the element of timing)
   * Instead, used to guarantee how many seconds the ToastTip should live on the screen
   * @param millis
   * How long, in integral seconds, this ToastTip should stay on the screen for
   */
  @Override
  public void setDuration(int millis) {
    // The base Toast always gets 0 (LENGTH_SHORT); the requested length is kept here and enforced
    // by show().
    super.setDuration(0);
    duration = millis;
    if(duration < 2) duration = 2; 
  }
  
  /**
   * Sets the string resource id which is displayed through this toast
   * @param strResid
   * Resource id of the string to use
   */
  public void setText(int strResid) {
    this.messageResId = strResid;
  }

  @Override
  /**
   * Tells our toast to show for at least as many seconds as it's set to be.
   * Note that if the ToastTip is canceled before the duration is up, it
   * disregards the set duration and cancels itself
   */
  public void show() {
    // Runs on every call, including re-shows from the timer. Only the first call starts a timer,
    // because showing guards it.
    super.show();
    if (!showing) {
      showing = true;
        // Helper countdown timer; a plain Android Toast disappears after a short time,
        // so it is shown again every second until the duration is up,
        // or until cancel() is called.
      timer = new CountDownTimer(1000 * (duration - 2), 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
          if (showing) {
            show();
          }
        }

        @Override
        public void onFinish() {
          if (showing) {
            show();
            // Cleared after the last show, so a later show() starts a fresh timer.
            showing = false;
          }
        }
      }.start();
    }
  }

  /**
   * Draws the toast tip above and slightly to the left of the given view.
   */
  public void showAbove(View view) {
    // Does nothing while already showing; otherwise the view is inflated again each time.
    if (!showing) {
      LayoutInflater inflater = activity.getLayoutInflater();
      View layout = inflater.inflate(R.layout.tooltip, null);
      layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      setView(layout);

      TextView textView = (TextView) layout.findViewById(R.id.text);
      textView.setText(messageResId);

      ImageView imageView = (ImageView) layout.findViewById(R.id.image);

      // setTranslationX needs API 11, so positioning runs only there and with a view. Otherwise
      // the arrow image is hidden and default placement is used.
      if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        int[] viewOnScreenCoords = new int[2];
        view.getLocationOnScreen(viewOnScreenCoords);
        Rect viewBounds = new Rect(viewOnScreenCoords[0], viewOnScreenCoords[1], viewOnScreenCoords[0]
            + view.getWidth(),
            viewOnScreenCoords[1] + view.getHeight());
        int trueViewRight = viewBounds.right - view.getPaddingRight();
        int trueViewLeft = viewBounds.left + view.getPaddingLeft();
        int trueViewWidth = trueViewRight - trueViewLeft;
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int displayWidth = wm.getDefaultDisplay().getWidth();
        int displayHeight = wm.getDefaultDisplay().getHeight();
        Rect visibleDisplayRect = new Rect();
        view.getWindowVisibleDisplayFrame(visibleDisplayRect);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        layout.measure(unspecified, unspecified);
        imageView.measure(unspecified, unspecified);
        // How far the tip would pass the screen's left edge if its right edge lined up with the
        // view's. Example: tip 300 wide and view right at 200 give 100.
        int widthBeyondScreen = Math.max(0,
            Math.min(displayWidth, layout.getMeasuredWidth()) - viewBounds.right);
        int trueImageRight = imageView.getMeasuredWidth() - imageView.getPaddingRight();
        int trueImageLeft = imageView.getPaddingLeft();
        int trueImageWidth = trueImageRight - trueImageLeft;

        // Centres the arrow over the view's padded content, then moves it back by the shift that
        // keeps the tip on screen.
        int translationX = (imageView.getPaddingRight() - view.getPaddingRight())
            + (trueImageWidth - trueViewWidth) / 2 - widthBeyondScreen;
        imageView.setTranslationX(translationX);
        // Offsets count from the right and bottom edges: the tip's right edge sits at the view's
        // right edge, less the overflow, and its bottom sits at the view's top.
        setGravity(Gravity.RIGHT | Gravity.BOTTOM, displayWidth - viewBounds.right
            - widthBeyondScreen, displayHeight - viewBounds.top);
      } else {
        imageView.setVisibility(View.GONE);
      }

      show();
    }
  }
}
