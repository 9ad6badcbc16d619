/*
 * Shows one home pager page as a list of post tiles over a background color that fades as the list
 * scrolls. updatePage stores the page and rebuilds the query adapter (saved, breaking or latest
 * posts). configure then picks one of three list setups, and each hands that adapter to the tile
 * adapter. setDesiredState records a target section or post, and gotoDesiredPositionIfNeeded acts
 * on it once the tile adapter has queried at least once, whether called from setDesiredState or
 * from the tile adapter's change observer. Scrolling updates the current section, page and post
 * and reports them through notifyOnSectionPageViewed, while lifecycle callbacks start or stop
 * auto-querying and cancel work posted to asyncHelper.
 */
package com.google.apps.dots.android.currents.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.currents.animation.ColorTransitionDrawable;
import com.google.apps.dots.android.currents.animation.ListViewRowAnimator;
import com.google.apps.dots.android.currents.widget.TabloidView;
import com.google.apps.dots.android.currents.widget.TileViewBase;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.edition.LatestPostSummaryAdapter;
import com.google.apps.dots.android.dotslib.edition.SavedPostEditionSummaryAdapter;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.JankBustinOnScrollListener;
import com.google.apps.dots.android.dotslib.widget.MulticastOnScrollListener;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Locale;

/**
 * A view corresponding to an "section page". It is composed largely of a listview of post tiles
 * for a single section.
 */
