/*
 * Turns an edition collection into the ordered page list of the home story pager, and creates,
 * tracks and tears down a view for each page. updateEditionCollection copies the collection and
 * builds a category-to-app-id multimap, then rebuildPages recreates every page: entries without an
 * app id become grid, fake-edition or category pages, and the rest become edition pages. viewMap
 * ties pages to live views, keyed by adapterEquals and hashCode, so a rebuilt page finds its
 * predecessor's view and pushes itself to it only when deepEquals reports a change. While
 * registered between resume and pause, the edition content observer calls rebuildPages.
 */
package com.google.apps.dots.android.currents.home;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.view.DotsPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.apps.dots.android.currents.CurrentsDepend;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the 'stories' pager. Each user subscribed edition is backed by an
 * {@link EditionPostPage}; the Saved and Recommended pages are backed by fake edition pages, the
 * All page by an {@link AppGridPage} listing the user's editions, and the remaining categories by
 * a {@link CategoryPage}.
 */
public class CurrentsHomeStoryPagerAdapter extends DotsPagerAdapter {

  private static final Logd LOGD = Logd.get(CurrentsHomeStoryPagerAdapter.class);

  /**
   * Calls rebuildPages on any edition content change, but only while registered, which is from
   * resume until pause.
   */
  private final ContentObserver editionObserver;
  /**
   * Index in this list is the pager position; rebuildPages clears and refills it in collection
   * order.
   */
  private final List<Page> pages = Lists.newArrayList();

  /**
   * Filled by instantiateItem and emptied by destroyItem; since Page.equals is adapterEquals and
   * hashCode ignores title and position, a freshly rebuilt page with the same identity finds the
   * existing view.
   */
  private final Map<Page, CurrentsHomePageViewBase<?>> viewMap = Maps.newHashMap();
  private final AsyncHelper asyncHelper = new AsyncHelper();
  /**
   * True only while notifyDataSetChanged runs inside rebuildPages, so callers can tell
   * rebuild-driven pager callbacks from user paging.
   */
  private boolean isUpdating;
  /**
   * The measured size serves only to detect a change in setSize; it is never passed to pages or
   * views.
   */
  private int measuredHeight;
  private int measuredWidth;
  private final List<CategoryAndApp> categoryAndApps = Lists.newArrayList();

  /**
   * Starts empty and immutable; updateEditionCollection replaces it with a LinkedListMultimap, so
   * app ids per category keep collection order.
   */
  private ListMultimap<DotsCategory, String> categoryAppMap = ImmutableListMultimap.of();

  private final Context context;

  /**
   * Position records the index a page had when built; getItemPosition compares it with the current
   * index to tell the pager whether a page moved.
   */
  public abstract static class Page {
    final int position;
    String title;
    DotsCategory category;
    IconId iconId;

    public Page(int position, DotsCategory category) {
      this.position = position;
      this.category = category;
    }

    /**
     * Logical identity: the same pager slot, so the same view can be reused.
     */
    public abstract boolean adapterEquals(Object other);

    /**
     * Stronger than adapterEquals: true when a view already showing the other page needs no
     * updatePage call.
     */
    public abstract boolean deepEquals(Object other);

    public abstract CurrentsHomePageViewBase<?> getView(Context context,
                                                        ListMultimap<DotsCategory, String> categoryAppMap);

    public abstract DotsShared.ApplicationSummary getAppSummary();

    @Override
    public boolean equals(Object o) {
      return adapterEquals(o);
    }

    @Override
    public String toString() {
      return String.format("%s - %s", getClass().getSimpleName(), title);
    }
  }

  /**
   * Identity is category plus app id only; title, icon and summary are left out, so deepEquals is
   * no stronger and a changed summary never triggers updatePage on an existing view.
   */
  public static class EditionPostPage extends Page {

    DotsShared.ApplicationSummary appSummary;

    final String appId;

    public EditionPostPage(int position, DotsCategory category, String appId) {
      super(position, category);
      this.appId = appId;
      // The checks run after assignment; a null app id or category throws NullPointerException
      // before the page is used.
      Preconditions.checkNotNull(appId);
      Preconditions.checkNotNull(category);
    }

    public boolean adapterEquals(Object other) {
      if (!(other instanceof EditionPostPage)) {
        return false;
      }
      EditionPostPage otherEditionPage = (EditionPostPage) other;
      return (Objects.equal(otherEditionPage.category, this.category) &&
          Objects.equal(otherEditionPage.appId, this.appId));
    }

    public boolean deepEquals(Object other) {
      return adapterEquals(other);
    }

