/*
 * Pages horizontally through the post summaries of the edition named by appId, showing each one
 * either as an embedded web page for live content links or as an article preview widget. A private
 * pager adapter mirrors a summary adapter from liveContentUtil into a list of Page objects and
 * rebuilds that list on every data change. On the first non-empty load it jumps to the starting
 * post. The selected page drives the options menu, which is recomputed on every page change, and a
 * lights-out chrome bar that shows page numbers and whose next icon advances the pager. appId and
 * the current post id are saved, so a recreated activity reopens on the same post.
 */
package com.google.apps.dots.android.currents.activity;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ActionBarSherlockShareCompat;
import android.support.v4.view.DotsPagerAdapter;
import android.support.v4.view.DotsViewPager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.activity.ArticlePreviewWidget;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.activity.adapter.PostSummaryView;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.edition.BasePostSummaryAdapter;
import com.google.apps.dots.android.dotslib.share.ShareMessage;
import com.google.apps.dots.android.dotslib.share.ShareParams;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.ChromeBarBase;
import com.google.apps.dots.android.dotslib.widget.ChromeBarLightsOut;
import com.google.apps.dots.android.dotslib.widget.DotsBrowserWebView;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.List;
import java.util.Map;

/**
 * Pages through all stories posted in a breaking stories edition.
 */
public class BreakingStoryEditionActivity extends DotsActivity implements ArticlePreviewWidget.EventHandler {

  /**
   * Bundle keys used both for the launching intent's extras and for saved instance state, which
   * lets extractFromBundle read either one.
   */
  public static final String APP_ID = "appId";
  public static final String POST_ID = "postId";

  /**
   * Makes onWindowFocusChanged set the action bar icon only on the first focus gain.
   */
  private boolean iconSetup = false;

  private DotsViewPager pager;
  private TrendingEditionPagerAdapter adapter;

  // Information about the starting position, received as extras.
  private String startingPostId;

  /**
   * Must be assigned in onCreate before the pager adapter is built, because the adapter's
   * constructor asks it for the summary adapter.
   */
  private LiveContentUtil liveContentUtil;

  /**
   * Cached list of subscribed app families, checked by onPrepareOptionsMenu. It is refreshed only
   * in onCreate and subscriptionCompleted.
   */
  private List<String> subscribedAppFamilies;

  private ChromeBarLightsOut chromeBarLightsOut;

  @Override
  protected int getActionBarDisplayOptions() {
    return 15;
  }

  @Override
  public void hideChromeBar() {
  }

  /**
   * Saved state is preferred over intent extras, so a recreated activity restores the last viewed
   * post rather than the one it was first launched with.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      extractFromBundle(savedInstanceState);
    } else {
      extractFromBundle(getIntent().getExtras());
    }
    View rootView = getLayoutInflater().inflate(R.layout.breaking_edition, null);
    setContentView(rootView);
    liveContentUtil = CurrentsDepend.liveContentUtil();
    chromeBarLightsOut = (ChromeBarLightsOut) findViewById(R.id.chrome_bar_lights_out);
    chromeBarLightsOut.addRightIcon(ChromeBarBase.Icon.NEXT, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        skipToNextPost();
      }
    });
    // Loaded before the adapter is attached, so the first menu preparation already has a list to
    // check against.
    subscribedAppFamilies = SubscriptionUtil.getAllSubscribedAppFamilies(this);
    pager = (DotsViewPager) rootView.findViewById(R.id.pager);
    adapter = new TrendingEditionPagerAdapter();
    pager.setAdapter(adapter);
    // Every page change rebuilds the menu for the new post and resets the chrome bar's page counts
    // to that page.
    pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        invalidateOptionsMenu();
        updateChromeBar(position);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.breaking_stories_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * The adapter is closed before the base class tears down, so the web views of still-attached
   * pages are destroyed rather than left running.
   */
  @Override
  public void onDestroy() {
    adapter.close();
    super.onDestroy();
  }

