// Stand-in for Google Analytics for Android v2's Tracker (outside library, not served by any
// registry): builds hits for one property and queues them for GAServiceManager to dispatch.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the fields set on it; each tracked view or event is a hit carrying a copy of them.
 */
public class Tracker {
  private final Map<String, String> fields = new HashMap<String, String>();

  Tracker(String trackingId) {
    fields.put("trackingId", trackingId);
  }

  public synchronized void set(String key, String value) {
    fields.put(key, value);
  }

  public synchronized String get(String key) {
    return fields.get(key);
  }

  public void setAppName(String appName) {
    set("appName", appName);
  }

  public void setAppVersion(String appVersion) {
    set("appVersion", appVersion);
  }

  public void setAppScreen(String appScreen) {
    set("description", appScreen);
  }

  public void trackView() {
    send("appview", new HashMap<String, String>());
  }

  public void trackEvent(String category, String action, String label, Long value) {
    Map<String, String> hit = new HashMap<String, String>();
    hit.put("eventCategory", category);
    hit.put("eventAction", action);
    hit.put("eventLabel", label);
    hit.put("eventValue", String.valueOf(value));
    send("event", hit);
  }

  private synchronized void send(String hitType, Map<String, String> hit) {
    hit.putAll(fields);
    hit.put("hitType", hitType);
    GAServiceManager.getInstance().queue(hit);
  }
}
