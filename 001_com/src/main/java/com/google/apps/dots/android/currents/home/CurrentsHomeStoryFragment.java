/*
 * Hosts a pager of home pages supplied by CurrentsHomeStoryPagerAdapter and tracks two
 * CurrentsHomeState values: desiredState, what callers asked to show, and currentState, what the
 * pager and the active page last reported. Callers push a target through setDesiredState or
 * updateEditionCollection. updateViewState then finds its page in the adapter, shows a loading
 * view until the page exists, moves the pager there and hands any section part to that page's
 * view. Page selections and section views from the active page build new current states, and
 * section views are reported to the hosting activity's EventHandler. A page-change listener draws
 * a drop shadow and shifts page views when a drag crosses into a different app, and the fake-drag
 * methods let outside code nudge the pager by a fraction.
 */
package com.google.apps.dots.android.currents.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.DotsViewPager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.fragment.DotsFragment;
import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.widget.AudioControlBar;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.apps.dots.android.dotslib.widget.LoadingView;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Shows a pager of home pages, one per category and application.
 */
public class CurrentsHomeStoryFragment extends DotsFragment implements
  CurrentsHomePageViewBase.EventHandler {
  private static final Logd LOGD = Logd.get(CurrentsHomeStoryFragment.class);
  /**
   * Pager scroll X captured when a fake drag begins; fakeDragTo measures every later move against
   * it.
   */
  private int fakeDragStartX;
  private static final long AUDIO_AUTO_HIDE_DURATION = 5000L;
  private DotsViewPager pager;
  private CurrentsHomeStoryPagerAdapter pagerAdapter;
  private View pagerDropShadow;
  private AudioControlBar audioControlBar;
  private LoadingView loadingView;
  /**
   * Null until a page is selected. onSectionPageViewed copies its category, app and app page, so
   * it relies on this being set.
   */
  private CurrentsHomeState currentState;
  /**
   * State the pager has been asked to show; cleared once it becomes the current state.
   */
  private CurrentsHomeState desiredState;
  private EventHandler eventHandler;
  /**
   * The one page view that currently has this fragment as its event handler and is marked active.
   */
  private CurrentsHomePageViewBase<?> lastPageView;

  /**
   * Negative fractions clamp to 0, and the target is a tenth of fraction times width to the left.
   * The move is the gap between that target and the distance already scrolled, so calls head for a
   * fixed point instead of adding up. Example: width 1000, fraction 0.5, start X 2000 and scroll X
   * 2000 gives toX -50 and a move of -50; once scroll X is 2050, the same call gives 0.
   */
  private void fakeDragTo(float fraction) {
    fraction = fraction < 0f ? 0f : fraction;
    // scale the drag distance down to a tenth of the requested fraction
    float fixFractional = .10f;
    float toX = -fraction * (pager.getWidth()) * fixFractional;
    float currentX = toX - (fakeDragStartX - pager.getScrollX());
    pager.fakeDragBy(currentX);
  }

  private void notifyOnSectionPageViewed(int pageIdx) {
    CurrentsHomePageViewBase<?> childView = pagerAdapter.getPageView(pageIdx);
    if (childView != null) {
      childView.notifyOnSectionPageViewed();
    }
  }

  /** Responds to the fact that a new page is now current. */
  private void onCurrentPageHasChanged(int currentPageIdx) {
    // The previous view is detached and deactivated before the new one is attached, so only one
    // page at a time sends section events here.
    CurrentsHomePageViewBase<?> currentView = pagerAdapter.getPageView(currentPageIdx);
    if (currentView != lastPageView) {
      if (lastPageView != null) {
        lastPageView.setEventHandler(null);
        lastPageView.setActive(false);
      }
      currentView.setEventHandler(this);
      currentView.setActive(true);
      lastPageView = currentView;
    }
  }

  private void setCurrentState(final CurrentsHomeState state) {
    // An equal state is ignored. desiredState is cleared only when the whole state matches,
    // section fields included. For example, a desired state naming section "s" stays pending after
    // the page is selected (which reports a null section) until the page view reports "s".
    if (!Objects.equal(state, currentState)) {
      currentState = state;
      LOGD.i("setCurrentState: %s", currentState);
      if (Objects.equal(currentState, desiredState)) {
        desiredState = null;
        LOGD.i("Clearing desired state");
      }
    }
  }

  private void setDesiredState(CurrentsHomeState state, boolean forceUpdate) {
    // forceUpdate reruns the lookup even when the state equals the current one, for instance after
    // the adapter's list changed.
    if (!Objects.equal(state, currentState) || forceUpdate) {
      desiredState = state;
      LOGD.i("setDesiredState: %s", state);
      updateViewState();
    }
  }

  private void updateViewState() {
    // desiredState is not cleared here, so if its page is missing (-1) the loading view stays
    // until a later call finds it.
    if (desiredState != null) {
      int page = pagerAdapter.findPage(desiredState.category, desiredState.appId);
      LOGD.i("Going to page: %d of %d for %s", page, pagerAdapter.getCount(), desiredState);
      if (page == -1) {
        loadingView.setVisibility(View.VISIBLE);
        pager.setVisibility(View.INVISIBLE);
      } else {
        loadingView.setVisibility(View.INVISIBLE);
        pager.setVisibility(View.VISIBLE);
        boolean notifyStoryPageViewed = false;
        if (pager.getCurrentItem() != page) {
          // Jumps without animation and activates the new page view right away.
          pager.setCurrentItem(page, false);

          onCurrentPageHasChanged(page);

          notifyStoryPageViewed = true;
        }
        CurrentsHomePageViewBase<?> pageView = pagerAdapter.getPageView(page);
        // The section part is passed down only when the desired state names a section and the page
        // view exists. A category-and-app target stops at the page switch.
        if (desiredState != null &&
            (desiredState.sectionId != null) &&
            pageView != null) {
          pageView.setDesiredState(desiredState);
          notifyStoryPageViewed = true;
        }
        if (notifyStoryPageViewed) {
          notifyOnSectionPageViewed(page);
        }
      }
    }
  }

  public AudioControlBar getAudioControlBar(){
    return audioControlBar;
  }

  /** Returns the design of the app shown on the current page. */
  public DotsShared.ApplicationDesign getCurrentAppDesign() {
    int currentPage = pager.getCurrentItem();
    return pagerAdapter.getAppDesign(currentPage);
  }

  public IconId getCurrentPageIconId() {
    int currentPage = pager.getCurrentItem();
    return pagerAdapter.getPageIconId(currentPage);
  }

  /**
   * Returns the title of the current page in {@link ViewPager}.
   */
  public String getCurrentPageTitle() {
    int currentPage = pager.getCurrentItem();
    return pagerAdapter.getPageTitle(currentPage);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Stays registered for the fragment's view and pushes the pager's measured size into the
    // adapter on every layout pass.
    getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
      .OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        pagerAdapter.setSize(pager.getMeasuredWidth(), pager.getMeasuredHeight());
      }
    });
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The hosting activity must implement EventHandler, or this cast throws ClassCastException.
    eventHandler = (EventHandler) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.currents_home_story_fragment, null);
    pager = ((DotsViewPager) layout.findViewById(R.id.pager));

    pagerDropShadow = layout.findViewById(R.id.pager_drop_shadow);
    loadingView = (LoadingView) layout.findViewById(R.id.loading);
    audioControlBar = ((AudioControlBar) layout.findViewById(R.id.audio_control_bar));
    audioControlBar.setAutoHideDuration(AUDIO_AUTO_HIDE_DURATION);
    loadingView.disableActionBarToggle();
    loadingView.hideMessage();
    pagerAdapter = new CurrentsHomeStoryPagerAdapter(getActivity());
    // Ignore child horizontal scrolling
    pager.ignoreChildHorizontalScrolling();
    pager.setAdapter(pagerAdapter);

    pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      // Per-slot translation and bring-to-front flags for the three views returned by
      // getPageViews, rebuilt on each onPageScrolled call.
      private final boolean[] isFrontPage = new boolean[3];
      private final int[] pageTranslation = new int[3];
      private int scrollState = ViewPager.SCROLL_STATE_IDLE;
      private int currentItemAtDragStart;
      // Set at drag start. Each is true only when the neighbour in that direction (next item for a
      // left drag, previous for a right drag) belongs to a different app. onPageScrolled draws
      // nothing otherwise.
      private boolean useTransformationOnLeftDrag;
      private boolean useTransformationOnRightDrag;

      @Override
      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      public void onPageScrollStateChanged(int state) {
        scrollState = state;
        switch (scrollState) {
          case ViewPager.SCROLL_STATE_DRAGGING: {
            pagerDropShadow.setVisibility(View.INVISIBLE);
            final int currentItem = pager.getCurrentItem();
            currentItemAtDragStart = currentItem;
            useTransformationOnLeftDrag = false;
            useTransformationOnRightDrag = false;

            // A real (not fake) drag turns off automatic bouncing.
            if (!pager.isFakeDragging() && DotsDepend.prefs().autoBounceIsEnabled()) {
              DotsDepend.prefs().disableAutoBounce();
            }

            // Translation and alpha need Honeycomb. Below it both flags stay false, so
            // onPageScrolled always returns early.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
              String currentAppId = pagerAdapter.getAppId(currentItem);
              String leftDragAppId = pagerAdapter.getAppId(currentItem + 1);
              String rightDragAppId = pagerAdapter.getAppId(currentItem - 1);
              useTransformationOnLeftDrag = !Objects.equal(currentAppId, leftDragAppId);
              useTransformationOnRightDrag = !Objects.equal(currentAppId, rightDragAppId);
            }
            break;
          }
          case ViewPager.SCROLL_STATE_SETTLING: {
            break;
          }
          // Once scrolling stops, the shadow is hidden and any translation left on the page views
          // is reset to 0.
          case ViewPager.SCROLL_STATE_IDLE: {
            final View[] pageViews = pager.getPageViews();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
              if (pagerDropShadow.getVisibility() != View.INVISIBLE) {
                pagerDropShadow.setVisibility(View.INVISIBLE);
              }
              for (View view : pageViews) {
                if (view != null && view.getTranslationX() != 0) {
                  view.setTranslationX(0);
                }
              }
            }
            break;
          }
        }
      }

      @Override
      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Temporarily pause the background task queues while the view pager is scrolling.
        DotsAsyncTask.pauseQueuesTemporarily();

        // ViewPager reports the left page of the visible pair. That equals the drag-start item
        // when moving toward the next item, and is the previous item when moving back.
        boolean isCurrentItem = position == currentItemAtDragStart;
        if (isCurrentItem && !useTransformationOnLeftDrag ||
            !isCurrentItem && !useTransformationOnRightDrag) {
          return;
        }
        if (pagerDropShadow.getVisibility() != View.VISIBLE) {
          pagerDropShadow.setVisibility(View.VISIBLE);
        }
        // Keeps the shadow at the leading edge of the incoming page. Example: width 1000 and
        // offset 250 give 749 and alpha 7.49, clamped to 1, so the shadow fades only within the
        // last 100 pixels.
        int translation = pager.getWidth() - positionOffsetPixels - 1;
        pagerDropShadow.setTranslationX(translation);
        float alpha = 10f * translation / pager.getWidth();
        pagerDropShadow.setAlpha(DotsMathUtil.clamp(alpha, 0f, 1f));

        if (isCurrentItem) {
          for (int i = 0; i < 3; i++) {
            pageTranslation[i] = 0;
            isFrontPage[i] = false;
          }
          final View[] pageViews = pager.getPageViews();
          final int width = pager.getWidth();
          // Slot 1 is used when the drag started on the first item, and slot 2 otherwise. The
          // offset is minus half of the uncovered width: width 1000 and offset 400 give -300.
          int settlingItem = currentItemAtDragStart == 0 ? 1 : 2;
          int offset = -(width - positionOffsetPixels) / 2;
          if (isCurrentItem) {
            switch (scrollState) {
              case ViewPager.SCROLL_STATE_DRAGGING: {
                isFrontPage[1] = true;
                pageTranslation[2] = offset;
                break;
              }
              case ViewPager.SCROLL_STATE_SETTLING: {
                // While settling, if the pager has already moved off the start item, the slot one
                // lower is used.
                if (currentItemAtDragStart != pager.getCurrentItem() && settlingItem > 1) {
                  settlingItem--;
                }
                // At zero offset nothing is shifted, so a settled page keeps translation 0.
                if (positionOffsetPixels > 0) {
                  pageTranslation[settlingItem] = offset;
                  isFrontPage[settlingItem - 1] = true;
                }
                break;
              }
            }
          }
          // All three slots are written on each call, so stale translations are overwritten with
          // 0. Null views are skipped.
          for (int i = 0; i < 3; i++) {
            View child = pageViews[i];
            if (child != null) {
              child.setTranslationX(pageTranslation[i]);
              if (isFrontPage[i]) {
                child.bringToFront();
              }
            }
          }
        }
      }

      @Override
      public void onPageSelected(int position) {
        DotsCategory category = pagerAdapter.getCategory(position);
        String appId = pagerAdapter.getAppId(position);
        int appPage = pagerAdapter.getAppPage(position);
        // Reacts only when category, app or app page differ from the current state. The new state
        // carries no section, and its summary is taken from the adapter.
        if (currentState == null || !Objects.equal(appId, currentState.appId) || !Objects.equal
          (category, currentState.category) || appPage != currentState.appPage) {
          int pos = pager.getCurrentItem();
          CurrentsHomeState currentState = new CurrentsHomeState(category, appId, appPage, null, 0, null);
          currentState.appSummary = pagerAdapter.getAppSummary(pos);
          // The local shadows the field; setCurrentState is what stores it.
          setCurrentState(currentState);
          onCurrentPageHasChanged(pos);
          notifyOnSectionPageViewed(pos);
        }
      }
    });
    return layout;
  }

  @Override
  public void onDestroy() {
    pagerAdapter.close();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    pagerAdapter.pause();
  }

  @Override
  public void onResume() {
    super.onResume();
    pagerAdapter.resume();
    DotsActivity activity = (DotsActivity) getActivity();
  }

  @Override
  public void onSectionPageViewed(String sectionId, int sectionPage, String postId) {
    int pos = pager.getCurrentItem();
    CurrentsHomeState state =
        new CurrentsHomeState(
            currentState.category,
            currentState.appId,
            currentState.appPage,
            sectionId,
            sectionPage,
            postId);
    state.appSummary = pagerAdapter.getAppSummary(pos);
    setCurrentState(state);

    if (eventHandler != null) {
      LOGD.i("notifyOnStoryPageViewed - %s", currentState.toString());
      eventHandler.onStoryPageViewed(currentState);
    }
  }

  public void resetScrollFraction() {
    if (pager.isFakeDragging()) {
      pager.endFakeDrag();
    }
  }

  public void setDesiredState(CurrentsHomeState desiredState) {
    setDesiredState(desiredState, false);
  }

  /**
   * Has no effect unless a fake drag started by startScrollFractionAnimation is still running.
   */
  public void setScrollFraction(float fraction) {
    if (pager.isFakeDragging()) {
      fakeDragTo(fraction);
    }
  }

  public boolean shouldForceSlidePanel() {
    return pager.getCurrentItem() == 0;
  }

  public void startScrollFractionAnimation(float fraction) {
    // beginFakeDrag returns false while the user is dragging, and then nothing moves.
    if (pager.beginFakeDrag()) {
      fakeDragStartX = pager.getScrollX();
      fakeDragTo(fraction);
    }
  }

  public void updateEditionCollection(List<CategoryAndApp> categoryAndAppList,
                                      CurrentsHomeState desiredState) {
    // The adapter is updated first so findPage in updateViewState sees the new list.
    pagerAdapter.updateEditionCollection(categoryAndAppList);
    // Force the update even when the state equals the current one.
    setDesiredState(desiredState, true);
  }

  public interface EventHandler {
    void onStoryPageViewed(CurrentsHomeState state);
  }
}
