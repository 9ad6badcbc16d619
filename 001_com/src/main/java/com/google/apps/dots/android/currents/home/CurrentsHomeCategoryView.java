/*
 * Shows one home-screen category page: the category title, the source edition of a featured post,
 * a relative last-sync time, and the post's image cross-faded between two stacked page/image
 * slots. A CategoryFeaturedPostAdapter supplies the post, and its data-set callbacks drive
 * swapImage. swapImage flips the slots, fades the new one in and hides the old one once the fade
 * ends. While the page is active, a DelayedRunnable re-queries the adapter every five seconds and
 * a SyncManager listener tracks the page's app ids; onActiveChanged and onPause start and stop
 * both together. updatePage binds a CategoryPage, pointing the adapter and the sync listener at
 * its category and app ids.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.ColorHelper;
import com.google.apps.dots.android.dotslib.util.DelayedRunnable;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.widget.DotsTextView;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.protos.dots.DotsShared;

import java.util.Collection;

/**
 * Paged view that displays a category and an item within that category.
 */
public class CurrentsHomeCategoryView extends CurrentsHomePageViewBase<CurrentsHomeStoryPagerAdapter.CategoryPage> implements
    SyncManager.ApplicationUpdateListener {
  private static final Logd LOGD = Logd.get(CurrentsHomeCategoryView.class);

  private static final int FADE_INTERVAL_MS = 400;

  private static final int REFRESH_INTERVAL_MS = 5000;

  private final DotsTextView sourceView, categoryView, syncStatusView;

  /**
   * Two stacked slots, indexed 0 and 1 in step with imageViews; activeIndex picks the visible one
   * and swapImage alternates between them.
   */
  private final View[] pageViews = new View[2];

  private final ImageView[] imageViews = new ImageView[2];

  private final CategoryFeaturedPostAdapter postAdapter;

  /**
   * True while the active slot shows the tinted noise background instead of a bitmap; it starts
   * true because the constructor puts noise on slot 0.
   */
  private boolean showingNoise = true;

  /**
   * Set only while updatePage calls setCategoryAndAppIds, so data-set callbacks fired then update
   * the source text without flipping slots.
   */
  private boolean disableImageSwap;

  /**
   * Reads inactiveIndex when it runs, after the fade, not when it is handed to the animation.
   */
  private final Runnable hideInactivePageRunnable;

  private String oldSource;

  private final DataSetObserver postObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      swapImage();
    }

    @Override
    public void onInvalidated() {
      swapImage();
    }
  };

  private DotsShared.PostSummary currentPostSummary;

  private CurrentsHomeStoryPagerAdapter.CategoryPage page;
  /**
   * Both start at 0; the first swapImage makes slot 1 active and slot 0 inactive.
   */
  private int activeIndex = 0, inactiveIndex = 0;

  private final DelayedRunnable refreshRunnable;
  private boolean refreshing;
  private final AsyncHelper asyncHelper = new AsyncHelper();
  /**
   * The ids currently registered with syncManager while refreshing; unregistering must use this
   * same collection, so it is only replaced inside updateSyncAppIds.
   */
  private Collection<String> syncAppIds = ImmutableList.of();
  private long lastEditionSyncTime;
  private final SyncManager syncManager = DotsDepend.syncManager();

  public CurrentsHomeCategoryView(final Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.currents_home_category_view, this, true);

    categoryView = (DotsTextView) findViewById(R.id.category);

    syncStatusView = (DotsTextView) findViewById(R.id.sync_status);

    sourceView = (DotsTextView) findViewById(R.id.source);

    pageViews[0] = findViewById(R.id.page0);
    pageViews[1] = findViewById(R.id.page1);

    imageViews[0] = (ImageView) findViewById(R.id.image0);
    imageViews[1] = (ImageView) findViewById(R.id.image1);
    // The page is still null here, so the noise is tinted with the colour for resource id 0.
    imageViews[activeIndex].setBackgroundDrawable(getNoiseDrawable());

    postAdapter = new CategoryFeaturedPostAdapter(context);
    postAdapter.registerDataSetObserver(postObserver);

    // Each run queries the adapter once and reschedules itself only while refreshing, which makes
    // the five-second loop stop once stopRefresh clears the flag.
    refreshRunnable = new DelayedRunnable(asyncHelper.handler, new Runnable() {
      @Override
      public void run() {
        postAdapter.queryOnce();
        if (refreshing) {
          scheduleImageRefresh();
        }
      }
    });

    hideInactivePageRunnable = new Runnable() {
      @Override
      public void run() {
        pageViews[inactiveIndex].setVisibility(View.INVISIBLE);
      }
    };

    sourceView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (currentPostSummary != null) {
          DotsDepend.navigator().showPost((DotsActivity) context, currentPostSummary);
        }
      }
    });
    OnClickListener openPagerListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        CurrentsHomeActivity.bouncePager(getContext());
      }
    };
    setOnClickListener(openPagerListener);
  }

  private ColorFilter getColorFilter() {
    // A missing page or category passes 0 to getBackgroundColorResId.
    int backgroundResId = ColorHelper.getBackgroundColorResId(
        page == null || page.category == null ? 0 : page.category.titleResource);
    int color = getResources().getColor(backgroundResId);
    return ColorHelper.getColorFilter(color);
  }

  private Drawable getNoiseDrawable() {
    // Decodes a fresh bitmap on each call and tints it with the current category colour, so a page
    // change must call this again to change the tint.
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noise);
    BitmapDrawable bg = new BitmapDrawable(getResources(), bitmap);
    bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    bg.setColorFilter(getColorFilter());
    return bg;
  }

  private void grabNewPost() {
    postAdapter.queryOnce();
  }

  private void scheduleImageRefresh() {
    refreshRunnable.postDelayed(REFRESH_INTERVAL_MS, 1);
  }

  private void startRefresh() {
    if (!refreshing) {
      refreshing = true;
      // The listener is registered on the current syncAppIds; stopRefresh unregisters the same
      // collection.
      syncManager.registerApplicationUpdateListener(syncAppIds, this);
      scheduleImageRefresh();
      LOGD.i("Starting refresh");
    }
  }

  private void stopRefresh() {
    if (refreshing) {
      refreshing = false;
      syncManager.unregisterApplicationUpdateListener(syncAppIds, this);
      refreshRunnable.cancel();
      // Also drops work already posted through asyncHelper, such as a pending sync-time update
      // from applicationUpdated.
      asyncHelper.cancelAll();
      LOGD.i("Stopping refresh");
    }
  }

  private void swapImage() {
    // Only position 0 of the adapter is used; with no posts the current image, source and post
    // summary are kept.
    if (postAdapter.getCount() == 0) {
      return;
    }

    if (!disableImageSwap) {
      // Example: active 0 becomes inactive 0 and active 1; the next swap makes inactive 1 and
      // active 0.
      inactiveIndex = activeIndex;
      activeIndex = (activeIndex + 1) % 2;

      ImageView imageView = imageViews[activeIndex];

      Bitmap bitmap = postAdapter.getBitmap(0);
      if (bitmap == null) {
        imageView.setImageDrawable(null);
        imageView.setBackgroundDrawable(getNoiseDrawable());
        showingNoise = true;
      } else {
        imageView.setBackgroundResource(0);
        imageView.setImageBitmap(bitmap);
        showingNoise = false;
      }

      View activeView = pageViews[activeIndex];
      View inactiveView = pageViews[inactiveIndex];
      // Clearing both stops a fade left over from an earlier swap, and bringToFront draws the new
      // slot above the old one while it fades in.
      activeView.clearAnimation();
      inactiveView.clearAnimation();
      activeView.bringToFront();
      AnimationUtil.fadeIn(activeView, FADE_INTERVAL_MS, hideInactivePageRunnable);
    }

    // The source text is updated even when slot swapping is disabled, and it fades only when the
    // name differs from the last one; a null name fades out.
    String source = postAdapter.getAppDesign(0).getApplication().getName();
    boolean sourceHasChanged = !Objects.equal(oldSource, source);
    sourceView.setText(source);
    oldSource = source;
    if (sourceHasChanged) {
      AnimationUtil.fade(sourceView, FADE_INTERVAL_MS,
          source == null ? AnimationUtil.FADE_OUT : AnimationUtil.FADE_IN, null);
    }
    // Read by the source view's click listener to open the post.
    currentPostSummary = postAdapter.getPostSummary(0);
  }

  private void updateSyncAppIds(Collection<String> newAppIds) {
    // Takes the newest lastClientUpdateTime over the new ids; for example, times 100 and 250 give
    // 250, while null or empty ids leave 0 and blank the status text.
    lastEditionSyncTime = 0;
    if (newAppIds != null) {
      for (String appId : newAppIds) {
        SyncManager.AppSyncState syncState = syncManager.getAppSyncState(appId);
        lastEditionSyncTime = Math.max(lastEditionSyncTime, syncState.lastClientUpdateTime);
      }
    }
    updateSyncStatusView();
    // Listener registration exists only while refreshing, so the old ids are swapped for the new
    // ones only in that state.
    if (refreshing) {
      syncManager.unregisterApplicationUpdateListener(syncAppIds, this);
    }
    syncAppIds = newAppIds;
    if (refreshing) {
      syncManager.registerApplicationUpdateListener(syncAppIds, this);
    }
  }

  private void updateSyncStatusView() {
    if (lastEditionSyncTime == 0) {
      syncStatusView.setText(null);
    } else {
      String relativeLastRefresh = DotsDepend.relDate().relativePastTimeString(lastEditionSyncTime);
      syncStatusView.setText(relativeLastRefresh);
    }
  }

  @Override
  public void applicationUpdated(SyncManager.AppSyncState appSyncState, SyncManager.GlobalSyncState globalState) {
    // Only a newer time is kept; it is copied into a final local and applied through asyncHelper,
    // so the field and text view change in the posted runnable.
    if (appSyncState.lastClientUpdateTime > lastEditionSyncTime) {
      final long newClientUpdateTime = appSyncState.lastClientUpdateTime;
      asyncHelper.post(new Runnable() {
        @Override
        public void run() {
          lastEditionSyncTime = newClientUpdateTime;
          updateSyncStatusView();
        }
      });
    }
  }

  @Override
  public CurrentsHomeStoryPagerAdapter.CategoryPage getPage() {
    return page;
  }

  @Override
  protected void onActiveChanged(boolean active) {
    if (active) {
      startRefresh();
    } else {
      stopRefresh();
    }
  }

  @Override
  protected void onPause() {
    stopRefresh();
  }

  @Override
  public void updatePage(CurrentsHomeStoryPagerAdapter.CategoryPage page) {
    this.page = page;
    DotsCategory category = page.category;
    // A null category sets resource id 0.
    categoryView.setText(category == null ? 0 : category.titleResource);
    disableImageSwap = true;
    postAdapter.setCategoryAndAppIds(category, page.appIds);
    disableImageSwap = false;
    updateSyncAppIds(page.appIds);
    // The noise tint depends on the page's category, so a noise background still showing is
    // rebuilt for the new page.
    if (showingNoise) {
      imageViews[activeIndex].setBackgroundDrawable(getNoiseDrawable());
    }
    // Requests a post at once instead of waiting for the first refresh interval.
    grabNewPost();
  }

}
