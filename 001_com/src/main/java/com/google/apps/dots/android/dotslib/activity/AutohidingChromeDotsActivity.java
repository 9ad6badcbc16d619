package com.google.apps.dots.android.dotslib.activity;

/**
 * A DotsActivity, that will show its chrome when {@code #showChromeBar} is called. The chrome will
 * then automatically be hidden after a delay.
 */
public class AutohidingChromeDotsActivity extends DotsActivity {

  /**
   * In milliseconds: 3000 means the chrome hides 3 seconds after being shown.
   */
  private final static int ACTION_BAR_OFF_DELAY_TIME = 3000;

  private final Runnable hideChromeRunnable = new Runnable() {
    @Override
    public void run() {
      // This skips hiding while the window is inactive.
      if (getWindow().isActive()) {
        hideChromeBar();
      }
    }
  };

  protected void cancelHideChrome() {
    asyncHelper.removeCallbacks(hideChromeRunnable);
  }

  @Override
  public void hideChromeBar() {
    hideChromeBarNow();
  }

  protected void hideChromeBarNow() {
    super.hideChromeBar();
    // Cancelling keeps an earlier scheduled hide from firing again.
    cancelHideChrome();
  }

  protected void hideChromeSoon() {
    asyncHelper.postDelayed(hideChromeRunnable, ACTION_BAR_OFF_DELAY_TIME);
  }

  @Override
  public void showChromeBar() {
    showChromeBarNow();
    // showChromeBarNow cancels any pending hide first, so each call restarts the 3-second timer.
    asyncHelper.postDelayed(hideChromeRunnable, ACTION_BAR_OFF_DELAY_TIME);
  }

  protected void showChromeBarNow() {
    super.showChromeBar();
    cancelHideChrome();
  }
}
