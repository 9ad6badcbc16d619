/*
 * Checks that the manifest declares the app as the tests expect it: the application class, the
 * launcher activity, and the provider behind each content authority. The main authority must equal
 * the package name. The exported and web-data providers use that authority with a suffix, while
 * the search suggestion provider takes its authority from its own string resource. Every lookup
 * goes through PackageManager, so renaming a class or an authority in the manifest fails this
 * test.
 */
package com.google.apps.dots.android.currents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.app.activity.CurrentsStartActivity;
import com.google.apps.dots.android.currents.provider.CurrentsContentProvider;
import com.google.apps.dots.android.currents.provider.CurrentsExportedContentProvider;
import com.google.apps.dots.android.currents.provider.CurrentsSuggestionProvider;
import com.google.apps.dots.android.dotslib.provider.WebDataContentProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
  @Test
  public void hostStartsTheAppAsTheManifestDeclaresIt() {
    Application app = RuntimeEnvironment.getApplication();
    // No @Config application is set here, so this checks the class the manifest itself names.
    assertTrue(app instanceof CurrentsApplication);
    PackageManager pm = app.getPackageManager();
    Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
    assertEquals(CurrentsStartActivity.class.getName(), launcher.getComponent().getClassName());

    String authority = app.getString(R.string.content_authority);
    assertEquals(app.getPackageName(), authority);
    // resolveContentProvider returns null for an authority nobody declares, so a missing provider
    // fails with an exception rather than an assertion message.
    assertEquals(CurrentsContentProvider.class.getName(),
        pm.resolveContentProvider(authority, 0).name);
    assertEquals(CurrentsExportedContentProvider.class.getName(),
        pm.resolveContentProvider(authority + ".exported", 0).name);
    assertEquals(WebDataContentProvider.class.getName(),
        pm.resolveContentProvider(authority + ".webdata", 0).name);
    assertEquals(CurrentsSuggestionProvider.class.getName(),
        pm.resolveContentProvider(app.getString(R.string.search_suggestion_content_authority), 0)
            .name);
  }
}
