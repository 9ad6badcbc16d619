/*
 * Shows web pages in a DotsBrowserWebView that onCreate fills from the intent. It loads the
 * intent's data URL when present, and otherwise the inline content and content-type extras. The
 * action bar menu offers opening the current page in an external browser and sharing it, with
 * share text built from the view's current URL and title when needed. In Magazines builds, or when
 * the web view asks to hide browser launching, menu items are removed before the share item is
 * looked up. The web view's pause, resume and destroy follow the activity lifecycle.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ActionBarSherlockShareCompat;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.share.ShareMessage;
import com.google.apps.dots.android.dotslib.share.ShareParams;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.widget.DotsBrowserWebView;
import com.google.common.base.Strings;

/**
 * A simple WebView activity.
 */
public class BrowserActivity extends DotsActivity {

  /**
   * Intent extras that are used only when the intent carries no data URL.
   */
  public static final String EXTRA_CONTENT_TYPE = "contentType";
  public static final String EXTRA_CONTENT = "content";

  private static final Logd LOGD = Logd.get(BrowserActivity.class);

  private DotsBrowserWebView webView;

  /**
   * The slide animation is applied only below API level 11, both when the screen opens and when it
   * finishes.
   */
  private void overrideTransitions() {
    if (Build.VERSION.SDK_INT < 11) {
      overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }
  }

  @Override
  public void finish() {
    super.finish();
    overrideTransitions();
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME |
        ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overrideTransitions();
    Intent intent = getIntent();
    LOGD.d("onCreate(%s)", intent);
    String url = intent.getDataString();
    String content = intent.getStringExtra(EXTRA_CONTENT);
    String contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE);
    webView = new DotsBrowserWebView(this);
    // Top padding equal to the default action bar height offsets the page below the bar.
    webView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.action_bar_default_height), 0, 0);
    // A non-empty data URL wins; otherwise content and contentType are passed on even if they are
    // null.
    if (!Strings.isNullOrEmpty(url)) {
      webView.setUrl(url);
    } else {
      webView.setContent(content, contentType);
    }
    setContentView(webView);
  }

  /**
   * Rebuilt on each call, so the share reflects the page and title the view shows at that moment.
   * The message is plain text with an HTML variant and a subject.
   */
  private ShareCompat.IntentBuilder getShareIntentBuilder() {
    String shareUrl = webView.getUrl();
    ShareMessage shareMessage = ShareMessage.forParams(
        this, ShareParams.forLink(this).setUrl(shareUrl).setTitle(webView.getTitle()));

    return ShareCompat.IntentBuilder.from(this)
        .setType("text/plain")
        .setText(shareMessage.getShort())
        .setHtmlText(shareMessage.getHtml())
        .setSubject(shareMessage.getSubject());
  }

  @Override
  public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.browser_menu, menu);

    if (DotsDepend.isMagazines()) {
      menu.removeItem(R.id.menu_share);
      menu.removeItem(R.id.menu_search);
      menu.removeItem(R.id.menu_sync);
      menu.removeItem(R.id.menu_settings);
      menu.removeItem(R.id.menu_help);
      MenuItem item = menu.findItem(R.id.menu_launch_browser);
      item.setIcon(R.drawable.web_site_dark);
    }

    // Hiding browser launch also removes share, so a page that cannot be opened externally cannot
    // be shared either.
    if (webView.shouldHideLaunchInBrowser()) {
      menu.removeItem(R.id.menu_launch_browser);
      menu.removeItem(R.id.menu_share);
    }
    // Looked up after the removals, so it is null in Magazines builds or when the view hides
    // browser launch, and then no share setup is posted.
    final MenuItem shareItem = menu.findItem(R.id.menu_share);
    if (shareItem != null) {
      final ShareCompat.IntentBuilder shareIntentBuilder = getShareIntentBuilder();
      if (shareIntentBuilder != null) {
        // Configure the share item asynchronously.
        asyncHelper.post(new Runnable() {
          @Override
          public void run() {
            ActionBarSherlockShareCompat
                .configureMenuItem(shareItem, shareIntentBuilder, BrowserActivity.this);
          }
        });
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int itemId = item.getItemId();
    if (item.getItemId() == android.R.id.home) {
      // App icon in action bar clicked; go back
      onBackPressed();
      result = true;
    } else if (itemId == R.id.menu_launch_browser) {
      String url = webView.getUrl();
      // A failure to open the external browser is logged and shown as an alert, and result stays
      // false.
      try {
        navigator.showUrlExternal(this, url);
        result = true;
      } catch (Exception e) {
        LOGD.w(e, "Error showing url: %s", url);
        alert(R.string.launch_in_browser_error);
      }
    } else if (itemId == R.id.menu_share) {
      // Share builds a fresh chooser intent from whatever page is shown now.
      ShareCompat.IntentBuilder shareIntentBuilder = getShareIntentBuilder();
      if (shareIntentBuilder != null) {
        Intent shareIntent = shareIntentBuilder.createChooserIntent();
        if (shareIntent != null) {
          startActivity(shareIntent);
          result = true;
        }
      }
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Destroyed after super; the null check covers a destroy that happens before onCreate assigned
    // the view.
    if (webView != null) {
      webView.destroy();
    }
  }

  @Override
  protected void onPause() {
    // The web view pauses before the activity and resumes after it, so the two orders mirror each
    // other.
    webView.onPause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    webView.onResume();
  }

  @Override
  protected int onVisibility() {
    return 256;
  }
}
