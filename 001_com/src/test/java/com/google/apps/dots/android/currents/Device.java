package com.google.apps.dots.android.currents;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.server.ContentServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device's part of a run: the content-server stand-in started on this machine, the server
 * setting pointing at it, a signed-in Google account, and a host that starts the activities the
 * app asks for. Everything else is the app's own code.
 */
public final class Device {
  public static final Account ACCOUNT = new Account("reader@example.com", "com.google");
  public static ContentServer server;
  private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private static int startId;

  /**
   * The app as the device runs it after the user set the server in the developer settings and
   * restarted it: the setting is in the app's preferences before the app starts, signed out and
   * for the account.
   */
  public static class App extends CurrentsApplication {
    @Override
    public void onCreate() {
      services.clear();
      // A device starts each run in a new process; Robolectric keeps static fields between the
      // tests of a class, so the app's dependencies are set up anew.
      try {
        Field setupIsDone = DotsDepend.class.getDeclaredField("setupIsDone");
        setupIsDone.setAccessible(true);
        setupIsDone.set(null, false);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
      try {
        if (server != null) {
          server.stop();
        }
        server = ContentServer.start(0, new File("../stubs/server/data"));
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      getSharedPreferences("CurrentsPreferences", MODE_PRIVATE).edit()
          .putString("serverType", "custom")
          .putString("serverCustom", server.getBaseUrl())
          .putString(ACCOUNT.name + "_serverType", "custom")
          .putString(ACCOUNT.name + "_serverCustom", server.getBaseUrl())
          .commit();
      // 4 GB of free storage.
      ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
      AccountManager accountManager = AccountManager.get(this);
      shadowOf(accountManager).addAccount(ACCOUNT);
      accountManager.setAuthToken(ACCOUNT, "print", "token-of-" + ACCOUNT.name);
      super.onCreate();
    }
  }

  /** Starts the activity the intent names, then each one the app starts, until the app rests. */
  public static Activity run(Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    Activity top = null;
    for (int i = 0; intent != null && i < 20; i++) {
      ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
      if (info == null) {
        System.out.println("Not handled by the app: " + intent);
      } else {
        intent.setClassName(app, info.activityInfo.name);
        try {
          top = Robolectric.buildActivity(
              Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
              .setup().get();
        } catch (ClassNotFoundException e) {
          throw new RuntimeException(e);
        }
      }
      settle();
      intent = shadowOf(app).getNextStartedActivity();
    }
    return top;
  }

  /**
   * Runs the main thread, and each service the app starts, until the app's background work and the
   * main queue are both quiet.
   */
  public static void settle() {
    Application app = RuntimeEnvironment.getApplication();
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() - quietSince < 1500) {
      if (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).idle();
        quietSince = System.currentTimeMillis();
      }
      Intent service = shadowOf(app).getNextStartedService();
      if (service != null) {
        startService(service);
        quietSince = System.currentTimeMillis();
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Ends the last run's sync service, whose timer thread a device ends with its process. The other
   * services run no thread of their own.
   */
  static void stopSyncService() {
    ServiceController<? extends Service> sync = services.remove(DotsSyncService.class.getName());
    if (sync != null) {
      sync.destroy();
    }
  }

  private static void startService(Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
    if (info == null) {
      System.out.println("No service of the app handles: " + intent);
      return;
    }
    ServiceController<? extends Service> service = services.get(info.serviceInfo.name);
    if (service == null) {
      try {
        service = Robolectric.buildService(
            Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create();
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
      services.put(info.serviceInfo.name, service);
    }
    service.withIntent(intent).startCommand(0, ++startId);
  }

  /** The visible texts of an activity's window, in layout order. */
  public static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }
}
