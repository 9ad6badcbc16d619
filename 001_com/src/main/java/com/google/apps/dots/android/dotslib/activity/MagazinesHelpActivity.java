package com.google.apps.dots.android.dotslib.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;

/**
 * {@link BrowserActivity} that can be called with an appId, editionName, and an articleOrSectionName
 * to display the choice between contacting abuse and general support or privacy policy.
 */
public class MagazinesHelpActivity extends BrowserActivity {

  private static final String TAG = MagazinesHelpActivity.class.getSimpleName();

  /**
   * This activity needs to be able to function without some of these being set. When not set, these
   * should default to an empty String rather than null.
   */
  private String appName;
  private String articleSectionName;

  protected void launchUrl(String url) {
    Log.d(TAG, "Launching url: " + url);
    navigator.showUrl(this, url);
  }

  protected void launchUrlExternal(String url) {
    Log.d(TAG, "Launching url externally: " + url);
    navigator.showUrlExternal(this, url);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // appId is inherited rather than declared here, and it is replaced after super.onCreate has
    // run.
    appId = DotsDepend.getOptionalStringExtra(this, "appId");
    if (appId == null) {
      appId = "";
    }
    appName = DotsDepend.getOptionalStringExtra(this, "editionName");
    if (appName == null) {
      appName = "";
    }
    articleSectionName = DotsDepend.getOptionalStringExtra(this, "articleOrSectionName");
    if (articleSectionName == null) {
      articleSectionName = "";
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.magazines_help_menu, menu);
    return true;
  }

  /**
   * Returns true only for the eight listed ids. Any other item returns false without being passed
   * to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    item.getItemId();
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      handled = true;
    } else if (item.getItemId() == R.id.menu_customer_support) {
      launchUrlExternal(prependApiUrl(getString(R.string.magazines_customer_support_uri)));
      handled = true;
    } else if (item.getItemId() == R.id.menu_feedback) {
      navigator.sendFeedback(this);
      handled = true;
    } else if (item.getItemId() == R.id.menu_abuse) {
      // The abuse parameters built from appId, appName and articleSectionName are appended to the
      // resource path before the API prefix is added in front.
      String abuseUri = getString(R.string.magazines_inappropriate_content_uri)
          + BasePreferenceActivity.constructAbuseParams(appId, appName, articleSectionName, this);
      launchUrlExternal(prependApiUrl(abuseUri));
      handled = true;
    } else if (item.getItemId() == R.id.menu_copyright) {
      launchUrlExternal(prependApiUrl(getString(R.string.magazines_copyright_issue_uri)));
      handled = true;
    } else if (item.getItemId() == R.id.menu_tos) {
      launchUrl(prependApiUrl(getString(R.string.terms_of_service_url)));
      handled = true;
    } else if (item.getItemId() == R.id.menu_privacy) {
      launchUrl(prependApiUrl(getString(R.string.google_privacy_policy_url)));
      handled = true;
    } else if (item.getItemId() == R.id.menu_open_source) {
      // The only menu link that gets no API base prefix.
      launchUrl(getString(R.string.open_source_licenses_url));
      handled = true;
    }
    return handled;
  }

  @Override
  protected int onVisibility() {
    // Asks for a stable layout, so system UI visibility changes do not resize the content.
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  }

  /**
   * Plain string concatenation with no separator added, so the resource path must fit directly
   * after the base URL.
   */
  protected String prependApiUrl(String url) {
    return DotsDepend.urlResolver().getApiUrl() + url;
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    getSupportActionBar().setTitle(getString(R.string.help));
    getSupportActionBar().setSubtitle(AndroidUtil.getAppSubtitle(this));
  }
}
