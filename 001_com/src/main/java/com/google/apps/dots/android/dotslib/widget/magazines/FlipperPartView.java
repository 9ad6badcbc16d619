/*
 * Shows one child per flipper state, building each child lazily through a ListAdapter and caching
 * it in stateViews by state index. Skip-to and skip-by events from the dispatcher move the
 * StateSwitcher at once and then queue a Transition. processPendingTransitions runs the queue one
 * step at a time. A step waits while the new child is still loading, and resumes from
 * onLoadComplete. It also waits while the new view fades in, and unblockAndProcessPendingRunnable
 * releases it. Each finished step dispatches off and on events for the old and new states, and
 * cleanup then drops hidden views that are neither current nor upcoming. getStateView calls the
 * adapter, so setPartAdapter has to run before any state view is built.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListAdapter;

import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsNativeBody;

import java.util.LinkedList;

/**
 * A view that implements the flipper concept. A flipper renders one of its children at a time. The index to the child
 * being displayed is referred to as the flipper's current 'state'.
 */
public class FlipperPartView extends FramePartView {

  private final EventDispatcher.EventScope eventScope;
  private final StateSwitcher switcher;
  private final String partId;
  private final boolean enqueueTransitions = true;
  private final boolean waitUntilLoaded = true;
  private final int adjacentStateWindow = 0;
  /**
   * Only the first three queued transitions count as upcoming, which keeps their views alive
   * during cleanup.
   */
  private final int upcomingStateWindow = 3;

  private int currentState;
  private boolean isLoaded;

  private final SparseArray<View> stateViews;
  private ListAdapter partAdapter;

  /**
   * The state shown before the current transition. Its view is faded out and its off event is
   * dispatched.
   */
  private int oldState;

  private static class Transition {
    public final int state;
    public final int animationMillis;

    public Transition(int state, int animationMillis) {
      this.state = state;
      this.animationMillis = animationMillis;
    }
  }

  private Transition currentTransition;
  private final LinkedList<Transition> pendingTransitions = Lists.newLinkedList();
  /**
   * True while the current transition waits for the new child to finish loading.
   */
  private boolean wasCurrentTransitionBlockedOnLoad;
  private boolean blockNextTransition;
  private boolean isDestroyed;

  /**
   * Runs when the fade-in ends, or after the animation time when there is no view. It clears the
   * block and moves to the next queued transition.
   */
  private final Runnable unblockAndProcessPendingRunnable = new Runnable() {
    @Override
    public void run() {
      blockNextTransition = false;
      processPendingTransitions();
    }
  };

  public FlipperPartView(Context context, NativeBodyContext nbContext, EventDispatcher.EventScope eventScope,
      DotsNativeBody.NativeBodyPart part) {
    super(context, nbContext);
    stateViews = new SparseArray<View>();
    DotsNativeBody.FlipperDetails flipper = part.getFlipperDetails();
    switcher = new StateSwitcher(flipper.getInitialState(), part.getChildrenCount(),
        flipper.getLoopAround());
    this.eventScope = eventScope;
    // With no children there is nothing to load, so the flipper counts as loaded from the start.
    if (switcher.stateCount == 0) {
      isLoaded = true;
    }
    partId = part.getPartId();
    // Event URIs are built from the part id, so a part without an id gets no skip handlers and
    // dispatches no on or off events.
    if (!Strings.isNullOrEmpty(partId)) {
      configureEvents(nbContext.getEventDispatcher());
    }
  }

  /**
   * Tears down views that are no longer required and ensures views for the current and upcoming states are available.
   */
  private void cleanup() {
    for (int i = 0; i < switcher.stateCount; i++) {
      int distance = distanceToCurrentState(i);
      // A distant state that is not upcoming loses its view only while that view is invisible, so
      // a view still fading out is kept until a later cleanup.
      if (distance > 0 && !isStateUpcoming(i)) {
        View view = stateViews.get(i);
        if (view != null && view.getVisibility() != VISIBLE) {
          removeView(view);  // removeView() calls requestLayout() for us
          stateViews.remove(i);
        }
      } else {
        // The current and upcoming states get views. Only the current view (distance 0) is visible
        // when it is created.
        getStateView(i, distance == 0);
      }
    }
  }