  /**
   * consumed starts as true, so each branch handled here reports the item as consumed and only the
   * fallback branch asks the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == R.id.menu_add_edition) {
      // The add item is only visible for non-link posts, and those pages are built as
      // ArticlePreviewWidget, which is why this cast matches the view instantiateItem created for
      // that position.
      ArticlePreviewWidget previewWidget = (ArticlePreviewWidget) adapter.getView(pager
          .getCurrentItem());
      previewWidget.subscribeToEdition(this, syncUtil);
    } else if (item.getItemId() == R.id.menu_open_edition) {
      navigator.showPost(this, getCurrentPostSummary());
    } else if (item.getItemId() == R.id.menu_launch_browser) {
      String url = getCurrentPostSummary().getShareUrl();
      // A failure to open the external browser is reported to the user instead of propagating.
      try {
        navigator.showUrlExternal(this, url);
      } catch (Exception e) {
        alert(R.string.launch_in_browser_error);
      }
    } else {
      consumed = super.onOptionsItemSelected(item);
    }
    return consumed;
  }

  /**
   * Menu items depend on the current post. A live content link shows only launch in browser. A
   * post whose app family is subscribed shows open edition. Any other post shows add edition. For
   * example, an unsubscribed non-link post gives launch=false, add=true, open=false. Share is
   * configured in every case. With no current post, for instance before data arrives, nothing is
   * changed.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    DotsShared.PostSummary postSummary = getCurrentPostSummary();
    if (postSummary != null) {
      boolean isLiveContentLink = LiveContentUtil.isLiveContentLink(postSummary);
      // Links are never treated as subscribed, so the add and open items both stay hidden for
      // them.
      boolean isSubscribed = !isLiveContentLink
          && subscribedAppFamilies.contains(getCurrentAppFamilyId());
      menu.findItem(R.id.menu_launch_browser).setVisible(isLiveContentLink);
      menu.findItem(R.id.menu_add_edition).setVisible(!(isLiveContentLink || isSubscribed));
      menu.findItem(R.id.menu_open_edition).setVisible(isSubscribed);
      ActionBarSherlockShareCompat
              .configureMenuItem(menu.findItem(R.id.menu_share), getShareIntentBuilder(postSummary), this);
    }
    return true;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(APP_ID, appId);
    // Before any data has loaded, the pages list is empty and position 0 is invalid, so
    // getCurrentPostSummary returns null and the starting post id is kept instead.
    DotsShared.PostSummary postSummary = getCurrentPostSummary();
    if (postSummary != null) {
      outState.putString(POST_ID, postSummary.getPostId());
    } else {
      outState.putString(POST_ID, startingPostId);
    }
  }

  @Override
  protected int onVisibility() {
    return 256;
  }

  /**
   * The icon is set on the first focus gain rather than in onCreate, and iconSetup stops it from
   * being set again on later focus changes.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (hasFocus && !iconSetup) {
      setActionBarIcon(IconId.BREAKING_STORY_ICON);
      iconSetup = true;
    }
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    // Display the category in the title.
    DotsCategory category = liveContentUtil.getCategoryFromAppId(appId);
    String categoryTitle = getString(category.titleResource);
    ActionBar actionBar = getSupportActionBar();
    // RECOMMENDED keeps the bare category title, and every other category is wrapped in the
    // breaking-stories format string.
    if (category != DotsCategory.RECOMMENDED) {
      categoryTitle = getString(R.string.breaking_stories_with_category, categoryTitle);
    }
    actionBar.setTitle(categoryTitle);
  }

  /**
   * Re-reads subscriptions and rebuilds the menu, so after subscribing the add item hides and open
   * edition appears.
   */
  @Override
  public void subscriptionCompleted() {
    subscribedAppFamilies = SubscriptionUtil.getAllSubscribedAppFamilies(this);
    invalidateOptionsMenu();
  }

  @Override
  public void updatePageNumber(String postId, int pageNumber, int pageCount,
                               boolean pageCountIsFinal) {
    // Widgets other than the current page can report too, so only reports for the selected post
    // update the chrome bar.
    if (getCurrentPostSummary().getPostId().equals(postId)) {
      chromeBarLightsOut.setPageCountIsFinal(pageCountIsFinal);
      chromeBarLightsOut.setPageCount(pageCount);
      chromeBarLightsOut.setPageNumber(pageNumber);
    }
  }

  @Override
  public void videoShown() {
  }

  /**
   * Extracts and sets the appId and starting postId.
   */
  private void extractFromBundle(Bundle extras) {
    appId = extras.getString(APP_ID);
    startingPostId = extras.getString(POST_ID);
  }

  private String getCurrentAppFamilyId() {
    // The app family id is derived from the current post id, which is what the subscription list
    // is compared against.
    return ObjectId.findIdOfType(getCurrentPostSummary().getPostId(), DotsShared.ObjectIdProto.Type.APP_FAMILY);
  }

  private DotsShared.PostSummary getCurrentPostSummary() {
    // Null when the pager position has no page, since getPostSummary guards against invalid
    // positions.
    return adapter.getPostSummary(pager.getCurrentItem());
  }