    @Override
    public int hashCode() {
      // Hashes the same fields as adapterEquals so viewMap lookups agree with equals.
      return Objects.hashCode(EditionPostPage.class, category, appId);
    }

    @Override
    public CurrentsHomePageView getView(Context context,
                                        ListMultimap<DotsCategory, String> categoryAppMap) {
      CurrentsHomePageView view = new CurrentsHomePageView(context);
      view.updatePage(this);
      return view;
    }

    @Override
    public String toString() {
      return String.format("EditionPostPage - title: %s, category: %s, appId: %s",
          title, category, appId);
    }

    @Override
    public DotsShared.ApplicationSummary getAppSummary() {
      return appSummary;
    }

  }

  /**
   * All grid pages are equal to each other and share one hash, so viewMap holds at most one grid
   * view.
   */
  public static class AppGridPage extends Page {
    public final List<CategoryAndApp> userApps;

    public AppGridPage(Context context, int position, List<CategoryAndApp> userApps) {
      super(position, DotsCategory.ALL);
      this.userApps = userApps;
      iconId = IconId.CURRENTS_ICON;
      title = context.getResources().getString(category.titleResource);
    }

    public boolean adapterEquals(Object other) {
      return other instanceof AppGridPage;
    }

    public boolean deepEquals(Object other) {
      // The cast holds because the instanceof check in adapterEquals short-circuits first; only
      // the count is compared, so swapping one edition for another with the same total leaves the
      // view un-refreshed.
      return adapterEquals(other) && userApps.size() == ((AppGridPage) other).userApps.size();
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(AppGridPage.class);
    }

    @Override
    public CurrentsHomeAppGridPageView getView(Context context,
                                               ListMultimap<DotsCategory, String> categoryAppMap) {
      CurrentsHomeAppGridPageView view = new CurrentsHomeAppGridPageView(context);
      view.updatePage(this);
      return view;
    }

    @Override
    public String toString() {
      return String.format("AppGridPage");
    }

    @Override
    public DotsShared.ApplicationSummary getAppSummary() {
      return null;
    }
  }

  public static class CategoryPage extends Page {
    public final List<String> appIds;

    public CategoryPage(int position, Context context, DotsCategory category,
                        Collection<String> appIds) {
      super(position, category);
      Preconditions.checkNotNull(category);
      // Copies the ids into a new list, dropping null and fake app ids, so the page does not
      // follow later changes to the multimap.
      this.appIds = Lists.newArrayList(Iterables.filter(appIds,
          new Predicate<String>() {
            @Override
            public boolean apply(String appId) {
              return !ObjectId.isNullOrFakeAppId(appId);
            }
          }));
      this.title = context.getResources().getString(category.titleResource);
      this.iconId = IconId.CURRENTS_ICON;
    }

    @Override
    public boolean adapterEquals(Object other) {
      return other instanceof CategoryPage && category == ((CategoryPage) other).category;
    }

    @Override
    public boolean deepEquals(Object other) {
      // Like the grid page, only the app count is compared, e.g. going from 3 to 4 apps triggers
      // updatePage but renaming an app does not.
      return adapterEquals(other) && appIds.size() == ((CategoryPage) other).appIds.size();
    }

    @Override
    public CurrentsHomeCategoryView getView(Context context,
                                            ListMultimap<DotsCategory, String> categoryAppMap) {
      CurrentsHomeCategoryView view = new CurrentsHomeCategoryView(context);
      view.updatePage(this);
      return view;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(CategoryPage.class, category);
    }

    @Override
    public String toString() {
      return String.format("CategoryPage - title: %s, category: %s", title, category);
    }

    @Override
    public DotsShared.ApplicationSummary getAppSummary() {
      return null;
    }
  }

