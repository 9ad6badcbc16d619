package com.google.apps.dots.android.dotslib.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Checks on the callers of exported services.
 */
public class SecurityUtils {

  private SecurityUtils() {}

  /**
   * Lets through a caller signed like this app, or one whose package is part of the system image
   * (such as the store app). Anything else gets a SecurityException.
   */
  public static void checkCallerSignature(PackageManager packageManager, int callingUid) {
    if (packageManager.checkSignatures(callingUid, Process.myUid())
        == PackageManager.SIGNATURE_MATCH) {
      return;
    }
    String[] packages = packageManager.getPackagesForUid(callingUid);
    if (packages != null) {
      for (String packageName : packages) {
        try {
          ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
          if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return;
          }
        } catch (PackageManager.NameNotFoundException e) {
          // Not installed any more; check the next one.
        }
      }
    }
    throw new SecurityException("Caller uid " + callingUid + " is not trusted");
  }
}
