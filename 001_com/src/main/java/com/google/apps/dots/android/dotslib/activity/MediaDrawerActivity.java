package com.google.apps.dots.android.dotslib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.apps.dots.android.dotslib.widget.MediaDrawer;
import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared;

/**
 * An Activity to host MediaDrawer, which shows the media items of a post.
 */
public class MediaDrawerActivity extends AutohidingChromeDotsActivity {

  /**
   * Stays null when onCreate hands the item to another activity.
   */
  private MediaDrawer mediaDrawer;
  private String appName;
  private String appIconId;

  private void initMediaDrawer() {
    mediaDrawer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private void overrideTransitions() {
    // Below Honeycomb the slide animation is used. This runs both on entry and after finish.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }
  }

  private static DotsShared.Post parsePost(byte[] bytes) {
    try {
      return DotsShared.Post.parseFrom(bytes);
    } catch (InvalidProtocolBufferException e) {
      // Malformed post bytes surface as an unchecked exception and end the activity.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void finish() {
    // Send information back to the activity that spawned the Media Drawer intent.
    Intent data = new Intent();
    // Returns the drawer's current field and offset to the caller, so it can scroll to where the
    // user left off.
    data.putExtra("fieldId", mediaDrawer.getFieldId());
    data.putExtra("offset", mediaDrawer.getOffset());
    setResult(Activity.RESULT_OK, data);

    super.finish();
    overrideTransitions();
  }

  @Override
  protected int getActionBarDisplayOptions() {
    return ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
            | ActionBar.DISPLAY_HOME_AS_UP;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // mediaDrawer is null if onCreate handed the item off to another activity.
    if (mediaDrawer != null) {
      mediaDrawer.onConfigurationChanged(newConfig);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overrideTransitions();

    Intent intent = getIntent();

    // Only fieldId and offset come from saved state. The post, app name and flags are always read
    // from the intent. A missing offset reads as 0.
    Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
    String fieldId = bundle.getString("fieldId");
    int offset = bundle.getInt("offset");

    DotsShared.Post post = parsePost(intent.getByteArrayExtra("post"));
    appName = intent.getExtras().getString("appName");
    appIconId = intent.getExtras().getString("appIconId");
    boolean restrictToSingleField = intent.getExtras().getBoolean("restrictToSingleField");
    
    // Some item types are shown by other activities instead of the MediaDrawer.
    DotsShared.Item item = ItemUtil.getItem(post, fieldId);
    if (item != null) {
      switch (item.getType()) {
      case VIDEO:
        navigator.showVideo(this, post, item);
        // This calls super.finish() rather than finish(), because finish() reads mediaDrawer,
        // which is still null here.
        super.finish();
        return;
      case LOCATION:
        navigator.showLocation(this, item);
        super.finish();
        return;
      case DATETIME:
        // Before Ice Cream Sandwich a DATETIME item falls out of the switch and opens in the
        // drawer. So do a null item and any other type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          navigator.showCalendar(this, post, item);
          super.finish();
          return;
        }
      }
    }
    
    mediaDrawer = new MediaDrawer(this, post, fieldId, offset, restrictToSingleField);
    initMediaDrawer();
    setContentView(mediaDrawer);
    hideChromeSoon();

    // Add OnMenuVisibilityListener if there is an action bar.
    if (getSupportActionBar() != null) {
      // While the menu is open the chrome stays up. Once it closes, the auto-hide timer starts
      // again.
      getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
          if (isVisible) {
            // Keep the chrome visible while the menu is open.
            cancelHideChrome();
          } else {
            hideChromeSoon();
          }
        }
      });
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    item.getItemId();
    switch (item.getItemId()) {
    case android.R.id.home:
      onBackPressed();
      return true;
    }
    // Only Up is handled here. Every other item reports false.
    return false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Save to the outState, the current fieldId and offset. This way, if the configuration changes,
    // then when the onCreate is called again, the MediaDrawer's drawer can show at the saved
    // position and offset.
    outState.putString("fieldId", mediaDrawer.getFieldId());
    outState.putInt("offset", mediaDrawer.getOffset());
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void setUpActionBar() {
    super.setUpActionBar();
    // Magazines always shows an empty title. Otherwise the app name and icon are used only when
    // they are non-empty, and the default is kept when they are not.
    if (DotsDepend.isMagazines()) {
      getSupportActionBar().setTitle("");
    } else {
      if (!Strings.isNullOrEmpty(appName)) {
        getSupportActionBar().setTitle(appName);
      }
  
      if (!Strings.isNullOrEmpty(appIconId)) {
        setActionBarIcon(new IconId(appIconId));
      }
    }
  }

}