  public CurrentsHomeStoryPagerAdapter(Context context) {
    this.context = context;
    // A Handler built with no arguments binds to the constructing thread's Looper, so onChange,
    // and therefore rebuildPages, runs on that thread.
    editionObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
        rebuildPages();
      }
    };
  }

  /**
   * Only deactivates active views; unlike destroyItem it neither pauses them nor detaches them
   * from the container.
   */
  public void close() {
    for (CurrentsHomePageViewBase view : viewMap.values()) {
      if (view.isActive()) {
        view.setActive(false);
      }
    }
  }

  private <T extends Page> void addPage(T page) {
    pages.add(page);
    /**
     * Check to see if a view for this page has already been initialized. If not, there
     * is no reason to manually update this page. If so, see if the view needs to be notified of a
     * change.
     */
    CurrentsHomePageViewBase view = viewMap.get(page);
    if (view != null) {
      // Compares with the page the view currently shows, not with the previous page object, so
      // views already updated earlier are not updated twice.
      if (!page.deepEquals(view.getPage())) {
        view.updatePage(page);
      }
    }
  }

  /**
   * Uses the default summary so getAppSummary is never null for these pages; position is
   * pages.size(), the index the page takes once added.
   */
  private EditionPostPage makeFakeEditionPage(CategoryAndApp app, String appId) {
    EditionPostPage p = new EditionPostPage(pages.size(), app.category, appId);
    p.appSummary = DotsShared.ApplicationSummary.getDefaultInstance();
    p.iconId = IconId.CURRENTS_ICON;
    p.title = context.getString(app.category.titleResource);
    return p;
  }

  /**
   * Only the ALL grid receives userApps; the other categories read their apps from categoryAppMap.
   */
  private void getCategoryPage(CategoryAndApp app, List<CategoryAndApp> userApps) {
    switch (app.category) {
      case ALL:
        addPage(new AppGridPage(context, pages.size(), userApps));
        break;
      case RECOMMENDED:
        addPage(makeFakeEditionPage(app, CurrentsDepend.liveContentUtil()
            .getAppId(DotsCategory.RECOMMENDED)));
        break;
      case SAVED:
        addPage(makeFakeEditionPage(app, "SavedPostEditionApp"));
        break;
      case ADD:
        /* No behavior for this type - not managed by the page adapter. */
        break;
      default:
        // Multimap get yields an empty collection for a category with no apps, so the page is
        // still added with no apps.
        addPage(new CategoryPage(pages.size(), context, app.category,
            categoryAppMap.get(app.category)));
        break;
    }
  }

  /**
   * Positions come from pages.size() just before each add, so every page's position equals its
   * index at build time.
   */
  private void rebuildPages() {
    pages.clear();

    List<CategoryAndApp> userEditions = Lists.newArrayList();
    for (CategoryAndApp app : categoryAndApps) {
      String id = app.getAppId();
      // Grid entries are the apps that have an id and are not breaking stories.
      if (id != null && !LiveContentUtil.isBreakingStory(id)) {
        userEditions.add(app);
      }
    }

    // Sorting needs every such entry to have an appSummary; String compareTo is case-sensitive, so
    // "Zeit" sorts before "abc".
    Collections.sort(userEditions, ALPHABETICAL_APP_SORT);

    // add new and updated pages
    for (CategoryAndApp app : categoryAndApps) {
      String appId = app.getAppId();
      // An entry without an app id stands for a whole category and goes through getCategoryPage.
      if (appId == null) {
        getCategoryPage(app, userEditions);
        continue;
      }

      DotsCategory category = app.category;
      EditionPostPage p = new EditionPostPage(pages.size(), category, appId);
      p.appSummary = app.appSummary;
      // Reads the icon attachment from appSummary, so every entry with an app id must carry a
      // summary.
      p.iconId = IconId.getAppIconId(appId, category, p.appSummary.getIconAttachmentId());
      p.title = app.getTitle(context);
      addPage(p);
    }
    isUpdating = true;
    // Makes the pager call getItemPosition for each page it holds, which moves or destroys views
    // against the new list.
    notifyDataSetChanged();
    isUpdating = false;
  }

  /** Removes pages that should no longer be in the pager adapter. */
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    Page page = (Page) object;
    // Removal works by adapterEquals, so the stale page object the pager holds still finds its
    // view.
    CurrentsHomePageViewBase<?> view = viewMap.remove(page);
    if (view == null) {
      LOGD.e("Got a null view in destroyItem for page: %s", page);
    } else {
      if (view.isActive()) {
        view.setActive(false);
        view.pause();
      }
      container.removeView(view);
    }
  }

  /**
   * Get the current pager position of the supplied category and app.
   *
   * @return the position of the category and app, or -1 if there is none.
   */
  public int findPage(DotsCategory category, String appId) {
    for (int i = 0; i < pages.size(); i++) {
      Page p = pages.get(i);
      // With a null appId the first page of that category matches whatever its type; otherwise
      // only edition pages with equal category and app id match, e.g. (SAVED, null) and (SAVED,
      // "SavedPostEditionApp") both find the fake Saved page.
      if (appId == null && p.category == category) {
        return i;
      }
      if (p instanceof EditionPostPage) {
        EditionPostPage page = (EditionPostPage) p;
        if (page.category == category && Objects.equal(appId, page.appId)) {
          return i;
        }
      }
    }
    return -1;
  }

  public DotsShared.ApplicationDesign getAppDesign(int position) {
    CurrentsHomePageViewBase<?> view = getPageView(position);
    return view != null ? view.getAppDesign() : null;
  }

  public String getAppId(int position) {
    if (invalidPosition(position)) {
      return null;
    }
    Page page = pages.get(position);
    return (page instanceof EditionPostPage) ? ((EditionPostPage) page).appId : null;
  }

  /**
   * Returns 0 for every valid position and -1 otherwise.
   */
  public int getAppPage(int position) {
    if (invalidPosition(position)) {
      return -1;
    }
    return 0;
  }

  public DotsShared.ApplicationSummary getAppSummary(int position) {
    if (invalidPosition(position)) {
      return null;
    }
    return pages.get(position).getAppSummary();
  }

  public DotsCategory getCategory(int position) {
    if (invalidPosition(position)) {
      return null;
    }
    return pages.get(position).category;
  }

  @Override
  public int getCount() {
    return pages.size();
  }

  @Override
  public int getItemPosition(Object object) {
    Page p = (Page) object;
    // indexOf uses adapterEquals: a page built at 2 that moves to 3 after a rebuild returns 3, an
    // unmoved one returns POSITION_UNCHANGED, and a vanished one returns POSITION_NONE, so the
    // pager destroys its view.
    int adapterPosition = pages.indexOf(p);
    if (adapterPosition == -1) {
      return POSITION_NONE;
    }
    return (p.position == adapterPosition) ? POSITION_UNCHANGED : adapterPosition;
  }

  @Override
  public IconId getPageIconId(int position) {
    return invalidPosition(position)
        ? IconId.CURRENTS_ICON
        : pages.get(position).iconId;
  }

  @Override
  public String getPageTitle(int position) {
    return invalidPosition(position) ? null : pages.get(position).title;
  }

  public CurrentsHomePageViewBase<?> getPageView(int position) {
    if (invalidPosition(position)) {
      return null;
    }
    Page p = pages.get(position);
    return viewMap.get(p);
  }

  private boolean invalidPosition(int position) {
    return position < 0 || position >= pages.size();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Page p = pages.get(position);
    // Builds a new view on each call and stores it under the page, replacing any earlier entry for
    // an equal page.
    CurrentsHomePageViewBase<?> view = p.getView(context, categoryAppMap);
    if (view != null) {
      container.addView(view);
      viewMap.put(p, view);
    }
    return p;
  }

  public boolean isUpdating() {
    return isUpdating;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    Page page = (Page) object;
    if (view instanceof CurrentsHomePageViewBase<?>) {
      CurrentsHomePageViewBase<?> v = (CurrentsHomePageViewBase<?>) view;
      // Matches by identity, not content, so a view refreshed through updatePage still belongs to
      // its page object.
      return page.adapterEquals(v.getPage());
    }
    return false;
  }

  public void pause() {
    asyncHelper.cancelAll();
    context.getContentResolver().unregisterContentObserver(editionObserver);

    for (CurrentsHomePageViewBase<?> view : viewMap.values()) {
      view.pause();
    }
  }

  public void resume() {
    // Passing true also reports changes to descendant URIs of the editions URI.
    context.getContentResolver().registerContentObserver(DatabaseConstants.Editions.contentUri(),
        true, editionObserver);
    for (CurrentsHomePageViewBase<?> view : viewMap.values()) {
      view.resume();
    }
  }

  public void setSize(int width, int height) {
    // Rebuilds only when a dimension actually changes.
    if (measuredWidth != width || measuredHeight != height) {
      measuredWidth = width;
      measuredHeight = height;
      rebuildPages();
    }
  }

  // Sort user-added editions by app title.
  private static final Comparator<CategoryAndApp> ALPHABETICAL_APP_SORT = new Comparator<CategoryAndApp>() {
    @Override
    public int compare(CategoryAndApp a, CategoryAndApp b) {
      return a.appSummary.getTitle().compareTo(b.appSummary.getTitle());
    }
  };

  public void updateEditionCollection(List<CategoryAndApp> collection) {
    // List equality compares elements in order, so an identical collection skips the rebuild; the
    // contents are copied, so later changes to the caller's list have no effect.
    if (!Objects.equal(collection, categoryAndApps)) {
      categoryAndApps.clear();
      categoryAndApps.addAll(collection);
      categoryAppMap = LinkedListMultimap.create();
      for (CategoryAndApp categoryAndApp : collection) {
        // Entries without a summary are left out of the map, so their categories' pages list none
        // of their apps.
        if (categoryAndApp.appSummary != null) {
          categoryAppMap.put(categoryAndApp.category, categoryAndApp.getAppId());
        }
      }
      rebuildPages();
    }
  }
}