  private void configureEvents(EventDispatcher eventDispatcher) {
    // Configure all the skip-to events.
    for (int i = 0; i < switcher.stateCount; i++) {
      final int index = i;
      eventDispatcher.addCallback(EventCode.FLIPPER_DO_SKIP_TO.forPart(partId, index), eventScope,
          new EventDispatcher.EventCallback() {
            @Override
            public void onEvent(Uri eventUri) {
              // The switcher moves right away, so switcher.state can run ahead of currentState
              // while transitions are still queued.
              switcher.skipTo(index);
              doTransition(new Transition(switcher.state, getAnimationMillis(eventUri)));
            }
          });
    }
    // Configure all the skip-by events.
    for (int i = -(switcher.stateCount - 1); i < switcher.stateCount; i++) {
      final int delta = i;
      eventDispatcher.addCallback(EventCode.FLIPPER_DO_SKIP_BY.forPart(partId, delta), eventScope,
          new EventDispatcher.EventCallback() {
            @Override
            public void onEvent(Uri eventUri) {
              switcher.skipBy(delta);
              doTransition(new Transition(switcher.state, getAnimationMillis(eventUri)));
            }
          });
    }
  }

  /**
   * The absolute distance in number of steps from the current state to the given target state.
   */
  private int distanceToCurrentState(int targetState) {
    int distance = Math.abs(currentState - targetState);
    if (switcher.loopAround) {
      // With loop-around, the shorter way around counts. For 5 states, current 0 and target 4, abs
      // gives 4, and min(4, 5-4) gives 1.
      distance = Math.min(distance, switcher.stateCount - distance);
    }
    return distance;
  }

  private void doTransition(Transition transition) {
    pendingTransitions.addLast(transition);
    processPendingTransitions();
  }

  private int getAnimationMillis(Uri eventUri) {
    Integer animationMillis = UriUtil.getIntQueryParameterQuietly(eventUri, "animationMillis");
    // With no usable animationMillis parameter, the transition uses 0 ms.
    return animationMillis != null ? animationMillis : 0;
  }

  private View getStateView(final int state, boolean immediatelyVisible) {
    View view;
    int stateViewIndex = stateViews.indexOfKey(state);
    if (stateViewIndex < 0) {
      if (!isDestroyed) {
        view = partAdapter.getView(state, null, this);
      } else {
        view = null;
      }
      // After the view is detached the cache stores null, so later lookups return null without
      // calling the adapter.
      stateViews.put(state, view);
      if (view != null) {
        addView(view);
        // New views start invisible unless they are for the current state, so they can be faded in
        // later.
        view.setVisibility(immediatelyVisible ? VISIBLE : INVISIBLE);
      }
    } else {
      view = stateViews.valueAt(stateViewIndex);
    }
    return view;
  }

  /**
   * Whether the current view is actively loading. Only returns <code>true</code> if the current view is a
   * <code>NativeWidget</code> and has its <code>isLoadComplete()</code> method return <code>false</code>.
   */
  private boolean isCurrentChildLoading() {
    // Builds the current view if needed, so the loading check always has a view to test unless the
    // flipper is detached.
    View currentView = getStateView(currentState, false);
    return currentView instanceof NativeWidget && !((NativeWidget) currentView).isLoadComplete();
  }

  private boolean isCurrentTransitionBlockedOnLoad() {
    return waitUntilLoaded && isCurrentChildLoading();
  }

