package android.support.v4.view;

import com.google.apps.dots.android.dotslib.widget.IconId;

/**
 * A {@link PagerAdapter} whose pages also carry an icon, shown with the page title in the chrome.
 */
public abstract class DotsPagerAdapter extends PagerAdapter {

  /**
   * Returns the icon of the page at the given position, or null when it has none.
   */
  public abstract IconId getPageIconId(int position);
}
