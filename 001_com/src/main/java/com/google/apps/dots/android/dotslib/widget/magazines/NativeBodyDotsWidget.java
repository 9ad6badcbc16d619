/*
 * Shows one post as a native-body view tree, built only after three things have happened: the post
 * data has loaded, the view has been laid out, and delayed loading has begun. loadDelayedContents
 * starts loading. asyncLoadContent fetches the post and indexes it on a CPU queue, then hands the
 * result to onArticleAvailable on the helper's thread. Either that call or onLayout can trigger
 * the build, and the build reports back through onLoadComplete and notifyFinishLoading. Scroll
 * requests made before that point are held in pending fields and replayed. Touches hide the chrome
 * bar, and a per-gesture flag stops the same tap from showing it again.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.EditionActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.util.PageLocation;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.widget.BackgroundColorSupport;
import com.google.apps.dots.android.dotslib.widget.DelayedContentWidget;
import com.google.apps.dots.android.dotslib.widget.DotsWidget;
import com.google.apps.dots.android.dotslib.widget.DotsWidgetStatusListener;
import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared;

import java.util.Map;

/**
 * A post widget which renders a NativeBody (dynamic/fixed layout) given a PostSummary.
 */
public class NativeBodyDotsWidget extends RootPartView implements BackgroundColorSupport, DelayedContentWidget, DotsWidget {

  /**
   * How long the "hid chrome in this gesture" flag survives after UP or CANCEL, so a click
   * reported for that gesture still sees it.
   */
  private static final int HIDE_CHROME_BAR_GESTURE_EXPIRATION_TIMEOUT_MS = 500;

  /**
   * Used for chrome-bar visibility; gets post display options only when it is an EditionActivity.
   */
  private final DotsActivity activity;
  private final DotsShared.ApplicationDesign appDesign;
  private final DotsShared.Section section;
  private final DotsShared.PostSummary postSummary;
  /**
   * Created on the constructing thread, so posted builds, load notifications and the gesture reset
   * all run there.
   */
  private final Handler handler = new Handler();
  /**
   * Owns the async post fetch and its callbacks; onDetachedFromWindow cancels them all.
   */
  private final AsyncHelper asyncHelper = new AsyncHelper();
  private DotsWidgetStatusListener statusListener;
  private DotsShared.Post post;
  private Map<String, DotsShared.Item> postIndex;

  private DotsShared.DisplayTemplate.Template template;
  private DotsShared.Item.Value.NativeBodies nativeBodies;
  private EventDispatcher eventDispatcher;
  private ScrollPartView pagingScroller;
  private Runnable loadedAction;
  private Integer backgroundColor;
  /**
   * Moves NOT_LOADED to LOADING in loadDelayedContents, then to LOADED in notifyFinishLoading; it
   * never moves back.
   */
  private DelayedLoadState delayedLoadState = DelayedLoadState.NOT_LOADED;
  /**
   * Latest scroll request made before LOADED, replayed by notifyFinishLoading.
   */
  private PageLocation pendingPageLocation;
  private Boolean pendingEdge;
  private boolean isLaidOut;
  /**
   * Keeps the hierarchy from being built twice when several posted build requests are queued.
   */
  private boolean builtViewHierarchy;

  /**
   * True once a touch in the current gesture hid the chrome bar, so onUnhandledClick does not show
   * it again right away.
   */
  private boolean didHideChromeBarInGesture = false;
  private final DelayedRunnable resetHideChromeBarGestureStateRunnable =
      new DelayedRunnable(handler, new Runnable() {
        @Override
        public void run() {
          resetHideChromeBarGestureState();
        }
      });

  public NativeBodyDotsWidget(
      DotsActivity activity,
      DotsShared.Section section,
      DotsShared.ApplicationDesign appDesign,
      DotsShared.PostSummary postSummary) {
    super(activity);
    this.activity = activity;
    this.appDesign = appDesign;
    this.section = section;
    this.postSummary = postSummary;
    // Falls back to black when the section has no background color.
    this.backgroundColor = DotsDepend.colorHelper().getSectionBackgroundColor(section);
    if (backgroundColor == null) {
      backgroundColor = Color.BLACK;
    }
    setBackgroundColor(backgroundColor);
  }

