/*
 * Shows one article preview in an activity and offers to add its edition or open it, depending on
 * whether the post's app family is already subscribed. onCreate reads the required postId and
 * appId extras, caches the subscribed app families and adds an ArticlePreviewWidget, which reports
 * back through the EventHandler callbacks. subscriptionCompleted refreshes the cached list and
 * invalidates the menu, so onPrepareOptionsMenu swaps which edition item is visible. Page-number
 * callbacks feed the chrome bar's page indicator.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.ChromeBarLightsOut;
import com.google.protos.dots.DotsShared;

import java.util.List;

/**
 * Activity for previewing a Dots article. Offers to add the article's edition, or to open it
 * if the user is already subscribed.
 */
public class ArticlePreviewActivity extends DotsActivity
    implements ArticlePreviewWidget.EventHandler {

  private String postId;
  private List<String> subscribedAppFamilies;
  private ArticlePreviewWidget previewWidget;
  private ChromeBarLightsOut chromeBarLightsOut;
  /**
   * Read from an optional extra; when set, the back key also sends the whole task to the
   * background after the normal back handling.
   */
  private boolean moveTaskToBack;

  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
        | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
  }

  /**
   * Left empty so the chrome stays visible for the whole preview.
   */
  @Override
  public void hideChromeBar() {
    // Don't hide the chrome.
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    if (moveTaskToBack) {
      moveTaskToBack(true);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.article_preview_activity);
    postId = DotsDepend.getRequiredStringExtra(this, "postId");
    appId = DotsDepend.getRequiredStringExtra(this, "appId");
    moveTaskToBack = DotsDepend.getOptionalBooleanExtra(this, "moveTaskToBack");
    FrameLayout rootView = (FrameLayout) findViewById(R.id.rootView);
    chromeBarLightsOut = (ChromeBarLightsOut) findViewById(R.id.chrome_bar_lights_out);
    // The page count is not final until the widget reports otherwise through updatePageNumber.
    chromeBarLightsOut.setPageCountIsFinal(false);
    // Snapshot used by onPrepareOptionsMenu; it is refreshed only in subscriptionCompleted.
    subscribedAppFamilies = SubscriptionUtil.getAllSubscribedAppFamilies(this);
    previewWidget = new ArticlePreviewWidget(this, this, postId, appId);
    // Index 0 places the widget first in drawing order, behind the layout's other children such as
    // the chrome bar.
    rootView.addView(previewWidget, 0);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.breaking_stories_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    if (item.getItemId() == android.R.id.home) {
      // Calls the superclass directly, so the up button skips this class's moveTaskToBack step.
      super.onBackPressed();
    } else if (item.getItemId() == R.id.menu_add_edition) {
      // The widget does the subscribing; the menu changes only once it calls
      // subscriptionCompleted.
      previewWidget.subscribeToEdition(this, syncUtil);
    } else if (item.getItemId() == R.id.menu_open_edition) {
      navigator.showPost(this, postId);
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The app-family id is taken from the post id, and its presence in the cached list decides
    // which of the two edition items shows.
    String appFamilyId = ObjectId.tryFindIdOfType(postId,
        DotsShared.ObjectIdProto.Type.APP_FAMILY);
    boolean subscribed = subscribedAppFamilies.contains(appFamilyId);
    menu.findItem(R.id.menu_launch_browser).setVisible(false);
    menu.findItem(R.id.menu_share).setVisible(false);
    menu.findItem(R.id.menu_add_edition).setVisible(!subscribed);
    menu.findItem(R.id.menu_open_edition).setVisible(subscribed);
    // In the magazines build, both edition items are hidden whatever the subscription state.
    if (DotsDepend.isMagazines()) {
      menu.findItem(R.id.menu_add_edition).setVisible(false);
      menu.findItem(R.id.menu_open_edition).setVisible(false);
    }
    return true;
  }

  @Override
  protected int onVisibility() {
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  }

  @Override
  public void subscriptionCompleted() {
    subscribedAppFamilies = SubscriptionUtil.getAllSubscribedAppFamilies(this);
    // Makes onPrepareOptionsMenu run again against the refreshed list.
    invalidateOptionsMenu();
  }

  @Override
  public void updatePageNumber(String postId, int pageNumber, int pageCount,
      boolean pageCountIsFinal) {
    chromeBarLightsOut.setPageCountIsFinal(pageCountIsFinal);
    chromeBarLightsOut.setPageCount(pageCount);
    chromeBarLightsOut.setPageNumber(pageNumber);
  }

  @Override
  public void videoShown() {
    // Finish after replacing with a video.
    finish();
  }

}
