// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (outside library, not
// served by any registry): why a player could not be started on this device.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * A failed initialisation. It is user-recoverable when the device has an activity that can mend
 * it; the error dialog starts that activity for a result.
 */
public final class YouTubeInitializationResult {
  private final String name;
  private final Intent recovery;

  YouTubeInitializationResult(String name, Intent recovery) {
    this.name = name;
    this.recovery = recovery;
  }

  public boolean isUserRecoverableError() {
    return recovery != null;
  }

  public Dialog getErrorDialog(final Activity activity, final int requestCode) {
    return new AlertDialog.Builder(activity)
        .setMessage(name)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            activity.startActivityForResult(recovery, requestCode);
          }
        })
        .create();
  }

  @Override
  public String toString() {
    return name;
  }
}
