/*
 * Checks that ObjectId turns a chain of ObjectIdProto values (a post inside a section inside an
 * application) into a string id and back. The id keeps its type, parses back to an equal proto,
 * and yields the ids of its ancestors. The second test checks that a string which is not such an
 * id is refused by the constructor and gives null from both the parsing helper and the lookup
 * helper.
 */
package com.google.apps.dots.android.dotslib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectIdTest {
  /**
   * Each constant names the one before it as its parent, so POST carries the whole chain.
   */
  private static final ObjectIdProto APP =
      ObjectIdProto.newBuilder().setType(Type.APPLICATION).setValue("app").build();
  private static final ObjectIdProto SECTION = ObjectIdProto.newBuilder()
      .setType(Type.SECTION).setValue("section").setParentId(APP).build();
  private static final ObjectIdProto POST = ObjectIdProto.newBuilder()
      .setType(Type.POST).setValue("post").setParentId(SECTION).build();

  @Test
  public void idEncodesAndDecodesWithItsTypeAndParents() {
    String postId = ObjectId.findIdOfType(POST, Type.POST);
    // Ids travel as Uri path segments and intent extras.
    assertTrue(postId, postId.matches("[A-Za-z0-9_-]+"));

    ObjectId id = new ObjectId(postId);
    assertEquals(Type.POST, id.getType());
    assertEquals(POST, ObjectId.tryParseObjectId(postId));
    ObjectId section = id.findAncestorOfType(Type.SECTION);
    assertEquals(Type.SECTION, section.getType());
    assertEquals(SECTION, ObjectId.tryParseObjectId(section.getId()));
    // The application id found through the post's string id equals the one found from the APP
    // proto directly.
    assertEquals(ObjectId.findIdOfType(APP, Type.APPLICATION),
        ObjectId.findIdOfType(postId, Type.APPLICATION));
    // A section id has no post in its chain, so asking it for a POST id gives null.
    assertNull(ObjectId.findIdOfType(section.getId(), Type.POST));
  }

  @Test
  public void idThatIsNotBase64IsRejected() {
    String bad = "not an id!";
    try {
      new ObjectId(bad);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    assertNull(ObjectId.tryParseObjectId(bad));
    assertNull(ObjectId.findIdOfType(bad, Type.APPLICATION));
  }
}
