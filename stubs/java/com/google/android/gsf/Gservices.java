// Stand-in for the Google services framework's Gservices settings reader (outside library, not
// served by any registry). A device here has no Google services framework, so no setting is ever
// found and each read gives the caller's default.
package com.google.android.gsf;

import android.content.ContentResolver;

public class Gservices {
  public static long getLong(ContentResolver resolver, String key, long defaultValue) {
    return defaultValue;
  }
}