  private ShareCompat.IntentBuilder getShareIntentBuilder(DotsShared.PostSummary postSummary) {
    // The share URL is used as both the short and the long URL.
    ShareMessage message = ShareMessage.forParams(this,
            ShareParams.forPost(this)
                    .setShortUrl(postSummary.getShareUrl())
                    .setLongUrl(postSummary.getShareUrl())
                    .setPostTitle(postSummary.getTitle())
                    .setSnippet(postSummary.getAbstract()));
    return ShareCompat.IntentBuilder.from(this)
            .setType("text/plain")
            .setText(message.getShort())
            .setHtmlText(message.getHtml())
            .setSubject(message.getSubject());
  }

  /**
   * Loads the initial position in the pager based on the starting postId.
   */
  private void loadInitialPosition() {
    // A missing or unknown starting post leaves the pager where it is. findPostPosition returns -1
    // when no page matches.
    if (!Strings.isNullOrEmpty(startingPostId)) {
      int position = adapter.findPostPosition(startingPostId);
      if (position != -1) {
        // false jumps to the page without a scroll animation.
        pager.setCurrentItem(position, false);
      }
    }
    // Runs even when no jump happens, because the menu was prepared before any post existed and
    // must now reflect the first page.
    invalidateOptionsMenu();
  }

  private void skipToNextPost() {
    pager.setCurrentItem(pager.getCurrentItem() + 1);
  }

  /**
   * Three cases. No summary marks the count as not final. A live content link is shown as page 0
   * of a final count of 1. A preview widget supplies its own count and number. If the page's view
   * has not been instantiated, the bar is left unchanged.
   */
  private void updateChromeBar(int currentItem) {
    DotsShared.PostSummary summary = adapter.getPostSummary(currentItem);
    if (summary == null) {
      chromeBarLightsOut.setPageCountIsFinal(false);
    } else if (LiveContentUtil.isLiveContentLink(summary)) {
      // Special case handling for live content links.
      chromeBarLightsOut.setPageCountIsFinal(true);
      chromeBarLightsOut.setPageCount(1);
      chromeBarLightsOut.setPageNumber(0);
    } else {
      View view = adapter.getView(currentItem);
      if (view != null && view instanceof ArticlePreviewWidget) {
        ArticlePreviewWidget previewWidget = (ArticlePreviewWidget) view;
        chromeBarLightsOut.setPageCountIsFinal(true);
        chromeBarLightsOut.setPageCount(previewWidget.getPageCount());
        chromeBarLightsOut.setPageNumber(previewWidget.getPageNumber());
      }
    }
  }

  /**
   * Mirrors summaryAdapter into pages and keeps each instantiated page's view in viewMap, keyed by
   * the Page object.
   */
  private class TrendingEditionPagerAdapter extends DotsPagerAdapter {

    private final LayoutInflater layoutInflater;

    private final BasePostSummaryAdapter summaryAdapter;

    private List<Page> pages = Lists.newArrayList();

    private final Map<Page, View> viewMap = Maps.newHashMap();

    /**
     * Makes loadInitialPosition run only on the first load that has data, so later refreshes do
     * not pull the user back to the starting post.
     */
    private boolean initialLoad = true;

    public TrendingEditionPagerAdapter() {
      summaryAdapter = liveContentUtil.getPostSummaryAdapter(appId, false);
      summaryAdapter.registerDataSetObserver(new DataSetObserver() {
        @Override
        public void onChanged() {
          // Every change rebuilds all Page objects from scratch, each recording its index at
          // creation time.
          pages.clear();
          for (int i = 0; i < summaryAdapter.getCount(); i++) {
            pages.add(new Page(i, summaryAdapter.getPostSummary(i)));
          }
          notifyDataSetChanged();
          if (initialLoad && summaryAdapter.getCount() > 0) {
            initialLoad = false;
            loadInitialPosition();
          }
        }

        @Override
        public void onInvalidated() {
          // Invalidation is handled as a full rebuild, the same as a change.
          onChanged();
        }
      });
      layoutInflater = getLayoutInflater();
    }

    /**
     * Destroys the web view in each page view that is still in viewMap. Views already removed by
     * destroyItem were destroyed there.
     */
    public void close() {
      for (View view : viewMap.values()) {
        DotsBrowserWebView browserView = (DotsBrowserWebView) view.findViewById(R.id.dotsBrowserWebView);
        if (browserView != null) {
          browserView.destroy();
        }
      }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      Page page = (Page) object;
      // Removing the entry keeps viewMap limited to pages the pager currently holds, which getView
      // and close depend on.
      View view = viewMap.remove(page);
      container.removeView(view);

      // Some extra care needed to avoid leaks.
      DotsBrowserWebView browserView = (DotsBrowserWebView) view.findViewById(R.id.dotsBrowserWebView);
      if (browserView != null) {
        browserView.destroy();
      }
    }

