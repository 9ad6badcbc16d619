package com.google.apps.dots.android.currents;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.provider.DotsContentUris;
import java.lang.reflect.Field;

/**
 * Device.App started in a new process, as the device starts it: Robolectric keeps one class loader
 * for all tests, so the app's process-wide setup from an earlier test's app is dropped first.
 */
public class NewProcess extends Device.App {
  @Override
  public void onCreate() {
    // Else the last run's sync timer may tick while the app's setup is dropped.
    Device.stopSyncService();
    clear(DotsDepend.class, "setupIsDone", "impl", "dataWipeUtil", "liveContentUtil");
    clear(DotsContentUris.class, "initialized");
    super.onCreate();
  }

  private static void clear(Class<?> type, String... names) {
    try {
      for (String name : names) {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, field.getType() == boolean.class ? (Object) false : null);
      }
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
