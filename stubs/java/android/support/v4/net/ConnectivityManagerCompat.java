// Stand-in for the Android support library's android.support.v4.net.ConnectivityManagerCompat,
// which support-v4 r7 lacks and no registry serves as a plain jar: hands on to the platform.
package android.support.v4.net;

import android.net.ConnectivityManager;

/**
 * The platform (API 16 and up, which the build targets) answers for the active network.
 */
public class ConnectivityManagerCompat {
  public static boolean isActiveNetworkMetered(ConnectivityManager cm) {
    return cm.isActiveNetworkMetered();
  }
}
