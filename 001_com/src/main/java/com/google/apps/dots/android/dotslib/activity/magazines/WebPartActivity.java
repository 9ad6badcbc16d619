/*
 * Shows one web part of a post full-screen, using the app, section, post, field and local URL
 * passed as intent extras. onCreate hides the chrome bar and creates an event dispatcher for the
 * section. It then places a WebPartView that loads the local URL in a centered, full-size
 * FrameLayout. The activity acts as that view's NativeBodyContext, supplying the dispatcher, the
 * app id, the inherited async helper and a letterbox scale of 1. Pause and resume reach the view
 * only on API 11 and later, and the dispatcher is stopped on destroy.
 */
package com.google.apps.dots.android.dotslib.activity.magazines;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.apps.dots.android.dotslib.activity.AutohidingChromeDotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.widget.magazines.EventDispatcher;
import com.google.apps.dots.android.dotslib.widget.magazines.NativeBodyContext;
import com.google.apps.dots.android.dotslib.widget.magazines.WebPartView;
import com.google.protos.dots.DotsNativeBody;
import com.google.protos.dots.DotsShared;

public class WebPartActivity extends AutohidingChromeDotsActivity implements NativeBodyContext {

  public static final String EXTRA_FIELD_ID = "fieldId";
  public static final String EXTRA_LOCAL_URL = "localUrl";

  private EventDispatcher eventDispatcher;
  private WebPartView webPartView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hideChromeBar();
    Intent intent = getIntent();
    appId = intent.getStringExtra("appId");
    String sectionId = intent.getStringExtra("sectionId");
    String postId = intent.getStringExtra("postId");
    String fieldId = intent.getStringExtra(EXTRA_FIELD_ID);
    String localUrl = intent.getStringExtra(EXTRA_LOCAL_URL);

    // Created before the view, so getEventDispatcher already returns it if the view asks for it
    // while being constructed.
    eventDispatcher = new EventDispatcher("nativebody", sectionId);

    // Only the main resource URI is set on the inline frame. Generated protobuf setters reject
    // null, so the intent must carry EXTRA_LOCAL_URL or this line throws.
    webPartView = new WebPartView(this, this, appId, sectionId, postId, fieldId,
        DotsNativeBody.WebDetails.getDefaultInstance(),
        DotsShared.Item.Value.InlineFrame.newBuilder()
            .setMainResourceUri(localUrl)
            .build(),
        true);

    FrameLayout contentView = new FrameLayout(this);
    contentView.addView(webPartView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
        Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));
    setContentView(contentView);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the dispatcher created in onCreate, after the superclass teardown has run.
    eventDispatcher.stop();
  }

  /**
   * NativeBodyContext callback; this activity takes no action when a view reports it was
   * destroyed.
   */
  @Override
  public void onDestroyed(View v) {
  }

  @Override
  @SuppressLint("NewApi")
  protected void onPause() {
    // The view is paused only on API level 11 and up, and before the superclass pause. The NewApi
    // suppression covers this guarded call.
    if (android.os.Build.VERSION.SDK_INT >= 11) {
      webPartView.onPause();
    }
    super.onPause();
  }

  @Override
  @SuppressLint("NewApi")
  public void onResume() {
    super.onResume();
    if (android.os.Build.VERSION.SDK_INT >= 11) {
      webPartView.onResume();
    }
  }

  @Override
  public float getLetterboxScale() {
    // A scale of 1 reports the web part as unscaled.
    return 1;
  }

  @Override
  public EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }

  @Override
  public String getAppId() {
    return appId;
  }

  @Override
  public AsyncHelper getAsyncHelper() {
    return asyncHelper;
  }
}
