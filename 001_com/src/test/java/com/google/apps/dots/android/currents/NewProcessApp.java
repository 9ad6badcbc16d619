package com.google.apps.dots.android.currents;

import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import java.lang.reflect.Field;

/**
 * Device.App for test classes with several starts: like a new process, each start also sets up
 * the app's content Uris anew (Robolectric keeps static fields between the tests of a class).
 */
public class NewProcessApp extends Device.App {
  @Override
  public void onCreate() {
    try {
      Field initialized = DotsContentUris.class.getDeclaredField("initialized");
      initialized.setAccessible(true);
      initialized.set(null, false);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    super.onCreate();
  }
}