  /**
   * Whether the given state is expected in the near future (that is, if it is the next <code>upcomingStateWindow</code>
   * states in the pending transitions).
   */
  private boolean isStateUpcoming(int state) {
    // Looks only at the first upcomingStateWindow entries of the queue, in order.
    for (int i = 0; i < upcomingStateWindow; i++) {
      if (i < pendingTransitions.size()) {
        Transition t = pendingTransitions.get(i);
        if (t.state == state) {
          return true;
        }
      } else {
        break;
      }
    }
    return false;
  }

  @Override
  public boolean isLoadComplete() {
    // Latches: once the children report loaded, the flipper stays loaded.
    isLoaded = isLoaded || super.isLoadComplete();
    return isLoaded;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    isDestroyed = true;
  }

  @Override
  public void onLoadComplete() {
    super.onLoadComplete();
    if (switcher.stateCount > 0) {
      if (wasCurrentTransitionBlockedOnLoad) {
        // Rechecks the current child, because this callback may come before that child has
        // finished loading.
        wasCurrentTransitionBlockedOnLoad = isCurrentTransitionBlockedOnLoad();
        if (!wasCurrentTransitionBlockedOnLoad) {
          proceedWithCurrentTransition();
        }
      }
    }
  }

  private void proceedWithCurrentTransition() {
    // Must be reached only when the new child is not blocking on load.
    Preconditions.checkState(!wasCurrentTransitionBlockedOnLoad);
    // Fade the old state view out.
    View oldView = getStateView(oldState, false);
    if (oldView != null) {
      // cleanup waits for the fade-out to finish, so the old view is invisible by the time cleanup
      // may remove it.
      AnimationUtil.fade(oldView, currentTransition.animationMillis,
          AnimationUtil.FADE_OUT, new Runnable() {
            @Override
            public void run() {
              cleanup();
            }
          });
    } else {
      cleanup();
    }
    // Fade the next state view into visibility.
    blockNextTransition = true;
    if (!Strings.isNullOrEmpty(partId)) {
      EventDispatcher eventDispatcher = nbContext.getEventDispatcher();
      eventDispatcher
          .dispatch(EventCode.FLIPPER_OFF.forPart(partId, oldState));
      eventDispatcher
          .dispatch(EventCode.FLIPPER_ON.forPart(partId, currentState));
    }
    View newView = getStateView(currentState, false);
    if (newView != null) {
      newView.bringToFront();
      AnimationUtil.fade(newView, currentTransition.animationMillis, AnimationUtil.FADE_IN,
          unblockAndProcessPendingRunnable);
    } else {
      postDelayed(unblockAndProcessPendingRunnable, currentTransition.animationMillis);
    }
  }

  private void processPendingTransitions() {
    if (blockNextTransition) {
      return;
    }

    // Process the next transition; skipping over transitions to the current state.
    Transition pendingTransition = null;
    // Drops queued transitions to the state already shown. With current 2 and a queue of [2, 2,
    // 3], both 2s are removed and 3 runs.
    while (!pendingTransitions.isEmpty()) {
      pendingTransition = pendingTransitions.removeFirst();
      if (pendingTransition.state != currentState) {
        break;
      }
      pendingTransition = null;
    }

    if (pendingTransition != null) {
      currentTransition = pendingTransition;
      oldState = currentState;
      currentState = currentTransition.state;
      getStateView(currentState, false);
      wasCurrentTransitionBlockedOnLoad = isCurrentTransitionBlockedOnLoad();
      // A loading child blocks the queue until onLoadComplete lets the transition go ahead.
      blockNextTransition = wasCurrentTransitionBlockedOnLoad;
      if (!wasCurrentTransitionBlockedOnLoad) {
        proceedWithCurrentTransition();
      }
    }
  }

  public void setPartAdapter(ListAdapter partAdapter) {
    this.partAdapter = partAdapter;
    // With no states there is no current view to build, so the initial cleanup is skipped.
    if (switcher.stateCount > 0) {
      currentState = switcher.state;
      cleanup();
    }
  }
}
