/*
 * Checks that the store's INSTALL_REFERRER broadcast records the campaign as a startup target.
 * install() sends the broadcast to the app's own package with a referrer extra and idles the main
 * looper so the receiver runs. The first test uses an APP_FAMILY object id as the campaign and
 * expects the first launch to open that edition's preview. The second test reads the stored
 * preferences directly.
 */
package com.google.apps.dots.android.dotslib.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.NewProcess;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.EditionPreviewActivity;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The store tells the newly installed app which link brought the user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcess.class)
public class InstallReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private void install(String referrer) {
    // setPackage restricts delivery to the app's own receivers.
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .setPackage(app.getPackageName()).putExtra("referrer", referrer));
    // Broadcast receivers run on the main looper, so idling it completes onReceive before the
    // caller reads its effects.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void firstStartOpensTheReferredEdition() {
    // URL_SAFE replaces + and / with - and _, NO_PADDING drops '=', and NO_WRAP omits newlines, so
    // the id sits in a query value unchanged.
    String kitchen = Base64.encodeToString(ObjectIdProto.newBuilder()
        .setType(ObjectIdProto.Type.APP_FAMILY).setValue("kitchen").build().toByteArray(),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    install("utm_source=web&utm_campaign=" + kitchen);
    // The referrer is already stored when this first launch runs, so the start goes to that
    // edition.
    Activity screen = Device.run(
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    assertEquals(EditionPreviewActivity.class, screen.getClass());
    assertTrue(Device.texts(screen).contains("Slow Kitchen"));
  }

  @Test
  public void referrerCampaignNamesEditionAndPost() {
    // A referrer with no utm_campaign stores no family id.
    install("utm_source=web");
    assertNull(DotsDepend.prefs().getString("startupAppFamilyId"));
    // The store sends the referrer URL-encoded.
    install("utm_source%3Dweb%26utm_campaign%3Dfamily.post");
    assertEquals("family", DotsDepend.prefs().getString("startupAppFamilyId"));
    assertEquals("post", DotsDepend.prefs().getString("startupPostId"));
    // "broken" has no '=' yet the campaign is still read, and "other" replaces the earlier
    // "family".
    install("utm_campaign=other&broken");
    assertEquals("other", DotsDepend.prefs().getString("startupAppFamilyId"));
  }
}