    /**
     * Linear scan that returns the first page whose post id matches, or -1 when there is none.
     */
    public int findPostPosition(String postId) {
      for (int i = 0; i < getCount(); i++) {
        Page page = pages.get(i);
        if (page.postSummary.getPostId().equals(postId)) {
          return i;
        }
      }
      return -1;
    }

    @Override
    public int getCount() {
      return pages.size();
    }

    /**
     * Page does not override equals, so indexOf matches by identity. Pages replaced by a rebuild
     * in onChanged are never found and get POSITION_NONE, so the pager destroys and re-creates
     * their views.
     */
    @Override
    public int getItemPosition(Object item) {
      Page page = (Page) item;
      int index = pages.indexOf(page);
      if (index == -1) {
        return POSITION_NONE;
      } else if (page.position == index) {
        return POSITION_UNCHANGED;
      } else {
        return index;
      }
    }

    @Override
    public IconId getPageIconId(int position) {
      return null;
    }

    public DotsShared.PostSummary getPostSummary(int position) {
      // Null for out-of-range positions, including every position while the list is empty.
      return invalidPosition(position) ? null : pages.get(position).postSummary;
    }

    public View getView(int position) {
      // Null both for out-of-range positions and for pages whose view is not currently
      // instantiated.
      return invalidPosition(position) ? null : viewMap.get(pages.get(position));
    }

    /**
     * Picks a web view layout for live content links and a preview widget for everything else. It
     * records the view in viewMap so getView, close and destroyItem can find it later.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Page page;
      if (!invalidPosition(position)) {
        page = pages.get(position);
        DotsShared.PostSummary postSummary = page.postSummary;
        View view;
        if (LiveContentUtil.isLiveContentLink(postSummary)) {
          view = getLiveContentLinkView(postSummary);
        } else {
          view = getPostPreviewView(postSummary);
        }
        container.addView(view);
        viewMap.put(page, view);
      } else {
        page = null;
      }
      return page;
    }

    /**
     * Matches by post id. A preview widget reports its own id, and a link view carries the id in
     * the tag set by getLiveContentLinkView.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
      String postId = ((Page) object).postSummary.getPostId();
      String viewPostId;
      if (view instanceof ArticlePreviewWidget) {
        viewPostId = ((ArticlePreviewWidget) view).getPostId();
      } else {
        viewPostId = (String) view.getTag();
      }
      return postId.equals(viewPostId);
    }

    private View getLiveContentLinkView(DotsShared.PostSummary summary) {
      View linkView = layoutInflater.inflate(R.layout.live_content_link_view, null);
      // Used to make sure we return the right view from isViewFromObject.
      linkView.setTag(summary.getPostId());
      // Apply a gradient below the web view to set off the summary widget.
      ImageView shadow = (ImageView) linkView.findViewById(R.id.shadow);
      GradientDrawable shadowDrawable = new GradientDrawable(
              GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.GRAY});
      shadowDrawable.setShape(GradientDrawable.RECTANGLE);
      shadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
      shadow.setBackgroundDrawable(shadowDrawable);
      // Configure the web view.
      DotsBrowserWebView webview = (DotsBrowserWebView) linkView.findViewById(R.id.dotsBrowserWebView);
      // The page loads the post's share URL, and the favicon, when present, is shown while it
      // loads.
      webview.setUrl(summary.getShareUrl());
      if (summary.hasFavicon()) {
        webview.setLoadingBackground(summary.getFavicon());
      }
      // Configure the metadata widget.
      PostSummaryView postSummaryView = PostSummaryView.newBuilder().build(
              linkView.findViewById(R.id.post_item));
      postSummaryView.bindPostSummaryToView(summary);
      return linkView;
    }

    private View getPostPreviewView(DotsShared.PostSummary summary) {
      // The activity is passed twice, as the context and as the event handler that receives
      // page-number and subscription callbacks.
      return new ArticlePreviewWidget(BreakingStoryEditionActivity.this, BreakingStoryEditionActivity.this,
              summary.getPostId(), summary.getAppId());
    }

    /**
     * True for negative positions and for any position at or past the list size, so 0 is invalid
     * while pages is empty.
     */
    private boolean invalidPosition(int position) {
      return position < 0 || position >= pages.size();
    }
  }

  /**
   * A functional page, which is indexed by position and has an associated postSummary.
   */
  private static class Page {
    /**
     * Index of this page at the time it was created, compared by getItemPosition with its current
     * index.
     */
    final int position;
    final DotsShared.PostSummary postSummary;

    public Page(int position, DotsShared.PostSummary postSummary) {
      this.position = position;
      this.postSummary = postSummary;
    }
  }
}
