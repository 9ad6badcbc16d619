/*
 * Checks that the library request built for sync carries subscription data only after the user has
 * changed subscriptions on the device. Straight after the library syncs for the test account, the
 * request has none. After edition and breaking-story subscriptions are removed and added, it
 * carries the complete resulting lists in order, including the entries the test never touched.
 */
package com.google.apps.dots.android.dotslib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Screen;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.sync.SyncNodes;
import com.google.protos.dots.DotsShared.Library.SubscriptionData;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class SubscriptionUtilTest {
  @Test
  public void libraryUploadIsTheWholeLibraryOnlyAfterAChange() {
    Context context = RuntimeEnvironment.getApplication();
    DotsDepend.authHelper().setAccount(Device.ACCOUNT);
    DotsDepend.syncUtil().requestLibrarySync(null);
    Device.settle();
    // As the server sent it: nothing to send back.
    assertFalse(SyncNodes.makeLibraryRequest(context).getLibrary().hasSubscriptionData());

    // All four edits pass false for the same last argument.
    SubscriptionUtil.removeSubscription(context, Screen.familyId("world"), false);
    SubscriptionUtil.addSubscription(context, Screen.familyId("kitchen"), false);
    SubscriptionUtil.removeBreakingStorySubscription(context, DotsCategory.NEWS, false);
    SubscriptionUtil.addBreakingStorySubscription(context, DotsCategory.SPORTS, false);
    SubscriptionData sent =
        SyncNodes.makeLibraryRequest(context).getLibrary().getSubscriptionData();
    // "tech" was never touched yet stays first, "world" is gone, and the newly added "kitchen"
    // comes last. For breaking stories only SPORTS is left once NEWS is removed.
    assertEquals(List.of(Screen.familyId("tech"), Screen.familyId("kitchen")),
        Screen.ids(sent.getOrderedEditionSubscriptionsList()));
    assertEquals(List.of("SPORTS"), Screen.ids(sent.getBreakingStorySubscriptionsList()));
  }
}
