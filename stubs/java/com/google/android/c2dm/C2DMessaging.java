// Stand-in for the C2DM client library's C2DMessaging (outside library, not served by any
// registry): asks the device's push service for a registration and keeps the id it answers with.
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The registration id lives in the library's own preferences. C2DMBaseReceiver stores it when
 * the device delivers a registration.
 */
public class C2DMessaging {
  private static final String PREFERENCES = "com.google.android.c2dm";
  private static final String REGISTRATION_ID = "registration_id";

  /**
   * Sends the request to the device's push service, naming this app by a pending intent. The
   * answer comes back later as a REGISTRATION intent to the app's C2DMBaseReceiver service.
   */
  public static void register(Context context) {
    Intent request = new Intent("com.google.android.c2dm.intent.REGISTER")
        .setPackage("com.google.android.gsf");
    request.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(),
        PendingIntent.FLAG_IMMUTABLE));
    context.startService(request);
  }

  /** Null until the device has delivered a registration. */
  public static String getRegistrationId(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .getString(REGISTRATION_ID, null);
  }

  static void setRegistrationId(Context context, String registrationId) {
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString(REGISTRATION_ID, registrationId).commit();
  }
}
