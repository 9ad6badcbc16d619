/*
 * Gives the widget's collection view a PostListRemoteViewsFactory built on the application context
 * for each factory request.
 */
package com.google.apps.dots.android.app.appwidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.widget.RemoteViewsService;
import android.widget.RemoteViewsService.RemoteViewsFactory;

@TargetApi(11)
public class PostListAppWidgetService extends RemoteViewsService {
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new PostListRemoteViewsFactory(getApplicationContext(), intent);
  }
}
