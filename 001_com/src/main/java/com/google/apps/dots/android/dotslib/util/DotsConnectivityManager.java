/*
 * Answers questions about network, charging and metered state for download and sync decisions, and
 * tells registered handlers when connectivity flips. The constructor samples the current state,
 * then registers a receiver for connectivity broadcasts. The receiver acts only on a change: it
 * updates hasConnectivity, clears HtmlWidget's cached files on reconnect, and calls each handler's
 * matching callback. Any handler that returns true is removed. The allow methods combine live
 * connectivity with the user's sync and download preferences.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.widget.HtmlWidget;
import com.google.common.collect.Sets;

import java.util.Set;

public class DotsConnectivityManager {
  private final Context context;
  private final LocalPreferences prefs;
  private final ConnectivityManager manager;
  /**
   * The last connectivity state seen. The receiver compares each broadcast against it so that
   * repeated broadcasts with the same state are ignored.
   */
  private boolean hasConnectivity;

  public DotsConnectivityManager(Context context, LocalPreferences prefs) {
    this.context = context.getApplicationContext();
    this.manager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    this.prefs = prefs;
    hasConnectivity = isConnected();

    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The no-connectivity extra defaults to false, so a broadcast without it counts as
        // connected.
        boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        boolean connected = !noConn;
        if (connected != hasConnectivity) {
          hasConnectivity = connected;
          // Clear the cached html files once connectivity is back.
          if (hasConnectivity) {
            HtmlWidget.clearCachedFiles();
          }
          // Handlers to drop are gathered first and removed after the loop, so the set is not
          // modified while it is being iterated.
          Set<EventHandler> toRemove = Sets.newHashSet();
          for (EventHandler handler : eventHandlers) {
            if (hasConnectivity) {
              if (handler.connectivityIsBack()) {
                toRemove.add(handler);
              }
            } else {
              if (handler.lostConnectivity()) {
                toRemove.add(handler);
              }
            }
          }
          eventHandlers.removeAll(toRemove);
        }
      }
    };

    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver(connectivityReceiver, intentFilter);
  }

  public boolean isBackgroundSyncAllowed() {
    return isConnected() &&
        (!prefs.getSyncOnlyIfCharging() || isCharging()) &&
        (!prefs.getSyncOnlyIfUnmeteredNetwork() || !isMetered());
  }

  public boolean isCharging() {
    // Registering a null receiver for the sticky battery broadcast returns its latest intent
    // without subscribing. A missing plug extra reads as -1, which counts as not charging.
    Intent batteryChangedIntent = context.registerReceiver(null,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int plugInfo = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    // Only AC and USB power count as charging.
    return plugInfo == BatteryManager.BATTERY_PLUGGED_AC ||
        plugInfo == BatteryManager.BATTERY_PLUGGED_USB;
  }

  public boolean isConnected() {
    NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }

  public boolean isContentDownloadAllowed() {
    // Downloads also require that the app has launched before, according to the preference.
    return isContentDownloadPossible() && isContentDownloadPermitted() &&
        prefs.getHasAppLaunched();
  }

  public boolean isContentDownloadPermitted() {
    // Only the unmetered-only mode restricts downloads. Every other mode permits them on any
    // connection.
    switch (prefs.getContentDownloadMode()) {
      case DOWNLOAD_CONTENT_UNMETERED_ONLY:
        return !isMetered();
      default:
        return true;
    }
  }

  public boolean isContentDownloadPossible() {
    return isConnected();
  }

  public boolean isMetered() {
    return ConnectivityManagerCompat.isActiveNetworkMetered(manager);
  }

  /**
   * Interface for handling events when the network connectivity status changes.
   * Returning true from a callback unregisters the handler.
   */
  public static interface EventHandler {
    /** Called the moment the network connection has gone away. */
    boolean lostConnectivity();
    /** Called once the network connection has been restored. */
    boolean connectivityIsBack();
  }

  /**
   * The constructor's receiver reads this set and removes from it when callbacks return true.
   */
  private Set<EventHandler> eventHandlers = Sets.newHashSet();
  public void registerEventHandler(EventHandler eventHandler) {
    eventHandlers.add(eventHandler);
  }

  public void unregisterEventHandler(EventHandler eventHandler) {
    eventHandlers.remove(eventHandler);
  }

}
