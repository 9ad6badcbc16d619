package com.google.apps.dots.shared;

/**
 * Util functions for working with server and client time, both in millis since epoch.
 */
public class SharedClientTimeUtil {
  
  /** Computes the elapsed time from a server time to a client time, never less than zero. */
  public static long getElapsedTime(long serverTimeMillis, long clientTimeMillis) {
    return Math.max(clientTimeMillis - serverTimeMillis, 0);
  }

  /**
   * Returns the clock skew between client and server time. A skew of less than one year
   * (365 days) is treated as zero.
   */
  public static long getLocalTime(long serverTimeMillis, long clientTimeMillis) {
    long clockSkew = clientTimeMillis - serverTimeMillis;
    // 31536000000 ms is 365 × 86,400,000. Any negative skew, with the client behind the server,
    // also becomes zero.
    if (clockSkew < 31536000000L) {
      clockSkew = 0;
    }
    return clockSkew;
  }
}
