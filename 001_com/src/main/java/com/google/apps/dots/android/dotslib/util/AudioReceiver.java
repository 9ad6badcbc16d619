/*
 * Abstract listener that funnels audio player state into onReceiveUpdate from two sources: the
 * service's UPDATE_STATE broadcasts, and a one-off status reply requested when register is called.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.google.apps.dots.android.dotslib.service.AudioPlayerService;

/**
 * A simple receiver for audio state changes. Receives state updates through intent broadcasts and
 * when registered, obtains the state from the audio player service via {@link ResultReceiver}.
 */
public abstract class AudioReceiver {

  /**
   * Gates both delivery paths so updates arriving after unregister are dropped, and makes repeated
   * register or unregister calls do nothing.
   */
  private boolean registered;
  /**
   * Created with the constructing thread's looper, so status replies are handled on that thread.
   */
  private final Handler handler = new Handler();

  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (registered) {
        onReceiveUpdate(intent.getExtras());
      }
    }
  };

  private final ResultReceiver resultReceiver = new ResultReceiver(handler) {

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
      if (resultCode == AudioPlayerService.RESULT_STATE && registered) {
        onReceiveUpdate(data);
      }
    }
  };

  /**
   * Called when the state changes.
   */
  protected abstract void onReceiveUpdate(Bundle data);

  public void register(Context context) {
    if (!registered) {
      context.registerReceiver(broadcastReceiver,
          new IntentFilter("com.google.apps.dots.android.dotslib.service.AudioPlayerService.UPDATE_STATE"));
      // Requests the current state at once so the subclass does not have to wait for the next
      // broadcast to learn it.
      AudioUtil.getAudioStatus(context, resultReceiver);
      registered = true;
    }
  }

  public void unregister(Context context) {
    if (registered) {
      context.unregisterReceiver(broadcastReceiver);
      registered = false;
    }
  }
}