  private void buildViewHierarchy(final DotsShared.Item.Value.NativeBodies nativeBodies) {
    // Checked again here because the state may have changed between posting and running; for
    // example, a second onLayout can queue a duplicate request.
    if (readyToBuildViewHierarchy()) {
      NativeBodyBuilder builder =
          new NativeBodyBuilder(nativeBodies, post, postIndex, this, asyncHelper);
      builder.buildHierarchy();
      eventDispatcher = builder.getEventDispatcher();
      pagingScroller = builder.getPagingScroller();
      if (pagingScroller != null) {
        pagingScroller.setPagingListener(statusListener);
        pagingScroller.setPageFractionPostId(postSummary.getPostId());
        // Gutter taps stay disabled for sections with the INTERACTIVE feature.
        if (!section.getFeaturesList().contains(DotsShared.FeatureFlag.INTERACTIVE)) {
          pagingScroller.setEnableGutterTap(true);
        }
      }
      builtViewHierarchy = true;
      // Completion still depends on isLoadComplete(); if parts are still loading, a later
      // onLoadComplete call finishes the job.
      onLoadComplete();
    }
  }

  private boolean readyToBuildViewHierarchy() {
    // True only when the view is not yet built, native bodies exist, layout has happened and the
    // state is LOADING or LOADED; if the form was missing, nativeBodies stays null and nothing is
    // built.
    return !(builtViewHierarchy || nativeBodies == null || !isLaidOut
        || delayedLoadState == DelayedLoadState.NOT_LOADED);
  }

  private void requestBuildViewHierarchyIfReady() {
    if (readyToBuildViewHierarchy()) {
      // Deferred through the handler so the build does not run inside onLayout or the async
      // callback that triggered it.
      handler.post(new Runnable() {
        @Override
        public void run() {
          buildViewHierarchy(nativeBodies);
        }
      });
    }
  }

  private void resetHideChromeBarGestureState() {
    didHideChromeBarInGesture = false;
  }

  private void updateEditionActivity() {
    if (activity instanceof EditionActivity && post != null && section != null) {
      EditionActivity editionActivity = (EditionActivity) activity;
      EditionActivity.PostDisplayOptions options = new EditionActivity.PostDisplayOptions(activity);
      // Suppressed only when a template is known and either the template asks for it or the
      // section has a corresponding text section.
      options.suppressTextSizeControls =
          (template != null
              && (template.getSuppressTextSizeControls()
              || (section != null && section.hasCorrespondingTextSectionId())));
      options.altFormats = ItemUtil.getAltFormats(postIndex.get("altFormat"));
      // With no native bodies yet, both orientations are reported as available.
      options.hasPortrait = nativeBodies == null ? true : nativeBodies.hasPortraitNativeBody();
      options.hasLandscape = nativeBodies == null ? true : nativeBodies.hasLandscapeNativeBody();
      editionActivity.setPostDisplayOptions(post.getPostId(), options);
    }
  }

  // Call this to load Post & Form content asynchronously
  public void asyncLoadContent() {
    final String postId = postSummary.getPostId();

    // Get the post
    DotsDepend.postResultCache().get(postId, postSummary.getAppId(), asyncHelper,
        new AsyncHelperCallback<DotsShared.PostResult>(asyncHelper) {
          @Override
          public void onResultPosted(final DotsShared.PostResult postResult) {
            if (postResult != null) {
              // Indexing the post and choosing the form are done on the CPU queue, and the result
              // is posted back through asyncHelper so cancelAll can drop it.
              new QueueTask(DotsAsyncTask.Queue.CPU) {
                @Override
                protected void doInBackground() {
                  final DotsShared.Post post = postResult.getPost();
                  final Map<String, DotsShared.Item> postIndex = ItemUtil.indexPostByField(post);
                  final DotsShared.Form form = ApplicationDesignUtil
                      .getFormForPostResult(appDesign, postResult);
                  asyncHelper.post(new Runnable() {
                    @Override
                    public void run() {
                      onArticleAvailable(post, postIndex, form);
                    }
                  });
                }
              }.execute(asyncHelper);
            }
          }
        });

    // Get the page fraction for the post
    new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {
      private float pageFraction;

      @Override
      protected void doInBackground() {
        this.pageFraction = PostUtil.getPageFractionForPost(NativeBodyDotsWidget.this.getContext(), postId);
      }

      @Override
      protected void onPostExecute() {
        // A negative fraction means there is no stored position; before LOADED the location is
        // only saved as pending.
        if (pageFraction >= 0) {
          NativeBodyDotsWidget.this.scrollToPageLocation(PageLocation.fromFraction(pageFraction));
        }
      }
    }.execute(asyncHelper, handler);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      // A new gesture starts; clear the previous gesture state now instead of letting it expire.
      resetHideChromeBarGestureStateRunnable.cancel();
      resetHideChromeBarGestureState();
    }

