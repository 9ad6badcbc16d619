package com.google.apps.dots.android.currents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import com.google.protos.dots.DotsShared.Library.Subscription;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What a user does on a screen: read it, tap a text or a list row, and go where the app goes; and
 * the stand-in's ids that tests name.
 */
public final class Screen {
  private Screen() {}

  /** The launcher's intent for the app. */
  public static Intent launcher() {
    return RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
  }

  /** The visible texts under a view (a dialog's decor view, say), in layout order. */
  public static List<String> texts(View root) {
    List<String> texts = new ArrayList<>();
    collect(root, texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() == View.VISIBLE) {
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
        texts.add(((TextView) view).getText().toString());
      }
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  /** The visible view showing exactly this text. */
  public static View find(View root, String text) {
    if (root.getVisibility() != View.VISIBLE) {
      return null;
    }
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
      return root;
    }
    for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
      View found = find(((ViewGroup) root).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Taps the visible view showing this text. */
  public static void tap(View root, String text) {
    View view = find(root, text);
    if (view == null) {
      throw new AssertionError("No \"" + text + "\" in " + texts(root));
    }
    view.performClick();
    Device.settle();
  }

  /** Taps the list row that shows this text, as a finger on the row does. */
  public static void tapRow(View root, String text) {
    View row = find(root, text);
    if (row == null) {
      throw new AssertionError("No \"" + text + "\" in " + texts(root));
    }
    while (!(row.getParent() instanceof AdapterView)) {
      row = (View) row.getParent();
    }
    AdapterView<?> list = (AdapterView<?>) row.getParent();
    int position = list.getPositionForView(row);
    list.performItemClick(row, position, list.getItemIdAtPosition(position));
    Device.settle();
  }

  /** The activity the app asked for last, which must be of this class. */
  public static Intent started(Class<? extends Activity> activity) {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (intent == null || !intent.getComponent().getClassName().equals(activity.getName())) {
      throw new AssertionError("Started " + intent + ", not " + activity.getSimpleName());
    }
    return intent;
  }

  /** The stand-in's id of an app family its data folder names ("world"). */
  public static String familyId(String name) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(ObjectIdProto.newBuilder()
        .setType(ObjectIdProto.Type.APP_FAMILY).setValue(name).build().toByteArray());
  }

  /** The ids of library subscriptions, in order. */
  public static List<String> ids(List<Subscription> subscriptions) {
    return subscriptions.stream().map(Subscription::getSubscriptionId).toList();
  }

  /** Starts the activity as the host does and keeps its lifecycle in the test's hands. */
  public static <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
    Device.settle();
    return controller;
  }
}
