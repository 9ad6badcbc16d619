// Stand-in for the C2DM client library's C2DMBaseReceiver (outside library, not served by any
// registry): the service to which the device delivers push messages and registrations.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Handles each delivered intent on its worker thread: a message goes to onMessage, a
 * registration to onRegistered (after its id is stored) or, when it carries an error, to onError.
 */
public abstract class C2DMBaseReceiver extends IntentService {
  public C2DMBaseReceiver(String name) {
    super(name);
  }

  protected abstract void onMessage(Context context, Intent intent);

  public abstract void onError(Context context, String errorId);

  public abstract void onRegistered(Context context, String registrationId);

  @Override
  protected void onHandleIntent(Intent intent) {
    if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
      onMessage(this, intent);
    } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
      String error = intent.getStringExtra("error");
      if (error != null) {
        onError(this, error);
      } else {
        String registrationId = intent.getStringExtra("registration_id");
        C2DMessaging.setRegistrationId(this, registrationId);
        onRegistered(this, registrationId);
      }
    }
  }
}
