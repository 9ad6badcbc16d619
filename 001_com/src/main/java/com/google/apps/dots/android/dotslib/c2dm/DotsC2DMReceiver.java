/*
 * Receives C2DM push events. For each message it may play a beep, then decodes a Base64 payload
 * into a C2dmMessage protobuf and either requests a full sync or shows a new-issue notification.
 * On registration it requests a library sync. Errors are only logged, never rethrown.
 */
package com.google.apps.dots.android.dotslib.c2dm;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.sync.Notifications;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protos.dots.DotsShared;

/**
 * Handles C2DM messages for Dots applications.
 */
public class DotsC2DMReceiver extends C2DMBaseReceiver {
  private static final String TAG = "C2dmReceiver";

  public DotsC2DMReceiver() {
    super(TAG);
    Log.i(TAG, "C2DM: Receiver started"); // DO NOT REMOVE
  }

  /**
   * Read from the beep_on_c2dm resource on the first call to getBeepOnC2DM and reused after that;
   * null means it has not been read yet.
   */
  private static Boolean beepOnC2dm;

  public static Boolean getBeepOnC2DM(Context context) {
    if (beepOnC2dm == null) {
      beepOnC2dm = context.getResources().getBoolean(R.bool.beep_on_c2dm);
    }
    return beepOnC2dm;
  }

  @Override
  public void onError(Context context, String errorId) {
    Log.i(TAG, "C2DM got error " + errorId);

  }

  @Override
  protected void onMessage(Context context, Intent intent) {
    Log.i(TAG, "C2DM got message");
    try {
      if (getBeepOnC2DM(context)) {
        MediaPlayer mp = MediaPlayer.create(context, R.raw.beep);
        mp.start();
        // Releases the player once playback ends, so each message's MediaPlayer is freed.
        mp.setOnCompletionListener(new OnCompletionListener() {

          @Override
          public void onCompletion(MediaPlayer mp) {
            mp.release();
          }
        });
      }
      Bundle extras = intent.getExtras();
      // The payload extra holds Base64 text; a missing extra or bad encoding throws, and the outer
      // catch only logs it.
      byte[] bytes = Base64.decode(extras.getString("payload").getBytes(), Base64.DEFAULT);
      DotsShared.C2dmMessage msg;
      try {
        msg = DotsShared.C2dmMessage.parseFrom(bytes);
      } catch (InvalidProtocolBufferException e) {
        Log.e(TAG, "Could not parse C2DM message", e);
        return;
      }
      // Any other message type does nothing here and is only logged below.
      switch (msg.getType()) {
        case SYNC_NOW:
          DotsDepend.syncUtil().requestFullSync(false, null);
          break;
        case NOTIFY_NEW_APP:
          Notifications.displayNewIssueNotification(context, DotsDepend.navigator(),
              msg.getAppId(), msg.getAppTitle(), msg.getAppThumbnailAttachmentId(),
              msg.getAppFamilyId());
          break;
      }

      Log.i(TAG, "Got C2DM msg: " + msg);
    } catch (Exception e) {
      Log.e(TAG, "An error has occured while receiving C2DM message", e);
    }
  }

  @Override
  public void onRegistered(Context context, String registeredId) {
    Log.i(TAG, "C2DM registered successfully."); // DO NOT REMOVE

    // Kick off a library sync
    DotsDepend.syncUtil().requestLibrarySync(null);
  }
}
