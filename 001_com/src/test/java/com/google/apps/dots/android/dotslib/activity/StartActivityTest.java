/*
 * Checks how the start activity turns a link in its intent into a TargetInfo of family, edition,
 * post and location. One activity is created once, and find() swaps a VIEW intent into it before
 * each lookup. The object ids are built as proto chains that run from family to application to
 * section to post. id() turns each proto into the string form a link carries.
 */
package com.google.apps.dots.android.dotslib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import com.google.apps.dots.android.app.activity.CurrentsStartActivity;
import com.google.apps.dots.android.dotslib.activity.StartActivity.TargetInfo;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How the start reads a link into the app. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
  /**
   * FAMILY is the root of the chain, and APP and POST descend from it, so the post's id carries
   * the edition it belongs to.
   */
  private static final ObjectIdProto FAMILY =
      ObjectIdProto.newBuilder().setType(Type.APP_FAMILY).setValue("world").build();
  private static final ObjectIdProto APP = child(FAMILY, Type.APPLICATION, "world");
  private static final ObjectIdProto POST = child(child(APP, Type.SECTION, "top"), Type.POST, "p");

  /**
   * Created with a MAIN intent so create() runs without a link; every case then reuses this one
   * instance.
   */
  private final StartActivity start = Robolectric.buildActivity(CurrentsStartActivity.class,
      new Intent(Intent.ACTION_MAIN)).create().get();

  @Test
  public void linkTargets() {
    // A post link: the edition comes from the post, and unreadable segments are skipped.
    TargetInfo target = find("http://host/producer/editions/" + id(FAMILY) + "/slug/" + id(POST));
    // The path names FAMILY directly, yet appId is taken from the post's parent chain, and "slug"
    // is the segment that reads as no id.
    assertEquals(id(FAMILY), target.appFamilyId);
    assertEquals(id(APP), target.appId);
    assertEquals(id(POST), target.postId);
    assertEquals(TargetInfo.LOCATION_EDITION, target.location);
    assertFalse(target.viaReferral);

    // A post whose id names no edition is dropped.
    ObjectIdProto loosePost = child(FAMILY, Type.POST, "p");
    // This chain goes straight from family to post with no application between, so findTarget
    // leaves postId null.
    assertNull(find("currents://x/editions/" + id(loosePost)).postId);

    // Under this scheme the path "/home" alone selects the home location, with no id at all.
    assertEquals(TargetInfo.LOCATION_CURRENTS_HOME, find("magazines://x/home").location);

    // Other schemes are not read at all.
    target = find("ftp://host/producer/editions/" + id(FAMILY));
    assertNull(target.appFamilyId);
    assertEquals(TargetInfo.LOCATION_UNSPECIFIED, target.location);
  }

  /**
   * findTarget reads the activity's current intent, so setIntent must come first.
   */
  private TargetInfo find(String link) {
    start.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    return start.findTarget();
  }

  /**
   * The parent is nested inside the child proto, so one proto holds the whole chain up to the
   * family.
   */
  private static ObjectIdProto child(ObjectIdProto parent, Type type, String value) {
    return ObjectIdProto.newBuilder().setType(type).setValue(value).setParentId(parent).build();
  }

  /**
   * Asks for the id at the proto's own level, e.g. the POST level for POST, giving the string a
   * link would carry.
   */
  private static String id(ObjectIdProto id) {
    return ObjectId.findIdOfType(id, id.getType());
  }
}
