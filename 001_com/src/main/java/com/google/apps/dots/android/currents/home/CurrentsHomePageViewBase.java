/*
 * Abstract FrameLayout base for one home pager page that keeps active and paused flags and
 * forwards their changes to subclass hooks. setActive, pause and resume act only on a real change:
 * they log it using getPage() and then call onActiveChanged, onPause or onResume.
 * notifyOnSectionPageViewed passes the section, section page and post from the overridable getters
 * to the registered EventHandler.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.protos.dots.DotsShared;

/**
 * A view corresponding to a page, which is largely a content viewer for a single section.
 */
public abstract class CurrentsHomePageViewBase<T extends CurrentsHomeStoryPagerAdapter.Page>
    extends FrameLayout {
  private static final Logd LOGD = Logd.get(CurrentsHomePageViewBase.class);

  public CurrentsHomePageViewBase(Context context) {
    this(context, null);
  }

  public CurrentsHomePageViewBase(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CurrentsHomePageViewBase(Context context, AttributeSet attrs, int defStyleId) {
    super(context, attrs, defStyleId);
  }

  public interface EventHandler {
    void onSectionPageViewed(String currentSectionId, int currentSectionPage, String currentPostId);
  }

  /**
   * Both flags start false, so a new page is inactive but counts as resumed.
   */
  private boolean isActive;
  private boolean isPaused;
  private EventHandler eventHandler;

  public DotsShared.ApplicationDesign getAppDesign() {
    return null;
  }

  public String getCurrentPostId() {
    return null;
  }

  public String getCurrentSectionId() {
    return null;
  }

  public int getCurrentSectionPage() {
    return 0;
  }

  public abstract T getPage();

  public boolean isActive() {
    return isActive;
  }

  @Override
  public boolean isOpaque() {
    return true;
  }

  /**
   * Called when the page becomes active or inactive.
   */
  protected void onActiveChanged(boolean active) {
  }

  protected void onPause() {
  }

  protected void onResume() {
  }

  public void notifyOnSectionPageViewed() {
    // The notification is dropped when no handler is set or the page is paused, and it is not
    // replayed on resume.
    if (eventHandler != null && !isPaused) {
      eventHandler.onSectionPageViewed(getCurrentSectionId(), getCurrentSectionPage(),
          getCurrentPostId());
    }
  }

  public void pause() {
    if (!isPaused) {
      isPaused = true;
      // getPage() must be non-null here, because toString is called on its result.
      LOGD.i("Page %s is now %s", getPage().toString(), isPaused ? "PAUSED" : "RESUMED");
      onPause();
    }
  }

  public void resume() {
    if (isPaused) {
      isPaused = false;
      LOGD.i("Page %s is now %s", getPage().toString(), isPaused ? "PAUSED" : "RESUMED");
      onResume();
    }
  }

  public void setActive(boolean active) {
    // A repeated value is ignored, so onActiveChanged runs only on transitions.
    if (isActive != active) {
      isActive = active;
      LOGD.i("Page %s is now %s", getPage().toString(), isActive ? "ACTIVE" : "INACTIVE");
      onActiveChanged(active);
    }
  }

  public void setDesiredState(CurrentsHomeState state) {
  }

  public void setEventHandler(EventHandler eventHandler) {
    this.eventHandler = eventHandler;
  }

  public abstract void updatePage(T page);
}
