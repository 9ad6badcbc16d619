package com.google.apps.dots.android.currents;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import com.google.android.apps.currentsdev.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// CurrentsApplication waits for its gaps; until then a plain Application hosts the manifest.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PipelineTest {
  @Test
  public void manifestAndResourcesLoad() {
    Application app = RuntimeEnvironment.getApplication();
    assertEquals("com.google.android.apps.currentsdev", app.getPackageName());
    assertEquals("Currents", app.getString(R.string.app_name));
  }
}
