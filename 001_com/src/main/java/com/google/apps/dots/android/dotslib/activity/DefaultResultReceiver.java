package com.google.apps.dots.android.dotslib.activity;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;

/**
 * Default Activity level ResultReceiver that processes results for Dots publishing.
 * Subclasses can override to handle specific result codes before this does and return
 * true. Otherwise, a result of true indicates this handled the result.
 */
public class DefaultResultReceiver extends ResultReceiver {

  private final DotsActivity activity;

  /**
   * Results are delivered through the handler of the activity's asyncHelper.
   */
  public DefaultResultReceiver(DotsActivity activity) {
    super(activity.asyncHelper.handler);
    this.activity = activity;
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
    processResult(resultCode);
  }

  /**
   * Returns false only for codes 1, 2, 4 and 9. Every other code gives user feedback and returns
   * true, so unknown codes show the default error.
   */
  protected boolean processResult(int resultCode) {
    boolean handled = false;
    switch (resultCode) {
      // Result codes that need no feedback to the user.
      case DotsSyncService.RESULT_SUCCESS:
      case DotsSyncService.RESULT_OFFLINE:
      case DotsSyncService.RESULT_CANCELLED:
      case DotsSyncService.RESULT_NETWORK_ERROR:
        break;
      case DotsSyncService.RESULT_UPGRADE_REQUIRED:
        DotsActivity.notifyUserOfRequiredUpgrade();
        handled = true;
        break;
      case DotsSyncService.RESULT_AUTH_ERROR:
        DotsActivity.notifyUserOfAccountProblem();
        handled = true;
        break;
      // Codes 6 and 10 show the same out-of-space toast.
      case DotsSyncService.RESULT_NO_SPACE:
      case DotsSyncService.RESULT_LOW_SPACE:
        Toast.makeText(activity, R.string.nospace_error, Toast.LENGTH_SHORT).show();
        handled = true;
        break;
      default:
        Toast.makeText(activity, R.string.default_error, Toast.LENGTH_SHORT).show();
        handled = true;
    }
    return handled;
  }
}
