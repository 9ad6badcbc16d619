/*
 * Models one node of a native body's part tree and wires its events into the body's event
 * dispatcher. configureEvents acts only for parts with a non-empty id. It registers the part's
 * declared handlers first, then an analytics-tracking callback under the part's id, then whatever
 * the subclass adds, all within the given scope. bindTo and unbindFrom do nothing by default.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.net.Uri;

import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;
import com.google.protos.dots.DotsShared;

/**
 * In a {@link NativeBody}, each node in the dots:media_part tree is represented by a PartModel.
 */
public abstract class PartModel {

  public void bindTo(NativeBodyBuilder.PartContext partContext) {}

  public void unbindFrom(NativeBodyBuilder.PartContext partContext) {
  }

  public void configureEvents(NativeBodyContext nbContext, EventDispatcher.EventScope scope,
      DotsNativeBody.NativeBodyPart part) {
    // Parts without an id get no handlers, no analytics callback and no subclass events.
    if (!Strings.isNullOrEmpty(part.getPartId())) {
      configureEventHandlers(nbContext.getEventDispatcher(), scope, part);
      configureAnalyticsEvents(nbContext, scope, part);
      onConfigureEvents(nbContext, scope, part);
    }
  }

  /**
   * Lets subclasses register their own events for a part that has a part id.
   */
  protected abstract void onConfigureEvents(NativeBodyContext nbContext,
      EventDispatcher.EventScope scope, DotsNativeBody.NativeBodyPart part);

  private void configureEventHandlers(final EventDispatcher eventDispatcher,
      EventDispatcher.EventScope scope, DotsNativeBody.NativeBodyPart part) {
    // Register event handlers.
    for (DotsNativeBody.EventHandler eventHandler : part.getEventHandlerList()) {
      // Handlers without an event filter are skipped. For a handler with a filter, each dispatch
      // event's URI is added under that same filter and scope, so one filter can fan out to
      // several events.
      if (eventHandler.hasEventFilter()) {
        String eventFilter = eventHandler.getEventFilter().getUriFilter();
        for (DotsNativeBody.Event event : eventHandler.getDispatchEventList()) {
          eventDispatcher.addHandler(eventFilter, scope, event.getUri());
        }
      }
    }
  }

  private void configureAnalyticsEvents(final NativeBodyContext nbContext,
      EventDispatcher.EventScope scope, DotsNativeBody.NativeBodyPart part) {
    // Add event callback for dots-analytics:do_track_event if applicable.
    String partId = part.getPartId();
    // This also guards direct calls, since the callback key is built from the part id.
    if (Strings.isNullOrEmpty(partId)) {
      return;
    }
    // Captured as final so the anonymous callback can read it when an event arrives later.
    final String appId = nbContext.getAppId();
    EventDispatcher eventDispatcher = nbContext.getEventDispatcher();
    eventDispatcher.addCallback(EventCode.ANALYTICS_DO_TRACK_EVENT.forPart(partId), scope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(final Uri event) {
            DotsActivity.track(
                ObjectId.tryFindIdOfType(appId, DotsShared.ObjectIdProto.Type.APP_FAMILY),
                new AnalyticsEventBuilder.AnalyticsEventProvider() {
                  @Override
                  public DotsShared.AnalyticsEvent get() {
                    // Category, action and label are read lazily, when the tracker asks the
                    // provider for the event, from the query parameters of the URI that triggered
                    // it.
                    String category = UriUtil.getStringQueryParameterQuietly(event, "category");
                    String action = UriUtil.getStringQueryParameterQuietly(event, "action");
                    String label = UriUtil.getStringQueryParameterQuietly(event, "label");
                    return AnalyticsEventBuilder.getBasicAnalyticsEvent(null)
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build();
                  }
                });
          }
        });
  }
}
