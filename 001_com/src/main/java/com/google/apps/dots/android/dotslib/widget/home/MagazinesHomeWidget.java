/*
 * Hosts a grid of titles, an issue list and a carousel, plus an empty placeholder and an
 * all-archived placeholder, and shows one of the three lists at a time according to viewState.
 * Attaching to a window creates one MagazinesHomeAppList, hands it to all three lists, and listens
 * for its changes to toggle the placeholders and refresh the host activity's action bar. pause and
 * resume unregister and re-register that list, and resume unregisters first when the account
 * changed while paused. Switching lists fades the new one in and hides the others only after a
 * delay.
 */
package com.google.apps.dots.android.dotslib.widget.home;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.MagazinesHomeActivity;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.widget.Restorable;

import java.util.List;

/**
 * A RelativeLayout that contains 3 different views in different configurations and selectively
 * displays one of them, depending on what data is in view.
 */
public class MagazinesHomeWidget extends RelativeLayout implements Restorable {

  /**
   * Built lazily by the static getters below and shared by every instance; null until first
   * requested.
   */
  public static Transform smallThumbTransform = null;
  public static Transform thumbTransform = null;

  public static final float SMALL_THUMB_TRANSFORM_SCALE = 0.3f;
  public static final float THUMB_TRANSFORM_SCALE = 0.7f;

  /**
   * Values for viewState; setViewVisibilityForState shows only the list whose constant matches and
   * hides the other two.
   */
  public static final int VIEW_NONE = 0;
  public static final int VIEW_TITLES = 1;
  public static final int VIEW_ISSUES = 2;
  public static final int VIEW_CAROUSEL = 3;

  private static final int FADE_TRANSITION_MILLIS = 100;
  public static final String DISPLAYED_APP_FAMILY = "magazinesHomeWidget_DisplayedAppFamily";
  public static final String DEFAULT_POSITION = "magazinesHomeWidget_DefaultPosition";
  public static final String DISPLAYED_APP = "magazinesHomeWidget_DisplayedApp";
  public static final String DISPLAYED_VIEW = "magazinesHomeWidget_DisplayedView";

  private final LayoutInflater layoutInflater;
  private final MagazinesHomeTitlesView titlesView;
  private final MagazinesHomeIssuesView issuesView;
  private final MagazinesHomeCarouselView carouselView;

  private final Handler handler;
  private final View emptyView;
  private final View allArchivedView;

  private MagazinesHomeAppList appList;
  /**
   * Runs setViewVisibilityForState on the handler; switchVisibilityTo schedules it after the fade
   * so the previous list stays visible underneath until the new one has faded in.
   */
  private final DelayedRunnable setViewVisibilitiesRunnable;

  /**
   * The constructor never applies this state, so the lists start with whatever visibility the
   * inflated layout gives them.
   */
  private int viewState = VIEW_CAROUSEL;
  private MagazinesHomeActivity magazinesHomeActivity = null;
  /**
   * Captured in pause and compared by name in resume to detect an account switch.
   */
  private Account currentAccount;
  private boolean paused = false;

  public MagazinesHomeWidget(Context context) {
    this(context, null, 0);
  }

  public MagazinesHomeWidget(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MagazinesHomeWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    layoutInflater = LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.magazines_home_widget, this, true);
    // The two placeholders are inflated after the main layout and hidden at once; update decides
    // when either appears.
    layoutInflater.inflate(R.layout.magazines_home_empty_widget, this, true);
    layoutInflater.inflate(R.layout.magazines_home_all_archived_widget, this, true);

    emptyView = findViewById(R.id.home_empty);
    emptyView.setVisibility(GONE);

    allArchivedView = findViewById(R.id.home_all_archived);
    allArchivedView.setVisibility(GONE);