    // Any touch hides the chrome if it is visible, and remembers that it did so in this gesture.
    if (activity.getChromeVisibility()) {
      didHideChromeBarInGesture = true;
      activity.hideChromeBar();
    }

    if (ev.getAction() == MotionEvent.ACTION_UP ||
        ev.getAction() == MotionEvent.ACTION_CANCEL) {
      // The reset is delayed rather than done now, so a click delivered after UP still sees the
      // flag; the next DOWN cancels it.
      resetHideChromeBarGestureStateRunnable.postDelayed(HIDE_CHROME_BAR_GESTURE_EXPIRATION_TIMEOUT_MS, 1);
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public Integer getBackgroundColor() {
    return backgroundColor;
  }

  @Override
  public DelayedLoadState getDelayedLoadingState() {
    return delayedLoadState;
  }

  @Override
  public void loadDelayedContents(Runnable loadedAction) {
    // Throws IllegalStateException on a second call, so each widget loads at most once.
    Preconditions.checkState(delayedLoadState == DelayedLoadState.NOT_LOADED);
    this.loadedAction = loadedAction;
    delayedLoadState = DelayedLoadState.LOADING;
    if (statusListener != null) {
      statusListener.onLoadStart(postSummary.getTitle());
    }
    asyncLoadContent();
  }

  void notifyFinishLoading() {
    // Idempotent, because onLoadComplete can post this more than once before the first post runs.
    if (delayedLoadState == DelayedLoadState.LOADED) {
      return;
    }
    // Set before replaying the pending scrolls; otherwise the scroll methods would just save them
    // as pending again.
    delayedLoadState = DelayedLoadState.LOADED;
    if (pendingPageLocation != null) {
      scrollToPageLocation(pendingPageLocation);
    }
    if (pendingEdge != null) {
      scrollToEdge(pendingEdge);
    }
    if (statusListener != null) {
      statusListener.onLoadComplete();
    }
    if (loadedAction != null) {
      loadedAction.run();
    }
  }

  public void onArticleAvailable(DotsShared.Post post, Map<String, DotsShared.Item> postIndex, DotsShared.Form form) {
    // Only the first non-null post is kept and later deliveries are ignored; a null post leaves
    // this.post null, so a later call can still be accepted.
    if (this.post == null) {
      this.post = post;
      this.postIndex = postIndex;
      if (post != null && form != null) {
        this.template = DotsDepend.util().getCorrectTemplate(form, post);
        DotsShared.Item item = postIndex.get("nativeBody");
        nativeBodies = ItemUtil.getNativeBodies(item);
      }
      updateEditionActivity();
      requestBuildViewHierarchyIfReady();
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Stops event dispatch and cancels outstanding async work so no callbacks reach a detached
    // view.
    if (eventDispatcher != null) {
      eventDispatcher.stop();
      eventDispatcher = null;
    }
    asyncHelper.cancelAll();
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    isLaidOut = true;
    requestBuildViewHierarchyIfReady();
  }

  @Override
  public void onLoadComplete() {
    // Skips when already LOADED or when isLoadComplete() says parts are still loading; otherwise
    // notifyFinishLoading is posted rather than run inline.
    if (delayedLoadState == DelayedLoadState.LOADED || !isLoadComplete()) {
      return;
    }
    handler.post(new Runnable() {
      @Override public void run() {
        notifyFinishLoading();
      }
    });
  }

  @Override
  public void onUnhandledClick() {
    if (activity.getChromeVisibility()) {
      activity.hideChromeBar();
    } else if (!didHideChromeBarInGesture) {
      activity.showChromeBar();
    }
    resetHideChromeBarGestureState();
    resetHideChromeBarGestureStateRunnable.cancel();
  }

  @Override
  public void onZoomAttempt() {
    if (activity instanceof EditionActivity) {
      ((EditionActivity) activity).maybeShowAltFormatButton();
    }
  }

  @Override
  public void scrollToEdge(boolean edge) {
    // Before LOADED the edge is only saved; after LOADED, a view without a paging scroller ignores
    // the request.
    if (delayedLoadState != DelayedLoadState.LOADED) {
      pendingEdge = edge;
    } else if (pagingScroller != null) {
      pagingScroller.scrollToEdge(edge);
    }
  }

  @Override
  public void scrollToPageLocation(PageLocation pageLocation) {
    if (delayedLoadState != DelayedLoadState.LOADED) {
      pendingPageLocation = pageLocation;
    } else if (pagingScroller != null) {
      pagingScroller.scrollToPageLocation(pageLocation);
    }
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener statusListener) {
    this.statusListener = statusListener;
  }
}