public class CurrentsHomePageView extends CurrentsHomePageViewBase<CurrentsHomeStoryPagerAdapter
    .EditionPostPage> {

  /**
   * Length of the ColorTransitionDrawable fade run when the background color changes during a
   * scroll.
   */
  private static final int BACKGROUND_COLOR_FADE_MS = 500;

  /**
   * Set only by updatePage; configure, the listeners and the dialog all read it, so updatePage
   * must run before any of them.
   */
  private CurrentsHomeStoryPagerAdapter.EditionPostPage page;

  private final ListView listView;
  private final PostTileAdapter postTileAdapter;
  /**
   * Query adapter for the edition's posts; null until the first updatePage, and closed and
   * replaced by each later one, so the lifecycle methods check it for null.
   */
  private BasePostSummaryAdapter postAdapter;

  /**
   * Lazy cache for getAppDesign, cleared whenever postAdapter is replaced; while it is null, each
   * tile adapter change also posts a section-page-viewed notification.
   */
  private DotsShared.ApplicationDesign cachedAppDesign;

  // The currently displayed section and post.
  private String currentSectionId;
  /**
   * Updated both by the scroll listener and by reaching a desired position.
   */
  private String currentPostId;
  /**
   * Section page of the first visible tile; a change in it, like a change of section, triggers a
   * section-page-viewed notification.
   */
  private int currentSectionPage;

  // The desired section and post. State is set or mutated to correspond to this goal.
  private String desiredSectionId;
  /**
   * Cleared once the target is reached, when the add-section dialog is cancelled, or when the view
   * redirects to a hidden section's first post.
   */
  private String desiredPostId;

  private final LiveContentUtil liveContentUtil = CurrentsDepend.liveContentUtil();

  /**
   * Non-null while the add-section dialog is showing, so repeated calls do not stack dialogs; both
   * buttons reset it.
   */
  private AlertDialog showNewPreferredSection;

  /**
   * Runnables posted here are dropped by cancelAll in configureListView, onPause and
   * onDetachedFromWindow.
   */
  private final AsyncHelper asyncHelper = new AsyncHelper();

  private final int defaultBackgroundColor;
  /**
   * Color the background last faded toward; each scroll compares against it so that a transition
   * starts only when the target color changes.
   */
  private int listviewBackgroundColor;

  public CurrentsHomePageView(Context context) {
    this(context, null);
  }

  public CurrentsHomePageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CurrentsHomePageView(Context context, AttributeSet attrs, int defStyleId) {
    super(context, attrs, defStyleId);

    // The view starts on the default color, and the first scroll fades from it.
    defaultBackgroundColor = getResources().getColor(R.color.currents_home_background);
    listviewBackgroundColor = defaultBackgroundColor;
    setBackgroundColor(listviewBackgroundColor);
    postTileAdapter = new PostTileAdapter(context);

    // The observer is the point where query results arrive, so a desired position set before the
    // data loaded is resolved here.
    postTileAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        // Wait for at least one query to have completed, so we can determine whether or not the
        // edition contains any posts, before moving the listview to the desired position.
        if (postTileAdapter.hasQueriedOnce()) {
          // Posted through asyncHelper so the work runs after this notification returns and is
          // dropped if the page is reconfigured, paused or detached first.
          asyncHelper.post(new Runnable() {
            @Override
            public void run() {
              gotoDesiredPositionIfNeeded();
              // cachedAppDesign is still null until getAppDesign succeeds, so the first data
              // changes also report the section page being viewed.
              if (cachedAppDesign == null) {
                notifyOnSectionPageViewed();
              }
            }
          });
        }
      }

      @Override
      public void onInvalidated() {
        onChanged();
      }
    });

    AnimationUtil.setClipChildrenForSlideAnimation(this);
    // Inflated with no parent; addView without layout params gives it FrameLayout's default
    // MATCH_PARENT size.
    listView = (ListView) LayoutInflater.from(getContext()).inflate(
        R.layout.currents_home_post_listview, null);
    addView(listView);
  }

  /**
   * Fake app ids take precedence over the pick-of-week category. Unlike the other two setups, the
   * fake setup does not call removeAllBut, so it leaves any action bar in place.
   */
  private void configure() {
    if (ObjectId.isNullOrFakeAppId(page.appId)) {
      setupFakeEditionList();
    } else if (page.category == DotsCategory.PICK_OF_WEEK) {
      setupPickOfWeekList();
    } else {
      setupNormalEditionList();
    }
  }

  private void configureListView() {
    // Rebuilt on every configure, replacing the previous listener; both the page listener and the
    // row animator get every scroll event.
    MulticastOnScrollListener multicastListener = new MulticastOnScrollListener();
    multicastListener.add(new HomePageViewOnScrollListener());
    multicastListener.add(new ListViewRowAnimator());
    listView.setOnScrollListener(multicastListener);

    // Drops runnables still queued from the previous page before the tile adapter is pointed at
    // the new query adapter.
    asyncHelper.cancelAll();
    // Determine the appropriate empty message based on the type of edition.
    String emptyMessage;
    // Checked in the same order as in updateAdapter, so the message matches the kind of adapter
    // that was built.
    if (SavedPostCache.isSavedPostEdition(page.appId)) {
      emptyMessage = getContext().getString(R.string.loading_my_stuff);
    } else if (LiveContentUtil.isBreakingStory(page.appId)) {
      emptyMessage = getContext().getString(R.string.breaking_stories_offline);
    } else {
      emptyMessage = getContext().getString(R.string.all_posts_are_read);
    }
    postTileAdapter.updatePostAdapter(page.appId, postAdapter, emptyMessage);
  }

  /**
   * Attempts to move the position of the listview to the desired section and
   * post. Otherwise, displays a dialog for adding an appropriate section to
   * the list of preferred sections. Or, for hidden sections, redirects
   * the user to the first post in the relevant section.
   */
  private void gotoDesiredPositionIfNeeded() {
    // Does nothing without a target or before the first query; the target then stays pending until
    // the observer calls again.
    if (desiredSectionId != null) {
      // All post tiles are in the ListView, so we must index into the ListView.
      if (postTileAdapter.hasQueriedOnce()) {
        // Check for desired post first, otherwise defaults to desired section.
        int desiredPosition = -1;
        // A targeted post takes priority over its section; a negative position means the tile was
        // not found and falls through to the branches below.
        if (desiredPostId != null) {
          desiredPosition = postTileAdapter.getPostIdPosition(desiredPostId);
        } else {
          desiredPosition = postTileAdapter.getSectionIdPosition(desiredSectionId);
        }
        if (desiredPosition >= 0) {
          // Scroll unless the desired post is already fully visible.
          boolean scrollDown = true;
          if (desiredPostId != null) {
            // Only a targeted post can skip the scroll, and only if it is already fully visible; a
            // section target always scrolls.
            scrollDown = postTileAdapter.isPostClipped(listView, desiredPosition, desiredPostId);
          }

          if (scrollDown) {
            // ListViews jump to position upon layout, so this will work even
            // though the UI isn't really ready.
            listView.setSelectionFromTop(desiredPosition, 0);
          }

          // Reaching the target makes it current and clears it, so later data changes do not
          // scroll the list back here.
          currentSectionId = desiredSectionId;
          currentPostId = desiredPostId;
          desiredSectionId = null;
          desiredPostId = null;
        } else if (!postTileAdapter.isPreferredSection(desiredSectionId)
            && !ObjectId.isNullOrFakeAppId(page.appId)
            && page.category != DotsCategory.PICK_OF_WEEK) {
          // The desired section is not a preferred section, so it will not be shown in the
          // post list.
          DotsShared.Section section = ApplicationDesignUtil.getSection(getAppDesign(),
              desiredSectionId);
          // Reached for a non-preferred section of a real, non-pick-of-week edition; if the app
          // design has no such section, nothing happens and the target stays pending.
          if (section != null) {
            final String sectionTitle = section.getName();
            // Guards against opening a second dialog while one is still showing.
            if (showNewPreferredSection == null) {
              // Add the section if the user wants to see it again.
              showNewPreferredSection = new AlertDialog.Builder(getContext()).setTitle(sectionTitle)
                  .setMessage(R.string.add_preferred_section_message).setCancelable(false).setPositiveButton(
                      R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // Reads desiredSectionId at click time and appends it to the saved
                          // preferred list. The target is left set, so a later call can scroll to
                          // it once the section appears in the list.
                          List<String> preferredSectionIds = postTileAdapter.getPreferredSections();
                          preferredSectionIds.add(desiredSectionId);
                          SubscriptionUtil.savePreferredSectionIds(getContext(), page.appId,
                              preferredSectionIds, true);
                          dialog.dismiss();
                          showNewPreferredSection = null;
                        }
                      }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // Cancelling abandons the target entirely.
                          desiredSectionId = null;
                          desiredPostId = null;
                          dialog.dismiss();
                          showNewPreferredSection = null;
                        }
                      }).create();
              showNewPreferredSection.show();
            }
          }
        } else {
          // Redirect to the first post in the hidden section.
          String postId = postTileAdapter.getPostIdForHiddenSectionId(desiredSectionId);
          // Reached when the tile was not found in a preferred section, or in a fake or
          // pick-of-week edition; if no post exists, the target stays pending.
          if (postId != null) {
            desiredSectionId = null;
            desiredPostId = null;
            // The cast requires the hosting context to be a DotsActivity.
            DotsDepend.navigator().showPost((DotsActivity) getContext(), postId);
          }
        }
      }
    }
  }

  /**
   * Returns the view unchanged when it is null or kept; otherwise it removes the view and returns
   * null, so the caller can clear its field in one assignment.
   */
  private <T extends View> T maybeRemoveView(List<View> viewsToKeep, T view) {
    if (view != null && !viewsToKeep.contains(view)) {
      removeView(view);
      view = null;
    }
    return view;
  }

  // Remove every view not in the given list from the page.
  private void removeAllBut(List<View> viewsToKeep) {
    // The pick-of-week bar is the only view tracked here, so an empty keep list removes it.
    pickOfWeekBottomActionBar = maybeRemoveView(viewsToKeep, pickOfWeekBottomActionBar);
  }

  private View pickOfWeekBottomActionBar;

  private void setupFakeEditionList() {
    listView.setAdapter(postTileAdapter);
    configureListView();
  }

  private void setupNormalEditionList() {
    // Removes a bar left over from an earlier pick-of-week setup of this same view.
    removeAllBut(Lists.<View>newArrayList());

    listView.setAdapter(postTileAdapter);
    configureListView();
  }

  private void setupPickOfWeekActionBar(View bar) {
    TextView leftButton = (TextView) bar.findViewById(R.id.left_button);
    // Button labels are upper-cased using the default locale.
    leftButton.setText(getContext().getString(R.string.subscribe).toUpperCase(Locale.getDefault()));
    leftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // When offline, only a toast is shown and nothing is written.
        if (!DotsDepend.connectivityManager().isConnected()) {
          Toast.makeText(getContext(), R.string.wait_until_online, Toast.LENGTH_LONG).show();
        } else {
          // The Handler is created on the click's thread, so the background task's posts come back
          // to the UI thread.
          final Handler handler = new Handler();
          // In order, the task resolves the app family and its category, posts a toast, adds the
          // subscription, and then posts the switch to that category; the switch therefore runs
          // only after the subscription has been added.
          new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
            @Override
            protected void doInBackground() {
              String appFamilyId = ObjectId.findIdOfType(page.appId,
                  DotsShared.ObjectIdProto.Type.APP_FAMILY);
              final DotsCategory dotsCategory = DotsCategory.getCategory(DotsDepend
                  .appFamilySummaryCache().get(appFamilyId).getCategory());
              handler.post(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(getContext(), getContext().getString(
                      R.string.adding_pick_of_week, page.appSummary.getTitle(),
                      getContext().getString(dotsCategory.titleResource)), Toast.LENGTH_LONG)
                      .show();
                }
              });
              SubscriptionUtil.addSubscription(getContext(), appFamilyId, false);
              // Moves the home screen to the subscribed edition's category, opening this app id.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  ((CurrentsHomeActivity) getContext()).changeState(dotsCategory, page.appId, 0,
                      null, 0, null);
                }
              });
            }
          }.execute();
        }
      }
    });
    TextView rightButton = (TextView) bar.findViewById(R.id.right_button);
    rightButton.setText(getContext().getString(R.string.never_suggest_again).toUpperCase(Locale
        .getDefault()));
    rightButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (!DotsDepend.connectivityManager().isConnected()) {
          Toast.makeText(getContext(), R.string.wait_until_online, Toast.LENGTH_LONG).show();
        } else {
          // Runs on the click thread: shows a toast, blacklists the app family, and sends the home
          // screen back to the news category.
          Toast.makeText(getContext(), getContext().getString(
              R.string.removing_pick_of_week, page.appSummary.getTitle()), Toast.LENGTH_LONG).show();
          SubscriptionUtil.addToBlacklist(getContext(), ObjectId.findIdOfType(page.appId,
              DotsShared.ObjectIdProto.Type.APP_FAMILY), true);
          ((CurrentsHomeActivity) getContext())
              .changeState(DotsCategory.NEWS, null, 0, null, 0, null);
        }
      }
    });
  }

  private void setupPickOfWeekList() {
    removeAllBut(Lists.<View>newArrayList());

    // A fresh bar is inflated on each setup; the removeAllBut call just before drops the old one,
    // so only one bar is ever attached.
    pickOfWeekBottomActionBar = LayoutInflater.from(getContext())
        .inflate(R.layout.floating_action_bar, null);
    setupPickOfWeekActionBar(pickOfWeekBottomActionBar);

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    // FrameLayout stacks its children, so the bar floats over the bottom of the list.
    lp.gravity = Gravity.BOTTOM;
    addView(pickOfWeekBottomActionBar, lp);

    listView.setAdapter(postTileAdapter);

    configureListView();
  }

  /**
   * Reveals delayed content in every on-screen child, and a child of both types is handled twice.
   * Precaching runs only for the active page, over positions first visible to first visible plus
   * child count.
   */
  private void showDelayedViewsAndPrecache() {
    if (listView != null) {
      for (int i = 0; i < listView.getChildCount(); ++i) {
        View child = listView.getChildAt(i);
        if (child instanceof TabloidView) {
          ((TabloidView) child).showDelayedViews();
        }
        if (child instanceof TileViewBase) {
          ((TileViewBase) child).showDelayedViews();
        }
      }
      if (isActive()) {
        postTileAdapter.precacheViews(listView.getFirstVisiblePosition(),
            listView.getFirstVisiblePosition() + listView.getChildCount(), listView);
      }
    }
  }

  /**
   * Acts only after the tile adapter's first query, since the section, post and color lookups need
   * loaded data.
   */
  private class HomePageViewOnScrollListener extends JankBustinOnScrollListener {

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
      super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

      if (postTileAdapter.hasQueriedOnce()) {
        // If this isn't a fling, make sure we show the 'new' images and take
        // care of any caching.
        if (!isScrolling()) {
          // While isScrolling is true, delayed content stays hidden; onScrollStateChanged shows it
          // once scrolling stops.
          showDelayedViewsAndPrecache();
        }

        // The first visible tile defines the current section, page and post. The post id is
        // updated on every scroll, but a notification is posted only when the section or section
        // page changes.
        String sectionId = postTileAdapter.getSectionId(firstVisibleItem);
        int sectionPage = postTileAdapter.getSectionPage(firstVisibleItem);
        currentPostId = postTileAdapter.getPostId(firstVisibleItem);
        if (!Objects.equal(sectionId, currentSectionId) || sectionPage != currentSectionPage) {
          currentSectionId = sectionId;
          currentSectionPage = sectionPage;
          asyncHelper.post(new Runnable() {
            @Override
            public void run() {
              notifyOnSectionPageViewed();
            }
          });
        }

        // Background color follows the post in the middle of the visible range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          // The middle visible tile sets the color; with firstVisibleItem 4 and 5 visible items,
          // tile 4 + 5/2 = 6 is used.
          Integer color = postTileAdapter.getBackgroundColor(firstVisibleItem +
              visibleItemCount / 2);
          if (color == null) {
            color = defaultBackgroundColor;
          }

          // The Integer is unboxed for this comparison, which is safe because null was already
          // replaced by the default color.
          if (listviewBackgroundColor != color) {
            listView.setCacheColorHint(color);
            ColorTransitionDrawable colorTransitionDrawable = new ColorTransitionDrawable(
                listviewBackgroundColor,
                color);
            // The drawable fades from the old color to the new one. Its end callback reads
            // listviewBackgroundColor when it fires, which by then holds the new color set below,
            // so the background settles on a plain color.
            setBackgroundDrawable(colorTransitionDrawable);
            colorTransitionDrawable.startTransition(BACKGROUND_COLOR_FADE_MS, new Runnable() {
              @Override
              public void run() {
                setBackgroundColor(listviewBackgroundColor);
              }
            });
            listviewBackgroundColor = color;
          }
        }
      }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // Idle shows delayed content and precaches; any scrolling state stops precaching so it does
      // not compete with the scroll.
      super.onScrollStateChanged(view, scrollState);
      // If we've stopped scrolling, make sure we cache everything and show the
      // new images.
      if (!isScrolling()) {
        showDelayedViewsAndPrecache();
      } else {
        stopDelayedViewsAndPrecache();
      }
    }
  }

  /**
   * Closes the old query adapter and clears the design cached from it, builds the new adapter
   * using the same edition checks as configureListView, starts querying, and then configures the
   * list.
   */
  private void updateAdapter() {
    if (postAdapter != null) {
      postAdapter.close();
      postAdapter = null;
      cachedAppDesign = null;
    }
    String appId = page.appId;
    // Setup the base adapter based on the type of edition.
    if (SavedPostCache.isSavedPostEdition(appId)) {
      postAdapter = new SavedPostEditionSummaryAdapter(getContext());
    } else if (LiveContentUtil.isBreakingStory(appId)) {
      postAdapter = liveContentUtil.getPostSummaryAdapter(appId, true);
    } else {
      postAdapter = new LatestPostSummaryAdapter(getContext(), appId);
    }
    postAdapter.startAutoQuery();
    configure();
  }

  @Override
  public DotsShared.ApplicationDesign getAppDesign() {
    if (cachedAppDesign == null) {
      cachedAppDesign = postAdapter == null ? null : postAdapter.getAppDesign(0);
    }
    return cachedAppDesign;
  }

  @Override
  public String getCurrentPostId() {
    return currentPostId;
  }

  @Override
  public String getCurrentSectionId() {
    return currentSectionId;
  }

  @Override
  public int getCurrentSectionPage() {
    return currentSectionPage;
  }

  @Override
  public CurrentsHomeStoryPagerAdapter.EditionPostPage getPage() {
    return page;
  }

  @Override
  protected void onActiveChanged(boolean active) {
    // An inactive page also clears its tile cache, so reactivating it rebuilds that cache through
    // precaching.
    if (active) {
      showDelayedViewsAndPrecache();
    } else {
      stopDelayedViewsAndPrecache();
      postTileAdapter.clearCache();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    // Restarts querying and reopens the tile adapter each time the view is reattached, reversing
    // onDetachedFromWindow.
    super.onAttachedToWindow();
    if (postAdapter != null) {
      postAdapter.startAutoQuery();
    }
    postTileAdapter.open();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Posted work is cancelled first so that no queued runnable runs against closed adapters.
    asyncHelper.cancelAll();
    if (postAdapter != null) {
      postAdapter.stopAutoQuery();
    }
    postTileAdapter.close();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onPause() {
    if (postAdapter != null) {
      postAdapter.stopAutoQuery();
    }
    asyncHelper.cancelAll();
  }

  @Override
  protected void onResume() {
    if (postAdapter != null) {
      postAdapter.startAutoQuery();
    }
  }

  @Override
  public void setDesiredState(CurrentsHomeState state) {
    // Replaces any earlier target. If data is already loaded, the list moves now; otherwise the
    // observer moves it later.
    desiredSectionId = state.sectionId;
    desiredPostId = state.postId;
    gotoDesiredPositionIfNeeded();
  }

  /**
   * Stop populating views with new images and stop potentially doing precaching work as part of
   * delayed tiles.
   */
  public void stopDelayedViewsAndPrecache() {
    if (listView != null) {
      // Only the tile adapter's precaching is stopped here; content already revealed stays
      // visible.
      postTileAdapter.stopPrecacheView();
    }
  }

  @Override
  public void updatePage(CurrentsHomeStoryPagerAdapter.EditionPostPage page) {
    // Must be called before the page is used, since it rebuilds the adapter and the list setup
    // around the new page.
    this.page = page;
    updateAdapter();
  }
}