    titlesView = (MagazinesHomeTitlesView) findViewById(R.id.home_titles);
    issuesView = (MagazinesHomeIssuesView) findViewById(R.id.home_issues);
    carouselView = (MagazinesHomeCarouselView) findViewById(R.id.home_carousel);
    // Register the carousel view for a context menu.
    if (context instanceof Activity) {
      ((Activity) context).registerForContextMenu(carouselView);
      // Only kept when the context is a MagazinesHomeActivity; otherwise it stays null and update
      // skips the action bar refresh.
      if (context instanceof MagazinesHomeActivity) {
        magazinesHomeActivity = (MagazinesHomeActivity) context;
      }
    }
    handler = new Handler();
    setViewVisibilitiesRunnable = new DelayedRunnable(handler,
        new Runnable() {
          @Override
          public void run() {
            setViewVisibilityForState();
          }
        });
  }

  /**
   * Takes the default transform scaled by 0.3, then rebuilds it with performance and purgeable
   * set; later calls return the cached result.
   */
  public static Transform getSmallThumbTransform() {
    if (smallThumbTransform == null) {
      smallThumbTransform = DotsDepend.util().getScaledDefaultTransform(SMALL_THUMB_TRANSFORM_SCALE);
      smallThumbTransform = new Transform.Builder(smallThumbTransform)
          .performance(true).purgeable(true).build();
    }
    return smallThumbTransform;
  }

  public static Transform getThumbTransform() {
    if (thumbTransform == null) {
      thumbTransform = DotsDepend.util().getScaledDefaultTransform(THUMB_TRANSFORM_SCALE);
      thumbTransform = new Transform.Builder(thumbTransform)
          .performance(true).purgeable(true).build();
    }
    return thumbTransform;
  }

  /**
   * Does nothing until onAttachedToWindow has created appList; register is followed by update so
   * the list reloads on each registration.
   */
  private void registerForUpdates() {
    if (appList != null) {
      appList.register();
      appList.update();
    }
  }

  private void setViewVisibilityForState() {
    titlesView.setVisibility((viewState == VIEW_TITLES) ? VISIBLE : GONE);
    issuesView.setVisibility((viewState == VIEW_ISSUES) ? VISIBLE : GONE);
    carouselView.setVisibility((viewState == VIEW_CAROUSEL) ? VISIBLE : GONE);
  }

  private void unregisterForUpdates() {
    if (appList != null) {
      appList.unregister();
    }
  }

  /**
   * Only the issue list has a family name; every other state returns null.
   */
  public String getAppFamilyName() {
    if (viewState == VIEW_ISSUES) {
      return issuesView.getAppFamilyName();
    }
    return null;
  }

  public MagazinesHomeAppList getAppList() {
    return appList;
  }

  public MagazinesHomeCarouselView getCarouselView() {
    return carouselView;
  }

  public int getViewState() {
    return viewState;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Created here rather than in the constructor because it needs the view's Handler, which
    // getHandler supplies once the view is attached.
    appList = new MagazinesHomeAppList(getContext(), getHandler());
    titlesView.setAppList(appList);
    issuesView.setAppList(appList);
    carouselView.setAppList(appList);

    // Every change to the list re-checks whether a placeholder should show.
    appList.addListener(new MagazinesHomeAppList.AppListListener() {
      @Override
      public void onChange() {
        MagazinesHomeWidget.this.update();
      }
    });

    // Runs once before registering so the placeholders reflect the list's current state straight
    // away.
    update();
    registerForUpdates();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    unregisterForUpdates();
  }

  /**
   * The paused flag makes repeated calls harmless; the account is remembered for the comparison in
   * resume.
   */
  public void pause() {
    if (!paused) {
      paused = true;
      currentAccount = DotsDepend.prefs().getAccount();
      unregisterForUpdates();
    }
  }

  @Override
  public void restoreInstanceState(Bundle instanceState) {
    carouselView.restoreInstanceState(instanceState);
  }

  public void resume() {
    if (paused) {
      paused = false;
      // When the signed-in account name differs from the one saved at pause, the list is
      // unregistered before registering again; with no saved account the comparison is skipped.
      if (currentAccount != null && !currentAccount.name.equals(DotsDepend.prefs().getAccount().name)) {
        unregisterForUpdates();
      }
      registerForUpdates();
    }
  }

  @Override
  public void saveInstanceState(Bundle outState) {
    carouselView.saveInstanceState(outState);
  }

  public void showCarousel() {
    switchVisibilityTo(VIEW_CAROUSEL);
  }

  /** Show the issue list of the given app family ID. */
  public void showIssueListForFamily(String familyId) {
    issuesView.setAppFamilyId(familyId);
    switchVisibilityTo(VIEW_ISSUES);
  }

  public void showTitleList() {
    switchVisibilityTo(VIEW_TITLES);
  }

  public void switchVisibilityTo(int newState) {
    // Asking for the current state returns early, so there is no fade and no scheduled hide.
    if (newState == viewState) {
      return;
    }
    View to;
    // Any state other than carousel or issues, VIEW_NONE included, targets the titles grid.
    if (newState == VIEW_CAROUSEL) {
      to = carouselView;
    } else if (newState == VIEW_ISSUES) {
      to = issuesView;
    } else {
      to = titlesView;
    }
    boolean fade = true;
    // The target is raised and shown first, then any visible placeholder is raised above it so an
    // empty or all-archived message stays on top.
    bringChildToFront(to);
    to.setVisibility(VISIBLE);
    if (emptyView.getVisibility() == VISIBLE) {
      bringChildToFront(emptyView);
    }
    if (allArchivedView.getVisibility() == VISIBLE) {
      bringChildToFront(allArchivedView);
    }
    viewState = newState;

    if (fade) {
      AnimationUtil.fade(to, FADE_TRANSITION_MILLIS, AnimationUtil.FADE_IN, null);
      // The other lists are hidden after 500 ms, five times the 100 ms fade; for example, going
      // from carousel to titles fades titles in over 100 ms and hides the carousel at 500 ms.
      setViewVisibilitiesRunnable.postDelayed(FADE_TRANSITION_MILLIS * 5, true);
    } else {
      setViewVisibilityForState();
    }
  }

  public void update() {
    List<MagazinesHomeAppList.Entry> entries = appList.getEntries();
    // A placeholder appears only once the list is initialized and has no entries: the all-archived
    // view when hidden entries exist, otherwise the empty view. Before initialization or with any
    // entries, both are hidden.
    if (appList.isInitialized() && entries.size() == 0) {
      if (appList.hasHiddenEntries()) {
        allArchivedView.setVisibility(VISIBLE);
        bringChildToFront(allArchivedView);
      } else {
        emptyView.setVisibility(VISIBLE);
        bringChildToFront(emptyView);
      }
    } else {
      emptyView.setVisibility(GONE);
      allArchivedView.setVisibility(GONE);
    }
    if (magazinesHomeActivity != null) {
      magazinesHomeActivity.updateActionBar();
    }
  }
}
