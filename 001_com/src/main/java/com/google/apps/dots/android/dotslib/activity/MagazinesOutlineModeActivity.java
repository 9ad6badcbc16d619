/*
 * Shows a full-screen thumbnail outline of one section of an edition. The app id, section id and
 * orientation flags come from required intent extras. onCreate looks the section up in the design
 * cache and hands it, with a starting position, to the outline view. onSaveInstanceState stores
 * the view's middle index under the key onCreate checks first, so a recreated activity resumes at
 * the same thumbnail. onStart and onStop each send one analytics event, marking entry into and
 * exit from outline mode, while menus, search and the action bar are suppressed.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.widget.magazines.MagazinesOutlineModeView;
import com.google.protos.dots.DotsShared;

public class MagazinesOutlineModeActivity extends DotsActivity {

  private MagazinesOutlineModeView magazinesOutlineModeView;

  @Override
  protected Drawable getActionBarBackground() {
    return new ColorDrawable(Color.BLACK);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hideChromeBar();

    String appId = DotsDepend.getRequiredStringExtra(this, "appId");
    String sectionId = DotsDepend.getRequiredStringExtra(this, "sectionId");

    int positionIndex;
    // See if the savedInstance has a position index stored.
    if (savedInstanceState != null && savedInstanceState.containsKey("editionPositionIndex")) {
      positionIndex = savedInstanceState.getInt("editionPositionIndex");
    } else {
      // Neither the saved state nor the intent may hold a position, so -1 is the default and is
      // passed to addThumbnailsView unchanged.
      positionIndex = getIntent().getIntExtra("editionPositionIndex", -1);
    }

    configureOrientationPreference(
        DotsDepend.getRequiredBooleanExtra(this, "hasLandscape"),
        DotsDepend.getRequiredBooleanExtra(this, "hasPortrait"));

    DotsShared.Section section = DotsDepend.appDesignCache().getSection(appId, sectionId);
    setContentView(R.layout.magazines_outline_mode_view);
    magazinesOutlineModeView = (MagazinesOutlineModeView) findViewById(R.id.magazines_outline_mode_view);
    // addThumbnailsView needs the inflated view, so it must run after setContentView and
    // findViewById.
    magazinesOutlineModeView.addThumbnailsView(appId, section, positionIndex);
  }

  @Override
  public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    // Returning false means no options menu is shown in this mode.
    return false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    // Every item is reported as handled without any action taken.
    return true;
  }

  @SuppressLint("NewApi") 
  @Override
  protected void onResumeAdjustStatusBar() {
    // The action bar is hidden again on each resume, so it stays out of the full-screen outline
    // even after returning from another screen.
    getSupportActionBar().hide();
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      // On honeycomb and later, also hide the status bar
      getWindow().getDecorView().setSystemUiVisibility(
                      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Save the middle position index so it can be restored.
    int middleIndex = magazinesOutlineModeView.getMiddleIndex();
    // A negative middle index is not saved, so the key is absent and onCreate falls back to the
    // intent's position extra.
    if (middleIndex >= 0) {
      outState.putInt("editionPositionIndex", middleIndex);
    }
    super.onSaveInstanceState(outState);
  }
  
  @Override
  protected void setUpActionBar() {
  }

  @Override
  public boolean onSearchRequested() {
    // Returning false declines search requests while the outline is showing.
    return false;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The extras are read again on each start rather than kept in fields.
    final String appFamilyId = DotsDepend.getRequiredStringExtra(this, "appFamilyId");
    final String appId = DotsDepend.getRequiredStringExtra(this, "appId");
    final String sectionId = DotsDepend.getRequiredStringExtra(this, "sectionId");

    track(appFamilyId,
            new AnalyticsEventBuilder.AnalyticsEventProvider() {
              @Override
              public DotsShared.AnalyticsEvent get() {
                return AnalyticsEventBuilder.getBasicAnalyticsEvent(appId, sectionId, null)
                        .setCategory("ui")
                        .setAction("enteroutlinemode")
                        .build();
              }
            });
  }

  @Override
  protected void onStop() {
    super.onStop();

    final String appFamilyId = DotsDepend.getRequiredStringExtra(this, "appFamilyId");
    final String appId = DotsDepend.getRequiredStringExtra(this, "appId");
    final String sectionId = DotsDepend.getRequiredStringExtra(this, "sectionId");

    track(appFamilyId,
            new AnalyticsEventBuilder.AnalyticsEventProvider() {
              @Override
              public DotsShared.AnalyticsEvent get() {
                return AnalyticsEventBuilder.getBasicAnalyticsEvent(appId, sectionId, null)
                        .setCategory("ui")
                        .setAction("exitoutlinemode")
                        .build();
              }
            });
  }

  @Override
  protected int onVisibility() {
    // These are the same flags that onResumeAdjustStatusBar sets, so both paths ask for the same
    // full-screen layout.
    return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
  }

}
